/*
 * Marks a GenericPartDesc as water particles: it adds no state and passes every property straight
 * to the superclass constructor.
 */
package eltabex.domain.particle;

/**
  * A class describing the properties of a water particle set.
  */
@SuppressWarnings({ "nls", "serial" })
public class WaterPartDesc extends GenericPartDesc {
    //==================================
    //  CONSTRUCTOR
    //==================================

    public WaterPartDesc() {}

    public WaterPartDesc(ThermalProps thermalProps, Pyrolysis pyro, SizeDistribution sizeDist,
						 Output d_output, IColoring coloring, int numParticlesPerSec) {
        super(thermalProps, pyro, sizeDist, d_output, coloring, numParticlesPerSec);
    }

    //==================================
    //  OBJECT METHODS
    //==================================

    static final long serialVersionUID=1;

    @Override
    public boolean equals(Object other) {
        // Requiring a WaterPartDesc before delegating keeps a water set, on this side of the
        // comparison, from equalling another GenericPartDesc with the same fields.
        if (!(other instanceof WaterPartDesc)) return false;
        return super.equals(other);
    }
    
    @Override
	public int hashCode() {
        // The added constant shifts this hash away from that of a plain GenericPartDesc with
        // identical fields.
        return super.hashCode()+140656618;
    }
}
