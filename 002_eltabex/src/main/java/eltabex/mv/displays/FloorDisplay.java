/*
 * Renders a floor's background image as a child ModelImageDisplay, which is written as this
 * object's native data and receives its visibility. update replaces the child only when the
 * floor's image changes, then marks native data dirty.
 */
package eltabex.mv.displays;

import eltabex.domain.Floor;
import eltabex.domain.texture.ModelImage;

import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.IRenderable;

public class FloorDisplay extends IRenderable implements IObjectDisplay<Floor> {

	private final Floor d_floor;
	private ModelImageDisplay d_imageDisplay = null;
	/**
	 * Kept so a newly created image display inherits the current visibility.
	 */
	private boolean d_visible;

	public FloorDisplay(Floor f) {
		d_floor = f;
		d_visible = true;
		updateBGImage();
		nativeConstructed(FloorDisplay.class);
	}

	@Override
	public void writeNativeData(INativeStream writer) {
		writer.write(d_imageDisplay);
	}

	@Override
	public Class resolveNativeClass() {
		return FloorDisplay.class;
	}

	public void setVisible(boolean vis) {
		d_visible = vis;
		if (d_imageDisplay != null)
			d_imageDisplay.setVisible(vis);
	}

	@Override
	public void update() {
		updateBGImage();
		markNativeDirty();
	}

	private void updateBGImage() {

		ModelImage bgimage = d_floor.getBgImage();
		// The image has changed when the shown image is not the same object as the floor's, or
		// when nothing is shown and the floor now has one; a removed image leaves a null child for
		// native writes.
		boolean imageChanged =
				d_imageDisplay != null ?
				d_imageDisplay.getObject() != bgimage :
				bgimage != null;

		if (imageChanged) {
			if (bgimage != null) {
				d_imageDisplay = new ModelImageDisplay(bgimage);
				d_imageDisplay.setVisible(d_visible);
			} else {
				d_imageDisplay = null;
			}
		}
	}

	@Override
	public Floor getObject() {
		return d_floor;
	}

	@Override
	public Object getSelectionObject() {
		return d_floor;
	}

}
