package eltabex.legacy.v31.domain.texture;

import java.io.Serializable;

import javax.vecmath.Point2d;

import melvotra.image.Image;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint2D;

/**
 * A background image placed in the model, as stored before version 31; read only to be
 * converted into {@link eltabex.domain.texture.ModelImage}.
 */
public abstract class ModelImage implements Serializable {
	static final long serialVersionUID = 1L;

	private Point2d d_anchorImage;
	private UnitPoint2D d_anchorModel;
	private Point2d d_aImage;
	private Point2d d_bImage;
	private UnitDouble d_distABModel;
	private UnitDouble d_zLocationModel;
	private float d_opacity = 1.0f;

	protected abstract Image convertImage();

	public eltabex.domain.texture.ModelImage convert() {
		return new eltabex.domain.texture.ModelImage(convertImage(), d_anchorImage, d_anchorModel,
				d_aImage, d_bImage, d_distABModel, d_zLocationModel, d_opacity);
	}
}
