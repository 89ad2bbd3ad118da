/*
 * Rotates a selection in three stages, each of which can be previewed and then committed: a base
 * point, a reference direction and an angle. The axis comes from the camera when the tool is
 * activated. The commit flags choose which stage each mouse event updates, and the setters move
 * d_step forward or back. RotateDisp draws from d_step, and a release applies the transform once
 * the manipulator can do so.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.geom.CircularArc;
import merlin.geom.Geometry;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class RotateTool extends ATransformTool<RotateManip> {

    private final RotateDisp d_display;
    private static final int STEP_SETBASE = 0;
    private static final int STEP_SETANGLEBASE = 1;
    private static final int STEP_SETANGLE = 2;
    private static final int STEP_TRANSFORM = 3;
    /**
     * Reference direction from the base, lying in the plane normal to the axis; null until the
     * cursor gives a usable point.
     */
    private Vector3d d_angleBase = null;
    /**
     * Stage already reached; the display draws each part whose stage is below this one.
     */
    private int d_step = STEP_SETBASE;
    private boolean d_angleBaseCommitted = false;
    private boolean d_baseCommitted = false;
    private boolean d_angleCommitted = false;

    public RotateTool(IToolController ctrlr) {
        super(ctrlr);
        d_display = new RotateDisp();
    }

    public IDisplayable getDisplay() {
        return d_display;
    }

    @Override
    public void activate() {
        super.activate();
        Vector3d vector = getModelView().getMainScene().getCamera().getViewVector();
        vector.negate();
        vector.normalize();
        // The negated view vector points from the scene toward the viewer, so the rotation plane
        // starts parallel to the screen.
        props().setRotateAxis(vector);
    }

    @Override
    public void update(Observable observable, Object detail) {
        if (props().aPropChanged(TranslateManip.TRANSFORM_CHANGED)) {
            // The display is refreshed before the base class handles the same change.
            d_display.update();
        }
        super.update(observable, detail);
    }

    @Override
    protected void reset() {
        d_angleBase = null;
        d_angleCommitted = false;
        d_baseCommitted = false;
        d_angleBaseCommitted = false;
        d_step = STEP_SETBASE;
        d_display.update();
    }

    private void setBase(UnitPoint3D base, boolean commit) {
        // A null base is never committed. It sends the step back to SETBASE and moves the base to
        // the selection centre.
        d_baseCommitted = base != null && commit;
        d_step = base != null ? STEP_SETANGLEBASE : STEP_SETBASE;
        if (base == null) {
            props().setBaseToCenter();
        } else {
            props().setBase(base);
        }
    }

    private void setAngleBase(Vector3d angleBase, boolean commit) {
        d_angleBase = angleBase;
        d_angleBaseCommitted = commit && angleBase != null;
        d_step = d_angleBase != null ? STEP_SETANGLE : STEP_SETANGLEBASE;
        d_display.update();
    }

    private void setAngle(UnitDouble angle, boolean commit) {
        d_angleCommitted = angle != null && commit;
        // A null angle keeps the step at SETANGLE and sets a zero angle, so the preview shows no
        // rotation.
        d_step = angle == null ? STEP_SETANGLE : STEP_TRANSFORM;
        if (angle == null) {
            angle = new UnitDouble(0, NonSI.DEGREE_ANGLE);
        }
        props().setAngle(angle);
    }

    /**
     * Casts the pick ray onto the plane through the base normal to the axis and returns the
     * direction from the base to the hit. It returns null when there is no intersection or when
     * the hit is within 1e-06 of the base, where no direction exists.
     */
    private Vector3d getAngleBase(UnitPoint3D base, Point3d snapPos) {
        Vector3d axis = props().getAxis();
        // lock this to the plane of the rotation axis and base point
        Point3d bp3d = base.getPoint3dValue(Geometry.LENGTH_UNIT);
        Plane3d p = new Plane3d(axis, bp3d);
        CursorTool.Ray ray = getPickRay(snapPos);
        Point3d isect = Inter3D.linePlaneIntersection(ray.begin, ray.dir, p, 1e-06);
        if (isect == null || bp3d.epsilonEquals(isect, 1e-06)) {
            return null;
        } else {
            return Util3D.vectorN(bp3d, isect);
        }
    }

    private void updateAngleBase(boolean commit) {
        setAngleBase(getAngleBase(props().getBase(), getP1()), commit);
    }

    private UnitDouble getAngle(UnitPoint3D base, Point3d snapPos) {
        Vector3d axis = props().getAxis();
        Vector3d angleBase = d_angleBase;
        // lock this to the plane of the rotation axis and base point
        Point3d bp3d = base.getPoint3dValue(Geometry.LENGTH_UNIT);
        Plane3d p = new Plane3d(axis, bp3d);
        CursorTool.Ray ray = getPickRay(snapPos);
        Point3d isect = Inter3D.linePlaneIntersection(ray.begin, ray.dir, p, 1e-06);
        if (isect == null || bp3d.epsilonEquals(isect, 1e-06)) {
            return null;
        } else {
            // The angle is measured from the stored reference to the new direction about the axis
            // and is given in radians.
            double rads = Util3D.angle(angleBase, Util3D.vectorN(bp3d, isect), axis);
            return new UnitDouble(rads, SI.RADIAN);
        }
    }

    private void updateAngle(boolean commit) {
        setAngle(getAngle(props().getBase(), getP1()), commit);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        pauseRepaint();
        super.mouseExited(e);
        // An uncommitted base falls back to the selection centre when the cursor leaves the view.
        if (!d_baseCommitted) {
            setBase(null, false);
        }
        resumeRepaint();
    }

    @Override
    public void mouseMoved(MouseEvent evt) {
        super.mouseMoved(evt);
        // Hover previews the first stage not yet committed; once the reference is committed, the
        // angle keeps its commit flag while following the cursor.
        if (!d_baseCommitted) {
            setBase(getFirstPoint(false), false);
        } else if (!d_angleBaseCommitted) {
            updateAngleBase(false);
        } else {
            updateAngle(d_angleCommitted);
        }
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        super.mousePressed(evt);
        if (getPressedButton() == MouseEvent.BUTTON1) {
            // A left press commits the current stage at the press position P0 and moves on to the
            // next stage.
            if (!d_baseCommitted) {
                setBase(getFirstPoint(true), true);
            } else if (!d_angleBaseCommitted) {
                setAngleBase(getAngleBase(props().getBase(), getP0()), true);
            } else {
                setAngle(getAngle(props().getBase(), getP0()), true);
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        // The button is read before the superclass handles the release.
        int button = getPressedButton();
        super.mouseReleased(evt);
        if (button != MouseEvent.BUTTON1) {
            return;
        }
        boolean dragCase = false;
        boolean transformed = false;
        props().pause();
        // A drag after committing the base also commits the reference direction at the release
        // point, so press, drag and release sets both in one gesture.
        if (d_baseCommitted && !d_angleBaseCommitted) {
            dragCase = dragAboveTolerance(TOLMODE_X_OR_Y);
            if (dragCase) {
                updateAngleBase(true);
            }
        }
        // The transform is applied whenever the manipulator allows it, regardless of which stage
        // this release completed.
        if (props().canTransform()) {
            props().transform();
            transformed = true;
        }
        props().resume();
    }

    /**
     * Preview actor rebuilt from scratch on every update. It draws a red base point, a red
     * reference ray, and then the green rotated ray and a blue arc for the angle.
     */
    public class RotateDisp extends GenericActor {

        private final CircularArc d_arc = new CircularArc(0, 0, 0, true);

        public RotateDisp() {
            setPointSize(10);
            setLineWidth(2);
        }

        public void update() {
            resetData();
            if (d_step > STEP_SETBASE) {
                Point3d base = props().getBase().getPoint3dValue(Geometry.LENGTH_UNIT);
                addPoint(base, Color.RED);
                if (d_step > STEP_SETANGLEBASE) {
                    Vector3d first = new Vector3d(d_angleBase);
                    first.normalize();
                    // Scaling by 1e20 makes the reference line reach far beyond the scene, so it
                    // reads as a ray.
                    first.scale(1e20);
                    addLine(base, Util3D.add(base, first), Color.RED);
                    if (d_step > STEP_SETANGLE) {
                        // draw the rotated guide and the arc for the current angle
                        Vector3d axis = props().getAxis();
                        assert axis != null; // because d_step > STEP_SETBASE
                        double angle = props().getAngle().getValue(Geometry.ANGLE_UNIT);
                        // rotate the guide vector about the axis
                        AxisAngle4d ax = new AxisAngle4d(axis, angle);
                        Matrix4d mat = new Matrix4d();
                        mat.set(ax);
                        mat.transform(first);
                        // now draw the line with the rotated endpt
                        addLine(base, Util3D.add(base, first), Color.GREEN);
                        double pixLen = 25;
                        // Converts 25 screen pixels at the base into a world length, so the arc
                        // keeps the same on-screen size at any zoom.
                        double scaledPixLen = getView().screenToWorld(pixLen, base);
                        // now, construct the xform
                        Vector3d x = d_angleBase;
                        Vector3d z = props().getAxis();
                        Vector3d y = Util3D.cross(z, x);
                        Matrix4d localToWorld = Util.translateMat(base.x, base.y, base.z);
                        // The columns are x, y and z, so the arc's local XY plane maps onto the
                        // rotation plane, with local X along the reference direction.
                        Matrix4d mx = new Matrix4d(x.x, y.x, z.x, 0, x.y, y.y, z.y, 0, x.z, y.z, z.z, 0, 0, 0, 0, 1);
                        localToWorld.mul(mx);
                        d_arc.setLocalToWorldXform(localToWorld);
                        // The arc runs from 0 to the angle, and the last argument sets its
                        // direction from the sign of the angle. It is then split into line
                        // segments with a 0.1 tolerance.
                        d_arc.setData(scaledPixLen, 0, angle, angle >= 0);
                        for (LineSeg3D seg : d_arc.toWorldParms(0.1, LineSeg3D.class)) {
                            addLine(seg.p1, seg.p2, Color.BLUE);
                        }
                    }
                }
            }
            finalizeData();
            repaintSurface();
        }
    }
}
