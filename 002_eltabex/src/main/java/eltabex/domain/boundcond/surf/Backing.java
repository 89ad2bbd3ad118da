package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

// ////////////////////////////////////////////////////////////
/**
 * A <code>Backing</code> describes what lies behind a surface.
 * 
*/
public abstract class Backing implements Serializable 
{

/* ////////////////////////////////////////////////////////////////////////////
 * NAMED CONSTANT BACKINGS
 */
    
public final static Backing EXPOSED = new Exposed();
/**
 * Exposed and Insulated compare by class alone, so a new instance equals these constants. Compare
 * backings with equals, not ==.
 */
public final static Backing INSULATED = new Insulated();

/* ////////////////////////////////////////////////////////////////////////////
 * CONSTRUCTORS
 */

final static long serialVersionUID = 1L;

/**
 * Return a new instance of the default backing, an AirGap.
 */
public static Backing newDefault() { return new AirGap(); }

/* ////////////////////////////////////////////////////////////////////////////
* BACKING TYPES
*/  
    
/**
 * Exposed to the air -- no external surface layer
 * 
 */
public static class Exposed extends Backing 
{
    
	static final long serialVersionUID = 1L;

	/* ////////////////////////////////////////////////////////////////////////
	 * OVERRIDES
	 */

	//Object
	//-------------------------------------------------------------------------	
	@Override
	public boolean equals(Object obj) 
	{  
		// Stateless, so any Exposed equals any other.
		return obj instanceof Exposed;
	}

}//Exposed

/**
 * Insulated -- the back of the surface is treated as adiabatic
 * 
 */
public static class Insulated extends Backing 
{

	static final long serialVersionUID = 1L;

	/* ////////////////////////////////////////////////////////////////////////
	 * OVERRIDES
	 */

	//Object
	//-------------------------------------------------------------------------
	@Override
	public boolean equals(Object obj) 
	{  
		// Stateless, so any Insulated equals any other.
		return obj instanceof Insulated;
	}

}//Insulated

/**
 * AirGap -- the material has an air gap of this temperature behind it
 * 
 */
public static class AirGap extends Backing 
{

	static final long serialVersionUID = 1L;

	/* ////////////////////////////////////////////////////////////////////////
	 * RESTORED FIELDS
	 */
	
	/** Temperature of the air gap (optional, may be <code>null</code>) */
	public final UnitDouble d_airTemp;
	
	/* ////////////////////////////////////////////////////////////////////////
	 * CONSTRUCTORS
	 */

	public AirGap() { this(null); }	
	/**
	 * A null temperature is allowed. The no-argument constructor passes null.
	 */
	public AirGap(UnitDouble airTemp) { d_airTemp = airTemp; }	

	/* ////////////////////////////////////////////////////////////////////////
	 * OVERRIDES
	 */

	//Object
	//-------------------------------------------------------------------------
	@Override
	public boolean equals(Object obj) 
	{  
		// A null-safe comparison. Two air gaps without a temperature are equal, and a null obj
		// fails instanceof before the cast.
		if ( obj instanceof AirGap 
			&& theUtil.equal( d_airTemp, ((AirGap)obj).d_airTemp ) )
			return true;
		
		return false;
	}

}//AirGap 

}//Backing
