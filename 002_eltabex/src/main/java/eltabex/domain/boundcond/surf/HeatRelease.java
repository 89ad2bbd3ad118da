/*
 * Pairs a time-dependent heat release type with an extinction coefficient. The type is either a
 * heat release rate per unit area (HRRType) or a mass loss rate per unit area (MLRType), each a
 * TimeBasedValue of a unit value and a time function. invokesMixFrac is passed from HeatRelease to
 * its type, which answers true exactly when its unitless value is above zero. Equality compares
 * the type, including its concrete class, and the extinction coefficient.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * Specifies the time-dependent heat release on a surface.
 * 
 */
public class HeatRelease implements Serializable
{

//////////////////////////////////////////////////////////////////////////////
// RESTORED FIELDS	

    final static long serialVersionUID = 1L;
    
    public final Type d_type;
    
    public final UnitDouble d_extingCoeff;

  ///////////////////////////////////////////////////////////////////////////	
  //CONSTRUCTORS
    
   public HeatRelease() { 
	   // Default: an HRRType of 500 in HRRPUA units and a zero extinction coefficient, so a
	   // default HeatRelease invokes the mixture fraction model.
	   this(new HRRType(),new UnitDouble(0,SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT)));
   }
   
   public HeatRelease(Type type, UnitDouble extingCoeff) 
   {
       d_type = type;
       d_extingCoeff = extingCoeff;
   }
  
// ///////////////////////////////////////////////////////////////////////////	
// OVERRIDES
  
  @Override
  public boolean equals(Object obj) 
  {	
     if (!(obj instanceof HeatRelease))
	    return false;
	  
     HeatRelease hr = (HeatRelease) obj;
     
     // Both fields are dereferenced directly, so neither may be null.
     if (!d_type.equals(hr.d_type))
    	 return false;

     if (!d_extingCoeff.equals(hr.d_extingCoeff))
    	 return false;
	    
      return true;
  }    
  
  // ////////////////////////////////////////////////////////////////////////
  // METHODS
  
  /*
   * Returns <code>true</code> if the heat release type
   * invokes the mixture fraction model
   */
  public boolean invokesMixFrac( )
  { return d_type.invokesMixFrac(); }
  
  
// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<  SUBCLASSES >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
   
  // ///////////////////////////////////////////////////////////////////////
  // BASE        
  public abstract static class Type extends TimeBasedValue<UnitDouble>
  {
    
	// ////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	
	static final long serialVersionUID = 1L;
		
	public Type(UnitDouble value, TimeFunction func)
	{	super(value,func); }
  
	// ////////////////////////////////////////////////////////////////////////
	// OVERRIDES
	
	@Override
	public boolean equals(Object obj) 
	{	
	    // Defers the value and time function comparison to TimeBasedValue; subclasses add their
	    // own type check first, so an HRRType and an MLRType with the same value are unequal when
	    // compared from either side.
	    if (!(obj instanceof Type))
		return false;
	    
	    if (!super.equals(obj) )
		return false;
	    
	    return true;
	}

  	
	// /////////////////////////////////////////////////////////////////////////	
	// METHODS
	
	/**
	 * Returns <code>true</code> if this heat release type
	 * invokes the mixture fraction model
	 */
	public abstract boolean invokesMixFrac();
	
  }
  
  ///////////////////////////////////////////////////////////////////////////
  //HRR	
  public static class HRRType extends Type {
	
	//CONSTRUCTOR_________________________________________________________________ 
	
	static final long serialVersionUID = -2937414973907714621L;
  
	public HRRType() {	
		this(new UnitDouble(500D, SIUS.unit(UnitSystem.HRRPUA)),
				TimeFunction.newDefault());
	}//HRR
	
	public HRRType(UnitDouble value, TimeFunction func )
	{	
		super(value,func);
	}
	
    // ///////////////////////////////////////////////////////////////////////////
    // OVERRIDES
	
	@Override
	public boolean equals(Object obj) 
	{	
	    if (obj instanceof HRRType) 
	    {
	    	if (super.equals(obj) )
	    		return true;
	    }
	    	    
	    return false;
	}
	
    // ///////////////////////////////////////////////////////////////////////////
    // METHODS
	
	public boolean invokesMixFrac()
	{
		// Compares the raw number without its unit: 500 gives true, 0 or a negative value gives
		// false.
		if ( val.getValueNoUnit() > 0 )
			return true;
		else
			return false;
	}
	
  }//HRR
  
// //////////////////////////////////////////////////////////////////////////
// MLR
  public static class MLRType extends Type
  {
	// //////////////////////////////////////////////////////////////////////////	
	// CONSTRUCTOR
	
	static final long serialVersionUID = 6552285593797687956L;
	
	public MLRType()
	{	
		// The default mass loss rate is zero, so a default MLRType does not invoke the mixture
		// fraction model.
		this(new UnitDouble(0D,SIUS.unit(UnitSystem.MLRPUA)), 
				TimeFunction.newDefault());
	}//MLR
	
	public MLRType(UnitDouble value, TimeFunction func)
	{ super(value,func); }
	
    // ///////////////////////////////////////////////////////////////////////////	
    // OVERRIDES
	@Override
	public boolean equals(Object obj) 
	{	
	    if (obj instanceof MLRType) 
	    {
	    	if (super.equals(obj) )
	    	return true;
	    }
	    	    
	    return false;
	}
	
    // ///////////////////////////////////////////////////////////////////////////	
    // METHODS
	@Override
	public boolean invokesMixFrac()
	{
		// Same rule as HRRType: true only for a unitless value strictly above zero.
		if ( val.getValueNoUnit() > 0 )
			return true;
		else
			return false;
	}
	
  }//MLR
  	
}//HeatRelease
