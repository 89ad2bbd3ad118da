/*
 * Named, shared settings for smoke detectors. It holds an activation obscuration, an optional
 * smoke species, and an ISpec that is either a Heskestad length or four Cleary coefficients. Each
 * setter fires a change event. propEquals and propHash cover the three settings but not the FYI
 * text, and equals adds the superclass's checks. The model depends on its smoke species: it
 * records the species in dependency snapshots and, when a species is replaced, swaps in the
 * replacement through a replace-reference task.
 */
package eltabex.domain.devices.detectors;

import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * The SmokeLinkModel contains the attributes common to the settings of a single smoke detector
 */
public class SmokeLinkModel extends NamedPyroObject implements IDeviceModel, IDirectDependent {
    static final long serialVersionUID=1L;
    
    /*************************************************************************
     * Constructors
     *************************************************************************/
    /**
     * Constructor with default settings
     */
    public SmokeLinkModel(String name) {
        // Defaults are an activation obscuration of 3.28 in the obscuration unit, no smoke
        // species, and a Cleary spec with its default coefficients.
        this(name, SIUS.newud(3.28,UnitSystem.OBSCURATION), null, new Cleary() );
    }
    
    /**
     * Full constructor with parameters.
     */
    public SmokeLinkModel(String name, UnitDouble activationObscuration, ExSpec smokeSpec, ISpec spec) {
        super(name);
        // propEquals and propHash dereference the obscuration and the spec, so those two must be
        // non-null. The species may be null, because it is compared and hashed through theUtil.
        d_actObsc = activationObscuration;
        d_smokeSpecies = smokeSpec;
        d_spec = spec;
    }


    /*************************************************************************
     * Other properties
     *************************************************************************/
    public String getFYI() { return d_fyi==null ? "" : d_fyi; }
    /**
     * A change event fires even though the FYI text takes no part in equality.
     */
    public void setFYI(String fyi) { d_fyi=fyi; changedEvt(); }
    // FYI is not part of the equality checks below.

    /*************************************************************************
     * PyroObject
     *************************************************************************/
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        // The superclass comparison runs first, and the property comparison only runs if it
        // passes.
        if (super.equals(obj) && propEquals(obj))
            return true;
        return false;
    }
    public boolean propEquals(Object obj) {
        // Comparing a model with itself returns true before any field is read.
        if (obj == this)
            return true;
        if (!(obj instanceof SmokeLinkModel))
            return false;
        SmokeLinkModel mod = (SmokeLinkModel) obj;
        // The obscuration and spec use their own equals. The species goes through theUtil.equal,
        // so two null species count as a match.
        if (d_actObsc.equals(mod.d_actObsc) &&
                theUtil.equal(d_smokeSpecies, mod.d_smokeSpecies) &&
                d_spec.equals(mod.d_spec))
            return true;
        return false;
    }

    public int propHash() {
        // Sums the hashes of the same three fields that propEquals compares. theUtil.hashCode is
        // used for the species, which may be null.
        return d_actObsc.hashCode()+theUtil.hashCode(d_smokeSpecies)+d_spec.hashCode();
    }

    /*************************************************************************
     * IDependent
     *************************************************************************/
    @Override
    public boolean takeDepSnapshot(DepSnapshot deps) {
        // The smoke species is the only dependency recorded for this model.
        return deps.add(this, d_smokeSpecies);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // The check is on type only. For any ExSpec passed as old, the returned task sets the
        // species to the replacement.
        if (old instanceof ExSpec) {
            // The replacement may be null. In that case the task clears the species rather than
            // removing the model.
            return new AReplaceRefTask<ExSpec>(old, replacement) {
                @Override
                protected void set(ExSpec obj) { SmokeLinkModel.this.setSmokeSpecies(obj); }
            };
        }
        return null;
    }

    @Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        if (old instanceof ExSpec) { // If the replacement is null, the smoke spec is set to null.
            // The filter runs only when old is an ExSpec. For any other old object the candidate
            // set is left untouched.
            Util.removeAllNotOfType(objs, ExSpec.class, false);
        }
    }

    /*************************************************************************
     * Detector Attributes
     *************************************************************************/
    public UnitDouble getActivationObscuration() { return d_actObsc; }
    public void setActivationObscuration(UnitDouble actObs) {
        // The value is stored without checks. propEquals and propHash expect it to be non-null.
        d_actObsc = actObs;
        changedEvt();
    }

    public ExSpec getSmokeSpecies() { return d_smokeSpecies; }
    public void setSmokeSpecies(ExSpec spec) {
        // Null is allowed here and means no smoke species. The dependency tasks above also use
        // this setter.
        d_smokeSpecies = spec;
        changedEvt();
    }

    public ISpec getSpec() { return d_spec; }
    public void setSpec(ISpec spec) {
        // propEquals and propHash call methods on the spec, so it is expected to be non-null.
        d_spec = spec;
        changedEvt();
    }

    /*************************************************************************
     * Class ISpec
     *************************************************************************/
    /** Base interface of the specs */
    public static interface ISpec extends Serializable { }

    /*************************************************************************
     * Class Heskestad
     *************************************************************************/
    /**
     * Has a heskestad spec
     */
    public static class Heskestad implements ISpec {
        static final long serialVersionUID=1L;
        
        /** Length */
        public final UnitDouble d_length;
        
        /** Default constructor */
        public Heskestad() {
            // The default length is 1.8 metres, the same value the manager's Heskestad preset
            // uses.
            this( new UnitDouble(1.8,SI.METER) /* Length */ );
        }

        /** Full constructor */
        public Heskestad(UnitDouble length ) {
            d_length = length;
        }
        
        /**
         * Two Heskestad specs are equal when their lengths are equal by UnitDouble.equals.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof Heskestad))
                return false;
            Heskestad spec = (Heskestad) obj;
            return d_length.equals(spec.d_length);
        }
        
        public int hashCode() {
            // A fixed constant plus the length's hash, so equal lengths give equal hashes.
            return -2092433667 + d_length.hashCode();
        }
    }

    /*************************************************************************
     * Class Cleary
     *************************************************************************/
    /** Has a Cleary spec */
    public static class Cleary implements ISpec {
        static final long serialVersionUID=1L;
        
        /**
         * The four coefficients are public and final, so a Cleary spec cannot change after
         * construction.
         */
        public final double d_cAlpha;
        public final double d_cBeta;
        public final double d_eAlpha;
        public final double d_eBeta;

        /** Default constructor */
        public Cleary() {
            // Default coefficients in constructor order: cAlpha 1.8, cBeta 1, eAlpha 0 and eBeta
            // 1.
            this(1.8,1,0,1);
        }

        /**
         * Full constructor only.
         */
        public Cleary(double cAlpha, double cBeta, double eAlpha, double eBeta) {
            d_cAlpha = cAlpha;
            d_cBeta = cBeta;
            d_eAlpha = eAlpha;
            d_eBeta = eBeta;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Cleary))
                return false;
            Cleary cleary = (Cleary) obj;
            // Doubles are compared with ==, so each coefficient must match exactly, with no
            // tolerance.
            if (d_cAlpha == cleary.d_cAlpha && d_cBeta == cleary.d_cBeta && d_eAlpha == cleary.d_eAlpha && d_eBeta == cleary.d_eBeta)
                return true;
            return false;
        }
        
        @Override
        public int hashCode() {
            // Only the sum of the four coefficients is hashed. For example, Cleary(1,2,3,4) and
            // Cleary(4,3,2,1) both sum to 10 and share a hash even though they are not equal.
            return theUtil.hashCode(d_cAlpha + d_cBeta + d_eAlpha + d_eBeta);
        }
    }

    /*************************************************************************
     * Fields
     *************************************************************************/
    /** User description for this object (FYI) */
    private String d_fyi;
    /** Activation obscuration */
    private UnitDouble d_actObsc;
    /** Smoke species */
    private ExSpec d_smokeSpecies;
    /** Smoke link specification details */
    private ISpec d_spec;
}
