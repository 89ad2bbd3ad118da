package merlin.builders;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

import melvotra.util.IResponder;

/**
 * Builds a planar shape from two points. A point is first previewed and then committed; with
 * both points committed the shape can be completed.
 */
public abstract class ATwoPointBuilder extends PlanarGeomBuilder
{
	public static final Object P1_SET = "ATwoPointBuilder.P1_SET";
	public static final Object P2_SET = "ATwoPointBuilder.P2_SET";

	private Point2d d_p1;
	private Point2d d_p2;
	private boolean d_p1Committed = false;
	private boolean d_p2Committed = false;

	public ATwoPointBuilder(MerlinData model, IResponder<String> responder, WorkingPlane workingPlane)
	{
		super(model, responder, workingPlane);
	}

	/** A null point (the pick missed the plane) is ignored. */
	public void setP1(Point2d p, boolean commit)
	{
		if (p == null)
			return;
		d_p1 = p;
		d_p1Committed = commit;
		firePropChanged(P1_SET);
	}

	public void setP2(Point2d p, boolean commit)
	{
		if (p == null)
			return;
		d_p2 = p;
		d_p2Committed = commit;
		firePropChanged(P2_SET);
	}

	public Point2d getP1()
	{
		return d_p1;
	}

	public Point2d getP2()
	{
		return d_p2;
	}

	public boolean isP1Committed()
	{
		return d_p1Committed;
	}

	/** Both points are committed and differ. */
	public boolean canComplete()
	{
		return d_p1Committed && d_p2Committed && !d_p1.equals(d_p2);
	}

	/**
	 * Adds the shape to the model and starts over.
	 */
	public void complete()
	{
		if (!canComplete())
			return;
		pause();
		addGeom();
		reset();
		firePropChanged(COMPLETED);
		resume();
	}

	@Override
	protected void reset()
	{
		d_p1 = d_p2 = null;
		d_p1Committed = d_p2Committed = false;
	}

	@Override
	public boolean isReadyToBegin()
	{
		return !d_p1Committed;
	}
}
