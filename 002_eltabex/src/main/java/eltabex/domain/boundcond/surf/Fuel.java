/*
 * Groups the reaction models a fuel surface can use behind the IReaction interface, whose one
 * method reports whether the mixture fraction model is invoked. ManualReac combines an explicit
 * heat release, a heat of vaporisation and an ignition rule, and passes the mixture fraction
 * question to its heat release. MaterialReac has no fields and never invokes the mixture fraction
 * model.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

public class Fuel implements Serializable {

final static long serialVersionUID = 1L;

//////////////////////////////////////////////////////////////////////////////
//The heat release and mass loss rate reactions
public static interface IReaction extends Serializable

{ public boolean invokesMixFrac(); }

//Specify a reaction in terms of a manual heat release.
public static class ManualReac implements IReaction { 
	
	/**
	 * Default: a default HeatRelease, a zero heat of vaporisation in unit 46 of SIUS, and
	 * immediate ignition.
	 */
	final static long serialVersionUID = 1L;
	
	///////////////////////////////////////////////////////////////////////////	
	//GENERIC FIELDS
	
	public final HeatRelease d_heatRelease;
	public final IIgnition d_ignition;
	public final UnitDouble d_heatOfVap;
	
	///////////////////////////////////////////////////////////////////////////	
	//CONSTRUCTORS
	
	public ManualReac() { this(new HeatRelease(),SIUS.newud( 0 ,46),new ImmediateIgnite()); }
	
	public ManualReac(HeatRelease heatRelease, UnitDouble heatOfVap, IIgnition ignition)
	{
		
		this.d_heatRelease = heatRelease;
		this.d_heatOfVap = heatOfVap;
		this.d_ignition = ignition;
		
	}
	
	///////////////////////////////////////////////////////////////////////////	
	//OVERRIDES
	
	@Override
	public boolean equals(Object obj) 
	{	
	   if (!(obj instanceof ManualReac))
		    return false;
		
	    ManualReac r = (ManualReac) obj;
	    
	    // The heat release and ignition are dereferenced directly and must be non-null; only the
	    // heat of vaporisation is compared null-tolerantly below.
	    if (!this.d_heatRelease.equals(r.d_heatRelease))
	    	return false;
	    
	    if (!this.d_ignition.equals(r.d_ignition))
	    	return false;
	    
	    // Two null heats of vaporisation count as equal; a null and a non-null value do not.
	    if (!(this.d_heatOfVap == null ? 
	    		r.d_heatOfVap == null 
	    		: this.d_heatOfVap.equals(r.d_heatOfVap)))
	    	return false;
	    
	    return true;
	}
	/**
	 * Delegates to the heat release, so a default ManualReac with a positive heat release rate
	 * reports true.
	 */
	@Override
	public boolean invokesMixFrac() { return d_heatRelease.invokesMixFrac(); }
	
	///////////////////////////////////////////////////////////////////////////	
	//IGNITION
	
	//
	//Specify an ignition for the reaction.
	public static interface IIgnition extends Serializable {}
	
	//
	//No particular ignition source for this reaction
	public static class ImmediateIgnite implements IIgnition
	{
		final static long serialVersionUID = 1L;
		@Override
		public boolean equals(Object obj) 
		{	
		   // Stateless, so every ImmediateIgnite equals every other.
		   if (!(obj instanceof ImmediateIgnite))
			    return false;
				
		    return true;
		}
	}
	
	//
	//Ignite via reaching a known surface temperature.
	public static class TemperatureIgnite implements IIgnition
	{
		
		final static long serialVersionUID = 1L;
		
		public final UnitDouble d_temperature;
		
		/**
		 * Default ignition temperature is 5000 degrees Celsius.
		 */
		public TemperatureIgnite() {this(new UnitDouble(5000,SI.CELSIUS));}
		public TemperatureIgnite(UnitDouble temp) { d_temperature = temp; }
		
		///////////////////////////////////////////////////////////////////////////	
		//OVERRIDES
		
		@Override
		public boolean equals(Object obj) 
		{	
		   if (!(obj instanceof TemperatureIgnite))
			    return false;
				
		   TemperatureIgnite ti = (TemperatureIgnite) obj;
		   
		   // d_temperature is dereferenced directly, so it must not be null.
		   if (!d_temperature.equals(ti.d_temperature))
			   return false;
		   
		   return true; 
		}
			
	}//TemperatureIgnite
	
}//ManualReac

//Specify a reaction in terms of material property definitions.
public static class MaterialReac implements IReaction {
	
	public MaterialReac(){}
	
	/////////////////////////////////////////////////////////////////////////////
	//OVERRIDES 
	final static long serialVersionUID = 1L;
	
	@Override
	public boolean equals(Object obj) 
	{	
	   // Stateless, so any two MaterialReac instances are equal.
	   if (!(obj instanceof MaterialReac))
		    return false;
	   
	   return true;
	}

	/**
	 * Material-based reactions never report the mixture fraction model.
	 */
	@Override
	public boolean invokesMixFrac() { return false; }
	
}//MaterialReac

}//Fuel
