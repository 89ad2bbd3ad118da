/*
 * Holds immutable soot parameters: hydrogen fraction, maximum visibility, mass extinction
 * coefficient and a visibility factor, compared by value.
 */
package eltabex.domain.reaction;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/** Parameters for creating data on soot particles. */
public class Soot implements Serializable
{
    static final long serialVersionUID = 1L;
    public final double d_hydrogenFrac;
    public final UnitDouble d_maxVisibility;        
    public final UnitDouble d_massExtCoeff;
    public final double d_visFactor;
    
    public Soot() {
        // The defaults are 0.1, 30 metres built directly with SI units, 8700 in mass extinction
        // units through SIUS, and a factor of 3.0.
        this(0.1,  new UnitDouble(30, SI.METER),
             SIUS.newud(8700, UnitSystem.MASS_EXTINCTION_COEFFICIENT),
             3.0);
    }
    
    public Soot(double hydrogenFrac, UnitDouble maxVis,
                UnitDouble massExtCoeff, double visFactor) {
        d_hydrogenFrac = hydrogenFrac;
        d_maxVisibility = maxVis;
        d_massExtCoeff = massExtCoeff;
        d_visFactor = visFactor;
    }
    
    /**
     * The doubles compare with ==; the unit values call equals on this object's fields.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Soot)) {
            return false;
        }
        Soot s = (Soot)obj;
        if (d_hydrogenFrac == s.d_hydrogenFrac &&
            d_maxVisibility.equals(s.d_maxVisibility) &&
            d_massExtCoeff.equals(s.d_massExtCoeff) &&
            d_visFactor == s.d_visFactor) 
        {
            return true;
        }
        return false;
    }
}
