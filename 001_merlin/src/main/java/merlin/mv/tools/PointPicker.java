package merlin.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.data.MerlinData;
import merlin.geom.RayGeomFinder.IntersectInfo;
import merlin.util.MerlinUtil;

import melvotra.units.UnitPoint3D;

/**
 * Tool function that reports a picked snap point to a listener. A press records the button. A left
 * release sends the first P1 snap hit's source object and its position as a unit point to the
 * listener. Any other release, or cancel, tells the listener to stop picking.
 */
public class PointPicker extends AToolFunction {

    private final Component d_renderComp;
    private final MerlinData d_data;
    private IPointPickListener d_listener;
    /**
     * Button captured on press; mouseReleased resets it to 0.
     */
    private int d_buttonPressed;

    public PointPicker(MerlinData data, Component renderComp) {
        d_data = data;
        d_renderComp = renderComp;
    }

    public void setListener(IPointPickListener listener) {
        d_listener = listener;
    }

    @Override
    public Cursor getCursor(CursorTool tool) {
        return null;
    }

    @Override
    public boolean isSnappingEnabled() {
        return true;
    }

    @Override
    public void activate(CursorTool tool) {

    }

    @Override
    public void deactivate(CursorTool tool) {

    }

    @Override
    public boolean showDragGuides(CursorTool tool) {
        return false;
    }

    @Override
    public boolean useQuickRepaint(CursorTool tool) {
        return true;
    }

    @Override
    public void mouseMoved(CursorTool tool, MouseEvent evt) {
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent evt) {
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent evt) {
        d_buttonPressed = tool.getPressedButton();
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent evt) {
        int button = d_buttonPressed;
        d_buttonPressed = 0;
        UnitPoint3D tmpUPoint = null;

        // Nothing happens without an initial snapped position or a listener, so even a non-left
        // release then does not stop picking.
        if (tool.getInitialSnappedPos() == null || d_listener == null) {
            return;
        }

        if (evt.getButton() != MouseEvent.BUTTON1) {
            d_listener.stopPicking();
            return;
        }

        Collection<IntersectInfo> isects = tool.getP1SnapInfo();

        if (isects.isEmpty()) {
            return;
        }
        // Only the first intersection is reported.
        IntersectInfo isectInfo = isects.iterator().next();

        // we need a unit point for this position
        tmpUPoint = MerlinUtil.getUPoint3D(isectInfo.isectPoint);

        d_listener.pointPicked(isectInfo.searchGeom.getSource(), tmpUPoint);
    }

    public void cancel() {
        if (d_listener != null) {
            d_listener.stopPicking();
        }
    }
}
