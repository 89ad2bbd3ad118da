/*
 * Describes a layered surface with its reaction, composition, species injection, burn-away flag,
 * leak path and surface density. Its only behaviour is to report that it invokes no mixture
 * fraction and to convert into the current LayeredSurfDesc.
 */
package eltabex.legacy.v31.boundcond.surf;

import eltabex.domain.boundcond.surf.AOutFlowSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.ZonePath;

import melvotra.units.UnitDouble;

public class LayeredSurfDesc extends AOutFlowSurfDesc {

    //**************************************************
    // Object Implementation
    //**************************************************

    static final long serialVersionUID = 1L;
    
    /**
     * The fields are public and have no setters, so the code that fills the object writes them
     * directly.
     */
    public Fuel.IReaction d_iReac;
    public SurfComposition d_surfComp;
    public SpecInjList d_specInj;
    public boolean d_burnAway;
    public ZonePath d_leakPath;
    public UnitDouble d_surfDensity;

    //**************************************************
    // Public API
    //**************************************************

    @Override
    public boolean invokesMixFrac() {
        // The answer is always false, whatever the fields hold.
        return false;
    }

    //**************************************************
    // Converter
    //**************************************************

    public eltabex.domain.boundcond.surf.LayeredSurfDesc convert() {
        // The geometry is always FLAT; d_partInj is not declared here, so it is inherited.
        return new eltabex.domain.boundcond.surf.LayeredSurfDesc(
                eltabex.domain.boundcond.surf.LayeredSurfDesc.Geometry.FLAT,
                d_iReac, d_surfComp, d_specInj, d_partInj,
                d_burnAway, d_leakPath, d_surfDensity);  
    }
    
}
