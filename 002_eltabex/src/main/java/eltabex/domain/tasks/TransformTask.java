/*
 * Moves or copies geometry objects using matrices that subclasses supply per iteration, as an
 * undoable task. In move mode, run transforms each object in place and undo restores the saved
 * geometry. In copy mode, run clones each object n times, adds the clones through their managers
 * and selects everything, all in one cached task that undo reverses.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

import lombok.SneakyThrows;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.domain.INamed;
import eltabex.domain.managers.IPyroManager;
import eltabex.util.GeomUtil;

import melvotra.geometry.objs.IGeom;
import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.Task;

public abstract class TransformTask extends AUndoableTask {
	public static final int MODE_MOVE = 0;
	public static final int MODE_COPY = 1;
	private final PyroMod d_mediator;
	private final Collection<? extends IGeomSrc> d_objs;
	private List<IGeom> d_oldGeom = null;
	private Task d_copyTask = null;
	private final int d_n;
	private final int d_mode;

	protected abstract Matrix4d getXFormForIteration(int iteration);

	public TransformTask(PyroMod pyMod, Collection<? extends IGeomSrc> objs, int mode, int n) {
		super();
		d_mediator = pyMod;
		d_objs = objs;
		d_n = n;
		d_mode = mode;
		// Copy mode needs at least one iteration and move mode exactly one; this is checked only
		// when assertions are enabled.
		assert (d_mode == MODE_COPY && n > 0)
				|| (d_mode == MODE_MOVE && n == 1);
	}

	public int getEst() {
		return 1;
	}

	@SneakyThrows
	private void runCopyTask() {
		// Later runs, such as a redo after undo, replay the cached task instead of cloning again.
		if (d_copyTask != null) {
			d_copyTask.run();
			return;
		}
		CompositeTask copies = new CompositeTask(d_mediator);
		List selObjs = new ArrayList();
		selObjs.addAll(d_objs);
		for (int i = 0; i < d_n; i++) {

			Matrix4d xform = getXFormForIteration(i + 1); // 1 based indexing

			for (IGeomSrc o : d_objs) {

				IPyroManager mgr = GeomUtil.getManager(d_mediator, o);
				// Objects without a manager get no copies but stay in the selection list.
				if (mgr == null) {
					continue;
				}
				IGeomSrc newObject = (IGeomSrc) o.clone();
				newObject.setGeom(newObject.getGeom().transform(xform));
				Task t = mgr.taskMakeUnique(newObject);
				if (t != null) {
					copies.addTask(t);
				} else {
					// Without a make-unique task, named copies get a suffix such as "[2]" for
					// iteration 2. This rename is run at once rather than added to the composite.
					if (newObject instanceof INamed) {
						INamed named = (INamed) newObject;
						named.taskSetName(named.getName() + "[" + (i + 1) + "]").run();
					}
				}
				copies.addTask(mgr.taskAdd(newObject));
				selObjs.add(newObject);
			}
		}
		// SelectTask runs the additions first, then selects originals and copies: for 2 objects
		// and n = 3 that is 6 clones and 8 selected.
		SelectTask wrapper = new SelectTask(d_mediator, selObjs);
		wrapper.addTask(copies);
		d_copyTask = wrapper;
		d_copyTask.run();
	}

	private void undoCopyTask() {
		assert d_copyTask != null;
		d_copyTask.undo();
	}

	private void runMoveTask() {
		// Saved only on the first run; because undo restores these, a later run transforms the
		// originals again.
		if (d_oldGeom == null) {
			d_oldGeom = new ArrayList(d_objs.size());
			for (IGeomSrc o : d_objs) {
				d_oldGeom.add(o.getGeom());
			}
		}

		Matrix4d xform = getXFormForIteration(1);

		for (IGeomSrc o : d_objs) {
			IGeom newGeom = o.getGeom().transform(xform);
			o.setGeom(newGeom);
		}
	}

	private void undoMoveTask() {
		assert d_oldGeom != null;
		int ix = 0;
		for (IGeomSrc o : d_objs) {
			o.setGeom(d_oldGeom.get(ix++));
		}
	}

	@Override
	public void run() {
		d_mediator.pauseUpdates();
		if (d_mode == MODE_MOVE) {
			runMoveTask();
		} else {
			runCopyTask();
		}
		d_mediator.resumeUpdates();
	}

	@Override
	public void undo() {
		d_mediator.pauseUpdates();
		if (d_mode == MODE_MOVE) {
			undoMoveTask();
		} else {
			undoCopyTask();
		}
		d_mediator.resumeUpdates();
	}
}
