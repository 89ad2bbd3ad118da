package eltabex.domain.output;

import eltabex.domain.measure.Measurements;

/**
 * A Plot3d specifies information about quantities that will be
 * measured as 3D fields everywhere, and will be written to the FDS input.
 *
 */
public class Plot3d extends AMeasurementSet {

    /**
     * UID
     */
	static final long serialVersionUID = 1L;
    
    /**
     * Maximum number of 3D quantities that can be output
     */
    public static final int MAX_QUANTITIES = 5;
	
    /**
     * Initializes this object for measurements on the supplied domain.
     * 
     * @param owner the measurements from which these measures are taken
     */
    public Plot3d(Measurements owner) { 
        // Five measurements (temperature, the three velocity components and HRRPUV), matching
        // MAX_QUANTITIES.
        super(owner.getExisting(Measurements.TEMPERATURE),
                owner.getExisting(Measurements.U_VELOCITY),
                owner.getExisting(Measurements.V_VELOCITY),
                owner.getExisting(Measurements.W_VELOCITY),
                owner.getExisting(Measurements.HRRPUV));
    }
    
    /* (non-Javadoc)
     * @see eltabex.domain.output.AMeasurementSet#getOutputType()
     */
    @Override
    public int getOutputType() {
        return 64;
    }
	
}
