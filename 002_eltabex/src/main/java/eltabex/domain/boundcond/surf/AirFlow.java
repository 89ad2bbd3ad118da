/*
 * Describes a prescribed air flow on a surface as a rate, a slip factor, a velocity profile and an
 * optional duct, all immutable serializable values compared field by field. The rate is one of
 * several Rate subclasses: the ValRate kinds add one magnitude (normal velocity, volume flux or
 * total mass flux), while ExSpecMassFlux adds none. Each rate kind asserts which injType its
 * species injection list may have. Profiles are mostly empty tag objects; only the atmospheric one
 * carries parameters. takeDepSnapshot registers the duct and the rate's injection list with the
 * dependency snapshot.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * The definition of a preset air flow for a surface description
 *
 */
public class AirFlow implements Serializable, IDependent
{
    
    final static long serialVersionUID = 1L;
    
// ///////////////////////////////////////////////////////////////////////////
// RESTORED FIELDS
    
    public final Rate d_rate;
    /**
     * Stored as a bare double with no range check; the no-argument constructor sets 0.5, and
     * equals compares it with != rather than through a wrapper.
     */
    public final double d_slipFactor;
    /**
     * Compared through its own equals, so profile subclasses decide equality; the stateless ones
     * treat any two instances of the same class as equal.
     */
    public final IProfile d_profile;
    /** May be null. */
    public final AirDuct d_duct;
    
// ///////////////////////////////////////////////////////////////////////////
// CONSTRUCTOR
    
    /** 
     * Constructor with default values:
     * d_rate = NormalVel(),
     * slipFactor = 0.5,
     * profile = TopHatProf(),
     * duct = null 
     */
    public AirFlow() { this(new NormalVel(), 0.5, new TopHatProf(), null); }
    
    /**
     * Basic constructor
     * @param rate
     * @param slipFactor
     * @param profile
     * @param duct
     */
    public AirFlow(Rate rate, double slipFactor, 
	    IProfile profile, AirDuct duct)
    {
	this.d_rate = rate;
	this.d_slipFactor = slipFactor;
	this.d_profile = profile;
	this.d_duct = duct;
    }

// ///////////////////////////////////////////////////////////////////////////
// OVERRIDES

    public boolean equals(Object obj) 
    {
	
	// The checks run cheapest first: type, then the primitive slip factor, then the rate, profile
	// and duct objects; the first mismatch returns false.
	if (!(obj instanceof AirFlow) )
	    return false;
	
	AirFlow af = (AirFlow) obj;
	
	if (d_slipFactor != af.d_slipFactor)
	    return false;
	
	// d_rate and d_profile are dereferenced directly, so an AirFlow built with either of them null
	// throws here instead of returning false.
	if (!d_rate.equals(af.d_rate))
	    return false;
	
	if (!d_profile.equals(af.d_profile))
	    return false;
	
	// d_duct is documented as nullable, so it goes through theUtil.equal instead of a direct
	// equals call on the field.
	if (!theUtil.equal(d_duct, af.d_duct))
	    return false;
	
	// Rates equal, profiles equal, ducts equal, then all's equal
	return true;
	    
    }

// ///////////////////////////////////////////////////////////////////////////
// DEPENDENT METHODS
    
    public boolean takeDepSnapshot(DepSnapshot deps) 
    {
	// Both registrations must run, which is why the second uses |= and not ||: || would skip the
	// rate's injection list once the duct add returned true. The result is true if either add
	// reported true.
	boolean result = deps.add(this, d_duct);
	// Reaches through d_rate, so the rate must be non-null; its specInj may be null, and every
	// default rate constructor passes null.
	result |= deps.add(this, d_rate.specInj);
	return result;
    }

// ///////////////////////////////////////////////////////////////////////////
// RATES
    
    /**
     * Specification of flow rate.
     */
    public static class Rate implements Serializable
    {

	final static long serialVersionUID = 1L;
	
	// ///////////////////////////////////////////////////////////////////////
	// RESTORED FIELDS
	
	public final UnitDouble tanVelU;
	public final UnitDouble tanVelV;
	public final TimeFunction func;
	/**
	 * Optional species injection list; each rate kind limits its injType through a static
	 * specInjValid that its constructor asserts.
	 */
	public final SpecInjList specInj;
        
	// ///////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	
	public Rate(UnitDouble tanVelU, UnitDouble tanVelV, 
		TimeFunction timeFunc, SpecInjList specInj)
	{ 
	    this.tanVelU = tanVelU; 
	    this.tanVelV = tanVelV;
	    this.func = timeFunc;
	    this.specInj = specInj;
	}
	
	// ///////////////////////////////////////////////////////////////////////
	// OVERRIDES
        
        @Override
        public boolean equals(Object obj)
        {   
            if (!(obj instanceof Rate) )
                return false;
                
            Rate rate = (Rate) obj;
            
            if (!tanVelU.equals(rate.tanVelU))
        	return false;
            
            if (!tanVelV.equals(rate.tanVelV))
        	return false;
            
            // The time function is compared by equals, so two rates with identical velocities but
            // different time functions are unequal.
            if (!func.equals(rate.func))
        	return false;
            
            // Don't forget nulls!
            if (!theUtil.equal(specInj, rate.specInj) )
        	    return false;
            
            return true;
            
        }
    }
    
    /**
     * A rate specified by a single value
     */
    public static abstract class ValRate extends Rate
    {
	final static long serialVersionUID = 1L;
	
	// /////////////////////////////////////////////////////////////////
        // RESTORED FIELDS
        
	public final UnitDouble val;
        
	// //////////////////////////////////////////////////////////////////
        // CONSTRUCTOR
        
	public ValRate(UnitDouble val, 
		UnitDouble tanVelU, UnitDouble tanVelV, 
		TimeFunction timeFunc, SpecInjList specInj)
	{ 
	    super(tanVelU, tanVelV, timeFunc, specInj);
	    
	    // Calls ValRate.specInjValid, which accepts null or a list whose injType is 1. As an
	    // assert it only runs with assertions enabled; otherwise any list is stored unchecked.
	    assert specInjValid(specInj);
	    	    
	    this.val = val;
	}
        
	// //////////////////////////////////////////////////////////////////////////
        // OVERRIDES
        
        @Override
        public boolean equals(Object obj)
        {   
            if (!(obj instanceof ValRate) )
                return false;
            
            ValRate r = (ValRate) obj;
            
            // Reuses Rate.equals for the tangential velocities, time function and injection list,
            // so only the extra magnitude is compared here.
            if (!super.equals(obj) )
        	    return false;
            
            if (!val.equals(r.val))
        	return false;
            
            return true;
            
        }
        
        // /////////////////////////////////////////////////////////////////////
        // OTHER METHODS
        
        /**
	 * Assert that the type of SpecInjList passed in is appropriate for a 
	 * ValRate
         */
        public static boolean specInjValid(SpecInjList inj)
	{
        	if (inj != null && inj.injType != 1)
        	    return false;
        	
        	return true;
	}	
    }
    
    /**
     * Normal air velocity
     */
    public static class NormalVel extends ValRate
    {
	// /////////////////////////////////////////////////////////////////
        // CONSTRUCTORS
        
	final static long serialVersionUID = 1L;
	
	/**
	 * Default normal velocity: the magnitude and both tangential components are zero in velocity
	 * units, with the default time function and no injection list.
	 */
	public NormalVel() { 
	    this(
	    SIUS.newud( 0,UnitSystem.VELOCITY),
	    SIUS.newud( 0,UnitSystem.VELOCITY),
	    SIUS.newud( 0,UnitSystem.VELOCITY),
	    TimeFunction.newDefault(), null); }
	
	public NormalVel(UnitDouble vel, 
		UnitDouble tanVelU, UnitDouble tanVelV, 
		TimeFunction func, SpecInjList specInj) {

	    super(vel, tanVelU, tanVelV, func, specInj); }
        
	// ///////////////////////////////////////////////////////////////////
        // OVERRIDES
        
        @Override
        public boolean equals(Object obj)
        {
            // The concrete type is checked before the shared ValRate comparison, so calling equals
            // on a NormalVel returns false for a VolumeFlux whose numbers all match.
            if (obj instanceof NormalVel)
            {
                if (super.equals(obj) )
                    return true;
            }
            
            return false;
        }
    }
    
    /**
     * Volumetric flux
     */
    public static class VolumeFlux extends ValRate
    {
	// /////////////////////////////////////////////////////////////////
        // CONSTRUCTORS
        
	final static long serialVersionUID = 1L;

        /**
         * Zero volume flux and zero tangential velocities, default time function, no injection
         * list.
         */
        public VolumeFlux() { 
            this(SIUS.newud( 0,UnitSystem.VOLUME_FLUX ),
            	 SIUS.newud( 0,UnitSystem.VELOCITY ),
            	 SIUS.newud( 0,UnitSystem.VELOCITY ),
            	 TimeFunction.newDefault(), null); }
        
	public VolumeFlux(UnitDouble volFlux, 
		UnitDouble tanVelU, UnitDouble tanVelV, 
		TimeFunction func, SpecInjList specInj) {

		super(volFlux, tanVelU, tanVelV, func, specInj); }
        
	// ///////////////////////////////////////////////////////////////////
        // OVERRIDES
        
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof VolumeFlux)
            {
        	if (super.equals(obj) )
        	    return true;
            }
            
            return false;
        }
    }
    
    /**
     * Total Mass Flux
     */
    public static class TotalMassFlux extends ValRate
    {
	// /////////////////////////////////////////////////////////////////
        // CONSTRUCTORS
        
	final static long serialVersionUID = 1L;
	
        /**
         * Calls super directly instead of this(...), with the same result as the other defaults:
         * zero mass flux, zero tangential velocities, no injection list.
         */
        public TotalMassFlux() { 
            super(SIUS.newud( 0,UnitSystem.MASS_FLUX ),
            	  SIUS.newud( 0,UnitSystem.VELOCITY ),
            	  SIUS.newud( 0,UnitSystem.VELOCITY ),
            	  TimeFunction.newDefault(), null); }
        
	public TotalMassFlux(UnitDouble fluxTotal, 
		UnitDouble tanVelU, UnitDouble tanVelV, 
		TimeFunction func, SpecInjList specInj) {

		super(fluxTotal, tanVelU, tanVelV, func, specInj); }
	
	// ///////////////////////////////////////////////////////////////////
        // OVERRIDES
        
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof TotalMassFlux)
            {
        	if (super.equals(obj) )
        	    return true;
            }
            
            return false;
        }
	
    }
    
    
    /**
     * Express a mass rate
     */
    public static class ExSpecMassFlux extends Rate 
    {  
	// /////////////////////////////////////////////////////////////////
        // CONSTRUCTOR
        
	final static long serialVersionUID = 1L;
	
        /**
         * Carries no magnitude of its own; only the tangential velocities, time function and
         * injection list inherited from Rate.
         */
        public ExSpecMassFlux() { 
            this(	SIUS.newud( 0,UnitSystem.VELOCITY ),
		SIUS.newud( 0,UnitSystem.VELOCITY ),
		TimeFunction.newDefault(), null);
        }
	
        public ExSpecMassFlux(UnitDouble tanVelU, UnitDouble tanVelV,
			TimeFunction timeFunc, SpecInjList specInj) {
	    
		super(tanVelU, tanVelV, timeFunc, specInj);
		
		// Resolves to ExSpecMassFlux.specInjValid, not ValRate's, since this class extends Rate
		// directly; it demands injType 0, so a list accepted by a ValRate kind (injType 1) fails
		// here and vice versa.
		assert specInjValid(specInj);		
        }
        
        // ////////////////////////////////////////////////////////////////////
        // OVERRIDES
        
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof ExSpecMassFlux)
            {
        	if (super.equals(obj) )
        	    return true;
            }
            
            return false;
        }
        
        // //////////////////////////////////////////////////////////////////////
        // OTHER METHODS
        
        /**
	 * Assert that the type of SpecInjList passed in is appropriate for a 
	 * ExSpecMassFlux
         */
        public static boolean specInjValid(SpecInjList inj)
	{
            // Null passes; a non-null list passes only when its injType is 0.
            if (inj != null && inj.injType != 0)
        	return false;
            
            return true;
	}
        
    }
    
// ///////////////////////////////////////////////////////////////////////////
// PROFILES
    
    /**
     * Profile tag
     */
    public static interface IProfile extends Serializable {}
    
    /**
     * Parabolic Profile
     */
    public static class ParabolicProf implements IProfile 
    {
        
	final static long serialVersionUID = 1L;
	
	///////////////////////////////////////////////////////////////////////
	//OVERRIDES
        
	@Override
	public boolean equals(Object obj) 
	{
	    // Has no fields, so any two ParabolicProf instances are equal.
	    if (obj instanceof ParabolicProf)
		return true;
	    
	    return false;
	}
    }
    
    /**
     * Top hat profile
     */
    public static class TopHatProf implements IProfile 
    {
        
	final static long serialVersionUID = 1L;
	
	///////////////////////////////////////////////////////////////////////
	//OVERRIDES
        
	@Override
	public boolean equals(Object obj) 
	{
	    if (obj instanceof TopHatProf)
		return true;
	    
	    return false;
	}
    }
    
    /**
     * Atmospheric Profile
     */
    public static class AtmosphericProf implements IProfile 
    {
        
	final static long serialVersionUID = 1L;
	
        // //////////////////////////////////////////////////////////////////////
        // RESTORED FIELDS
        
	public final double d_exponent;
	public final UnitDouble d_origin;
        
	///////////////////////////////////////////////////////////////////////
	//CONSTRUCTOR
	
	public AtmosphericProf() { 
	    // Default exponent 0.3 with an origin of 10 metres.
	    this(0.3,new UnitDouble(10,SI.METER));
	}
	
	public AtmosphericProf(double exponent, UnitDouble origin) 
	{
	    d_exponent = exponent;
	    d_origin = origin;
	}
	
	///////////////////////////////////////////////////////////////////////
	//OVERRIDES
	
	@Override
	public boolean equals(Object obj) 
	{
	    if (!(obj instanceof AtmosphericProf))
		return false;
	    
	    AtmosphericProf prof = (AtmosphericProf) obj;
	    
	    // The exponent is compared exactly with !=, so values differing only by rounding count as
	    // different profiles.
	    if (d_exponent != prof.d_exponent)
		return false;
	    
	    if (!d_origin.equals(prof.d_origin))
		return false;
	    
	    return true;
	}
    }
}
