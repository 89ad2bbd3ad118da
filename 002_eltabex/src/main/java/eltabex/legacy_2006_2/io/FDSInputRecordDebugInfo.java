package eltabex.legacy_2006_2.io;

import java.io.Serializable;

/** Where a record came from: the file, its text and its lines (1-based). */
public class FDSInputRecordDebugInfo implements Serializable {
	static final long serialVersionUID = 1L;

	private final String d_filename;
	private final String d_originalText;
	private final int d_beginLineNum;
	private final int d_endLineNum;

	public FDSInputRecordDebugInfo(String filename, String originalText, int beginLineNum, int endLineNum) {
		d_filename = filename;
		d_originalText = originalText;
		d_beginLineNum = beginLineNum;
		d_endLineNum = endLineNum;
	}

	public String getFilename() { return d_filename; }
	public String getOriginalText() { return d_originalText; }
	public int getBeginLineNum() { return d_beginLineNum; }
	public int getEndLineNum() { return d_endLineNum; }
}
