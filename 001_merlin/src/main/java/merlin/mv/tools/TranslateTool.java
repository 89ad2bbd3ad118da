/*
 * A two-point move tool. The first left press fixes a start point, and later mouse input places an
 * end point on a camera-facing plane through that start. The difference between the points is
 * written to the TranslateManip as the move vector. TranslateDisp shows the points as a red dot
 * and line, rebuilt on every point change. Releasing the left button applies the transform when
 * the manip allows it, and transform changes reported by the manip feed back into the end point.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.manip.TranslateManip;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.units.UnitPoint3D;

public class TranslateTool extends ATransformTool<TranslateManip>
{

    private UnitPoint3D d_p1, d_p2;
    /**
     * Each flag is true once its point has been fixed by a click rather than following the cursor.
     */
    private boolean d_p1Committed, d_p2Committed;

    private final TranslateDisp d_disp = new TranslateDisp();

    public TranslateTool(IToolController controller)
    {
	super(controller);
    }

    public IDisplayable getDisplay()
    {
	return d_disp;
    }

    public void update(Observable o, Object arg)
    {
	// Once the start is fixed, the end point is rebuilt as start plus the manip's move vector, and
	// keeps its committed flag.
	if (props().aPropChanged(TranslateManip.TRANSFORM_CHANGED) &&
	    d_p1Committed) {

	    UnitPoint3D moveVec = props().getMoveVec();
	    if (moveVec != null)
		setP2(d_p1.add(moveVec), d_p2Committed);

	}

	super.update(o,arg);
    }

    protected void reset()
    {
	d_p1 = d_p2 = null;
	d_p1Committed = d_p2Committed = false;
	d_disp.update();
    }

    private void setP1(UnitPoint3D p, boolean commit)
    {
	d_p1 = p;
	d_p1Committed = commit;
	d_disp.update();
    }

    /**
     * Requires d_p1 to be non-null. For example, a start at (1,2,0) and an end at (4,2,0) give the
     * move vector (3,0,0).
     */
    private void setP2(UnitPoint3D p, boolean commit)
    {
	d_p2 = p;
	d_p2Committed = commit;

	UnitPoint3D moveVec = d_p2.sub(d_p1);
	props().setMoveVec(moveVec);

	d_disp.update();
    }

    public void mouseExited(MouseEvent e)
    {
	pauseRepaint();
	super.mouseExited(e);
        // An uncommitted start point follows the cursor, so it is dropped when the cursor leaves.
        if ( !d_p1Committed ) {
            setP1(null, false);
        }
	resumeRepaint();
    }

    // Projects the screen position onto the plane through startPos facing the camera.
    private UnitPoint3D getNextPoint(UnitPoint3D startPos, Point3d onScreenPos)
    {
	// The plane normal is the normalized view vector negated, so the plane faces the camera; the
	// assert expects the pick ray to meet it.
	Vector3d viewVec = getModelView().getMainScene().getCamera().getViewVector();
	viewVec.normalize();
	viewVec.negate();
	Plane3d startPlane = new Plane3d(viewVec, startPos.getPoint3dValue(Geometry.LENGTH_UNIT));

	CursorTool.Ray ray = getPickRay(onScreenPos);

	Point3d result = Inter3D.linePlaneIntersection(ray.begin, ray.dir, startPlane, 1e-06);
	assert result != null; 

	return new UnitPoint3D(result, Geometry.LENGTH_UNIT);
    }

    public void mouseMoved(MouseEvent e)
    {
	super.mouseMoved(e);
	// Before the first press the start follows the cursor; after it, the end point follows getP1.
	if (!d_p1Committed) {
	    setP1(getFirstPoint(false), false);
	} else {
	    setP2(getNextPoint(d_p1, getP1()), false);
	}
    }

    public void mousePressed(MouseEvent e)
    {
	super.mousePressed(e);

	if (getPressedButton() == MouseEvent.BUTTON1) {
	    // The first press commits the start; a later press commits the end from getP0.
	    if (!d_p1Committed)
		setP1(getFirstPoint(true), true);
	    else
		setP2(getNextPoint(d_p1, getP0()), true);
	}
    }

    public void mouseReleased(MouseEvent e)
    {
	// The button is read before the base release handler runs.
	int button = getPressedButton();
	super.mouseReleased(e);

	if (button == MouseEvent.BUTTON1) {
	    boolean didChange = false;
            props().pause();
	    // A drag past tolerance fixes the end at the release position. The transform is then
	    // applied if allowed, between pause and resume.
	    if (dragAboveTolerance(TOLMODE_X_OR_Y)) {
		setP2(getNextPoint(d_p1, getP1()), true);
	    }
            if (props().canTransform()) {
                props().transform();
                didChange = true;
            }
	    props().resume();
	}
    }

    public class TranslateDisp extends GenericActor
    {
	public TranslateDisp()
	{
	    setPointSize(10);
	    setLineWidth(2);
	}

	public void update()
	{
	    // Draws the start as a point and, once set, a line to the end, then repaints the surface.
	    resetData();

	    if (d_p1 != null) {
		Point3d p1p3d = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
		addPoint(p1p3d, Color.RED);

		if (d_p2 != null) {
		    Point3d p2p3d = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
		    addLine(p1p3d, p2p3d, Color.RED);
		}
	    }

	    finalizeData();
	    repaintSurface();
	}

    }

}
