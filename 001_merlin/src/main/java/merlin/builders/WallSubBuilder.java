package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

import melvotra.util.IResponder;

/**
 * Builds a thick wall: a strip of the given width along the line from P1 to P2, on the left of
 * it for a positive width and on the right for a negative one. The strip is subtracted from the
 * rooms.
 */
public class WallSubBuilder extends ATwoPointBuilder
{
	public static final Object WIDTH = "WallSubBuilder.WIDTH";

	/** Width in metres. */
	private double d_width = 0.2;

	public WallSubBuilder(MerlinData model, IResponder<String> responder, WorkingPlane workingPlane)
	{
		super(model, responder, workingPlane);
		setBooleanOp(BO_SUB);
	}

	public void setWidth(double width)
	{
		if (!lock())
			return;
		d_width = width;
		firePropChanged(WIDTH);
		release();
	}

	public double getWidth()
	{
		return d_width;
	}

	@Override
	public Shape getShape()
	{
		Point2d p1 = getP1();
		Point2d p2 = getP2();
		Path2D.Double path = new Path2D.Double();
		double len = p1 == null || p2 == null ? 0 : p1.distance(p2);
		if (len == 0)
			return path;
		// left-hand normal of P1->P2, scaled to the width
		double nx = -(p2.y - p1.y) / len * d_width;
		double ny = (p2.x - p1.x) / len * d_width;
		path.moveTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.lineTo(p2.x + nx, p2.y + ny);
		path.lineTo(p1.x + nx, p1.y + ny);
		path.closePath();
		return path;
	}
}
