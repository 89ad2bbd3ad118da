package eltabex.io.fds;

import java.io.PrintWriter;
import java.io.StringWriter;

import eltabex.domain.IPyroObject;

/**
 * renders FDS records into a string, which toString returns.
 */
public class FDSStringRenderer extends AFDSRecordRenderer {
	
	private final StringWriter d_buffer = new StringWriter();
	private final PrintWriter d_writer = new PrintWriter(d_buffer);
	
	public FDSStringRenderer(FDSRenderProps props) {
		super(props);
	}
	
	/** the rendered records are appended to initialText. */
	public FDSStringRenderer(String initialText, FDSRenderProps props) {
		super(props);
		if (initialText != null) d_buffer.write(initialText);
	}
	
	@Override
	public void render(FDSRenderRecord rec, IPyroObject source) {
		rec.renderRecord(d_writer, props(), DefaultFieldRenderer.INSTANCE);
	}
	
	@Override
	public void renderEmptyLine() {
		d_writer.println();
	}
	
	@Override
	public String toString() {
		d_writer.flush();
		return d_buffer.toString();
	}
	
}
