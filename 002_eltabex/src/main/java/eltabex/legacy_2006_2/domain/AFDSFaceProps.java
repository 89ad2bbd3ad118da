package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.Vector;

/**
 * The properties of a face for rasterization: its material, and the drawing state and events of
 * the object it belongs to.
 */
public abstract class AFDSFaceProps extends AFDSProperties {
	private final IFace d_face;

	public AFDSFaceProps(IFace face) {
		d_face = face;
	}

	private AbstractFDSObject getObject() {
		return (AbstractFDSObject) d_face.getAttachedObj();
	}

	public Material getMaterial() {
		return d_face.getMaterial();
	}

	public Color getColor() {
		return getObject().getColor();
	}

	public boolean isSelected() {
		return getObject().isSelected();
	}

	public boolean isVisible() {
		return getObject().isVisible();
	}

	public Vector getEventsSeparatedByType() {
		return getObject().getEventsSeparatedByType();
	}

	public int hashCode() {
		return getMaterial() == null ? 0 : getMaterial().hashCode();
	}
}
