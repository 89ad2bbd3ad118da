/*
 * Maps integer property types to units for one named unit system, and keeps a static reverse map
 * from unit to type shared by every system. Subclasses fill both maps through addUnit in their
 * constructors. getType reads only the shared map, so it knows just the units registered by
 * systems constructed so far.
 */
package merlin.unitsystem;

import java.util.HashMap;
import java.util.Map;

import org.jscience.physics.units.Unit;

/**
 * Used to manage a system of units. The proper units can be retrieved for each
 * physical property.
 */

public abstract class UnitSystem
{
    public static final int LENGTH          = 0;
    public static final int TIME            = 1;
    public static final int OCC_DENSITY     = 2;
    public static final int INV_OCC_DENSITY = 3;
    public static final int AREA            = 4;
    public static final int VELOCITY        = 5;
    public static final int SHORT_LENGTH    = 6;
    public static final int ANGLE           = 7;

    /**
     * Filled by every instance of every subclass; registering the same unit again overwrites its
     * earlier type.
     */
    private static final Map<Unit, Integer> s_unitTypeMap 
        = new HashMap<Unit, Integer>();
    
    private final String d_name;
    private final Map<Integer, Unit> d_typeUnitMap;

    /*========================================================================
      constructors
    ========================================================================*/

    public UnitSystem(String name)
    {
        d_name = name;
        d_typeUnitMap = new HashMap<Integer, Unit>();
    }

    /*========================================================================
      public API
    ========================================================================*/

    protected void addUnit(int type, Unit unit, boolean systemUnit)
    {
        // With systemUnit true, the unit's system unit is mapped too; for example, FOOT also maps
        // METER to LENGTH.
        d_typeUnitMap.put(type, unit);
        s_unitTypeMap.put(unit, type);
        if (systemUnit)
        {
            s_unitTypeMap.put(unit.getSystemUnit(), type);
        }
    }

    public String getSystemName()
    {
        return d_name;
    }

    public static int getType(Unit unit)
    {
        // Tries the exact unit, then its system unit. Example: NonSI.MILE is never added but
        // reduces to metre, so it returns LENGTH (0). A unit whose system unit is unknown too
        // returns -1.
        Integer type = s_unitTypeMap.get(unit);
        if (type == null)
        {
            type = s_unitTypeMap.get(unit.getSystemUnit());
        }
        if (type == null)
        {
            return -1;
        }
        else
        {
            return type;
        }
    }

    public Unit getUnit(int type)
    {
        // Returns null for a type this system never added.
        return d_typeUnitMap.get(type);
    }

    public Unit getLength()
    {
        return getUnit(LENGTH);
    }

    public Unit getTime()
    {
        return getUnit(TIME);
    }

    public Unit getOccDensity()
    {
        return getUnit(OCC_DENSITY);
    }

    public Unit getInvOccDensity()
    {
        return getUnit(INV_OCC_DENSITY);
    }

    public Unit getArea()
    {
        return getUnit(AREA);
    }

    public Unit getAngle()
    {
        return getUnit(ANGLE);
    }
}
