package eltabex.domain.signals;

import org.jscience.physics.units.Unit;

/**
 * Utilities for the <code>domain.signals</code> package.
 * 
 */
public class Util
{
    /**
     * @param src The {@link ISignalSource} being searched.
     * @param pinName The name of the pin being searched.
     * @return The pin matching pinName, or <code>null</code> if it is not found.
     */
    public static IOutPin getPin(ISignalSource src, String pinName)
    {
        // Returns the first pin whose name equals pinName exactly, or null if none matches.
        for (IOutPin pin : src.getOutputPins()) {
            if (pin.getName().equals(pinName))
                return pin;
        }
        return null;
    }

    /**
     * Returns true if two units are compatible and a converter between
     * them can be obtained.
     */
    public static boolean areCompatible(Unit u1, Unit u2) {
        
        // Incompatible units fail here, before any converter is requested. An exception or a null
        // converter also counts as incompatible.
        if(!u1.isCompatible(u2))
            return false;
        try {
            if(u1.getConverterTo(u2) != null)
                return true;

        } catch(Exception e) {
            return false;
        }
        return false;
    }
}
