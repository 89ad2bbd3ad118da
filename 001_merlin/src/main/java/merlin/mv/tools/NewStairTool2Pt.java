/*
 * Drives a two-point stair builder from mouse input and keeps one preview object in the main scene
 * in step with the builder. The builder's current step selects the handler branch. Step 0 places
 * the first point on hover and press. Step 1 tracks the second point while dragging. Step 2 tries
 * each snap hit until the builder reports a valid stair, then finishes it. Builder changes come
 * back through propsChanged, which rebuilds the preview and ends the tool on completion.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.builders.TwoPtStairBuilder;
import merlin.data.EgressStair;
import merlin.data.IEgressOccupiable;
import merlin.geom.RayGeomFinder;
import merlin.geom.RayGeomFinder.IIntersectFilter;
import merlin.geom.RayGeomFinder.IntersectInfo;
import merlin.geom.SearchGeom;
import merlin.mv.displays.EgressCompDisp;
import merlin.mv.displays.NavMeshDispMgr;

import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ISceneObject;

public class NewStairTool2Pt extends MerlinTool<TwoPtStairBuilder> {

    /**
     * The one preview object this tool has put into the main scene, or null; it is removed before
     * any replacement is added, so previews never pile up.
     */
    private IDisplayable d_lastDisplay;

    public NewStairTool2Pt(IToolController ctrlr) {
        super(ctrlr);
        // Snapping is limited by SnapFilter, so every intersection the handlers below iterate has
        // already passed it.
        setSnapFilter(new SnapFilter());
    }

    @Override
    protected void propsChanged(TwoPtStairBuilder props, Object detail) {
        // A cancel, a width change or a new point each change the drawn shape, so the preview is
        // rebuilt and the surface repainted.
        if (props().aPropChanged(TwoPtStairBuilder.CANCELLED, TwoPtStairBuilder.WIDTH_CHANGED,
            TwoPtStairBuilder.POINT_SET)) {
            regenDisplay();
            repaintSurface();
        }
        // This is checked separately because a single change can carry both a point and
        // completion, in which case the tool redraws and then finishes.
        if (props().aPropChanged(TwoPtStairBuilder.COMPLETED)) {
            finish();
        }
    }

    @Override
    public void deactivate() {
        // The preview is removed before the base deactivation and the surface repainted after it,
        // so the stair preview does not stay visible once the tool is off.
        removeLastDisplay();
        super.deactivate();
        repaintSurface();
    }

    @Override
    public void cancel() {
        // Cancelling the builder first raises CANCELLED, which propsChanged answers by rebuilding
        // the preview before the base cancel runs.
        props().cancel();
        super.cancel();
    }

    @Override
    protected void setShiftPosition(boolean shift) {
        super.setShiftPosition(shift);
        // Shift forces the width negative and releasing it forces it positive, whatever its sign
        // was; a width of 1.2 becomes -1.2 while Shift is held.
        if (shift) {
            props().setWidth(props().getWidth().abs().negate());
        } else {
            props().setWidth(props().getWidth().abs());
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        // Only the first intersection is used, and here the point is set with true, unlike the
        // uncommitted hover placement in mouseMoved.
        if (props().getCurrentStep() == 0) {
            Collection<RayGeomFinder.IntersectInfo> isects = getP0SnapInfo();
            if (!isects.isEmpty()) {
                props().setPoint(0, isects.iterator().next().isectPoint, true);
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        pauseRepaint();
        super.mouseReleased(e);
        if (e.getButton() != MouseEvent.BUTTON1) {
            resumeRepaint();
            return;
        }
        // A release that stays within tolerance on both X and Y counts as a click, so point 1 is
        // cleared; a real drag keeps the point found in mouseDragged.
        if (props().getCurrentStep() == 1) {
            if (!dragAboveTolerance(TOLMODE_X_OR_Y)) {
                // for single-click, save off the potential point and then set the
                // second point to null
                props().setPoint(1, null, true);
            } else {
                props().commitLastPoint();
            }
        } else if (props().getCurrentStep() == 2) {
            // Trial points are set between pause and resume, and the first hit that gives a valid
            // stair is finished; if none is valid, point 2 is left null.
            props().pause();
            Collection<IntersectInfo> isects = getP1SnapInfo();
            // first clear out, since release means it was already set and I need to
            // test a whole bunch of different ones
            props().setPoint(2, null, false);
            // with it cleared, try setting to successive values to find the first
            // that will work. This will allow fallback to multiple intersections.
            // It would be nice to try to leave the value set if possible, but I have
            // to test a new value against others and try to find a change that works
            for (IntersectInfo isect : isects) {
                props().setPoint(2, isect.isectPoint, false);
                if (props().isStairValid()) {
                    props().finish();
                    break;
                } else {
                    props().setPoint(2, null, false);
                }
            }
            props().resume();
        }
        // Every return path in this handler resumes the repaint paused at its top.
        resumeRepaint(true);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        pauseRepaint();
        super.mouseDragged(e);

        if (super.getPressedButton() != MouseEvent.BUTTON1) {
            resumeRepaint();
            return;
        }
        // Each snap hit is tried in order and the first that passes areStartPointsValid3 is kept.
        // This lets a later hit stand in when the nearest one gives bad start points.
        if (props().getCurrentStep() == 1) {
            Collection<IntersectInfo> isects = getP1SnapInfo();
            props().pause();
            boolean set = false;
            for (IntersectInfo intersectInfo : isects) {
                props().setPoint(1, intersectInfo.isectPoint, false);
                if (props().areStartPointsValid3()) {
                    set = true;
                    break;
                }
            }
            // If no hit worked, the point is cleared so that no invalid second point stays set.
            if (!set) {
                props().setPoint(1, null, false);
            }
            props().resume();
        }
        resumeRepaint();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        pauseRepaint();
        super.mouseMoved(e);
        // Before the first press the first point follows the cursor uncommitted, and it is cleared
        // when nothing snaps.
        if (props().getCurrentStep() == 0) {
            Collection<RayGeomFinder.IntersectInfo> isects = getP1SnapInfo();
            if (!isects.isEmpty()) {
                props().setPoint(0, isects.iterator().next().isectPoint, false);
            } else {
                props().setPoint(0, null, false);
            }
        } else if (props().getCurrentStep() == 2) {
            props().pause();
            Collection<IntersectInfo> isects = getP1SnapInfo();
            boolean set = false;
            for (IntersectInfo isect : isects) {
                props().setPoint(2, isect.isectPoint, false);
                if (props().isStairValid()) {
                    set = true;
                    break;
                }
            }
            if (!set) {
                props().setPoint(2, null, false);
            }
            props().resume();
        }
        resumeRepaint();
    }

    /**
     * Removes the preview from the main scene and clears the field, so a second call does nothing.
     */
    private void removeLastDisplay() {
        if (d_lastDisplay != null) {
            getModelView().getMainScene().removeObjects(d_lastDisplay);
            d_lastDisplay = null;
        }
    }

    /**
     * Rebuilds the preview from the builder. Nothing is drawn until point 0 exists. A partial
     * layout is shown as a line, and a built stair as a full component display.
     */
    private void regenDisplay() {
        removeLastDisplay();
        if (props().getPoint(0) == null) {
            return;
        }
        EgressStair stair = props().getStair();
        if (stair == null) {
            // The start points come from the three-point form once point 1 is set and from the
            // two-point form before that; only the first two entries are drawn.
            Point3d[] points = props().getPoint(1) != null ? props().getStartPoints3() : props().getStartPoints2();
            if (points != null) {
                GenericActor rends = new GenericActor();
                rends.resetData();
                rends.setLineWidth(4);
                rends.setEdgeColor(NavMeshDispMgr.STAIR_COLOR);
                rends.addLine(points[0], points[1]);
                rends.finalizeData();
                d_lastDisplay = rends;
                getModelView().getMainScene().addRenderableObjects((IRenderable) d_lastDisplay);
            }
        } else {
            // Once the builder yields a stair, the preview switches from the plain line to a
            // display of the stair itself, which is added as a scene object and not as a
            // renderable.
            d_lastDisplay = new EgressCompDisp(stair);
            getModelView().getMainScene().addSceneObjects((ISceneObject) d_lastDisplay);
        }
    }

    /**
     * Rejects hits with index 2 and any source that is not IEgressOccupiable or that is an
     * EgressStair. passIntersection returns 0 for every intersection.
     */
    private class SnapFilter implements IIntersectFilter {
        @Override
        public boolean passSearchGeom(SearchGeom geom, int hit_ix) {
            // exclude grid dots
            if (hit_ix == 2) {
                return false;
            }
            // search only egress objects other than stairs
            return geom.getSource() instanceof IEgressOccupiable && !(geom.getSource() instanceof EgressStair);
        }

        @Override
        public int passIntersection(IntersectInfo isectInfo) {
            return 0;
        }
    }
}
