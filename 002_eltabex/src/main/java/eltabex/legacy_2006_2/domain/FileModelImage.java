package eltabex.legacy_2006_2.domain;

import javax.vecmath.Point2d;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/** A background image read from the file its ID names. */
public class FileModelImage extends ModelImage {
	static final long serialVersionUID = 1L;

	private String d_id;

	public FileModelImage(String id, Point2d anchorImage, UnitPoint2D anchorModel, Point2d aImage, Point2d bImage,
			UnitDouble distABModel, UnitDouble zLocModel, float opacity) {
		super(anchorImage, anchorModel, aImage, bImage, distABModel, zLocModel, opacity);
		d_id = id;
	}

	public String getID() {
		return d_id;
	}
}
