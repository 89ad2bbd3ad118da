/*
 * Draws values uniformly between min and max, both UnitDouble, with results expressed in min's
 * unit.
 */
package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * Represents a histogram dataSet that uses a uniform distribution of
 * min to max.
 */
public class UniformCurve implements ICurve, Serializable
{
    static final long serialVersionUID = 1;
    
    private UnitDouble d_min;
    private UnitDouble d_max;   
            
    public UniformCurve(UnitDouble min, UnitDouble max)
    {
        d_min = min;
        d_max = max;
    }
    
    public UniformCurve(UniformCurve copy)
    {
        this(copy.d_min, copy.d_max);
    }
    
    public boolean equals(Object o)
    {
        if(o == this)
            return true;
        
        if(! (o instanceof UniformCurve))
            return false;
        
        UniformCurve hds = (UniformCurve)o;
        
        return d_min.equals( hds.d_min ) && d_max.equals( hds.d_max ); 
    }
    
    public String toString() 
    { 
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append(d_min.toString());
        buf.append(", ");
        buf.append(d_max.toString());
        buf.append("]");
        return buf.toString(); 
    }
    
    public UnitDouble getMin()     { return d_min; }
    public UnitDouble getMax()     { return d_max; } 
    
    public UnitDouble getValue(Random r)
    {
        UnitDouble t = new UnitDouble(r.nextDouble(), Unit.ONE);
        // Computes min + t·(max − min) with t in [0, 1) from nextDouble: min 2, max 6 and t 0.25
        // give 3. Max itself is never returned, and if max is below min the result falls in (max,
        // min].
        return t.mul(d_max.sub(d_min)).add(d_min).convert(d_min.getUnit());
    }
}
