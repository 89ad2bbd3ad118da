/*
 * Static helpers over geometry sources. They find the manager owning an object, merge allowed
 * rotations across objects into one IDOG, and compute a combined bounding box and its center.
 * Sizes are expressed in Geometry.LU.
 */
package eltabex.util;

import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IGeomSrc;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.managers.IPyroManager;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Slice;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.IDOG;
import melvotra.units.UnitAABox;
import melvotra.units.UnitPoint3D;

public class GeomUtil {
	
	/**
	 * A parentless FDSObject belongs to the domain obstructions, and a nested one to its parent
	 * composite. Unmatched types give null, and the raw casts bypass generic checks.
	 */
	public static <T extends IGeomSrc> IPyroManager<T> getManager(PyroMod domain, T geom) {
		if (geom instanceof FDSObject) {
			FDSObject obj = (FDSObject)geom;
			FDSComposite parent = obj.getParent();
			if (parent == null) return (IPyroManager<T>)(IPyroManager)domain.getObstructions();
			return (IPyroManager<T>)(IPyroManager)parent;
		}
		
		if (geom instanceof IDevice) return (IPyroManager<T>)(IPyroManager)domain.getDevices();
		if (geom instanceof Grid) return (IPyroManager<T>)(IPyroManager)domain.getGridManager();
		if (geom instanceof Zone) return (IPyroManager<T>)(IPyroManager)domain.getZoneMgr();
		if (geom instanceof IMeasurementStat) return (IPyroManager<T>)(IPyroManager)domain.getMsrStatMgr();
		if (geom instanceof Slice) return (IPyroManager<T>)(IPyroManager)domain.getSlcfList();
		
		return null;
	}
	
	/**
	 * Given a vector representing an axis, this function finds the axis
	 * that the rotational degree of freedom must lie along.
	 */
	public static int getDOGAxis(Vector3d axis) {
		// The absolute dot product is compared with 1. For a unit vector, (-1,0,0) gives 0; any
		// vector not matching X or Y falls through to 2.
		if (Math.abs(Math.abs(axis.dot(GeomConstants.VEC3D_XPOS)) - 1.0d) <= 1E-9) {
			return 0;
		} else if (Math.abs(Math.abs(axis.dot(GeomConstants.VEC3D_YPOS)) - 1.0d) <= 1E-9) {
			return 1;
		}
		
		return 2;
	}
	
	public static IDOG getDOG(Collection<? extends IGeomSrc> geoms) {
		// Each axis starts at 2 and keeps the smallest value seen, so the most restrictive object
		// wins. For example, (2,2,2) and (1,2,0) give (1,2,0); an empty collection stays at 2.
		int x = 2;
		int y = 2;
		int z = 2;
		for (IGeomSrc obj : geoms) {
			IDOG dog = obj.getGeom().getDOG();
			
			int x2 = dog.getAllowedRotation(0);
			if (x2 < x) {
				x = x2;
			}
			
			int y2 = dog.getAllowedRotation(1);
			if (y2 < y) {
				y = y2;
			}
			
			int z2 = dog.getAllowedRotation(2);
			if (z2 < z) {
				z = z2;
			}
		}
		
		final int xdog = x;
		final int ydog = y;
		final int zdog = z;
		// Equal values of 1, 2 or 0 reuse the shared constants, and everything else gets a
		// per-axis IDOG.
		if (xdog == ydog && xdog == zdog) {
			if (xdog == 1) return IDOG.ALIGNED;
			else if (xdog == 2) return IDOG.FREE;
			else if (xdog == 0) return IDOG.NONE;
		}
		
		return new IDOG() {
			public int getAllowedRotation(int axis) {
				switch (axis) {
				case 0: return xdog;
				case 1: return ydog;
				case 2: return zdog;
				// Axis indices outside 0 to 2 give -1.
				default: return -1;
				}
			}
		};
	}
	
	public static AABox getBounds(Collection<? extends IGeomSrc> objects) {
		// The same box is handed to every geometry's getBoundingBox.
		AABox bb = new AABox();
		for (IGeomSrc geom : objects) {
			geom.getGeom().getBoundingBox(bb);
		}
		return bb;
	}
	
	public static UnitAABox getUnitBounds(Collection<? extends IGeomSrc> objects) {
		AABox bb = getBounds(objects);
		return new UnitAABox(bb, Geometry.LU);
	}
	
	public static UnitPoint3D getCenter(Collection<? extends IGeomSrc> objects) {
		Unit lu = Geometry.LU;
		AABox bb = getBounds(objects);
		Point3d min = bb.getMin();
		Point3d max = bb.getMax();
		// The center is (min+max)/2; for example, min (0,0,0) and max (4,2,6) give (2,1,3).
		min.add(max);
		min.scale(0.5d);
		return new UnitPoint3D(min, lu);
	}
}
