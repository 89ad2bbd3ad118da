/*
 * Defines the US customary unit system: feet, inches for short lengths, seconds, square feet per
 * person and its inverse, square feet, feet per second, and degrees. A shared instance is built at
 * class initialization, and its addUnit calls also fill UnitSystem's static unit-to-type map.
 */
package merlin.unitsystem;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class EnglishUS extends UnitSystem
{
    
    private static final EnglishUS s_fdsSystem = new EnglishUS();

    /*========================================================================
      constructors
    ========================================================================*/

    public EnglishUS()
    {
        super(Intl.__("EN"));
        addUnit(LENGTH,          NonSI.FOOT,                        true);
        // Inch reduces to metre, which FOOT has already mapped to LENGTH; true would remap metre
        // to SHORT_LENGTH.
        addUnit(SHORT_LENGTH,    NonSI.INCH,                        false);
        addUnit(TIME,            SI.SECOND,                         true);
        addUnit(OCC_DENSITY,     NonSI.FOOT.pow(2).divide(Unit.ONE.alternate(Intl.__("pers"))), true);
        addUnit(INV_OCC_DENSITY, Unit.ONE.alternate(Intl.__("pers")).divide(NonSI.FOOT.pow(2)), true);
        addUnit(AREA,            NonSI.FOOT.pow(2),                 true);
        addUnit(VELOCITY,        NonSI.FOOT.divide(SI.SECOND),      true);
        addUnit(ANGLE,           NonSI.DEGREE_ANGLE,                true);
    }

    /*========================================================================
      public API
    ========================================================================*/

    public static EnglishUS getInstance()
    {
        return s_fdsSystem;
    }

    public static Unit unit(int type)
    {
        return getInstance().getUnit(type);
    }

    public static UnitDouble newud(double num, int type)
    {
        // Example: newud(3.0, LENGTH) gives 3 ft.
        return new UnitDouble(num, unit(type));
    }
}
