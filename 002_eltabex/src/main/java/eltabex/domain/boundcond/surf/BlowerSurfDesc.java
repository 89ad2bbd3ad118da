/*
 * Describes a blower surface that combines a surface temperature regulation, an air flow and the
 * optional particle injection held by AOutFlowSurfDesc. equals first lets the base class compare
 * the injection, then compares the air flow and temperature regulation. takeDepSnapshot chains to
 * the base snapshot before registering the air flow.
 */
package eltabex.domain.boundcond.surf;

import eltabex.domain.dependencies.DepSnapshot;

/**
 * This class is the implementation of ISurfDesc that is used
 * for "blowers".
 * 
 */
public class BlowerSurfDesc extends AOutFlowSurfDesc {
    
//////////////////////////////////////////////////////////////////////////////
// RESTORED FIELDS
    
    final static long serialVersionUID = 1L;
    
    public final AirFlow d_airFlow;
    /**
     * Field for controlling the surface temperature
     */
    public final TempRegulation d_tempReg;
    
   ////////////////////////////////////////////////////////////////////////////
   // CONSTRUCTORS
    
   /**
    * Default constructor, creates <code>TempRegulation.newDefault()</code>,
    * <code>new AirFlow()</code> and null values 
    * (default: d_partInj=null)
    */
    public BlowerSurfDesc() {
        
        // Default blower: default temperature regulation, the default AirFlow (zero normal
        // velocity, top-hat profile, no duct) and no particle injection.
        this(TempRegulation.newDefault(), new AirFlow(), null);
        
    }
    
    public BlowerSurfDesc(TempRegulation tr,
            AirFlow airFlow, ParticleInjection partInj) {
        
        super(partInj);
        
        d_tempReg = tr;
        d_airFlow = airFlow;
        
    }
    
////////////////////////////////////////////////////////////////////////////////
// OVERRIDES
    
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof BlowerSurfDesc) )
	    return false;
        
        BlowerSurfDesc sd = (BlowerSurfDesc) obj;
        
        // Base comparison covers the particle injection; the remaining fields are dereferenced
        // directly and so must be non-null.
        if (!super.equals(obj) )
	    return false;
        
        if (!d_airFlow.equals(sd.d_airFlow) )
	    return false;
        
        if (!d_tempReg.equals(sd.d_tempReg) )
	    return false;
        
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // DEPENDENTS 
        
    public boolean takeDepSnapshot(DepSnapshot deps)
    {
        // The base call registers the particle injection; |= keeps both registrations running and
        // returns true if either reported true.
        boolean result = super.takeDepSnapshot(deps);
        result |= deps.add(this,d_airFlow);
        return result;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // ISURFDESC METHODS
    
    @Override
    public boolean invokesMixFrac() { return false; }
}
