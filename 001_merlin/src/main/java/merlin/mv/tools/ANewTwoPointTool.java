/*
 * Places two points on a plane with the mouse. Moving previews the next point, a press sets P1 and
 * then P2, and a release after a long enough drag takes the release spot as P2. Once the builder
 * can complete, the tool completes it and finishes.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.ATwoPointBuilder;
import merlin.geom.Geometry;

public abstract class ANewTwoPointTool<T extends ATwoPointBuilder> extends NewPlanarGeomTool<T>
{
	public ANewTwoPointTool(IToolController controller)
	{
		super(controller);
	};
	
	/** Return the tolerance mode for the tool. If the mouse is dragged above the
	 * tolerance when it is released, the current location is used as the second
	 * point.*/
	abstract protected int getTolMode();
	
	public void mousePressed(MouseEvent ev)
	{
		super.mousePressed(ev);
		Point2d loc = getPlanarAddLoc();
		if (!props().isP1Committed())
		{
			// Presses pass true here, while mouseMoved passes false for the same points.
			props().setP1(loc, true);
		}
		else
		{
			props().setP2(loc, true);
		}
	}

	private Point3d getPoint3d(Point2d p2)
	{
		return new Point3d(p2.x, p2.y,
				props().getZLoc().getValue(Geometry.LENGTH_UNIT));
	}

	public void mouseReleased(MouseEvent ev)
	{
		super.mouseReleased(ev);
		
		boolean complete = false;
		// complete() runs while props are paused, and finish() is held until after resume().
		props().pause();
		
		// A drag past the tolerance gives both points in one gesture. A short click leaves P2 to
		// the next press.
		if (dragAboveTolerance(getTolMode()))
		{
			Point2d loc = getPlanarAddLoc();
			props().setP2(loc, true);
		}
		
		if (props().canComplete())
		{
			props().complete();
			complete = true;				
		}
		props().resume();
		if (complete)
		{
			finish();
		}
	};

	public void mouseMoved(MouseEvent ev)
	{
		super.mouseMoved(ev);
		Point2d addLoc = getPlanarAddLoc();
		
		if (props().isP1Committed())
		{
			props().setP2(addLoc, false);
		}
		else
		{
			props().setP1(addLoc, false);
		}
	}
	
	protected String getStatusMessage()
	{
		Point3d p1Loc = getLoc(props().getP1());
		// Before P1 has a location, the current add location is used instead. If P2 has none, the
		// superclass message is shown.
		if (p1Loc == null)
		{
			p1Loc = getAddLoc();
		}
		if (!props().isP1Committed())
		{
			return getOnePointMessage(p1Loc);
		}
		
		Point3d p2Loc = getLoc(props().getP2());
		if (p2Loc == null)
		{
			return super.getStatusMessage();
		}
		return getTwoPointMessage(p1Loc, p2Loc);
	}
	
	protected abstract String getOnePointMessage(Point3d p1Loc);
	protected abstract String getTwoPointMessage(Point3d p1Loc, Point3d p2Loc);
}
