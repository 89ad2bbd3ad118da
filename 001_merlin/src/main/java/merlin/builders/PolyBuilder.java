package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

import melvotra.util.IResponder;

/**
 * Builds a polygon point by point. A test point previews the next vertex; closing the polygon
 * adds it to the model.
 */
public class PolyBuilder extends PlanarGeomBuilder
{
	public static final Object POINT_ADDED = "PolyBuilder.POINT_ADDED";
	public static final Object POINT_REMOVED = "PolyBuilder.POINT_REMOVED";

	private final List<Point2d> d_points = new ArrayList<Point2d>();
	private Point2d d_testPoint = null;
	private boolean d_closed = false;
	private boolean d_complete = false;

	public PolyBuilder(MerlinData model, IResponder<String> responder, WorkingPlane workingPlane)
	{
		super(model, responder, workingPlane);
	}

	/** Adds a vertex; after a completed polygon this starts a new one. */
	public void addPoint(Point2d p)
	{
		d_complete = false;
		d_testPoint = null;
		d_points.add(p);
		firePropChanged(POINT_ADDED);
	}

	public void addTestPoint(Point2d p)
	{
		d_testPoint = p;
		firePropChanged(POINT_ADDED);
	}

	public void cancelTestPoint()
	{
		if (d_testPoint == null)
			return;
		d_testPoint = null;
		firePropChanged(POINT_REMOVED);
	}

	public List<Point2d> getPoints()
	{
		return d_points;
	}

	public boolean canClosePoly()
	{
		return !d_complete && d_points.size() >= 3;
	}

	public boolean canCancelPoly()
	{
		return !d_complete && !d_points.isEmpty();
	}

	public boolean isComplete()
	{
		return d_complete;
	}

	/**
	 * Adds the polygon to the model, when it has at least three points.
	 */
	public void closePoly()
	{
		if (!canClosePoly())
			return;
		pause();
		d_testPoint = null;
		d_closed = true;
		addGeom();
		reset();
		d_complete = true;
		firePropChanged(COMPLETED);
		resume();
	}

	@Override
	protected void reset()
	{
		d_points.clear();
		d_testPoint = null;
		d_closed = false;
		d_complete = false;
	}

	@Override
	public boolean isReadyToBegin()
	{
		return d_points.isEmpty();
	}

	@Override
	public Shape getShape()
	{
		Path2D.Double path = new Path2D.Double();
		List<Point2d> pts = new ArrayList<Point2d>(d_points);
		if (d_testPoint != null)
			pts.add(d_testPoint);
		for (int i = 0; i < pts.size(); i++)
		{
			if (i == 0)
				path.moveTo(pts.get(i).x, pts.get(i).y);
			else
				path.lineTo(pts.get(i).x, pts.get(i).y);
		}
		if (d_closed)
			path.closePath();
		return path;
	}
}
