package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

import melvotra.util.IResponder;

/**
 * Builds an axis-aligned rectangle from two opposite corners.
 */
public class RectBuilder extends ATwoPointBuilder
{
	public RectBuilder(MerlinData model, IResponder<String> responder, WorkingPlane workingPlane)
	{
		super(model, responder, workingPlane);
	}

	@Override
	public Shape getShape()
	{
		Point2d p1 = getP1();
		Point2d p2 = getP2();
		if (p1 == null || p2 == null)
			return new Path2D.Double();
		return new Rectangle2D.Double(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.abs(p2.x - p1.x),
			Math.abs(p2.y - p1.y));
	}
}
