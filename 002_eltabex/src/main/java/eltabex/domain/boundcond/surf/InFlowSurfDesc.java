/*
 * Describes an inflow surface whose only setting is an air flow, with no particle injection.
 * equals and the dependency snapshot both reduce to that air flow, and the surface never invokes
 * the mixture fraction model.
 */
package eltabex.domain.boundcond.surf;

import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;

/**
 * This surface description represents an "inflow".
 * 
 */
public class InFlowSurfDesc implements ISurfDesc, IDependent {

////////////////////////////////////////////////////////////////////////////
// RESTORED FIELDS
	
	final static long serialVersionUID = 1L;
	
	public final AirFlow d_airFlow;
   
  ////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTORS
   
   /**
    * Default constructor, creates <code>new AirFlow()</code>.
    */
   public InFlowSurfDesc() {
       
       // Uses the default AirFlow: zero normal velocity, slip factor 0.5, top-hat profile, no
       // duct.
       this(new AirFlow());
       
   }
   
   public InFlowSurfDesc(AirFlow airFlow)
   {
	   d_airFlow = airFlow;
   }
   
////////////////////////////////////////////////////////////////////////////
// OVERRIDES
   
   	@Override
	public boolean equals(Object obj) 
	{  
	    // The instanceof test fails for null, so the && stops before d_airFlow.equals is called.
	    if ( obj instanceof InFlowSurfDesc 
	    		&& d_airFlow.equals(((InFlowSurfDesc)obj).d_airFlow))
	    	return true;  

	    return false;
	}	
	
	// ///////////////////////////////////////////////////////////////////////////////
	// DEPENDENTS 

	public boolean takeDepSnapshot(DepSnapshot deps)
	{
	    // Only the air flow is registered; its duct and injection list are added by
	    // AirFlow.takeDepSnapshot.
	    return deps.add(this,d_airFlow);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// ISURFDESC METHODS

	@Override
	public boolean invokesMixFrac() { return false; }
    
}
