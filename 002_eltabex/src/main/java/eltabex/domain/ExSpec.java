package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.measure.IMsrProducer;
import eltabex.domain.measure.ObjectMsr;
import eltabex.domain.measure.Util;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/** 
 * ExSpec defines additional gaseous species in a simulation
 * 
 */
public class ExSpec extends NamedPyroObject implements Serializable, Cloneable, IMsrProducer {

    /**
     * Measurement ids run from 0 to MAX_MSRS - 1; a new one needs a registration in
     * registerMsrCaps and a larger MAX_MSRS.
     */
    public static final int MSR_MASS_FRACTION = 0;
    public static final int MSR_VOLUME_FRACTION = 1;
    public static final int MSR_MASS_FLUX_X = 2;
    public static final int MSR_MASS_FLUX_Y = 3;
    public static final int MSR_MASS_FLUX_Z = 4;
    public static final int MSR_MASS_FLUX = 5;
    public static final int MSR_DENSITY = 6;
    public static final int MSR_VISIBILITY = 7;
    public static final int MSR_OPTICAL_DENSITY = 8;
    
    public static final int MAX_MSRS = 9;

    /**
     * Any id other than ID_NONE marks a mixture fraction species. ExSpecList sizes its shared
     * array from ID_OTHER - ID_NONE, so ID_OTHER must stay last.
     */
    public static final int ID_NONE = 0;    
    public static final int ID_FUEL = 1;
    public static final int ID_OXYGEN = 2;    
    public static final int ID_NITROGEN = 3;
    public static final int ID_WATER_VAPOR = 4;
    public static final int ID_CARBON_DIOXIDE = 5;
    public static final int ID_CARBON_MONOXIDE = 6;
    public static final int ID_HYDROGEN = 7;
    public static final int ID_SOOT = 8;
    public static final int ID_OTHER = 9;

	public static final int DNS_NONE = 0; // no direct numerical simulation
	public static final int DNS_LJ = 1; // Lennard/Jones direct numerical simulation
	public static final int DNS_ALT = 2; // alternative direct numerical simulation (has different parameters...)

	static final long serialVersionUID = 1L;

	static {
	    // Runs at class initialization, so the caps are registered before any ObjectMsr of ExSpec
	    // is built.
	    registerMsrCaps();
	}
	
	/** flag to indicate this exotic specie is predefined */
	private boolean d_isPredefined;

	/** initial mass fraction */
	private double d_massFrac0;
	/** molecular weight */
	private UnitDouble d_molWt;

	private boolean d_absorb;

	/** direct numerical simulation type of the specie */
	private int d_dnsType;

	/** units: Angstrom */
	private UnitDouble d_sigma;
	/** units: K */
	private UnitDouble d_epsilonK;

	/** units: kg/(m s) */
	private UnitDouble d_visc;
	/** units: W/(m K) */
	private UnitDouble d_con;
	/** units: m^2/s */
	private UnitDouble d_diff;

	private UnitDouble d_massExtCoeff;

	private int d_id;
	
    /** fyi field to allow user description and comments */
    private String d_fyi;
    
    
	/** create new ExSpec
	 * @param name of ExSpec
	 * @param isPredefined if it is a predefined spec, i.e., a list value
	 */
	public ExSpec(String name, boolean isPredefined) {
	    this(name, isPredefined, ID_NONE);
	}
	
	/** create new mixture fraction ExSpec
	 * mixture fraction only spec override any UI settable properties
	 * @param id  must be from ID_FUEL to ID_OTHER
	 */
	public ExSpec(int id) {
	    // The empty name is never shown, since getName returns a fixed name for every id from
	    // ID_FUEL to ID_OTHER.
	    this("", false, id);
	}

    
    protected ExSpec(String name, boolean isPredefined, int id) {
	    super(name);

		UnitSystem uSys = SIUS.getInstance();
		
		d_id = id;
	    d_isPredefined = isPredefined;

		d_massFrac0 = 0.0;
		d_molWt = new UnitDouble(29.0, uSys.getMolecularWeightUnit());

		d_absorb = false;

		d_dnsType = DNS_NONE;
		d_sigma = new UnitDouble(0, uSys.getLJSigmaUnit());
		d_epsilonK = new UnitDouble(0, uSys.getLJEpsilonKUnit());

		d_visc = new UnitDouble(0, uSys.getViscosityUnit());
		d_con = new UnitDouble(0, uSys.getConductivityUnit());
		d_diff = new UnitDouble(0, uSys.getDiffusionUnit());

		// null means no mass extinction coefficient is set.
		d_massExtCoeff = null;
    }
	

    /**
     * Mixture fraction species equal each other by id alone, so they hash by id alone. The
     * constant is added to the id so every instance with one id hashes alike.
     */
    public int hashCode() {
		if (d_id == ID_NONE)
			return super.hashCode();
		else
			return ( 0x00238FFD + d_id );
	}
	
	/* @see eltabex.domain.APyroObject#isMixFracOnly() */
	public boolean isMixFracOnly() {
		if (d_id != ID_NONE)
			return true;
		else
			return false;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// Version upgrades apply only to EltaBexObjectInputStream; other streams keep the values
		// exactly as read.
		if (in instanceof EltaBexObjectInputStream) {
			int version = ((EltaBexObjectInputStream) in).getVersion();

			if (version < 28) {
				// older files stored an unset coefficient as zero
				if (d_massExtCoeff != null && d_massExtCoeff.getValueNoUnit() == 0.0) {
					d_massExtCoeff = null;
				}
			}

			// Streams older than version 30 always load as ordinary, non-mixture-fraction species.
			if (version < 30) {
			    d_id = ID_NONE;
			}
		}
	}	
	
	/** 
	 * Returns the user description field, also known as, FYI.
	 * @return String of FYI field, never null
	 */
	public String getFYI() {
		// A null field reads as the empty string.
		return (d_fyi == null) ? "" : d_fyi;
	}
	
	/** 
	 * Sets the user description field, also known as, FYI.
	 * @param fyi is the fyi value, usually user entered string
	 */
	public void setFYI(String fyi) {
		d_fyi = fyi;
		changedEvt();
	}
	
	
	/**
	 * copy constructor
	 * @param original to clone
	 */
	public ExSpec(ExSpec original) {
	    // The UnitDouble fields below are shared with the original by reference, not duplicated.
	    taskSetName(original.getName()).run();

	    d_id = original.d_id;
	    d_isPredefined = original.d_isPredefined;

	    d_massFrac0 = original.d_massFrac0;
	    d_molWt = original.d_molWt;

	    d_absorb = original.d_absorb;

	    d_dnsType = original.d_dnsType;
	    d_sigma = original.d_sigma;
	    d_epsilonK = original.d_epsilonK;
	    d_visc = original.d_visc;
	    d_con = original.d_con;
	    d_diff = original.d_diff;

	    d_massExtCoeff = original.d_massExtCoeff;
	    d_fyi = original.d_fyi;
	}

	public Object clone() {
		return new ExSpec(this);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ExSpec))
			return false;

		ExSpec spec = (ExSpec) obj;
        
		// For mixture fraction species only the id matters; name and physical properties are
		// ignored.
		if (d_id != ID_NONE) {
			if (spec.d_id == d_id)
				return true;
			else 
				return false;
		}

		// Every UnitDouble except d_massExtCoeff is dereferenced here, so they must be non-null.
		// The optional coefficient goes through theUtil.equal.
		return (    this.getName().equals(spec.getName())
					&& this.d_isPredefined == spec.d_isPredefined
					&& this.d_massFrac0 == spec.d_massFrac0
					&& this.d_molWt.equals(spec.d_molWt)
					&& this.d_absorb == spec.d_absorb
					&& this.d_dnsType == spec.d_dnsType
					&& this.d_sigma.equals(spec.d_sigma)
					&& this.d_epsilonK.equals(spec.d_epsilonK)
					&& this.d_visc.equals(spec.d_visc)
					&& this.d_con.equals(spec.d_con)
					&& this.d_diff.equals(spec.d_diff)
					&& theUtil.equal(this.d_massExtCoeff, spec.d_massExtCoeff)
					);
	}

	/**
	 * Extra Species spec ID
	 * @return a constant, from ID_NONE to ID_OTHER.
	 */
	public int getID() {
		return d_id;
	}

	/** 
	 * Mixture fraction species use a fixed localized name.
	 */
	public String getName() {
	    // For mixture fraction ids the stored name is ignored in favour of a localized one.
	    switch (d_id) {
		case ID_FUEL:
			return Intl.__("fuel");
		case ID_OXYGEN:
			return Intl.__("oxygen");
		case ID_NITROGEN:
			return Intl.__("nitrogen");
		case ID_WATER_VAPOR:
			return Intl.__("water vapor");
		case ID_CARBON_DIOXIDE:
			return Intl.__("carbon dioxide");
		case ID_CARBON_MONOXIDE:
			return Intl.__("carbon monoxide");
		case ID_HYDROGEN:
			return Intl.__("hydrogen");
		case ID_SOOT:
			return Intl.__("soot");
		case ID_OTHER:
			return Intl.__("other");
		default:
			return super.getName();
	    }
	}


	/**
	 * @return <code>true</code> if the species is radiatively absorbing; <code>false</code> if not.
     */
    public boolean getAbsorb() {
        return d_absorb;
    }


	/**
	 * @param b <code>true</code> if the species is radiatively absorbing; <code>false</code> if not.
     */
    public void setAbsorb(boolean b) {
		// Unlike the other setters, this one raises no event when the value is unchanged.
		if (d_absorb != b) {
		    d_absorb = b;
		    changedEvt();
		}
    }


    /**
     * 
     * @see eltabex.domain.ExSpec#setDNSNone()
     * @see eltabex.domain.ExSpec#setDNSLJ(UnitDouble, UnitDouble)
     * @see eltabex.domain.ExSpec#setDNSAlt(UnitDouble, UnitDouble, UnitDouble)
     */
    public UnitDouble getConductivity() {
        return d_con;
    }


    /**
     * Gets the diffusivity for this specie.
     * @return a UnitDouble.
     */
	  public UnitDouble getDiffusivity() {
		return d_diff;
	    }


	/**
     * 
     * @see eltabex.domain.ExSpec#setDNSNone()
     * @see eltabex.domain.ExSpec#setDNSLJ(UnitDouble, UnitDouble)
     * @see eltabex.domain.ExSpec#setDNSAlt(UnitDouble, UnitDouble, UnitDouble)
     */
    public UnitDouble getEpsilonK() {
        return d_epsilonK;
    }

	/**
	 * @return <code>true</code> if the predefined list since no information needs to be stored, only a name
     */
    public boolean isPredefined() {
        return d_isPredefined;
    }

    /**
	 * @return the initial mass fraction.
     */
    public double getMassFrac0() {
        return d_massFrac0;
    }

    /**
     * @return the molecular weight.
     */
    public UnitDouble getMolWt() {
        return d_molWt;
    }

    /**
     * @return a UnitDouble in length units.
     * @see eltabex.domain.ExSpec#setDNSNone()
     * @see eltabex.domain.ExSpec#setDNSLJ(UnitDouble, UnitDouble)
     * @see eltabex.domain.ExSpec#setDNSAlt(UnitDouble, UnitDouble, UnitDouble)
     */	
    public UnitDouble getSigma() {
        return d_sigma;
    }
    
    /**
     * Gets the absolute viscosity for this specie.
     * @return a UnitDouble.
     */
	public UnitDouble getViscosity() {
		return d_visc;
    }
	   
    /**
     * 
     * @return one of DNS_NONE, _LJ, or _ALT.
     * @see eltabex.domain.ExSpec#setDNSNone()
     * @see eltabex.domain.ExSpec#setDNSLJ(UnitDouble, UnitDouble)
     * @see eltabex.domain.ExSpec#setDNSAlt(UnitDouble, UnitDouble, UnitDouble)
     */
    public int getDNSType() {
        return d_dnsType;
    }

    public void setMassFraction0(double mf0) {
        d_massFrac0 = mf0;
		changedEvt();
    }

    public void setMolWt(UnitDouble molWt) {
        d_molWt = molWt;
		changedEvt();
    }

    /**
     * Sets the non-DNS in ExSpec
     */
    public void setDNSNone() {
        d_dnsType = DNS_NONE;
		changedEvt();
    }
    
    /**
     * Sets the direct numerical simulation type of the specie to Lennard/Jones (LJ).
     * @param sigma UnitDouble in length unit
     * @param epsilonK UnitDouble in temperature
     */
    public void setDNSLJ(UnitDouble sigma, UnitDouble epsilonK) {
        // Switching the DNS type leaves the other type's parameters as they were. setDNSNone
        // likewise keeps sigma, epsilonK, visc, con and diff.
        d_dnsType = DNS_LJ;
        d_sigma = sigma;
        d_epsilonK = epsilonK;
		changedEvt();
    }

    /**
     * Sets the direct numerical simulation type of the specie to alternative type.
     * @param visc UnitDouble in viscosity units, kg/(m s)
     * @param con UnitDouble in conductivity units, W/(m K)
     * @param diff UnitDouble in diffusion units, m^2/s
     */
    public void setDNSAlt(UnitDouble visc, UnitDouble con, UnitDouble diff) {
        d_dnsType = DNS_ALT;
        d_visc = visc;
        d_con = con;
        d_diff = diff;
		changedEvt();
    }

    /**
     * gets the mass extinction coefficient
     * @return UnitDouble is the high-density asymptotic limit of the extinction coefficient for this species.
     */
    public UnitDouble getMassExtinctionCoeff() {
		return d_massExtCoeff;
    }
    
    public void setMassExtinctionCoeff(UnitDouble newVal) {
		d_massExtCoeff = newVal;
		changedEvt();
    }
 
	/**
	 * Creates a list of Measurement for this Species object.   
	 * @return one measurement for each of the MAX_MSRS measurement types
	 */
	public List<ObjectMsr<ExSpec>> getMeasurements() {
		return Util.getMeasurements(this, MAX_MSRS);
	}

	/**
	 * Create an Measurement as specified by constant defined by this object
	 * @param meas constant defined by this object.
	 * @return a new Measurement of this species that is described by the constant measure.
	 */
	public ObjectMsr<ExSpec> getMeasurement(int meas) {
		return new ObjectMsr<ExSpec>(this, meas);
	}    
    
    /**
     * Only MSR_MASS_FLUX is registered with the solid caps; all others use the gas caps.
     */
    private static void registerMsrCaps() {
        registerGasMsrCaps(MSR_MASS_FRACTION, Intl.__("Mass Fraction"), UnitSystem.MASS_FRACTION, 18808832);
        registerGasMsrCaps(MSR_VOLUME_FRACTION, Intl.__("Volume Fraction"), UnitSystem.VOLUME_FRACTION, 18808832);
        registerGasMsrCaps(MSR_MASS_FLUX_X, Intl.__("Mass Flux in X Direction"), UnitSystem.MASS_FLUX, 23003136);
        registerGasMsrCaps(MSR_MASS_FLUX_Y, Intl.__("Mass Flux in Y Direction"), UnitSystem.MASS_FLUX, 23003136);
        registerGasMsrCaps(MSR_MASS_FLUX_Z, Intl.__("Mass Flux in Z Direction"), UnitSystem.MASS_FLUX, 23003136);
        registerSolidMsrCaps(MSR_MASS_FLUX, Intl.__("Mass Flux"), UnitSystem.MASS_FLUX, 458752);
        registerGasMsrCaps(MSR_DENSITY, Intl.__("Density"), UnitSystem.DENSITY, 20905984);
        registerGasMsrCaps(MSR_VISIBILITY, Intl.__("Visibility"), UnitSystem.VISIBILITY, 18808832);
        registerGasMsrCaps(MSR_OPTICAL_DENSITY, Intl.__("Optical Density"), UnitSystem.OPTICAL_DENSITY, 18808832);
    }
    
    private static void registerGasMsrCaps(int msrID, String baseName, int mstUnitCaps, int statCaps) {
        // The passed stat caps are OR-ed with a fixed base mask, so every gas registration
        // includes those bits.
        registerMsrCaps(msrID, baseName, mstUnitCaps, 0, 0xe1 | statCaps);
    }

    private static void registerSolidMsrCaps(int msrID, String baseName, int mstUnitCaps, int statCaps) {
        registerMsrCaps(msrID, baseName, mstUnitCaps, 1, 0x11 | statCaps);
    }

    private static void registerMsrCaps(int msrID, String baseName, int mstUnitCaps, int msrCaps, int statCaps) {
        ObjectMsr.registerCaps(ExSpec.class, msrID, Intl.__("Extra Species"), baseName, mstUnitCaps, msrCaps, statCaps, false);
    }    
}
