/*
 * Lets a geometry stored as a transformed geometry be edited with the ordinary manipulator for its
 * untransformed shape. The source is reduced to an inner geometry plus a local-to-world matrix
 * inside a proxy object, and a base manipulator is built for that proxy, so all handle work
 * happens in local coordinates. Handle and grip wrappers turn incoming world points and directions
 * into local ones with the inverse matrix, and turn results back with the forward matrix.
 * startManipulating must run before taskFinishManipulating, which reads the edited copy's geometry
 * and, on commit, returns an undoable task that writes it into the real source.
 */
package eltabex.mv.manipulators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import eltabex.domain.APyroObject;
import eltabex.domain.IGeomSrc;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.KeyableObject;
import melvotra.util.Task;

public class TransformedGeomManip extends KeyableObject implements IManipulator<IGeomSrc>
{
	/**
	 * Proxy given to the base manipulator: it shows only the inner geometry, and its setGeom
	 * writes edits back through the matrix.
	 */
	private final DummyGeom d_dg;
	/**
	 * Edited copy taken from the base manipulator in startManipulating; it is null outside a
	 * manipulation, and taskFinishManipulating clears it.
	 */
	private DummyGeom d_tempObj;
	private final IManipulator<IGeomSrc> d_baseManip;

	/**
	 * Identity map holding one wrapper per base handle, so repeated getHandles calls return the
	 * same wrapper for the same base handle.
	 */
	private final Map<IHandle<IGeomSrc>, WrapperHandle> d_handleMap;
	/**
	 * World-to-local matrix, inverted once from the local-to-world matrix at construction.
	 */
	private final Matrix4d d_wlXform;
	/**
	 * This is the same Matrix4d instance as the proxy's transform, not a copy.
	 */
	private final Matrix4d d_lwXform;

	public TransformedGeomManip(IGeomSrc geom)
	{
		//Set up the dummy geometry object.
		d_dg = new DummyGeom(geom);
		d_lwXform = d_dg.d_xform;
		d_wlXform = new Matrix4d();
		// Matrix4d.invert throws when the matrix is singular, so a transform that cannot be
		// inverted fails here.
		d_wlXform.invert(d_lwXform);
		IGeom baseGeom = d_dg.d_geom;

		//Create the subordinate geometry manipulator.
		d_baseManip = ManipUtil.createManipulator(Arrays.asList(d_dg), IGeomSrc.class);

		//Create the handle map.
		d_handleMap = new IdentityHashMap<IHandle<IGeomSrc>, WrapperHandle>();
	}

	@Override
	public Collection<IGeomSrc> getAttachedObjects()
	{
		return Arrays.asList(d_dg.d_src);
	}

	@Override
	public Class<IGeomSrc> getObjectType()
	{
		return IGeomSrc.class;
	}

	@Override
	public Map<IGeomSrc, IGeomSrc> getOriginalToTempMap()
	{
		Map<IGeomSrc, IGeomSrc> map = new IdentityHashMap<IGeomSrc, IGeomSrc>();
		// The single entry maps the real source to the edited copy, which is null before
		// startManipulating.
		map.put(d_dg.d_src, d_tempObj);
		return map;
	}

	@Override
	public Collection<IGeomSrc> getRepresentativeObjects()
	{
		return Arrays.asList((IGeomSrc)d_tempObj);
	}

	@Override
	public void prepareForManipulationFinish(boolean changesWillCommit)
	{
		d_baseManip.prepareForManipulationFinish(changesWillCommit);
	}

	@Override
	public Map<IGeomSrc, IGeomSrc> startManipulating(IHandleGrip<IGeomSrc> grip)
	{
		// The grip must be a WrapperGrip, or the cast throws; it is unwrapped because the base
		// manipulator knows only its own grips.
		if(d_baseManip != null)
			d_baseManip.startManipulating(((WrapperGrip)grip).d_baseGrip);

		// The base manipulator's first representative object becomes the edited copy; it must be a
		// DummyGeom, or the cast throws.
		d_tempObj = (DummyGeom)d_baseManip.getRepresentativeObjects().iterator().next();

		return getOriginalToTempMap();
	}

	@Override
	public Task taskFinishManipulating(boolean commitChanges)
	{
		// The base manipulator is finished first, even when no copy is held.
		d_baseManip.taskFinishManipulating(commitChanges);

		if(d_tempObj == null)
			return EmptyTask.INSTANCE;

		// DummyGeom.clone gives the copy its own cloned source, so this reads the world-space
		// geometry written into that clone by DummyGeom.setGeom.
		IGeom newGeom = d_tempObj.d_src.getGeom();
		d_tempObj = null;

		// Discarded changes yield null rather than a task.
		if(commitChanges)
			return new ApplyGeomTask(d_dg.d_src, newGeom);
		return null;
	}

	/**
	 * Swaps a geometry into a source, and run and undo do the same swap, so each call toggles: run
	 * stores the current geometry A and installs B, then undo stores B and installs A again.
	 */
	private static class ApplyGeomTask extends AUndoableTask
	{
		private final IGeomSrc d_src;
		/**
		 * Holds the geometry that the next swap will install.
		 */
		private IGeom d_restoreGeom;

		public ApplyGeomTask(IGeomSrc src, IGeom newGeom)
		{
			d_src = src;
			d_restoreGeom = newGeom;
		}

		@Override
		public void undo()
		{
			run();
		}

		@Override
		public void run()
		{
			IGeom tempGeom = d_restoreGeom;
			d_restoreGeom = d_src.getGeom();
			d_src.setGeom(tempGeom);
		}
	}

	@Override
	public Collection<? extends IHandle<IGeomSrc>> getHandles()
	{
		if(d_baseManip == null)
			return Collections.emptyList();

		Collection<? extends IHandle<IGeomSrc>> baseHandles = d_baseManip.getHandles();
		List<IHandle<IGeomSrc>> handles = new ArrayList<IHandle<IGeomSrc>>(baseHandles.size());

		for(IHandle<IGeomSrc> baseHandle : baseHandles)
		{
			WrapperHandle h = d_handleMap.get(baseHandle);
			if(h == null)
			{
				// Every wrapper shares this manipulator's two matrix instances.
				h = new WrapperHandle(this, baseHandle, d_wlXform, d_lwXform);
				d_handleMap.put(baseHandle, h);
			}
			handles.add(h);
		}

		return handles;
	}

	/**
	 * Shows a base handle in world coordinates. Display mode and key pass straight through to the
	 * base handle.
	 */
	private static class WrapperHandle implements IHandle<IGeomSrc>
	{
		private final TransformedGeomManip d_manip;
		private final Matrix4d d_wlXform;
		private final Matrix4d d_lwXform;
		private final IHandle<IGeomSrc> d_baseHandle;
		
		private final Map<IHandleGrip<IGeomSrc>, WrapperGrip> d_gripMap;
		
		public WrapperHandle(TransformedGeomManip manip, IHandle<IGeomSrc> baseHandle, Matrix4d wlXform, Matrix4d lwXform)
		{
			d_manip = manip;
			d_baseHandle = baseHandle;
			d_wlXform = wlXform;
			d_lwXform = lwXform;
			d_gripMap = new IdentityHashMap<IHandleGrip<IGeomSrc>, WrapperGrip>();
		}

		@Override
		public IManipulator<IGeomSrc> getAttachedManipulator()
		{
			return d_manip;
		}

		@Override
		public int getDisplayMode()
		{
			return d_baseHandle.getDisplayMode();
		}

		@Override
		public void setDisplayMode(int mode)
		{
			d_baseHandle.setDisplayMode(mode);
		}

		@Override
		public Integer getKey()
		{
			return d_baseHandle.getKey();
		}

		@Override
		public Point3d getLocation()
		{
			// Base locations are local. For example, if the matrix only translates by (5,0,0), a
			// base handle at (1,2,3) is reported at (6,2,3).
			return Util3D.xform(d_lwXform, d_baseHandle.getLocation());
		}

		@Override
		public Collection<Vector3d> getAttachedFaceNormals()
		{
			Collection<Vector3d> basenorms = d_baseHandle.getAttachedFaceNormals();
			List<Vector3d> norms = new ArrayList<Vector3d>(basenorms.size());
			// Face normals are mapped with the same forward matrix used for points.
			for(Vector3d basenorm : basenorms)
				norms.add(Util3D.xform(d_lwXform, basenorm));
			return norms;
		}

		@Override
		public Collection<IHandleGrip<IGeomSrc>> getGrips()
		{
			Collection<IHandleGrip<IGeomSrc>> baseGrips = d_baseHandle.getGrips();
			List<IHandleGrip<IGeomSrc>> grips = new ArrayList<IHandleGrip<IGeomSrc>>(baseGrips.size());

			for(IHandleGrip<IGeomSrc> baseGrip : baseGrips)
			{
				// Same identity caching as in getHandles, kept per handle.
				WrapperGrip h = d_gripMap.get(baseGrip);
				if(h == null)
				{
					h = new WrapperGrip(this, baseGrip, d_wlXform, d_lwXform);
					d_gripMap.put(baseGrip, h);
				}
				grips.add(h);
			}

			return grips;
		}

		@Override
		public boolean modifyHandleLocation(Vector3d viewingDir, Point3d newLocation)
		{
			// World inputs are taken into local space first. With the same (5,0,0) translation, a
			// drag to (10,0,0) reaches the base handle as (5,0,0).
			viewingDir = Util3D.xform(d_wlXform, viewingDir);
			newLocation = Util3D.xform(d_wlXform, newLocation);
			return d_baseHandle.modifyHandleLocation(viewingDir, newLocation);
		}
	}

	/**
	 * Shows a base grip in world coordinates. Active state, distances and key pass straight
	 * through, while points and directions are converted.
	 */
	private static class WrapperGrip implements IHandleGrip<IGeomSrc>
	{
		private final WrapperHandle d_handle;
		private final Matrix4d d_wlXform;
		private final Matrix4d d_lwXform;
		private final IHandleGrip<IGeomSrc> d_baseGrip;

		public WrapperGrip(WrapperHandle handle, IHandleGrip<IGeomSrc> baseGrip, Matrix4d wlXform, Matrix4d lwXform)
		{
			d_handle = handle;
			d_wlXform = wlXform;
			d_lwXform = lwXform;
			d_baseGrip = baseGrip;
		}

		@Override
		public IHandle<IGeomSrc> getAttachedHandle()
		{
			return d_handle;
		}

		@Override
		public boolean modifiesObjects()
		{
			return d_baseGrip.modifiesObjects();
		}

		@Override
		public void setActive(boolean active)
		{
			d_baseGrip.setActive(active);
		}

		@Override
		public boolean isActive()
		{
			return d_baseGrip.isActive();
		}

		@Override
		public void setDistFromHandle(double distFromHandle)
		{
			d_baseGrip.setDistFromHandle(distFromHandle);
		}

		@Override
		public double getDistFromHandle()
		{
			return d_baseGrip.getDistFromHandle();
		}

		@Override
		public double getPixelDistFromHandle()
		{
			return d_baseGrip.getPixelDistFromHandle();
		}

		@Override
		public Integer getKey()
		{
			return d_baseGrip.getKey();
		}

		@Override
		public Collection<Vector3d> getConstrainingDirections()
		{
			Collection<Vector3d> basenorms = d_baseGrip.getConstrainingDirections();
			List<Vector3d> norms = new ArrayList<Vector3d>(basenorms.size());

			for(Vector3d basenorm : basenorms)
				norms.add(Util3D.xform(d_lwXform, basenorm));

			return norms;
		}

		@Override
		public Point3d constrainPoint(Vector3d viewingDir, Point3d point)
		{
			viewingDir = Util3D.xform(d_wlXform, viewingDir);
			point = Util3D.xform(d_wlXform, point);
			// The point is constrained in local space, and the result is mapped back to world
			// space.
			return Util3D.xform(d_lwXform, d_baseGrip.constrainPoint(viewingDir, point));
		}

		@Override
		public Point3d getLocation()
		{
			return Util3D.xform(d_lwXform, d_baseGrip.getLocation());
		}

		@Override
		public boolean modifyGripLocation(Vector3d viewingDir, Point3d newLocation)
		{
			viewingDir = Util3D.xform(d_wlXform, viewingDir);
			newLocation = Util3D.xform(d_wlXform, newLocation);
			return d_baseGrip.modifyGripLocation(viewingDir, newLocation);
		}

		@Override
		public boolean modifyHandleLocation(Vector3d viewingDir, Point3d newLocation)
		{
			viewingDir = Util3D.xform(d_wlXform, viewingDir);
			newLocation = Util3D.xform(d_wlXform, newLocation);
			return d_baseGrip.modifyHandleLocation(viewingDir, newLocation);
		}
	}

	/**
	 * Proxy presenting a source's inner geometry in local coordinates. It keeps the source and the
	 * matrix that places that geometry in the world.
	 */
	private static class DummyGeom extends APyroObject implements IGeomSrc
	{
		private IGeomSrc d_src;
		private Matrix4d d_xform;
		private IGeom d_geom;

		public DummyGeom(IGeomSrc src)
		{
			// The source's geometry must be a TransformedGeom, or the cast throws; the collapsed
			// result supplies one inner geometry and one matrix.
			TransformedGeom tg = TransformedGeom.collapse((TransformedGeom)src.getGeom());
			d_geom = tg.geom;
			d_xform = tg.xform;
			d_src = src;
		}

		@Override
		public IGeom getGeom()
		{
			return d_geom;
		}

		@Override
		public void setGeom(IGeom geom)
		{
			d_geom = geom;
			// Every edit is pushed to the source at once, transformed back to world space, and
			// listeners are then notified.
			d_src.setGeom(d_geom.transform(d_xform));
			changedEvt();
		}

		@Override
		public DisplayGeom getDisplayGeom(DisplayProps drawProps)
		{
			// Drawing uses the source's own display geometry; the given props are not passed on.
			return d_src.getDisplayGeom(null);
		}

		@Override
		@SneakyThrows
		public Object clone()
		{
			DummyGeom clone = (DummyGeom)super.clone();
			// Only the source is cloned here, so edits made through the clone's setGeom go into
			// that cloned source rather than the real one.
			clone.d_src = (IGeomSrc)d_src.clone();
			return clone;
		}

		@Override
		public boolean isVisible()
		{
			return d_src.isVisible();
		}

		@Override
		public void setVisible(boolean visible)
		{
			//no-op.
		}

		@Override
		public boolean isEnabled()
		{
			return d_src.isEnabled();
		}

		@Override
		public boolean invokesMixFrac()
		{
			// The proxy never reports either mix-fraction flag.
			return false;
		}

		@Override
		public boolean isMixFracOnly()
		{
			return false;
		}
	}
}
