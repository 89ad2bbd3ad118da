/*
 * Defines the metric unit system: metres, centimetres for short lengths, seconds, square metres
 * per person and its inverse, square metres, metres per second, and degrees. A shared instance is
 * built at class initialization, and its addUnit calls also fill UnitSystem's static unit-to-type
 * map.
 */
package merlin.unitsystem;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class SIUS extends UnitSystem
{
    
    private static final SIUS s_fdsSystem = new SIUS();

    /*========================================================================
      constructors
    ========================================================================*/

    public SIUS()
    {
        super(Intl.__("SI"));
        addUnit(LENGTH,          SI.METER,                          true);
        // Centimetre reduces to metre, mapped to LENGTH just above; false keeps getType(SI.METER)
        // at LENGTH.
        addUnit(SHORT_LENGTH,    SI.CENTI(SI.METER),                false);
        addUnit(TIME,            SI.SECOND,                         true);
        addUnit(OCC_DENSITY,     SI.METER.pow(2).divide(Unit.ONE.alternate(Intl.__("pers"))), true);
        addUnit(INV_OCC_DENSITY, Unit.ONE.alternate(Intl.__("pers")).divide(SI.METER.pow(2)), true);
        addUnit(AREA,            SI.METER.pow(2),                   true);
        addUnit(VELOCITY,        SI.METER.divide(SI.SECOND),        true);
        addUnit(ANGLE,           NonSI.DEGREE_ANGLE,                true);
    }

    /*========================================================================
      public API
    ========================================================================*/

    public static SIUS getInstance()
    {
        return s_fdsSystem;
    }

    public static Unit unit(int type)
    {
        return getInstance().getUnit(type);
    }

    public static UnitDouble newud(double num, int type)
    {
        // Example: newud(2.5, VELOCITY) gives 2.5 m/s.
        return new UnitDouble(num, unit(type));
    }
}
