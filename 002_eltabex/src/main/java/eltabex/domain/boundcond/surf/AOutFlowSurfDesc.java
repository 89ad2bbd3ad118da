package eltabex.domain.boundcond.surf;

import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;

import melvotra.util.theUtil;

/**
 * This is an abstract base class for surface descriptions that may carry
 * an optional particle injection.
 * 
 */
public abstract class AOutFlowSurfDesc implements ISurfDesc, IDependent {

    // //////////////////////////////////////////////////////////////////////
    // RESTORED FIELDS

    final static long serialVersionUID = 1L;

    /**
     * Optional; null means no particle injection. equals compares it null-safely.
     */
    public final ParticleInjection d_partInj;
            
    // //////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS

    /**
     * Basic constructor, without a particle injection.
     */
    public AOutFlowSurfDesc() { this(null); }
        
    public AOutFlowSurfDesc(ParticleInjection partInj) {
        
        d_partInj = partInj;
        
    }

    // ///////////////////////////////////////////////////////////////////////
    // DEPENDENT METHODS
    
    public boolean takeDepSnapshot(DepSnapshot deps)
    {
	// Registers the injection as a dependency even when it is null. Subclasses combine this result
	// with their own additions.
	return deps.add(this,d_partInj);
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // OTHER METHODS
    
    /**
     * Base and derived types override Object's equals method.  Here we
     * assert equivalence if the particle injections are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
	// Any subclass passes this check, so only the injection is compared here. Subclasses test
	// their own type and fields.
	if (!(obj instanceof AOutFlowSurfDesc) )
	    return false;
	
	AOutFlowSurfDesc sd = (AOutFlowSurfDesc) obj;
	
	// Two descriptions that both lack an injection are equal at this level.
	if ( theUtil.equal(d_partInj, sd.d_partInj) )
	    return true;
	
	return false;
    }
    
}
