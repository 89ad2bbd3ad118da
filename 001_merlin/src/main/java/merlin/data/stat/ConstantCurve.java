/*
 * Curve that yields the same UnitDouble from every call, ignoring the random source; that value
 * also serves as its maximum.
 */
package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;

import melvotra.units.UnitDouble;

/**
 * Represents a histogram dataSet that returns a constant value
 */
public class ConstantCurve implements ICurve, Serializable
{
    static final long serialVersionUID = 1;
    
    private UnitDouble d_c;
    
    public ConstantCurve(UnitDouble c)
    {
        // A null constant would break equals and toString; this is checked only when assertions
        // are enabled.
        assert(c != null);
        d_c = c;
    }
    
    public ConstantCurve(ConstantCurve copy)
    {
        this(copy.d_c);
    }
    
    public boolean equals(Object o)
    {
        if(o == this)
            return true;
        
        if(! (o instanceof ConstantCurve))
            return false;
        
        ConstantCurve hds = (ConstantCurve)o;
        
        return d_c.equals( hds.d_c );
    }
    
    public UnitDouble getValue(Random r)
    {
        return d_c;
    }
    
    public UnitDouble getMax()
    {
        return d_c;
    }
    
    public String toString() { return d_c.toString(); }
}
