package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IGeomSrc;
import eltabex.domain.measure.Measurement;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;

/**
 * Base class for objects that represent planar slices in domains.
 * All measurements specified by this object will be written to a file as a field
 * on some plane, and (optionally), as vectors of quantity at each point as well.
 *
 */
public class Slice extends APyroObject implements IGeomSrc {
    
    /**
     * UID
     */
	static final long serialVersionUID = 1L;
	
	private Measurement d_measurement;
	private boolean d_includeFlowVector;
	private boolean d_visible;
	
	/**
	 * Constructor.
	 * 
	 * @param measurement the measurement to be taken
	 * @param includeFlowVector whether flow vectors should be included
	 */
	public Slice(Measurement measurement, boolean includeFlowVector) {
	    d_measurement = measurement;
	    d_includeFlowVector = includeFlowVector;
	    d_visible = true;
	}

    private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException  {
        
        //set default
        d_visible = true;
        
        //continue loading
        in.defaultReadObject();
    }

	public Measurement getMeasurement() {
		return d_measurement;
	}
	
	/**
	 * Fires a change event on every call, even when m equals the current measurement.
	 */
	public void setMeasurement(Measurement m) {
	    d_measurement = m;
	    changedEvt();
	}
	
	public boolean includeFlowVector() {
		return d_includeFlowVector;
	}
	
	/**
	 * Visibility plays no part in equality; only the flow-vector flag and measurement are
	 * compared.
	 */
	@Override
	public boolean equals(Object obj) {
        
	    //ensure equivalent references
		if(obj == this)
			return true;
		
		//ensure type match
		if(obj instanceof Slice) { 
			final Slice rec = (Slice) obj;
			
			//locally compare
			if(rec.d_includeFlowVector == d_includeFlowVector &&
					rec.d_measurement.equals(d_measurement))
			    return true;
			else
			    return false;
			
		} else {
			return false;
		}
	}
    
    @Override
    public boolean isVisible() { 
        return d_visible;
    }
    
    @Override
    public void setVisible(boolean visible) { 
        // No event when unchanged; a change fires the visibility-specific event.
        if(d_visible == visible)
            return;
        
        d_visible = visible;
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }
    

    

    /**
     * Pink with alpha 150 of 255, so slices draw partly transparent.
     */
    private static final Color s_color = new Color(Color.PINK.getRed(), Color.PINK.getGreen(), Color.pink.getBlue(), 150);

    @Override
    public IGeom getGeom() {
        // The base slice has no geometry and ignores setGeom; PlanarSlice supplies real geometry.
        return EmptyGeom.INSTANCE;
    }

    @Override
    public void setGeom(IGeom geom) {
        // Do nothing!!!
    }
    
    @Override
    public DisplayGeom getDisplayGeom(DisplayProps drawProps) {
        // Draws whatever getGeom returns, so subclass geometry gets the same color.
        return new DisplayGeom(getGeom(), new PrimProps(s_color));
    }
    
}
