/*
 * Describes a spray device's configuration: the particle it emits, the offset of the spray from
 * the device, a flow rate in one of three forms, and a non-empty list of jets. The nested
 * flow-rate and jet types are immutable values with content-based equals and hashCode, which
 * propEquals and propHash build on to compare whole models. Each setter stores its value and then
 * fires changedEvt. As a direct dependent, the model records its particle in dependency snapshots.
 * When that particle is replaced, it either swaps it through an undoable task or removes the model
 * from its domain's spray models.
 */
package eltabex.domain.devices.sprayers;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.Ramp;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.particle.Particle;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.IObjectFilter;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class SprayModel extends NamedPyroObject implements IDirectDependent, IDeviceModel {
    
    /**
     * Base of the three flow-rate forms, holding the time function they share; at this level two
     * flow rates are equal when both are FlowRates with equal time functions, and subclasses add
     * their own field checks.
     */
    public static abstract class FlowRate implements Serializable {
        static final long serialVersionUID = 1;
        
        /**
         * Must be non-null, since equals and hashCode dereference it without a check.
         */
        public final TimeFunction d_ramp;
        
        public FlowRate(TimeFunction ramp) {
            d_ramp = ramp;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FlowRate && d_ramp.equals(((FlowRate)obj).d_ramp))
                return true;
            return false;
        }
        @Override
        public int hashCode() {
            return d_ramp.hashCode();
        }
    }
    
    /**
     * Combines a pressure ramp with at least two of operating pressure, k-factor and rate; a value
     * that isn't given is stored as null.
     */
    public static class VaryingFlowRate extends FlowRate {
        static final long serialVersionUID = 1;
        
        public final Ramp d_pressureRamp;
        public final UnitDouble d_opPressure;
        public final UnitDouble d_kFactor;
        public final UnitDouble d_rate;
        
        public VaryingFlowRate(Ramp pressureRamp, UnitDouble opPressure, UnitDouble kFactor, UnitDouble rate, TimeFunction ramp) {
            super(ramp);
            d_opPressure = opPressure;
            d_kFactor = kFactor;
            d_rate = rate;
            d_pressureRamp = pressureRamp;
            // The constructor doesn't otherwise reject bad input, so an invalid combination is
            // only caught when assertions are enabled.
            assert isValid();
        }
        /** Returns whether the described object is valid.  Should always be true. */
        public boolean isValid() {
            /* Check the unit types of the pressure ramp. */
            if (d_pressureRamp.getTUnitType() != 28 ||
                    d_pressureRamp.getFUnitType() != 39)
                return false;
            /* At least two of the values must be given. */
            int numSpec = 0;
            // Counts the given values; for example pressure and k-factor with a null rate gives 2
            // and passes, while a rate alone gives 1 and fails.
            if (d_opPressure != null)
                ++numSpec;
            if (d_kFactor != null)
                ++numSpec;
            if (d_rate != null)
                ++numSpec;
            if (numSpec < 2)
                return false;
            else
                return true;
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof VaryingFlowRate))
                return false;
            VaryingFlowRate rate = (VaryingFlowRate)obj;
            // The three optional values, which isValid allows to be null, go through theUtil.equal
            // instead of a direct equals call.
            if (super.equals(obj) && theUtil.equal(d_opPressure, rate.d_opPressure) &&
                    theUtil.equal(d_kFactor, rate.d_kFactor) && theUtil.equal(d_rate, rate.d_rate) &&
                    d_ramp.equals(rate.d_ramp))
                return true;
            return false;
        }
        @Override
        public int hashCode() {
            return super.hashCode() + theUtil.hashCode(d_opPressure) + theUtil.hashCode(d_kFactor) +
                    theUtil.hashCode(d_rate) + d_ramp.hashCode();
        }
    }
    
    /**
     * Flow driven by operating pressure and k-factor; equals and hashCode call methods on both
     * directly, so neither may be null.
     */
    public static class PressurizedFlowRate extends FlowRate {
        static final long serialVersionUID = 1;
        
        public final UnitDouble d_opPressure;
        public final UnitDouble d_kFactor;
        
        /**
         * Defaults to 1.0 in the unit system's operating-pressure and k-factor units, with a TanH
         * time function of zero seconds.
         */
        public PressurizedFlowRate() {
            this(SIUS.newud(1.0, UnitSystem.OPERATING_PRESSURE), SIUS.newud(1.0, UnitSystem.K_FACTOR),
                    new TimeFunction.TanH(new UnitDouble(0, SI.SECOND)));
        }
        public PressurizedFlowRate(UnitDouble opPressure, UnitDouble kFactor, TimeFunction ramp) {
            super(ramp);
            d_opPressure = opPressure;
            d_kFactor = kFactor;
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PressurizedFlowRate))
                return false;
            PressurizedFlowRate rate = (PressurizedFlowRate)obj;
            if (super.equals(obj) && d_opPressure.equals(rate.d_opPressure) &&
                    d_kFactor.equals(rate.d_kFactor))
                return true;
            return false;
        }
        @Override
        public int hashCode() {
            return super.hashCode() + d_opPressure.hashCode() + d_kFactor.hashCode();
        }
    }
    
    public static class ExplicitFlowRate extends FlowRate {
        static final long serialVersionUID = 1;
        
        public final UnitDouble d_rate;
        
        /**
         * Defaults to 1.0 in the unit system's spray-flow-rate unit, with the same zero-second
         * TanH time function as the pressurized default.
         */
        public ExplicitFlowRate() {
            this(new TimeBasedValue<UnitDouble>(SIUS.newud(1.0, UnitSystem.SPRAY_FLOW_RATE),
                    new TimeFunction.TanH(new UnitDouble(0, SI.SECOND))));
        }
        public ExplicitFlowRate(TimeBasedValue<UnitDouble> rate) {
            // Unpacks a time-based value into its value and its time function.
            this(rate.val, rate.func);
        }
        public ExplicitFlowRate(UnitDouble rate, TimeFunction func) {
            super(func);
            d_rate = rate;
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ExplicitFlowRate))
                return false;
            ExplicitFlowRate rate = (ExplicitFlowRate)obj;
            if (super.equals(obj) && d_rate.equals(rate.d_rate))
                return true;
            return false;
        }
        @Override
        public int hashCode() {
            return super.hashCode() + d_rate.hashCode();
        }
    }
    
    /**
     * One jet of a spray: its velocity, an optional orifice diameter, its share of the total flow,
     * and longitude and latitude bounds as angles.
     */
    public static class Jet implements Serializable {
        static final long serialVersionUID = 1;
        
        public final UnitDouble d_velocity;
        public final UnitDouble d_orificeDiam;
        public final double d_flowFrac;
        public final UnitDouble d_long1, d_long2;
        public final UnitDouble d_lat1, d_lat2;
        
        public Jet() {
            // Default jet: 5.0 velocity units, no orifice diameter, the whole flow (fraction 1),
            // and latitudes from 60 to 75 degrees, with full longitude supplied by the next
            // constructor.
            this(SIUS.newud(5.0, UnitSystem.VELOCITY), null, 1,
                    new UnitDouble(60, NonSI.DEGREE_ANGLE), new UnitDouble(75, NonSI.DEGREE_ANGLE));
        }
        public Jet(UnitDouble velocity, UnitDouble orificeDiam, double flowFrac, UnitDouble lat1, UnitDouble lat2) {
            // With no longitude given, the jet spans the full circle from 0 to 360 degrees.
            this(velocity, orificeDiam, flowFrac, new UnitDouble(0, NonSI.DEGREE_ANGLE),
                    new UnitDouble(360, NonSI.DEGREE_ANGLE), lat1, lat2);
        }
        public Jet(UnitDouble velocity, UnitDouble orificeDiam, double flowFrac, UnitDouble long1,
                UnitDouble long2, UnitDouble lat1, UnitDouble lat2) {
            d_velocity = velocity;
            d_orificeDiam = orificeDiam;
            d_flowFrac = flowFrac;
            d_long1 = long1;
            d_long2 = long2;
            d_lat1 = lat1;
            d_lat2 = lat2;
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Jet))
                return false;
            Jet jet = (Jet)obj;
            // Velocity and orifice diameter go through theUtil.equal because the default jet has a
            // null diameter; the four angles are dereferenced directly and must be set.
            if (d_flowFrac == jet.d_flowFrac && theUtil.equal(d_velocity, jet.d_velocity) &&
                    theUtil.equal(d_orificeDiam, jet.d_orificeDiam) && d_long1.equals(jet.d_long1) &&
                    d_long2.equals(jet.d_long2) && d_lat1.equals(jet.d_lat1) && d_lat2.equals(jet.d_lat2))
                return true;
            return false;
        }
        @Override
        public int hashCode() {
            return theUtil.hashCode(d_flowFrac) + theUtil.hashCode(d_velocity) +
                    theUtil.hashCode(d_orificeDiam) + d_long1.hashCode() + d_long2.hashCode() +
                    d_lat1.hashCode() + d_lat2.hashCode();
        }
    }
    
    static final long serialVersionUID = 1;
    
    private Particle d_particle;
    /**
     * May be null; getFYI reads null as an empty string, while setFYI stores whatever it is given.
     */
    private String d_fyi;
    private UnitDouble d_sprayOffset;
    private FlowRate d_flowRate;
    private List<Jet> d_jets;
    
    public SprayModel(String name, Particle particle) {
        // Default model: a 0.05 m spray offset, the default explicit flow rate and a single
        // default jet. The particle may be null.
        this(name, particle, new UnitDouble(0.05, SI.METER), new ExplicitFlowRate(), new Jet());
    }
    public SprayModel(String name, Particle particle, UnitDouble sprayOffset, FlowRate flowRate, Jet ... jets) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this(name, particle, sprayOffset, flowRate, Arrays.asList(jets));
    }
    public SprayModel(String name, Particle particle, UnitDouble sprayOffset, FlowRate flowRate,
            List<Jet> jets) {
        super(name);
        d_sprayOffset = sprayOffset;
        d_particle = particle;
        d_flowRate = flowRate;
        // An empty jet list is only rejected when assertions are enabled.
        assert !jets.isEmpty();
        // The list is stored as given, so later changes the caller makes to it show through this
        // model.
        d_jets = jets;
    }
    public String getFYI() {
        return (d_fyi == null) ? "" : d_fyi;
    }
    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt();
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        // Equality needs both the base-class check and matching properties.
        if (super.equals(obj) && propEquals(obj))
            return true;
        return false;
    }
    /**
     * Compares only spray offset, flow rate, jets and particle; FYI text is left out, so two
     * models differing only in notes match here.
     */
    public boolean propEquals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof SprayModel))
            return false;
        SprayModel desc = (SprayModel)obj;
        // The particle is compared through theUtil.equal because a model can hold a null particle.
        if (d_sprayOffset.equals(desc.d_sprayOffset) && d_flowRate.equals(desc.d_flowRate) &&
                d_jets.equals(desc.d_jets) && theUtil.equal(d_particle, desc.d_particle))
            return true;
        return false;
    }
    public int propHash() {
        // Sums the hashes of the same four properties propEquals compares, so property-equal
        // models get equal values.
        return d_sprayOffset.hashCode() + d_flowRate.hashCode() + d_jets.hashCode() + theUtil.hashCode(d_particle);
    }
    /** Returns whether a particle can be used with a spray device. */
    static public boolean isParticleValid(Particle part) {
        // Rejects a null particle as well as a massless one.
        if (part != null && !part.isMassless())
            return true;
        return false;
    }
    /** Returns a filter that indicates all particles that cannot be used with a spray device. */
    static public IObjectFilter<Particle> getParticleFilter() {
        return new IObjectFilter<Particle>() {
            @Override
            public boolean shouldFilter(Particle o) {
                // Returning true means the particle is filtered out, so massless particles are the
                // ones hidden.
                return o.isMassless();
            }
        };
    }
    public UnitDouble getSprayOffset() {
        return d_sprayOffset;
    }
    public void setSprayOffset(UnitDouble sprayOffset) {
        d_sprayOffset = sprayOffset;
        changedEvt();
    }
    public Particle getParticle() {
        return d_particle;
    }
    public void setParticle(Particle particle) {
        // A null or massless particle is only caught when assertions are enabled.
        assert isParticleValid(particle);
        d_particle = particle;
        changedEvt();
    }
    public void setFlowRate(FlowRate rate) {
        d_flowRate = rate;
        changedEvt();
    }
    public FlowRate getFlowRate() {
        return d_flowRate;
    }
    public List<Jet> getJets() {
        // A read-only view over the stored list; setJets can still swap the list underneath.
        return Collections.unmodifiableList(d_jets);
    }
    public void setJets(List<Jet> jets) {
        d_jets = jets;
        changedEvt();
    }
    
    @Override
    public boolean takeDepSnapshot(DepSnapshot deps) {
        // The particle is the only dependency this model records.
        return deps.add(this, d_particle);
    }
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Drops candidates that aren't particles, then the loop below drops massless ones while
        // leaving null entries in place.
        Util.removeAllNotOfType(objs, Particle.class, false);
        for (Iterator<T> objit = objs.iterator(); objit.hasNext(); ) {
            // This cast relies on the type filtering just above.
            Particle part = (Particle)objit.next();
            if (part != null && !isParticleValid(part))
                objit.remove();
        }
    }
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // Identity comparison: only the current particle is handled here, and null tells the
        // caller this model doesn't depend on old.
        if (old != getParticle())
            return null;
        if (replacement == null) {
            // Losing the particle removes the whole model from the domain's spray models, or does
            // nothing when the model has no domain.
            return getDomain() == null ? EmptyTask.INSTANCE :
                getDomain().getSprayModels().taskRemove(this, null);
        }
        // run installs the replacement and undo restores the old particle, both through
        // setParticle, so each fires a change event and passes the particle assertion.
        return new AUndoableTask() {
            @Override
            public void undo() {
                setParticle((Particle)old);
            }
            @Override
            public void run() {
                setParticle((Particle)replacement);
            }
        };
    }
}
