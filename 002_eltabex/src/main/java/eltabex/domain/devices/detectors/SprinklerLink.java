/*
 * Point detector that takes its thermal settings from a referenced SprinklerLinkModel and is drawn
 * as a green point. That model is its only dependency. If the model is replaced, a
 * replace-reference task switches the link to the new one through setModel. If the model is
 * removed with no replacement, the link removes itself from its domain's devices. Equality covers
 * the base detector fields plus the model.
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

/** A sprinkler link describes the thermal behavior of a specific point in 3D space */
public class SprinklerLink extends APointDetector implements IDirectDependent, Serializable {
    static final long serialVersionUID=1L;
    
    /*************************************************************************
     * Constructors
     *************************************************************************/
    public SprinklerLink(String name, SprinklerLinkModel desc, FreePointLoc loc) {
        // The model is stored as given. equals dereferences it, and takeDepSnapshot asserts that
        // it is non-null.
        super(name, 1, loc);
        d_linkDesc = desc;
    }
    
    /*************************************************************************
     * IPyroObject
     *************************************************************************/
    @Override public boolean equals(Object obj) {
        // The base detector fields, including the trip flags, must match, and then the two models
        // must be equal by SprinklerLinkModel.equals.
        if (obj instanceof SprinklerLink && super.equals(obj) && d_linkDesc.equals(((SprinklerLink)obj).d_linkDesc)) return true;
        return false;
    }

    /*************************************************************************
     * SprinklerLink
     *************************************************************************/
    public SprinklerLinkModel getModel() { return d_linkDesc; }
    public void setModel(SprinklerLinkModel link) {
        // Any value is accepted, and listeners are told of the change.
        d_linkDesc = link;
        changedEvt();
    }
    
    /*************************************************************************
     * IDependent
     *************************************************************************/
    @Override public boolean takeDepSnapshot(DepSnapshot deps) {
        assert d_linkDesc!=null:"A sprinkler link must have a link description";
        // The link model is the only dependency recorded for this link.
        return deps.add(this, d_linkDesc);
    }

    @Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Only SprinklerLinkModel instances remain as candidate replacements.
        Util.removeAllNotOfType(objs, SprinklerLinkModel.class, false);
    }

    @Override public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // The check is by identity against the current model. Any other object yields null.
        if (old==getModel()) {
            // Without a replacement the link is removed: with an empty task when it has no domain,
            // or with the domain's device-removal task otherwise.
            if (replacement==null) return getDomain()==null ? EmptyTask.INSTANCE : getDomain().getDevices().taskRemove(this, null);
            return new AReplaceRefTask<SprinklerLinkModel>(old, replacement) {
                @Override public void set(SprinklerLinkModel obj) {
                    // The swap goes through setModel, so the change event fires.
                    SprinklerLink.this.setModel(obj);
                }
            };
        }
        return null;
    }

    /*************************************************************************
     * IPyroDomainObject
     *************************************************************************/
    /** Primitive properties for this class */
    private static final PrimProps s_primProps = PrimProps.pointPrimProps(Color.GREEN);
    /**
     * All sprinkler links share one green point style.
     */
    @Override protected PrimProps getPrimProps() { return s_primProps; }

    /*************************************************************************
     * Fields
     *************************************************************************/
    private SprinklerLinkModel d_linkDesc;
}
