package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;

import melvotra.units.UnitDouble;

/**
 * The definition of an "air duct" between 2 zones.
 */
public class AirDuct implements Serializable, IDependent
{
    
// ///////////////////////////////////////////////////////////////////////////
// RESTORED FIELDS
    
    final static long serialVersionUID = 1L;
    public final ZonePath d_ductPath;
    public final UnitDouble d_maxPressure;
    
// ///////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS
    
    /**
     * Constructor
     * @param ductPath The zone path the air duct runs between
     * @param maxPressure The maximum blowing pressure of the air duct
     */
    public AirDuct(ZonePath ductPath, UnitDouble maxPressure)
    {
	d_ductPath = ductPath;
	d_maxPressure = maxPressure;
    }

// ///////////////////////////////////////////////////////////////////////////
// OVERRIDES
    
    @Override
    public boolean equals(Object obj)
    {
	if (this == obj)
	    return true;
	if (!(obj instanceof AirDuct) )
	    return false;
	
	// Both fields are dereferenced here, so equals expects a non-null pressure and path. The
	// pressure is compared first.
	if (!d_maxPressure.equals(((AirDuct) obj).d_maxPressure))
	    return false;
	
	if (d_ductPath.equals( ((AirDuct) obj).d_ductPath))
	    return true;
	    
	return false;
    }
    
// ///////////////////////////////////////////////////////////////////////////
// METHODS
    
    /**
     * Take a dependency snapshot
     */
    public boolean takeDepSnapshot(DepSnapshot deps)
    {
	// Only the zone path is registered as a dependency. The maximum pressure is a plain value and
	// is only compared in equals.
	return deps.add(this, d_ductPath);
    }
}
