/*
 * Draws values from a normal distribution with the given mean and standard deviation, truncated to
 * [min, max] by rejection: getValue keeps sampling until a draw lands inside the bounds. Bounds,
 * mean and deviation are UnitDouble values fixed at construction.
 */
package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;

import merlin.Intl;

import melvotra.units.UnitDouble;

/**
 * Represents a histogram dataSet that uses the Gaussian distribution
 * with std. dev. and mean.
 */
public class StdNormCurve implements ICurve, Serializable
{
    static final long serialVersionUID = 1;
    
    private UnitDouble d_min;
    private UnitDouble d_max;
    private UnitDouble d_mean;
    private UnitDouble d_stdDev;
            
    public StdNormCurve(UnitDouble min, UnitDouble max, 
                                 UnitDouble mean, UnitDouble stdDev)
    {
        // Checked only when assertions are enabled; a zero deviation would make every draw equal
        // the mean.
        assert(stdDev.getValueNoUnit() > 0.0);
        
        d_min = min;
        d_max = max;
        d_mean = mean;
        d_stdDev = stdDev;
    }
    
    public StdNormCurve(StdNormCurve copy)
    {
        this(copy.d_min, copy.d_max, copy.d_mean, copy.d_stdDev);
    }
    
    public boolean equals(Object o)
    {
        if(o == this)
            return true;
        
        if(! (o instanceof StdNormCurve))
            return false;
        
        StdNormCurve ds = (StdNormCurve)o;
        
        return d_min.equals( ds.d_min ) && d_max.equals( ds.d_max ) &&
            d_mean.equals( ds.d_mean ) && d_stdDev.equals( ds.d_stdDev );
    }
    
    public String toString() 
    { 
        StringBuffer buf = new StringBuffer();
        buf.append("u=");
        buf.append(d_mean.toString());
        buf.append(" s=");
        buf.append(d_stdDev.toString());
        buf.append(" [");
        buf.append(d_min.toString());
        buf.append(", ");
        buf.append(d_max.toString());
        buf.append("]");
        return buf.toString(); 
    }
    
    public UnitDouble getMin()     { return d_min; }
    public UnitDouble getMax()     { return d_max; } 
    public UnitDouble getAvg()     { return d_mean; } 
    public UnitDouble getStdDev()  { return d_stdDev; } 
    
    public UnitDouble getValue(Random r)
    {
        int iteration = 0;
        
        for(;;)
        {
            // A mean of 10, deviation 2 and a standard draw of -0.5 give 9, kept if 9 lies within
            // [min, max].
            double nd = r.nextGaussian();
            UnitDouble nud = new UnitDouble(nd * d_stdDev.getValueNoUnit(),
                    d_stdDev.getUnit());
            UnitDouble ret = nud.add( d_mean );

            iteration++;
            // At most 100 draws are tested and the 101st throws; this is likely when the bounds
            // lie far in a tail, e.g. min at the mean plus 4 deviations.
            if(iteration > 100)
            {
                // no value inside the bounds
                throw new RuntimeException(
                   Intl.__("Unable to find value for normal distribution"));
            }

            if(ret.compareTo(d_min) >= 0 && ret.compareTo(d_max) <= 0)
            {
                // The sum is converted back to the mean's unit before it is returned.
                return ret.convert(d_mean.getUnit());
            }
        }
    }
}
