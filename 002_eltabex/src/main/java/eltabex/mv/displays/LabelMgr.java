/*
 * Shows each device's name as a text label attached to that device's geometry display from
 * GeomDisplayMgr. All labels share one TextRenderer, so font size, color and padding are set once
 * for every label. A label is visible only if its object is enabled and visible, the label filter
 * is not hiding all labels, and the object is in the current room for the given floor. Device
 * events add or remove labels, update their text, or just refresh their visibility.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.Collection;

import eltabex.PyroMod;
import eltabex.EltaBexColors;
import eltabex.domain.Floor;
import eltabex.domain.IGeomSrc;
import eltabex.domain.INamed;
import eltabex.domain.devices.IDevice;
import eltabex.mv.ModelScene;

import melvotra.geometry.GeomConstants;
import melvotra.scene3d.nativebuffered.StringRenderer;
import melvotra.scene3d.nativebuffered.TextRenderer;
import melvotra.util.EventChannel;
import melvotra.util.Events;

public class LabelMgr extends AFilterableDisplayManager<IGeomSrc, StringRenderer> {
    public static class Filter {}

    private final GeomDisplayMgr d_baseMgr;

    /**
     * Shared by every label, so a change here, as in updateColors, restyles all labels at once.
     */
    private final TextRenderer d_tr;


    public LabelMgr(PyroMod med, ModelScene scene, GeomDisplayMgr baseMgr, DisplayFilter df) {
        super(med, scene, IGeomSrc.class, df);

        d_baseMgr = baseMgr;

        d_tr = new TextRenderer();
        d_tr.setFontSize(12);
        d_tr.setFontColor(Color.GREEN);
        d_tr.setPadding(new int[] {10, 10, 10, 10});
    }

    public void updateColors(EltaBexColors colors) {
        Color c = colors.getColor(EltaBexColors.TEXT_COLOR);
        d_tr.setFontColor(c);
    }

    @Override
    protected Class[] getFilterTypes() {
        return new Class[] { Filter.class };
    }

    @Override
    protected void filterChanged(DisplayFilter filter, Class type) {
        // The one filter class hides or shows all labels together, so only visibility is
        // recomputed.
        updateVisibility();
    }

    @Override
    public void addAll() {
        // Only devices get labels, although the manager is typed on IGeomSrc.
        addDisplays(getMediator().getDevices().toCollection());
    }

    @Override
    public StringRenderer createDisplay(IGeomSrc obj) {
        GeomDisplay baseDisp = d_baseMgr.getDisplay(obj);

        StringRenderer rend = new StringRenderer();
        // The label sits at the origin relative to the device's base display, so it moves with
        // that geometry.
        rend.setLocation(GeomConstants.PNT3D_ORIGIN, baseDisp);
        rend.setRenderer(d_tr);

        assert obj instanceof INamed;
        // The label text is the object's name, which relies on every labelled object being INamed.
        rend.setString(((INamed) obj).getName());
        rend.setVisible(isVisible(obj, getCurrentFloor()));

        return rend;
    }

    @Override
    public void updateDisplay(IGeomSrc obj, StringRenderer rend) {
        GeomDisplay baseDisp = d_baseMgr.getDisplay(obj);
        // With no base geometry display there is nothing to attach to, so the update is skipped.
        if (baseDisp == null) return;

        assert obj instanceof INamed;
        rend.setString(((INamed) obj).getName());
        rend.setVisible(isVisible(obj, getCurrentFloor()));
    }

    @Override
    public void processEvents(Events events, EventResult result) {
        for(EventChannel<? extends IDevice> channel : events.getAffectedChannels(IDevice.class)) {
            addDisplays(channel.getAddedObjs());
            removeDisplays(channel.getRemovedObjs());
            // Changes other than visibility or selection may rename a device and get a full
            // update; visibility and selection changes only need the show/hide check.
            updateDisplays(channel.getChangedNotOfType(PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_SEL));
            updateVisibility(channel.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_SEL));
        }
    }

    /**
     * Nothing is done here; floor checks happen in isVisible through inCurrentRoom.
     */
    protected void filterObjects(Collection<? extends IGeomSrc> objs, Floor f) { }

    protected void unfilterObjects(Collection<? extends IGeomSrc> objs, Floor f) { }

    protected void setVisibility(IGeomSrc obj, StringRenderer display) {
        // No floor is passed here.
        setVisibility(obj, display, null);
    }

    @Override
    protected void setVisibility(IGeomSrc obj, StringRenderer display, Floor f) {
        if (display == null) return;
        boolean visible = isVisible(obj, f);
        display.setVisible(visible);
    }

    @Override
    protected boolean isFiltered(Object obj) {
        // The object is ignored: the single Filter class turns every label on or off together.
        return getFilter().isFilteringAllOf(Filter.class);
    }

    protected boolean isVisible(IGeomSrc obj, Floor f) {
        if (!obj.isEnabled() || !obj.isVisible()|| isFiltered(obj) || !inCurrentRoom(obj, f))
            return false;
        else
            return true;
    }
}
