/*
 * Immutable thermal properties of a particle set: density, specific heat and an optional initial
 * temperature, with value-based equals and hashCode.
 */
package eltabex.domain.particle;

import java.io.Serializable;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class ThermalProps implements Serializable {
    static final long serialVersionUID = 1;
    /** NOTE: 'specificHeat' is better known as 'cp.' */

    public final UnitDouble d_density;
    public final UnitDouble d_specificHeat;
    public final UnitDouble d_initTemp;

    public ThermalProps() {
		// Both values are built through SIUS in the named UnitSystem quantities, and the initial
		// temperature is left null by default.
		this(SIUS.newud(1000, UnitSystem.DENSITY),  // deriv = liquid water
			 SIUS.newud(4.184, UnitSystem.SPECIFIC_HEAT),
			 null);
    }

    public ThermalProps(UnitDouble f_density, UnitDouble f_specificHeat,
                        UnitDouble f_initTemp) {
        d_density=f_density;
        d_specificHeat=f_specificHeat;
        d_initTemp=f_initTemp;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ThermalProps)) return false;
        ThermalProps o = (ThermalProps)other;
        // Density and specific heat are dereferenced and must be non-null, while the nullable
        // initial temperature goes through theUtil.
        return (d_density      .equals(o.d_density      ) &&
				d_specificHeat.equals(o.d_specificHeat) &&
				theUtil.equal( d_initTemp, o. d_initTemp));
    }

    @Override
	public int hashCode() {
        int h = 2016388916;
        h+=d_density.hashCode();
        h+=d_specificHeat.hashCode();
        h+=theUtil.hashCode(d_initTemp);
        return h;
    }
}
