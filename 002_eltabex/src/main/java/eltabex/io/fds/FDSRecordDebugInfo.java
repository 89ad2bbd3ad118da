package eltabex.io.fds;

import java.io.Serializable;

/**
 * Where a parsed record came from: file, original text and first line.
 */
public class FDSRecordDebugInfo implements Serializable {
	
	static final long serialVersionUID = 1L;
	
	private final String d_filename;
	private final String d_text;
	private final int d_beginLine;
	
	public FDSRecordDebugInfo(String filename, String text, int beginLine) {
		d_filename = filename;
		d_text = text;
		d_beginLine = beginLine;
	}
	
	public String getFilename() { return d_filename; }
	
	public String getOriginalText() { return d_text; }
	
	public int getBeginLineNum() { return d_beginLine; }
	
}
