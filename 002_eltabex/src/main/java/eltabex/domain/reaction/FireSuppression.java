/*
 * Holds immutable suppression parameters, a limiting oxygen index and a critical flame
 * temperature, compared by value.
 */
package eltabex.domain.reaction;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/** The suppression parameters for the reaction. */
public class FireSuppression implements Serializable
{
    static final long serialVersionUID = 1L;
    public final double d_limitingOxygenIndex;
    public final UnitDouble d_criticalFlameTemp;
    
    public FireSuppression() {
        // The default is an index of 0.15 and a critical flame temperature of 1427 degrees
        // Celsius, built directly with SI units rather than through SIUS.
        this(0.15, new UnitDouble(1427, SI.CELSIUS));
    }
    
    public FireSuppression(double limitingOxygenIndex, UnitDouble criticalFlameTemp) {
        d_limitingOxygenIndex = limitingOxygenIndex;
        d_criticalFlameTemp = criticalFlameTemp;
    }
    
    /**
     * The index compares with ==; the temperature goes through theUtil.equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof FireSuppression)) {
            return false;
        }
        FireSuppression s = (FireSuppression)obj;
        if (d_limitingOxygenIndex == s.d_limitingOxygenIndex &&
            theUtil.equal(d_criticalFlameTemp, s.d_criticalFlameTemp)) 
        {
            return true;
        }
        return false;
    }
}
