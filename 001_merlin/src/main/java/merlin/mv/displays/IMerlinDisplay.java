package merlin.mv.displays;

import melvotra.scene3d.nativebuffered.IDisplayable;

public interface IMerlinDisplay extends IDisplayable {
	public void setVisSel(boolean visible, boolean selected);
	public void setVisible(boolean visible);
	public void setSelected(boolean selected);
	/**
	 * Refreshes from the backing object. GeomDisplay only marks its native data dirty here.
	 */
	public void update();
	
	/** Returns the object backing this display, for selection. May return null if the display is selectable but not associated with an object. */
	public Object getSelectionObj();
}
