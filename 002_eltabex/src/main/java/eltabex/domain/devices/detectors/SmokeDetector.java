/*
 * Point detector that takes its activation settings from a SmokeLinkModel and is drawn as a green
 * point. It reports itself as mixture-fraction only. It registers its link model as its
 * dependency. If that model is replaced, a replace-reference task switches the detector to the new
 * one. If the model is removed with no replacement, the detector is removed from its domain's
 * devices. Equality covers the base detector fields plus the model.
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

/**
 * A smoke detector links to a SmokeLinkModel that specifies
 * how the detector calculates and outputs values.
 * A link model must always be set.
 */
public class SmokeDetector extends APointDetector implements IDirectDependent, Serializable {
    static final long serialVersionUID=1L;
    
    /*************************************************************************
     * Constructors
     *************************************************************************/
    public SmokeDetector(String name, SmokeLinkModel model) {
        // A detector built without a location gets a new default FreePointLoc.
        this(name,model,new FreePointLoc());
    }
    
    public SmokeDetector(String name, SmokeLinkModel model, FreePointLoc loc)  {
        // The model is stored as given. equals and takeDepSnapshot both dereference or assert on
        // it, so it should be non-null.
        super(name, 31, loc);
        d_model = model;
    }
        
    
    /*************************************************************************
     * Attributes
     *************************************************************************/
    /** Override since this device is mixture fraction dependent */
    @Override public boolean isMixFracOnly() { return true; }

    /*************************************************************************
     * Property comparisons
     *************************************************************************/
    @Override public boolean equals(Object obj) {
        // SmokeLinkModel.equals compares name-level fields and the obscuration, species and spec,
        // so detectors sharing equal models compare equal.
        if (obj instanceof SmokeDetector && super.equals(obj) && d_model.equals(((SmokeDetector)obj).d_model)) return true;
        return false;
    }


    /*************************************************************************
     * IDependent
     *************************************************************************/
    @Override public boolean takeDepSnapshot(DepSnapshot deps) {
        // The assert only runs with assertions enabled. The model is the only dependency recorded.
        assert d_model!=null : "A SmokeDetector must have a model";
        return deps.add(this, d_model);
    }

    @Override public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // Identity check against the current model. Any other object gets null, meaning this
        // detector has no task for it.
        if (old==d_model) {
            // Without a replacement the detector is removed: with an empty task when it has no
            // domain, or with the domain's device-removal task otherwise.
            if (replacement==null) return getDomain() == null ? EmptyTask.INSTANCE : getDomain().getDevices().taskRemove(this,null);
            return new AReplaceRefTask<SmokeLinkModel>(old, replacement) {
                @Override public void set(SmokeLinkModel obj) {
                    SmokeDetector.this.setModel(obj);
                }
            };
        }
        return null;
    }

    @Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Only SmokeLinkModel instances survive as candidate replacements.
        Util.removeAllNotOfType(objs, SmokeLinkModel.class, false);
    }


    /*************************************************************************
     * Link
     *************************************************************************/
    /** Set the link model for this detector */
    public void setModel(SmokeLinkModel model) { assert d_model!=null; d_model = model; changedEvt(); }
    /** Get the link model used by this detector */
    public SmokeLinkModel getModel() { return d_model; }
    /**
     * The shared link model that supplies this detector's settings.
     */
    private SmokeLinkModel d_model;

    /*************************************************************************
     * IPyroDomainObject
     *************************************************************************/
    /** Primitive properties for this class */
    private static final PrimProps s_primProps = PrimProps.pointPrimProps(Color.GREEN);
    /**
     * All smoke detectors share one green point style.
     */
    @Override protected PrimProps getPrimProps() { return s_primProps; }
}
