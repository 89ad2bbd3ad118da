/*
 * Lets the user define a mirror plane with two points and then run a mirror transform through the
 * MirrorManip properties returned by props(). The first point comes from getFirstPoint. The second
 * is found by intersecting the pick ray with a camera-facing plane through the first point, so
 * both points lie at the same depth. The plane contains the line between the points and the camera
 * view direction captured in activate. It is pushed to props() whenever the second point changes,
 * and a button-1 release runs the transform. MirrorDisp redraws the red points and the joining
 * line after every state change.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.manip.MirrorManip;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

public class MirrorTool extends ATransformTool<MirrorManip> {
    private UnitPoint3D d_p1, d_p2;
    /**
     * A point becomes committed once a button-1 press fixes it; until then each mouse move
     * replaces it as a hover preview.
     */
    private boolean d_p1Committed, d_p2Committed;
    /**
     * Kept at unit length by setPlaneVec; set from the camera view vector in activate and reset to
     * +Z by reset().
     */
    private Vector3d d_planeVec;
    private final MirrorDisp d_display;

    public MirrorTool(IToolController ctrl) {
        super(ctrl);
        // The display must exist before reset() runs, because reset() calls d_display.update().
        d_display = new MirrorDisp();
        reset();
    }

    // autonomous display function
    public IDisplayable getDisplay() {
        return d_display;
    }

    private void setPlaneVec(Vector3d val) {
        d_planeVec.set(val);
        d_planeVec.normalize();
        d_display.update();
    }

    private void setPoint(int ind, UnitPoint3D pt, boolean committed) {
        if (ind == 0) {
            d_p1 = pt;
            d_p1Committed = committed;
        } else {
            d_p2 = pt;
            d_p2Committed = committed;
            // Only the second point feeds the plane to the properties; while no plane exists (a
            // point missing, equal points, or a line parallel to d_planeVec) null is passed.
            props().setPlane(getMirrorPlane());
        }
        d_display.update();
    }

    private Vector3d getPlaneVec2() {
        return Util3D.vectorN(d_p1.getPoint3dValue(Geometry.LENGTH_UNIT),
                d_p2.getPoint3dValue(Geometry.LENGTH_UNIT));
    }

    @Override
    protected void reset() {
        d_planeVec = new Vector3d(0, 0, 1);
        d_p1 = null;
        d_p2 = null;
        d_p1Committed = d_p2Committed = false;
        d_display.update();
    }

    private Plane3d getMirrorPlane() {
        if (d_p1 != null && d_p2 != null && !d_p1.equals(d_p2)) {
            Vector3d v = getPlaneVec2();
            // An absolute dot product within 1e-6 of 1 means the two directions are treated as
            // parallel. Example: with planeVec (0,0,1), points differing only in Z give ±1 and no
            // plane, while points differing along X give 0.
            if (theUtil.eq(Math.abs(v.dot(d_planeVec)), 1.0, 1.0e-6)) {
                // vectors are parallel
                return null;
            }
            Vector3d v2 = new Vector3d();
            // The normal is planeVec × v, perpendicular to both, so the plane holds the view
            // direction and the line through the points. Example: (0,0,1) × (1,0,0) = (0,1,0),
            // which is the plane y = p1.y.
            v2.cross(d_planeVec, v);
            return new Plane3d(v2, d_p1.getPoint3dValue(Geometry.LENGTH_UNIT));
        }
        return null;
    }

    @Override
    public void mouseExited(MouseEvent e) {
        pauseRepaint();
        super.mouseExited(e);
        // An uncommitted first point is only a preview, so leaving the component clears it; a
        // committed point survives.
        if (!d_p1Committed) {
            setPoint(0, null, false);
        }
        resumeRepaint();
    }

    @Override
    public void activate() {
        super.activate();

        // set the plane vec to camera view vec
        Vector3d viewVec = getModelView().getMainScene().getCamera()
                .getViewVector();
        viewVec.normalize();
        setPlaneVec(viewVec);
    }

    // for 2D solutions (that aren't constrained to the X-Y plane)

    private UnitPoint3D getNextPoint(UnitPoint3D pt0, Point3d curPt) {
        Vector3d viewVec = getModelView().getMainScene().getCamera()
                .getViewVector();
        viewVec.normalize();
        viewVec.negate();
        Point3d ptW0 = pt0.getPoint3dValue(Geometry.LENGTH_UNIT);
        // The negated view vector makes this plane face the camera through pt0. Intersecting the
        // pick ray with it keeps the new point at the first point's depth.
        Plane3d plane = new Plane3d(viewVec, ptW0);
        Ray r = getPickRay(curPt);
        Point3d ptW1 = Inter3D.linePlaneIntersection(r.begin, r.dir, plane,
                1.0e-6);
        assert ptW1 != null;
        return new UnitPoint3D(ptW1, Geometry.LENGTH_UNIT);
    }

    // ////////////////////////////
    // events:
    //
    @Override
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);

        if (!d_p1Committed) {
            UnitPoint3D pt = getFirstPoint(false);
            setPoint(0, pt, false);
        } else {
            // After the first point is committed, moves preview the second point without
            // committing it.
            setPoint(1, getNextPoint(d_p1, getP1()), false);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);

        if (getPressedButton() == MouseEvent.BUTTON1) {
            if (!d_p1Committed) {
                UnitPoint3D pt = getFirstPoint(true);
                setPoint(0, pt, true);
            } else {
                // The second press commits the second point, and this also hands the finished
                // plane to the properties.
                setPoint(1, getNextPoint(d_p1, getP0()), true);
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        int b = getPressedButton();

        super.mouseReleased(e);

        if (b == MouseEvent.BUTTON1) {
            final int ind = 0; // only in 2d
            // props() is paused around the point update and the transform and is resumed on every
            // path through this block.
            props().pause();
            // A drag past tolerance commits the second point at the release position. A plain
            // click leaves the points as the press set them.
            if (dragAboveTolerance(ind)) {
                setPoint(1, getNextPoint(d_p1, getP1()), true);
            }
            /**
             * We need a check since it is possible that even if our above
             * dragged distance our 2D snapped points collapse (or if we are
             * using alt point constraint).
             */
            if (props().canTransform()) {
                props().transform();
            }
            props().resume();
        }
    }

    // actor
    private class MirrorDisp extends GenericActor {
        public MirrorDisp() {
            setPointSize(10.0);
            setLineWidth(2.0);
        }

        public void update() {
            // The geometry is rebuilt from scratch each time: either the first point alone, or
            // both points joined by a line.
            resetData();

            if (d_p1 != null) {
                Point3d pt1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);

                addPoint(pt1, Color.RED);

                if (d_p2 != null) {
                    Point3d pt2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);

                    addPoint(pt2, Color.RED);
                    addLine(pt1, pt2, Color.RED);
                }
            }
            finalizeData();
            MirrorTool.this.repaintSurface();
        }
    }
}
