/*
 * Describes a surface whose cells leak mass into a linked zone, together with a porosity flag.
 * Equality compares the zone path and the flag. The dependency snapshot records that zone path as
 * what this description depends on, and the description never turns on mixture-fraction handling.
 */
package eltabex.domain.boundcond.surf;

import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;

import melvotra.util.theUtil;

/**
 * SurfDesc for Cells that leak Mass
 *
 */
public class LeakSurfDesc implements ISurfDesc, IDependent {
    static final long serialVersionUID = 1L;

    /* ISurfDesc for Leak types.  */
    public final boolean d_porous; /* Porosity */
    
    /* Zone that the Leak designator is linked to. */
    public final ZonePath d_leak;
    
    public LeakSurfDesc(ZonePath leak, boolean porous) {
	d_porous = porous;
	d_leak = leak;
    }
 
    @Override
    public boolean equals(Object obj) {
	if (obj == this) return true;
	if (!(obj instanceof LeakSurfDesc)) return false;
	LeakSurfDesc lsd = (LeakSurfDesc)obj;
	if (!theUtil.equal(d_leak,lsd.d_leak) ||
	    d_porous != lsd.d_porous) {
	    return false;
	}
	return true;
    }

    public boolean invokesMixFrac() {
	// A leak surface always answers false, so a Surface holding it never turns on mixture-fraction
	// handling through its description.
	return false;
    }
    
    public boolean takeDepSnapshot(DepSnapshot deps) {
	return deps.add(this, d_leak);
    }

}
