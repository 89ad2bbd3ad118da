/*
 * Moves geometry by dragging a handle. The handle records an original point and a current point,
 * and their difference is the translation it offers as the transform and as its inverse. It
 * carries three grips along the positive X, Y and Z axes, plus a composite grip built from those
 * three, which is the default grip. Each location change rebuilds the offset and drops the cached
 * matrices, which are recreated on the next request.
 */
package eltabex.mv.manipulators;

import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.GeomConstants;
import melvotra.util.Memento;

public class TranslateManipulator extends ATransformManipulator
{
	public TranslateHandle getTranslateHandle()
	{
		return (TranslateHandle)getDefaultHandle();
	}

	@Override
	public IHandleGrip<IGeomSrc> getDefaultGrip()
	{
		return getTranslateHandle().getDefaultGrip();
	}

	public void setLocation(Point3d origLoc, Point3d loc)
	{
		getTranslateHandle().setLocation(origLoc, loc);
	}

	public Point3d getOriginalLocation()
	{
		return getTranslateHandle().getOriginalLocation();
	}

	@Override
	protected TransformHandle createHandle()
	{
		return new TranslateHandle();
	}
	
	public void updateWorkingObjects(Collection<? extends IGeomSrc> objects)
	{
		// Moves the handle to the centre of the given objects; TranslateTool calls this on every
		// selection change.
		getTranslateHandle().resetLocationToCenterOfObjects(objects);
	}

	private class TranslateHandle extends TransformHandle
	{
		private final Point3d d_origLoc;
		private final Collection<IHandleGrip<IGeomSrc>> d_grips;
		private final IHandleGrip<IGeomSrc> d_compositeGrip;
		private final Vector3d d_moveVec = new Vector3d();

		private Matrix4d d_xform;
		private Matrix4d d_invXform;

		public TranslateHandle()
		{
			super();
			// Copied, so later in-place set calls change only this handle's point.
			d_origLoc = new Point3d(getLocation());
			resetLocationToCenterOfObjects();

			Collection<IHandleGrip<IGeomSrc>> dirGrips = new ArrayList<IHandleGrip<IGeomSrc>>(3);
			dirGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, GeomConstants.VEC3D_XPOS, 1.0));
			dirGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, GeomConstants.VEC3D_YPOS, 1.0));
			dirGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, GeomConstants.VEC3D_ZPOS, 1.0));

			d_grips = new ArrayList<IHandleGrip<IGeomSrc>>(4);
			d_grips.addAll(dirGrips);
			// The composite grip combines the three axis grips and is added last, making four
			// grips in all.
			d_compositeGrip = new CompositeHandleGrip<IGeomSrc>(this, dirGrips);
			d_grips.add(d_compositeGrip);
		}

		@Override
		public int getDisplayMode()
		{
			return 1;
		}

		@Override
		public Memento memento()
		{
			return new StateMemento();
		}

		@Override
		public void restore(Memento memento)
		{
			assert(memento instanceof StateMemento);
			StateMemento mmo = (StateMemento)memento;
			// Replays both points, which recomputes the offset and clears the cached matrices.
			setLocation(mmo.d_origLocatin, mmo.d_location);
		}

		public IHandleGrip<IGeomSrc> getDefaultGrip()
		{
			return d_compositeGrip;
		}

		@Override
		public void setLocation(Point3d loc)
		{
			// Equal points give a zero offset, so the transform becomes the identity.
			setLocation(loc, loc);
		}

		public void setLocation(Point3d origLoc, Point3d loc)
		{
			d_origLoc.set(origLoc);
			// Example: original (1,1,1) and location (4,1,1) give an offset of (3,0,0), and the
			// inverse then translates by (-3,0,0).
			d_moveVec.sub(loc, origLoc);
			// The cached matrices depend on the offset, so they are dropped here and rebuilt
			// lazily.
			d_xform = null;
			d_invXform = null;
			super.setLocation(loc);
		}

		public Vector3d getMoveVec()
		{
			return d_moveVec;
		}

		public Point3d getOriginalLocation()
		{
			return d_origLoc;
		}

		@Override
		public Collection<IHandleGrip<IGeomSrc>> getGrips()
		{
			return d_grips;
		}

		private Matrix4d getTransform(Vector3d moveVec)
		{
			Matrix4d mat = new Matrix4d();
			mat.setIdentity();
			mat.setTranslation(moveVec);
			return mat;
		}

		@Override
		protected Matrix4d getInvTransform()
		{
			if(d_invXform == null)
				d_invXform = getTransform(new Vector3d(-d_moveVec.x, -d_moveVec.y, -d_moveVec.z));
			return d_invXform;
		}

		@Override
		protected Matrix4d getTransform()
		{
			if(d_xform == null)
				d_xform = getTransform(d_moveVec);
			return d_xform;
		}

		@Override
		public boolean modifyHandleLocation(Vector3d viewingDir, Point3d newLocation)
		{
			Unit lu = Geometry.LU;
			// The stored original point is kept, so the offset measures from it and not from the
			// previous drag position.
			setLocation(d_origLoc, newLocation);
			return true; //we were successful.
		}

		@Override
		protected void resetChanges()
		{
			// Makes the current location the new original, which zeroes the offset.
			setLocation(getLocation(), getLocation());
		}

		private class StateMemento implements Memento
		{
			Point3d d_location;
			Point3d d_origLocatin;

			private StateMemento()
			{
				// Both points are copied because setLocation changes d_origLoc in place and would
				// otherwise alter the snapshot.
				d_location = new Point3d(TranslateHandle.this.getLocation());
				d_origLocatin = new Point3d(TranslateHandle.this.getOriginalLocation());
			}
		}
	}
}
