/*
 * Point detector whose thermal settings live in a HeatLinkModel that it references, drawn as a red
 * point. It registers that model as its dependency. When the model is replaced, the detector moves
 * to the new model through a replace-reference task. When the model is removed without a
 * replacement, the detector asks its domain's device list to remove it. Equality covers the base
 * detector fields plus the linked model.
 */
package eltabex.domain.devices.detectors;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.PrimProps;
import eltabex.util.Util;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

/** HeatDetector */
public class HeatDetector extends APointDetector implements IDirectDependent, Serializable {
    static final long serialVersionUID=1L;
    /*************************************************************************
     * Constructors
     *************************************************************************/
    public HeatDetector(String name, HeatLinkModel link, FreePointLoc loc) {
        super(name, 1, loc);
        // The link should not be null: equals and takeDepSnapshot both rely on it.
        d_link = link;
    }
    
    /*************************************************************************
     * IPyroObject
     *************************************************************************/
    @Override public boolean equals(Object obj) {
        // HeatLinkModel.equals also compares the property values, so two detectors linked to
        // distinct but equal models compare equal.
        if (obj instanceof HeatDetector && super.equals(obj) && d_link.equals(((HeatDetector)obj).d_link)) return true;
        return false;
    }

    /*************************************************************************
     * Heat link
     *************************************************************************/
    public HeatLinkModel getModel() { return d_link; };
    public void setModel(HeatLinkModel link) {
        // The assert only runs when assertions are enabled. Otherwise a null link is stored as is.
        assert link!=null;
        d_link = link;
        changedEvt();
    }
    
    /*************************************************************************
     * IDependent
     *************************************************************************/
    @Override public boolean takeDepSnapshot(DepSnapshot deps) {
        assert d_link!=null:"A Heat Detector must have a link";
        // Records the link model as the one object this detector depends on. The result is
        // whatever DepSnapshot.add reports.
        return deps.add(this, d_link);
    }

    @Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Candidates that are not HeatLinkModel instances are dropped from the set, so only
        // another heat link model can take the old one's place.
        Util.removeAllNotOfType(objs, HeatLinkModel.class, false);
    }

    @Override public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // The check is by identity against the current model. Any other object is not a dependency
        // of this detector and yields null.
        if (old==getModel()) {
            // With no replacement the detector cannot exist on its own. With no domain there is
            // nothing to remove it from, so an empty task is returned. Otherwise the returned task
            // removes the detector from the domain's devices.
            if (replacement==null) return getDomain()==null ? EmptyTask.INSTANCE : getDomain().getDevices().taskRemove(this, null);
            return new AReplaceRefTask<HeatLinkModel>(old, replacement) {
                @Override public void set(HeatLinkModel obj) {
                    // The swap goes through setModel, so listeners receive the change event.
                    HeatDetector.this.setModel(obj);
                }
            };
        }
        return null;
    }

    /*************************************************************************
     * IPyroDomainObject
     *************************************************************************/
    /** Primitive properties for this class */
    private static final PrimProps s_primProps = PrimProps.pointPrimProps(Color.RED);
    /**
     * All heat detectors share one red point style.
     */
    @Override protected PrimProps getPrimProps() { return s_primProps; }

    /*************************************************************************
     * Fields
     *************************************************************************/
    /** Heat link model used by this detector */
    private HeatLinkModel d_link;
}
