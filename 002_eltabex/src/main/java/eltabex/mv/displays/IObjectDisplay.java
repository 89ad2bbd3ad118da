package eltabex.mv.displays;

import melvotra.scene3d.nativebuffered.IDisplayable;

/**
 * The display of one domain object in the scene.
 */
public interface IObjectDisplay<T> extends IDisplayable {

	/** The domain object shown. */
	T getObject();

	/** The object that is selected when this display is picked. */
	Object getSelectionObject();

	/** Re-reads the shown properties from the domain object. */
	void update();
}
