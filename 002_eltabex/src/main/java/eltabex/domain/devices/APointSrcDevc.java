/*
 * A source device placed at a free point. The location is stored here, and geometry is built on
 * each call by wrapping a shared origin point in a FreePointGeom that is positioned by that
 * location. Subclasses supply only the primitive display properties. setGeom reads the location
 * back out of such a wrapper, so the result of getGeom can be edited and handed back.
 */
package eltabex.domain.devices;

import javax.vecmath.Point3d;

import eltabex.domain.IGeomSrc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;

/**
 * SourceDevice at a point.
 */
public abstract class APointSrcDevc extends ASourceDevice implements IFreePointDevice {
	static final long serialVersionUID = 1L;

	private FreePointLoc d_location;

	public APointSrcDevc(String name, FreePointLoc loc) {
		super(name);
		d_location = loc;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof APointSrcDevc && super.equals(obj)
				&& d_location.equals(((APointSrcDevc)obj).d_location)) {
			return true;
		} else {
			return false;
		}
	}

	public FreePointLoc getLocation() {
		return d_location;
	}

	public void setLocation(FreePointLoc loc) {
		d_location = loc;
		changedEvt();
	}
	
	protected abstract PrimProps getPrimProps();

	/**
	 * Shared by every instance; placement comes only from the location transform applied by
	 * FreePointGeom, not from this point.
	 */
	private static final IGeom s_baseGeom = new Point(new Point3d(0,0,0));
	
	@Override
	public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps) {
		return new IGeomSrc.DisplayGeom(getGeom(), getPrimProps());
	}
	
	public IGeom getGeom() {
		return new FreePointGeom(d_location,s_baseGeom);
	}
	
	public void setGeom(IGeom geom) {
		// Geometry of any other type is ignored, with no error and no change event.
		if (geom instanceof FreePointGeom) {
			FreePointGeom p = (FreePointGeom) geom;
			setLocation(p.loc);
		}
	}
	
}
