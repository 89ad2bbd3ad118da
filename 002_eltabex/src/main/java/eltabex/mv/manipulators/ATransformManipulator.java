package eltabex.mv.manipulators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.managers.IPyroManager;
import eltabex.domain.tasks.SelectTask;
import eltabex.geom.Geometry;
import eltabex.util.GeomUtil;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.Application;
import melvotra.util.AUndoableTask;
import melvotra.util.IMemorable;
import melvotra.util.Memento;
import melvotra.util.Task;

/**
 * All attached objects share one TransformHandle and its matrix. Finishing either transforms the
 * objects in place or, in copy mode, adds transformed clones.
 */
public abstract class ATransformManipulator extends AbstractManipulator<IGeomSrc, PyroMod> implements IMemorable  {
	
	private final Collection<IHandle<IGeomSrc>> d_handles;
	private final TransformHandle d_handle;
	private boolean d_copyMode = false;
	
	public ATransformManipulator() {
		this(new Vector(0));
	}
	
	public ATransformManipulator(Collection<IGeomSrc> attachedObjects) {
		super(attachedObjects, IGeomSrc.class);
		
		d_handle = createHandle();
		// This manipulator always has exactly one handle.
		d_handles = new ArrayList(1);
		d_handles.add(d_handle);
	}
	
	/**
	 * Should create a new unique handle object for this type of manipulator.
	 * Cannot call some methods here that are not yet defined.
	 */
	protected abstract TransformHandle createHandle();
	
	/**
	 * Should return the default grip for the default handle of this manipulator.
	 */
	protected abstract IHandleGrip getDefaultGrip();
	
	/**
	 * A collection of handles for this manipulator.
	 */
	public Collection<? extends IHandle<IGeomSrc>> getHandles() {
		return d_handles;
	}
	
	/**
	 * The default transform handle.
	 */
	public TransformHandle getDefaultHandle() {
		return d_handle;
	}
	
	/**
	 * Returns the current transform location.
	 */
	public Point3d getLocation() {
		return d_handle.getLocation();
	}
	
	/**
	 * Sets the location of the default handle.
	 */
	public void setLocation(Point3d location) {
		d_handle.setLocation(location);
	}
	
	/**
	 * Sets whether finishing the manipulation copies the objects instead of transforming them.
	 */
	public void setCopyMode(boolean copyMode) {
		d_copyMode = copyMode;
	}
	
	/**
	 * Each object is its own temp object, so the display works from the originals plus the
	 * transform matrices.
	 */
	protected void fillTempObjects(Map<IGeomSrc, IGeomSrc> map) {
		for (Map.Entry<IGeomSrc, IGeomSrc> entry : map.entrySet()) {
			entry.setValue(entry.getKey());
		}
	}
	
	public void prepareForManipulationFinish(boolean changesWillCommit) {
	}
	
	public Memento memento() {
		return getDefaultHandle().memento();
	}
	public void restore(Memento memento) {
		getDefaultHandle().restore(memento);
	}
	
	protected Task fillModifyingTask() {
		final PyroMod mod = ((EltaBex)Application.getApp()).getMediator();
		// The matrix is read before finishModifying resets the handle. In copy mode that reset
		// runs only when the task does, so the handle keeps its changes until then.
		final Matrix4d xform = getTransform();
		Task t;
		
		if (d_copyMode) {
			t = new SelectTask(mod) {
				@SneakyThrows
				protected void queueBeginRuntimeTasks() {
					Collection<IGeomSrc> clonedObjs = new ArrayList(ATransformManipulator.this.getAttachedObjects().size());
					for (IGeomSrc obj : ATransformManipulator.this.getAttachedObjects()) {
						IPyroManager parent = GeomUtil.getManager(mod, obj);
						// Objects without a manager are skipped and get no clone.
						if (parent == null) {
							continue;
						}
						IGeomSrc clone = (IGeomSrc)obj.clone();
						clone.setGeom(clone.getGeom().transform(xform));
						clonedObjs.add(clone);
						// The clone is made unique before it is added to its manager.
						addTask(parent.taskMakeUnique(clone));
						addTask(parent.taskAdd(clone));
					}
					setObjectsToSelect(clonedObjs);
					
					// the changes happened, so tell the manipulator to finish handling them
					ATransformManipulator.this.finishModifying();
				}
			};
		} else {
			t = new TransformManyTask(getRepresentativeObjects(), xform);
			
			// the changes happened, so tell the manipulator to finish handling them
			finishModifying();
		}
		
		return t;
	}
	
	private static class TransformManyTask extends AUndoableTask {
		private final List<IGeomSrc> d_objs;
		private List<IGeom> d_oldGeom;
		private final Matrix4d d_xform;
		
		public TransformManyTask(Collection<IGeomSrc> objs, Matrix4d xform) {
			// A copy of the collection, so later changes to the caller's collection don't affect
			// run or undo.
			d_objs = new ArrayList(objs);
			d_xform = xform;
		}
		
		public void run() {
			// Old geometry is captured only on the first run, and the transform is always applied
			// to it rather than to the current geometry. A +2 x translation run twice therefore
			// still yields +2, not +4. Undo drops the capture so the next run recaptures.
			if (d_oldGeom == null) {
				d_oldGeom = new ArrayList(d_objs.size());
				for (IGeomSrc obj : d_objs) {
					d_oldGeom.add(obj.getGeom());
				}
			}
			
			// Updates are paused while the whole batch of geometry is set.
			EltaBex.getApp_2().getMediator().pauseUpdates();
			for (int m=0; m < d_objs.size(); m++) {
				d_objs.get(m).setGeom(d_oldGeom.get(m).transform(d_xform));
			}
			EltaBex.getApp_2().getMediator().resumeUpdates();
		}
		
		public void undo() {
			EltaBex.getApp_2().getMediator().pauseUpdates();
			for (int m=0; m < d_objs.size(); m++) {
				d_objs.get(m).setGeom(d_oldGeom.get(m));
			}
			d_oldGeom = null;
			EltaBex.getApp_2().getMediator().resumeUpdates();
		}
	}
	
	@Override
	protected void cancelModifying() {
		// Cancelling only discards the handle's pending changes.
		finishModifying();
	}
	
	protected void finishModifying() {
		// clear the pending changes on the handle
		d_handle.resetChanges();
	}
	
	/**
	 * The transform matrix used to transform the objects being edited.
	 */
	public Matrix4d getTransform() {
		return d_handle.getTransform();
	}
	
	/**
	 * The inverse transform matrix used to recover the original coordinates.
	 */
	public Matrix4d getInvTransform() {
		return d_handle.getInvTransform();
	}
	
	/**
	 * A default handle for transform manipulators.
	 */
	public abstract class TransformHandle extends AbstractHandle<IGeomSrc> implements IMemorable {
		
		private final Collection<Vector3d> d_faceNormals;
		private final Point3d d_location = new Point3d();
		
		/**
		 * Should return the matrix representing the current changes to the handle.
		 */
		protected abstract Matrix4d getTransform();
		/**
		 * Should return the inverse matrix representing the current changes to the handle.
		 */
		protected abstract Matrix4d getInvTransform();
		/**
		 * Should reset all the changes made to this handle so that it no longer influences
		 * the objects that are attached to it.
		 */
		protected abstract void resetChanges();
		
		public TransformHandle() {
			super(ATransformManipulator.this);
			// One axis normal per box face, in -x, +x, -y, +y, -z, +z order.
			d_faceNormals = new ArrayList(6);
			d_faceNormals.add(GeomConstants.VEC3D_XNEG);
			d_faceNormals.add(GeomConstants.VEC3D_XPOS);
			d_faceNormals.add(GeomConstants.VEC3D_YNEG);
			d_faceNormals.add(GeomConstants.VEC3D_YPOS);
			d_faceNormals.add(GeomConstants.VEC3D_ZNEG);
			d_faceNormals.add(GeomConstants.VEC3D_ZPOS);
		}
		
		public void setLocation(Point3d loc) {
			d_location.set(loc);
		}
		
		public Point3d getLocation() {
			return d_location;
		}
		
		public void resetLocationToCenterOfObjects() {
			resetLocationToCenterOfObjects(ATransformManipulator.this.getAttachedObjects());
		}
		
		public void resetLocationToCenterOfObjects(Collection<? extends IGeomSrc> objects) {
			// The center is taken in Geometry.LU units.
			Unit lu = Geometry.LU;
			
			// shift the location of the handle to the center of the objects
			setLocation(GeomUtil.getCenter(objects).getPoint3dValue(lu));
		}
		
		public Collection<Vector3d> getAttachedFaceNormals() {
			return d_faceNormals;
		}
		
		
	}
}
