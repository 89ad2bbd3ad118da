/*
 * A gas point measurer for the thermocouple measurement that also holds a bead diameter and an
 * emissivity; both take part in equality and each setter fires a change event.
 */
package eltabex.domain.devices.measurers;

import org.jscience.physics.units.SI;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.measure.Measurements;

import melvotra.units.UnitDouble;

public class Thermocouple extends GasPointMeasurer
{
	static final long serialVersionUID = 1L;

    public Thermocouple( String name, FreePointLoc loc)
    {
        // Defaults: a 0.001 m bead and emissivity 0.85.
        this( name, new UnitDouble( 0.001, SI.METER), 0.85, loc);
    }

    public Thermocouple( String name, UnitDouble beadDiameter, double emissivity, FreePointLoc loc)
    {
        super( name, Measurements.THERMOCOUPLE, loc);
        d_beadDiameter = beadDiameter;
        d_emissivity = emissivity;
    }

    @Override
    public boolean equals( Object obj)
    {
        if ( !( obj instanceof Thermocouple)) {
            return false;
        } else {
            Thermocouple thcp = (Thermocouple) obj;
            // Emissivity is compared with ==, so only an exact double match counts; the diameter
            // uses UnitDouble.equals.
            if ( super.equals( obj) && d_emissivity == thcp.d_emissivity && d_beadDiameter.equals( thcp.d_beadDiameter)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void setBeadDiameter( UnitDouble diameter)
    {
        d_beadDiameter = diameter;
        changedEvt();
    }

    public UnitDouble getBeadDiameter()
    {
        return d_beadDiameter;
    }

    public void setEmissivity( double emiss)
    {
        // No range check is made: any double is stored as given.
        d_emissivity = emiss;
        changedEvt();
    }

    public double getEmissivity()
    {
        return d_emissivity;
    }

    private UnitDouble d_beadDiameter;
    private double d_emissivity;
}
