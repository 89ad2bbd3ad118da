package eltabex.domain.output;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.domain.NamedPyroObject;
import eltabex.domain.measure.Measurement;

import melvotra.units.UnitPoint3D;

/**
 * Lists a quantity, an IOR, and a location of measurement.  This essentially supports
 * storing a list of all the points a quantity will be measured at.  In the number of
 * records is achieved by varying IOR, the list is also a list of profiles along
 * coordinate axis directions.
 *
 */
public class ProfRec extends NamedPyroObject implements Serializable, Cloneable {
	
    /**
     * UID
     */
	static final long serialVersionUID = 1L;
    
    
    /** 
     * Surface normal code for a plane where x is constant and the cutting plane faces positive x.
     */
	public static final int IOR_X = 1;
	
	/** 
	 * Surface normal code for a plane where x is constant and the cutting plane faces negative x.
	 */
	public final static int IOR_X_NEG = -1;
	
	/** 
	 * Surface normal code for a plane where y is constant and the cutting plane faces positive y.
	 */
	public final static int IOR_Y = 2;
	
	/** 
	 * Surface normal code for a plane where y is constant and the cutting plane faces negative y.
	 */
	public final static int IOR_Y_NEG = -2;
	
	/** 
	 * Surface normal code for a plane where z is constant and the cutting plane faces positive z.
	 */
	public final static int IOR_Z = 3;
	
	/** 
	 * Surface normal code for a plane where z is constant and the cutting plane faces negative z.
	 */
	public final static int IOR_Z_NEG = -3;
	
	/**
	 * One of the IOR codes: magnitude 1, 2 or 3 picks the axis, the sign picks the facing
	 * direction.
	 */
	private int d_ior;
	private Measurement d_q;
	private UnitPoint3D d_pt;
	
	/**
	 * Constructor.
	 * 
	 * @param id
	 * @param ior
	 * @param q
	 * @param pt
	 */
	public ProfRec(String id, int ior, Measurement q, UnitPoint3D pt) {
		
	    //super
	    super(id);
	    
	    //init
		d_ior = ior;
		d_q = q;
		d_pt = pt;
	}

	
	/**
     * Clones the existing ProfRec.
     * 
     * @param prof the ProfRec to clone
     */
    public ProfRec(ProfRec prof) {
        
        //super
        super(prof.getName());
        
        //init
        d_ior = prof.d_ior;
        // Measurement and point references are shared with the source record, not copied.
        d_q = prof.d_q;
        d_pt = prof.d_pt;
    }


    @Override
    public Object clone() { 
        return new ProfRec(this);
    }
    
	public int getIOR() {
		return d_ior;
	}
	
	public Measurement getQuantity() {
		return d_q;
	}
	
	public UnitPoint3D getPoint() {
		return d_pt;
	}

	public void setIOR(int ior) {
		// Change events fire only when the value actually differs.
		if(d_ior != ior) {
			d_ior = ior;
			changedEvt();
		}
	}
	
	public void setQuantity(Measurement q) {
		// Uses equals, so an equal but distinct measurement keeps the old reference and fires no
		// event.
		if(!d_q.equals(q)) {
			d_q = q;
			changedEvt();
		}
	}
	
	public void setPoint(UnitPoint3D pt) {
	    // Both points are read in the current point's unit. Points that match in that unit count
	    // as unchanged, and the old point and its unit are kept.
	    Unit u = d_pt.getUnit();
	    if(!d_pt.getValue(u).equals(pt.getValue(u))) {
	        d_pt = pt;
	        changedEvt();
	    }
	}
}
