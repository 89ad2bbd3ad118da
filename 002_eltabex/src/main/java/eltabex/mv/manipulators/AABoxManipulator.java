/*
 * Lets a user resize an axis-aligned box geometry through handles at its corners. The manipulator
 * builds eight handles, each tagged with a bit mask naming one face per axis. A handle derives its
 * location from the box's current min and max, and offers one directional grip per attached face
 * normal plus a composite of those grips. Moving a handle rebuilds the box with new min and max
 * values, clamped so that no face passes its opposite face.
 */
package eltabex.mv.manipulators;

import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.objs.AABoxGeom;

public class AABoxManipulator extends AbstractManipulator<IGeomSrc, PyroMod>
	{
	/**
	 * The flags are powers of two, so they combine with | and are tested with &.
	 */
	private static final int X_POS = 1, X_NEG = 2,
							 Y_POS = 4, Y_NEG = 8,
							 Z_POS = 16, Z_NEG = 32;
	
	private final Collection<IHandle<IGeomSrc>> d_handles;
	
	public AABoxManipulator(IGeomSrc baseBlock)
		{
		super(baseBlock, IGeomSrc.class);
		
		assert (baseBlock.getGeom() instanceof AABoxGeom);
		
		d_handles = new ArrayList(18);
		
		// one handle per box corner
		d_handles.add(new AABoxFaceHandle(X_POS | Y_POS | Z_POS));
		d_handles.add(new AABoxFaceHandle(X_POS | Y_POS | Z_NEG));
		d_handles.add(new AABoxFaceHandle(X_POS | Y_NEG | Z_POS));
		d_handles.add(new AABoxFaceHandle(X_POS | Y_NEG | Z_NEG));
		d_handles.add(new AABoxFaceHandle(X_NEG | Y_POS | Z_POS));
		d_handles.add(new AABoxFaceHandle(X_NEG | Y_POS | Z_NEG));
		d_handles.add(new AABoxFaceHandle(X_NEG | Y_NEG | Z_POS));
		d_handles.add(new AABoxFaceHandle(X_NEG | Y_NEG | Z_NEG));
		}
		
	public Collection<IHandle<IGeomSrc>> getHandles()
		{
		return d_handles;
		}
		
	public IGeomSrc getRepresentativeObject()
		{
		// This uses the first represented object; an empty collection makes next() throw
		// NoSuchElementException.
		return getRepresentativeObjects().iterator().next();
		}
	
	private class AABoxFaceHandle extends AbstractHandle<IGeomSrc>
		{
		/**
		 * Every handle built here has one POS or NEG bit per axis, so each handle sits at a box
		 * corner.
		 */
		private int d_affectedFacesMask;
		private Collection<IHandleGrip<IGeomSrc>> d_grips;
		private Collection<Vector3d> d_faceNormals;
		
		public AABoxFaceHandle(int affectedFacesMask)
			{
			super(AABoxManipulator.this);
			
			d_affectedFacesMask = affectedFacesMask;
			d_grips = new ArrayList();
			d_faceNormals = new ArrayList();
			Collection<DirectionalHandleGrip<IGeomSrc>> directionGrips = new ArrayList();
			
			if ((d_affectedFacesMask & X_POS) > 0)
				d_faceNormals.add(new Vector3d(1.0, 0.0, 0.0));
			if ((d_affectedFacesMask & X_NEG) > 0)
				d_faceNormals.add(new Vector3d(-1.0, 0.0, 0.0));
			if ((d_affectedFacesMask & Y_POS) > 0)
				d_faceNormals.add(new Vector3d(0.0, 1.0, 0.0));
			if ((d_affectedFacesMask & Y_NEG) > 0)
				d_faceNormals.add(new Vector3d(0.0, -1.0, 0.0));
			if ((d_affectedFacesMask & Z_POS) > 0)
				d_faceNormals.add(new Vector3d(0.0, 0.0, 1.0));
			if ((d_affectedFacesMask & Z_NEG) > 0)
				d_faceNormals.add(new Vector3d(0.0, 0.0, -1.0));
			
			// Three normals per corner handle give three directional grips, and the composite grip
			// appended after them makes four grips in all.
			for (Vector3d norm : d_faceNormals)
				directionGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, norm, 1.0));
			
			d_grips.addAll(directionGrips);
			d_grips.add(new CompositeHandleGrip(this, directionGrips));
			}
		
		public Collection<IHandleGrip<IGeomSrc>> getGrips()
			{
			return d_grips;
			}
			
		public Collection<Vector3d> getAttachedFaceNormals()
			{
			return d_faceNormals;
			}
		
		public Point3d getLocation()
			{
			Unit u = Geometry.LU;
			IGeomSrc block = AABoxManipulator.this.getRepresentativeObject();
			AABoxGeom geom = (AABoxGeom)block.getGeom();
			double xm = geom.min.x, xM = geom.max.x,
					  ym =	geom.min.y, yM = geom.max.y,
					  zm =	geom.min.z, zM = geom.max.z;
			
			// For a flagged axis both ends collapse onto that face, so the average below is the
			// face coordinate; an unflagged axis would give the box midpoint. For example, min
			// (0,0,0), max (2,4,6) and mask X_POS|Y_NEG|Z_POS give (2,0,6).
			if ((d_affectedFacesMask & X_POS) > 0)			
				xm = geom.max.x;
			else if ((d_affectedFacesMask & X_NEG) > 0)
				xM = geom.min.x;
				
			if ((d_affectedFacesMask & Y_POS) > 0)
				ym = geom.max.y;
			else if ((d_affectedFacesMask & Y_NEG) > 0)
				yM = geom.min.y;
				
			if ((d_affectedFacesMask & Z_POS) > 0)
				zm = geom.max.z;
			else if ((d_affectedFacesMask & Z_NEG) > 0)
				zM = geom.min.z;
			
			double x = (xm+xM) * 0.5, y = (ym+yM) * 0.5, z = (zm+zM) * 0.5;
		    return new Point3d(x, y, z); 
			}
		
		public boolean modifyHandleLocation(Vector3d viewingDir, Point3d newLocation)
			{
			Unit u = Geometry.LU;
			IGeomSrc block = AABoxManipulator.this.getRepresentativeObject();
			AABoxGeom geom = (AABoxGeom)block.getGeom();
			Point3d oldMin = geom.min;
			Point3d oldMax = geom.max;
			
			// Only flagged faces move. A NEG face takes the desired value but never goes above the
			// opposite max, and a POS face (next statement) never goes below the opposite min. For
			// example, with an x range of 0..2 and X_POS, dragging to x=5 gives max 5, while
			// dragging to x=-1 gives max 0, a flat box.
			Point3d newMin = new Point3d(getNewCoordinateL(oldMin.x, oldMax.x, newLocation.x, X_NEG),
										 getNewCoordinateL(oldMin.y, oldMax.y, newLocation.y, Y_NEG),
										 getNewCoordinateL(oldMin.z, oldMax.z, newLocation.z, Z_NEG));
								  
			Point3d newMax = new Point3d(getNewCoordinateG(oldMax.x, oldMin.x, newLocation.x, X_POS),
									 	 getNewCoordinateG(oldMax.y, oldMin.y, newLocation.y, Y_POS),
									 	 getNewCoordinateG(oldMax.z, oldMin.z, newLocation.z, Z_POS));
						
			// When nothing changes, this returns false and leaves the geometry untouched;
			// otherwise a new AABoxGeom replaces it, keeping the old swizzle.
			if (newMin.equals(oldMin) && newMax.equals(oldMax))
				return false;
			else
				{
				block.setGeom(new AABoxGeom(newMin, newMax, geom.swizzle));
				return true;
				}
			}
		
		private double getNewCoordinateL(double oldCoord, double oldOppositeCoord, double desiredCoord, int mask)
			{
			if ((d_affectedFacesMask & mask) > 0)
				return (desiredCoord < oldOppositeCoord) ? desiredCoord : oldOppositeCoord;
			else
				return oldCoord;
			}
			
		private double getNewCoordinateG(double oldCoord, double oldOppositeCoord, double desiredCoord, int mask)
			{
			if ((d_affectedFacesMask & mask) > 0)
				return (desiredCoord > oldOppositeCoord) ? desiredCoord : oldOppositeCoord;
			else
				return oldCoord;
			}
		}
	}
