/*
 * Holds five immutable rasterization flags and compares them field by field.
 */
package eltabex.domain.rasterization;

import java.io.Serializable;

/** This class contains options that control how model entities are rasterized.
*/
public class RasterizationOptions implements Serializable
{
    static final long serialVersionUID = 1L;
    public final boolean largeBlocks, mergeIdentical, forceThicken, geomGroups, rasterizeAligned;
    
    /**
     * By default largeBlocks, mergeIdentical and geomGroups are on; forceThicken and
     * rasterizeAligned are off.
     */
    public RasterizationOptions() {
        this(true, true, false, true, false);
    }
    
    public RasterizationOptions(boolean largeBlocks,    
                                boolean mergeIdentical,
                                boolean forceThicken,
                                boolean geomGroups,
                                boolean rasterizeAligned) {
        this.largeBlocks = largeBlocks;
        this.mergeIdentical = mergeIdentical;
        this.forceThicken = forceThicken;
        this.geomGroups = geomGroups;        
        this.rasterizeAligned = rasterizeAligned;
    }
    
    /**
     * Two instances are equal exactly when all five flags match; null or any other type yields
     * false.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof RasterizationOptions) {
            RasterizationOptions props = (RasterizationOptions)obj;
            if (largeBlocks == props.largeBlocks &&
                mergeIdentical == props.mergeIdentical &&
                forceThicken == props.forceThicken &&
                geomGroups == props.geomGroups && 
                rasterizeAligned == props.rasterizeAligned) 
            {
                return true;
            }
        }
        return false;
    }
}
