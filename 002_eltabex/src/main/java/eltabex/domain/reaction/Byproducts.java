/*
 * Holds immutable settings for a reaction's byproducts: CO, H2 and soot yields, soot parameters,
 * and an energy model. The energy model is either an oxygen-based value or a fuel heat of
 * combustion, and both share the ideal flag of the abstract Energy base. Every class here compares
 * by value. Each energy subclass checks its own type first, so an OxygenEnergy never equals a
 * FuelEnergy.
 */
package eltabex.domain.reaction;

import java.io.Serializable;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/** Chemical reaction byproducts, such as smoke.  
    Also has energy constants related to reaction. */
public class Byproducts implements Serializable
{
    static final long serialVersionUID = 1L;
    public final double d_coYield, d_h2Yield, d_sootYield;
    
    public final Soot d_soot;  
    public final Energy d_energy;  
    
    public Byproducts() {
        // Defaults are zero CO and H2 yields, a soot yield of 0.01, default soot parameters and
        // default oxygen energy.
        this(0.0, 0.0, 0.01, new Soot(), new OxygenEnergy());
    }
    
    public Byproducts(double coYield, double h2Yield, double sootYield, Soot soot,
                      Energy energy) {
        d_coYield = coYield;
        d_h2Yield = h2Yield;
        d_sootYield = sootYield;
        d_soot = soot;
        d_energy = energy;
    }
        
    /**
     * Yields compare with ==, so 0.0 equals -0.0 and NaN never equals itself; soot goes through
     * theUtil.equal while energy calls equals on this object's d_energy.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Byproducts)) {
            return false;
        }
        Byproducts bp = (Byproducts)obj;
        if (d_coYield == bp.d_coYield &&
            d_h2Yield == bp.d_h2Yield &&
            d_sootYield == bp.d_sootYield &&
            theUtil.equal(d_soot, bp.d_soot) &&
            d_energy.equals(bp.d_energy)) 
        {
            return true;
        }
        return false;
    }
    
    /**
     * Base energy model carrying only the ideal flag; each subclass adds one unit value.
     */
    public static abstract class Energy implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        public final boolean d_ideal;
        
        public Energy() {
            this(false);
        }
        
        public Energy(boolean ideal) {
            d_ideal = ideal;
        }
        
        /**
         * Looks only at the ideal flag and accepts any Energy subtype, which is why the subclasses
         * test their own type before calling it.
         */
        public boolean equals(Object obj) {
            if (obj instanceof Energy &&
                ((Energy)obj).d_ideal == d_ideal) {
                return true;
            }
            return false;
        }
    }
    
    /** The following energy option holds for oxygen. */
    public static class OxygenEnergy extends Energy
    {
        static final long serialVersionUID = 1L;
        
        public final UnitDouble d_epumo2; 
        public OxygenEnergy() {
            // The default is 13100 in heat-of-combustion units built through SIUS, not ideal.
            this(SIUS.newud(13100, UnitSystem.HEAT_OF_COMBUSTION), false);
        }
        
        public OxygenEnergy(UnitDouble epumo2, boolean ideal) {
            super(ideal);
            d_epumo2 = epumo2;
        }
        
        public boolean equals(Object obj) {
            if (!(obj instanceof OxygenEnergy)) {
                return false;
            }
            OxygenEnergy oe = (OxygenEnergy)obj;
            // Equal only if both the ideal flag from the base class and the unit value match.
            if (super.equals(obj) &&
                d_epumo2.equals(oe.d_epumo2)) 
            {
                return true;
            }
            return false;
        }
    }
    
    /** Simple heat release. */
    public static class FuelEnergy extends Energy
    {
        static final long serialVersionUID = 1L;
        
        public final UnitDouble d_heatOfCombustion; 
        
        /**
         * There is no no-argument constructor, so a heat of combustion must always be supplied.
         */
        public FuelEnergy(UnitDouble hoc,
                          boolean ideal) {
            super(ideal);
            d_heatOfCombustion = hoc;
        }
        
        public boolean equals(Object obj) {
            if (!(obj instanceof FuelEnergy)) {
                return false;
            }
            FuelEnergy fe = (FuelEnergy)obj;
            if (super.equals(obj) &&
                d_heatOfCombustion.equals(fe.d_heatOfCombustion)) {
                return true;
            }
            return false;
        }        
    }
    
    
}
