/*
 * Holds an immutable fuel description: atom weights for C, H, O, N and one other atom, plus that
 * atom's molecular weight. It also carries the ambient oxygen mass fraction, the fuel mass
 * fraction and an HRRPUA upper limit. Equality compares all nine fields by value.
 */
package eltabex.domain.reaction;

import java.io.Serializable;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/** All parameters needed to describe the fuel.  
    The weights refer to parts of molecule containing each atom.  The 
    chemical formula is thus C_{wC}H_{wH}O_{wO}N_{wN}{A_wA} for
    some hypothetical atom A.
*/
public class Fuel implements Serializable
{
    static final long serialVersionUID = 1L;
    
    public final double d_carbon, d_hydrogen, d_oxygen, d_nitrogen, d_other;
    public final UnitDouble d_mwOther;
    
    public final double d_ambMassFracO2; // actually weight percent of oxygen, 0 - 1
    public final double d_massFracFuel; 
   
    public final UnitDouble d_hrrpuaUpperLimit;

    public Fuel() {
        // The defaults are weights 3 and 8 for carbon and hydrogen, zero for the rest, other-atom
        // weight 28, ambient oxygen fraction 0.23, fuel fraction 1.0 and an HRRPUA limit of 200.
        this(3, 8, 0, 0, 0, SIUS.newud(28, UnitSystem.MOLECULAR_WEIGHT),
                         0.23, 1.0, SIUS.newud(200, UnitSystem.HRRPUA)); // XXX propane default
    }
    
    public Fuel(double carbon, double hydrogen, double oxygen, double nitrogen, double other,
                UnitDouble mwOther, double ambMassFracO2, double massFracFuel,
                UnitDouble hrrpuaUpperLimit) {
        d_carbon = carbon;
        d_hydrogen = hydrogen;
        d_oxygen = oxygen;
        d_nitrogen = nitrogen;
        d_other = other;
        d_mwOther = mwOther;
        d_ambMassFracO2 = ambMassFracO2;
        d_massFracFuel = massFracFuel;
        d_hrrpuaUpperLimit = hrrpuaUpperLimit;
    }    
    
    /**
     * The doubles compare with ==; d_mwOther goes through theUtil.equal while d_hrrpuaUpperLimit
     * calls equals on this object's value.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Fuel)) {
            return false;
        }
        Fuel f = (Fuel)obj;
        if (d_carbon == f.d_carbon &&
            d_hydrogen == f.d_hydrogen &&
            d_oxygen == f.d_oxygen &&
            d_nitrogen == f.d_nitrogen &&
            d_other == f.d_other &&
            theUtil.equal(d_mwOther, f.d_mwOther) &&
            d_ambMassFracO2 == f.d_ambMassFracO2 &&
            d_massFracFuel == f.d_massFracFuel &&
            d_hrrpuaUpperLimit.equals(f.d_hrrpuaUpperLimit)) 
        {
            return true;
        }
        return false;
    }
}
