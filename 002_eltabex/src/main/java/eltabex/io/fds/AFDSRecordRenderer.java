package eltabex.io.fds;

/**
 * Base for record renderers: holds the formatting options.
 */
public abstract class AFDSRecordRenderer implements IFDSRecordRenderer {
	
	private final FDSRenderProps d_props;
	
	public AFDSRecordRenderer(FDSRenderProps props) {
		d_props = props;
	}
	
	@Override
	public FDSRenderProps props() {
		return d_props;
	}
	
}
