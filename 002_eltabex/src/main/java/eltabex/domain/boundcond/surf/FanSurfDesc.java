/*
 * Describes a fan surface whose only setting is an air flow. It does not extend AOutFlowSurfDesc,
 * so it carries no particle injection, and its constructor asserts that the air flow's rate has no
 * species injection list. Equality and the dependency snapshot both reduce to the air flow.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;

/**
 * This class is the implementation of ISurfDesc that is used
 * for "fans".
 * 
 */
public class FanSurfDesc implements ISurfDesc, IDependent, Serializable {
    
//////////////////////////////////////////////////////////////////////////////
// RESTORED FIELDS
    
    final static long serialVersionUID = 1L;
    
    public final AirFlow d_airFlow;
    
    
   ////////////////////////////////////////////////////////////////////////////
   // CONSTRUCTORS
    
   /**
    * Default constructor, creates <code>new AirFlow()</code>.
    */
    public FanSurfDesc() {
        
        this(new AirFlow());
        
    }
    
    public FanSurfDesc(AirFlow airFlow) {
        
        // The assert below dereferences airFlow and its rate, so with assertions enabled a null
        // air flow or rate fails at construction; with them disabled any injection list is kept.
        d_airFlow = airFlow;
        
        //NOTE: Don't allow FanSurfDesc creation with a non-null SpecInjList
        assert (d_airFlow.d_rate.specInj == null);
        
    }
    
////////////////////////////////////////////////////////////////////////////////
// OVERRIDES
    
    @Override
    public boolean equals(Object obj)
    {
	// Identity shortcut before the field comparison; otherwise equality depends only on d_airFlow.
	if (this == obj)
	    return true;
    if (!(obj instanceof FanSurfDesc) )
	    return false;
        
        FanSurfDesc sd = (FanSurfDesc) obj;
        if (!d_airFlow.equals(sd.d_airFlow) )
	    return false;
        
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // IDEPENDENTS 
        
    public boolean takeDepSnapshot(DepSnapshot deps)
    {
        // Only the air flow is registered; the rate's injection list reaches the snapshot through
        // AirFlow.takeDepSnapshot.
        return deps.add(this,d_airFlow);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // ISURFDESC METHODS
    
    @Override
    public boolean invokesMixFrac() { return false; }
}
