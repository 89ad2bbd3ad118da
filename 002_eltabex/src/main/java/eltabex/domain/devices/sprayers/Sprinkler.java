/*
 * A sprayer device whose activation comes from a link model. The link model is either a quantity
 * model that compares a measurement with a set point, or a traditional model that refers to a
 * sprinkler link model; both carry an initial state and a latch flag. The sprinkler may also refer
 * to a dry pipe. On top of the base sprayer's dependencies it records its link source and dry
 * pipe, and when one of them is replaced it builds a task that swaps the reference or rebuilds the
 * link model. A link or measurement replaced by null removes the sprinkler from its domain's
 * devices instead. Measurement replacement goes through the inner MeasureReplacer, which keeps the
 * old set point where its unit still fits.
 */
package eltabex.domain.devices.sprayers;

import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.measure.IMsrProducer;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.MeasurementReplacer;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Sprinkler extends ASprayer implements IDirectDependent {
    
    /**
     * Immutable base for activation models; at this level two models are equal when both the
     * initial state and the latch flag match.
     */
    public static abstract class LinkModel implements Serializable {
        static final long serialVersionUID = 1;
        
        public final boolean d_latch;
        public final boolean d_initState;
        
        public LinkModel(boolean initState, boolean latch) {
            d_initState = initState;
            d_latch = latch;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof LinkModel))
                return false;
            LinkModel model = (LinkModel)obj;
            if (d_initState == model.d_initState && d_latch == model.d_latch)
                return true;
            return false;
        }
        @Override
        public int hashCode() {
            return 9602042 + theUtil.hashCode(d_initState) +
                    theUtil.hashCode(d_latch);
        }
    }

    /**
     * Activates from a measurement compared against a set point; equals dereferences both, so
     * neither may be null.
     */
    static public class QuantityModel extends LinkModel {
        static final long serialVersionUID = 1;
        
        public final Measurement d_quantity;
        public final UnitDouble d_setPoint;
        
        public QuantityModel(Measurement quantity, UnitDouble setPoint) {
            // Uses an initial state of false and latching enabled.
            this(quantity, setPoint, false, true);
        }
        public QuantityModel(Measurement quantity, UnitDouble setPoint, boolean initState, boolean latch) {
            super(initState, latch);
            d_quantity = quantity;
            d_setPoint = setPoint;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof QuantityModel))
                return false;
            QuantityModel mod = (QuantityModel)obj;
            if (super.equals(obj) && d_quantity.equals(mod.d_quantity) && d_setPoint.equals(mod.d_setPoint))
                return true;
            return false;
        }
        @Override
        public int hashCode() {
            return super.hashCode() + 1647607715 + d_quantity.hashCode() +
                    d_setPoint.hashCode();
        }
        /** Returns what a detector model gets from the measurement. */
        static public int getOutputType() {
            return 1;
        }
        /** Returns what kind of measurement outputs can be used in this model. */
        static public int getQuantityType() {
            return 0;
        }
        /** Returns whether the given measurement is valid for this model. */
        static public boolean isMeasurementValid(Measurement msr) {
            // The measurement's output types are a bit mask that must contain every bit of
            // getOutputType, and its type must equal getQuantityType; for example a mask of 3
            // passes the first test (3 & 1 == 1) while a mask of 2 fails it.
            if ((msr.getOutputTypes() & getOutputType()) == getOutputType() &&
                    msr.getType() == getQuantityType())
                return true;
            return false;
        }
    }
    
    /**
     * Activates through a sprinkler link model kept by reference; the link must be non-null
     * because equals calls equals on it.
     */
    static public class TraditionalModel extends LinkModel {
        static final long serialVersionUID = 1;
        
        public final SprinklerLinkModel d_link;
        
        public TraditionalModel(SprinklerLinkModel link) {
            // Same defaults as the quantity model: initial state false, latching enabled.
            this(link, false, true);
        }
        public TraditionalModel(SprinklerLinkModel link, boolean initState, boolean latch) {
            super(initState, latch);
            d_link = link;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof TraditionalModel) || !d_link.equals(((TraditionalModel)obj).d_link) || !super.equals(obj))
                return false;
            return true;
        }
        @Override
        public int hashCode() {
            return super.hashCode() + 864318175 + d_link.hashCode();
        }
    }

    static final long serialVersionUID = 1;
    
    private LinkModel d_linkModel;
    /**
     * Optional; the constructor never sets it, so a new sprinkler starts without a dry pipe, and
     * equals compares it through theUtil.equal.
     */
    private DryPipe d_dryPipe;

    public Sprinkler(String name, SprayModel sprayDesc, LinkModel linkModel, FreePointLoc loc) {
        super(name, sprayDesc, loc);
        // Must be non-null, since equals and takeDepSnapshot dereference it.
        d_linkModel = linkModel;
    }
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Sprinkler))
            return false;
        Sprinkler sprk = (Sprinkler)obj;
        if (super.equals(obj) && d_linkModel.equals(sprk.d_linkModel) && theUtil.equal(d_dryPipe, sprk.d_dryPipe))
            return true;
        return false;
    }
    public DryPipe getDryPipe() {
        return d_dryPipe;
    }
    public void setDryPipe(DryPipe pipe) {
        d_dryPipe = pipe;
        changedEvt();
    }
    public LinkModel getLinkModel() {
        return d_linkModel;
    }
    public void setLinkModel(LinkModel linkModel) {
        d_linkModel = linkModel;
        changedEvt();
    }
    public Task taskSetLinkModel(LinkModel linkModel) {
        // The task is given the current and the new model, and set is how it applies either one.
        return new AReplaceRefTask<LinkModel>(d_linkModel, linkModel) {
            protected void set(LinkModel obj) {
                setLinkModel(obj);
            }
        };
    }
    @Override
    public boolean takeDepSnapshot(DepSnapshot deps) {
        /* The results are combined with |= rather than || so that every call is
         * made and all dependencies get added to the snapshot. */
        boolean result = super.takeDepSnapshot(deps);
        // Any link model that isn't traditional is treated as a quantity model, and its dependency
        // is the measurement's source rather than the measurement itself.
        if (d_linkModel instanceof TraditionalModel)
            result |= deps.add(this, ((TraditionalModel)d_linkModel).d_link);
        else
            result |= deps.add(this, ((QuantityModel)d_linkModel).d_quantity.getSource());
        // The dry pipe is recorded even when none is set.
        result |= deps.add(this, d_dryPipe);
        return result;
    }
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Branches on what kind of object is being replaced, so each reference type gets its own
        // replacement rules.
        if (old instanceof SprinklerLinkModel) {
            /* Only replace with sprinkler link models, and allow replacing with nulls. */
            Util.removeAllNotOfType(objs, SprinklerLinkModel.class, false);
        }
        else if (old instanceof IMsrProducer) {
            // Delegates to the measurement replacer, which is built from this sprinkler's current
            // domain.
            MeasureReplacer replacer = new Sprinkler.MeasureReplacer();
            replacer.removeInvalidReplacements(old, objs);
        }
        else if (old instanceof DryPipe) {
            /* Allow replacing with nulls. */
            Util.removeAllNotOfType(objs, DryPipe.class, false);
        }
        else {
            /* Other objects can be handled by the base class. */
            super.removeInvalidReplacements(old, objs);
        }
    }
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        if (old instanceof SprinklerLinkModel) {
            if (replacement == null) {
                // Losing the link removes the sprinkler from the domain's devices, or does nothing
                // when it has no domain.
                return (getDomain() == null) ? EmptyTask.INSTANCE :
                    getDomain().getDevices().taskRemove(this, null);
            }
            // The rebuilt model uses the default flags (initial state false, latch on), so the old
            // model's flags are not carried over.
            LinkModel newModel = new TraditionalModel((SprinklerLinkModel)replacement);
            return taskSetLinkModel(newModel);
        }
        if (old instanceof IMsrProducer) {
            MeasureReplacer replacer = new Sprinkler.MeasureReplacer();
            return replacer.taskReplaceDep(old, replacement);
        }
        if (old instanceof DryPipe) {
            // A dry pipe, including a null one, is simply swapped by reference.
            return new AReplaceRefTask<DryPipe>((DryPipe)old, (DryPipe)replacement) {
                protected void set(DryPipe obj) {
                    setDryPipe(obj);
                }
            };
        }
        return super.taskReplaceDep(old, replacement);
    }
    
    /**
     * Inner class, so it reads the enclosing sprinkler's current link model and domain at the time
     * it runs.
     */
    private class MeasureReplacer extends MeasurementReplacer {
        public MeasureReplacer() {
            super(Sprinkler.this.getDomain(), Sprinkler.this);
        }
        @Override
        protected boolean monitorsMeasure(Measurement m) {
            // Assumes the link model is a quantity model when checking which measurement it
            // watches.
            return ((QuantityModel)d_linkModel).d_quantity.equals(m);
        }
        @Override
        protected Task taskReplaceMsr(Measurement oldMsr, Measurement newMsr) {
            // A null replacement measurement removes the sprinkler, the same way as a removed
            // link.
            if (newMsr == null) {
                return (Sprinkler.this.getDomain() == null) ? EmptyTask.INSTANCE :
                    Sprinkler.this.getDomain().getDevices().taskRemove(Sprinkler.this, null);
            }
            /* Check if the set point still makes sense given the new measurement. */
            QuantityModel oldMod = (QuantityModel)d_linkModel;
            // If the old set point's unit is compatible with the new measurement's unit, the set
            // point is kept as is. Otherwise its bare number is kept and given the new unit; for
            // example, a set point of 68 becomes 68 in the new unit.
            Unit oldUnit = oldMod.d_setPoint.getUnit();
            Unit newUnit = SIUS.unit(newMsr.getUnitType());
            UnitDouble newsp = eltabex.domain.signals.Util.areCompatible(oldUnit, newUnit) ? oldMod.d_setPoint :
                new UnitDouble(oldMod.d_setPoint.getValueNoUnit(), newUnit);
            // The two-argument constructor resets the flags to initial state false and latch on,
            // whatever the old model had.
            LinkModel newModel = new QuantityModel(newMsr, newsp);
            return Sprinkler.this.taskSetLinkModel(newModel);
        }
    }
}
