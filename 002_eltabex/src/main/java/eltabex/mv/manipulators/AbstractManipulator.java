/*
 * Manipulator core that keeps its attached objects as keys of an identity map whose values hold
 * working clones during a manipulation. startManipulating fills in the clones when the grip
 * modifies objects. taskFinishManipulating then either builds an undoable task that copies the
 * clones' geometry onto the originals or cancels, and in both cases it resets the values. The
 * calls must come in that order, because both methods read the editing grip that startManipulating
 * sets.
 */
package eltabex.mv.manipulators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.util.AUndoableTask;
import melvotra.util.KeyableObject;
import melvotra.util.Task;

/**
 * IManipulator based on IGeomSrc objects; the objects are cloned when
 * manipulation starts and the geometry of the clones is applied to the
 * originals through an undoable task when the changes are committed.
 * 
 */
public abstract class AbstractManipulator<T extends IGeomSrc, D extends Mediator>
		extends KeyableObject implements IManipulator<T> {

	// does nothing by default
	@Override
	public void prepareForManipulationFinish(boolean willCommitChanges) {}

	private boolean d_manipulating = false;

	/**
	 * Keys are the originals, compared by identity so that equal but distinct objects stay
	 * separate; values are null except between start and finish.
	 */
	private final Map<T,T> d_objects;

	private final Class<T> d_type;

	/**
	 * Mediator of the last attached IDomainObject, or null if no attached object is one.
	 */
	private D d_domain;

	private IHandleGrip<T> d_editingGrip;

	public AbstractManipulator(final Class<T> type) {
		this(new Vector<T>(0), type);
	}

	public AbstractManipulator(final T attachedObject, final Class<T> type) {
		this(Arrays.asList(attachedObject), type);
	}

	public AbstractManipulator(final Collection<T> attachedObjects,
			final Class<T> type) {
		d_objects = new IdentityHashMap<T,T>(attachedObjects.size());
		d_type = type;
		setObjects(attachedObjects);
	}

	public void setObjects(final Collection<T> attachedObjects) {
		d_objects.clear();
		d_domain = null;
		for (final T ao : attachedObjects) {
			d_objects.put(ao,null);
			if (ao instanceof IDomainObject) {
				// Each domain object overwrites the previous one, so with mixed domains the last
				// one wins; the cast to D is unchecked.
				d_domain = (D)((IDomainObject)ao).getDomain();
			}
		}
	}

	public boolean isManipulating() {
		return d_manipulating;
	}

	private void clearTempValues() {
		for (final Map.Entry<T,T> entry : d_objects.entrySet()) {
			entry.setValue(null);
		}
	}

	@Override
	public Class<T> getObjectType() {
		return d_type;
	}

	public boolean willModifyObjects() {
		// Needs a grip from startManipulating; before that call, or after finishing, the grip is
		// null.
		return d_editingGrip.modifiesObjects();
	}

	@Override
	public Map<T,T> startManipulating(final IHandleGrip<T> grip) {
		d_manipulating = true;
		d_editingGrip = grip;

		if (d_editingGrip.modifiesObjects()) {
			fillTempObjects(d_objects);
			return d_objects;
		}
		return null;
	}

	protected void fillTempObjects(final Map<T,T> objs) {
		try {
			for (final T o : objs.keySet()) {
				// Putting a value on an existing key leaves the key set unchanged, so updating the
				// map while iterating over keySet does not disturb the loop.
				objs.put(o,d_type.cast(o.clone()));
			}
		} catch (Throwable thrown) {
			// Any failure while cloning, checked or not, escapes unwrapped.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public Task taskFinishManipulating(boolean committingChanges) {
		if (!d_objects.isEmpty() && d_editingGrip.modifiesObjects()) {
			Task t = null;
			if (committingChanges) {
				t = fillModifyingTask();
			} else {
				cancelModifying();
			}
			// Values go back to null on both commit and cancel, so the task built above must
			// already hold the clones' geometry, which SetGeomTask reads in its constructor.
			clearTempValues();
			d_manipulating = false;
			d_editingGrip = null;
			return t;
		} else {
			d_editingGrip = null;
			d_manipulating = false;
			return null;
		}
	}

	protected Task fillModifyingTask() {
		return new SetGeomTask(d_objects);
	}

	private static class SetGeomTask extends AUndoableTask {
		private final List<IGeomSrc> d_objs;
		private final List<IGeom> d_newGeom;

		private List<IGeom> d_originalGeom;

		public SetGeomTask(final Map<? extends IGeomSrc,? extends IGeomSrc> objs) {
			d_objs = new ArrayList<IGeomSrc>(objs.keySet());
			d_newGeom = new ArrayList<IGeom>(d_objs.size());
			// With no change to the map in between, values iterate in the same order as keySet, so
			// entry m of d_newGeom belongs to entry m of d_objs.
			for (final IGeomSrc modified : objs.values()) {
				d_newGeom.add(modified.getGeom());
			}
		}

		@Override
		public void run() {
			// The originals' geometry is captured only on the first run, so a redo after an undo
			// does not record the new geometry as the original.
			if (d_originalGeom == null) {
				d_originalGeom = new ArrayList<IGeom>(d_newGeom.size());
				for (final IGeomSrc src : d_objs) {
					d_originalGeom.add(src.getGeom());
				}
			}
			setGeom(d_newGeom);
		}

		@Override
		public void undo() {
			setGeom(d_originalGeom);
		}

		private void setGeom(final List<IGeom> geom) {
			EltaBex.getApp_2().getMediator().pauseUpdates();
			for (int m = 0; m < d_objs.size(); m++) {
				d_objs.get(m).setGeom(geom.get(m));
			}
			EltaBex.getApp_2().getMediator().resumeUpdates();
		}
	}

	protected void cancelModifying() {
		// by default do nothing
	}

	@Override
	public Collection<T> getRepresentativeObjects() {
		if (d_manipulating && d_editingGrip.modifiesObjects()) {
			// While manipulating with a modifying grip, the clones stand in for the originals.
			return d_objects.values();
		} else {
			return d_objects.keySet();
		}
	}

	@Override
	public Collection<T> getAttachedObjects() {
		return d_objects.keySet();
	}

	@Override
	public Map<T,T> getOriginalToTempMap() {
		return d_objects;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E {
		throw (E) thrown;
	}
}
