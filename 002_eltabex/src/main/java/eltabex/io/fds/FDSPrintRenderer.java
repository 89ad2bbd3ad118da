package eltabex.io.fds;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import eltabex.domain.IPyroObject;

/**
 * renders FDS records to the given output stream using a configurable field renderer.
 * The stream isn't closed on completion.
 */
public class FDSPrintRenderer extends AFDSRecordRenderer {
	
	private final PrintWriter d_writer;
	private IFDSFieldRenderer d_fieldRenderer = DefaultFieldRenderer.INSTANCE;
	
	public FDSPrintRenderer(OutputStream os, FDSRenderProps props) {
		super(props);
		// An already buffered stream is used as is, so it is not wrapped in a second buffer.
		if (!(os instanceof BufferedOutputStream)) {
			os = new BufferedOutputStream(os);
		}
		// Without autoflush, output reaches the stream only when the writer is flushed, and the
		// stream is never closed here.
		d_writer = new PrintWriter(os);
	}
	
	public FDSPrintRenderer(PrintWriter writer, FDSRenderProps props) {
		super(props);
		d_writer = writer;
	}

	/**
	 * Set the FDS field renderer for this print renderer.
	 */
	public void setFieldRenderer(IFDSFieldRenderer fieldRenderer) {
		d_fieldRenderer = fieldRenderer;
	}
	
	/** @return the FDS field renderer used by this print renderer. */
	public IFDSFieldRenderer getFieldRenderer() { return d_fieldRenderer; }

	/** @return reference to the printwriter for direct output of content. */
	public PrintWriter getWriter() { return d_writer; }
	
	@Override
	public void render(FDSRenderRecord rec, IPyroObject source) {
		// Output goes through the current field renderer, so a replacement set later applies to
		// the records rendered after it.
		rec.renderRecord(d_writer, props(), d_fieldRenderer);
	}

	@Override
	public void renderEmptyLine() {
		d_writer.println();
	}

}
