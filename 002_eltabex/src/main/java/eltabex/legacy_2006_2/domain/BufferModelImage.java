package eltabex.legacy_2006_2.domain;

import javax.vecmath.Point2d;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.melvotra.scene3d.nativebuffered.Image;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/** A background image whose pixels are stored in the model. */
public class BufferModelImage extends ModelImage {
	static final long serialVersionUID = 1L;

	private Image d_baseImage;
	private String d_id;

	public BufferModelImage(String id, Image image, Point2d anchorImage, UnitPoint2D anchorModel, Point2d aImage,
			Point2d bImage, UnitDouble distABModel, UnitDouble zLocModel, float opacity) {
		super(anchorImage, anchorModel, aImage, bImage, distABModel, zLocModel, opacity);
		d_id = id;
		d_baseImage = image;
	}

	public String getID() {
		return d_id;
	}

	public Image getBaseImage() {
		return d_baseImage;
	}
}
