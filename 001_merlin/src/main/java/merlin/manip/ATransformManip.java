/*
 * Base for transforms applied to a selection, possibly as several copies. Subclasses supply the
 * matrix for each copy, the action name and a reset of their own state, and transform() gathers
 * these and queues the work as a worker operation.
 */
package merlin.manip;

import java.util.Collections;
import java.util.Set;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.data.ITransformable;
import merlin.data.MerlinData;
import merlin.util.MerlinProps;

public abstract class ATransformManip extends MerlinProps {
	
	public static final Object SEL_CHANGED = "ATransformManip.SEL_CHANGED", OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED",
		CANCELLED = "ATransformManip.CANCELLED", TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED",
		COPY_MODE_CHANGED = "ATransformManip.COPY_MODE_CHANGED";
	
	public abstract boolean canTransform();
	protected abstract void reset();
	protected abstract Matrix4d getXform(int idx);
	protected abstract String getActionName();
	
	/**
	 * Starts empty, so transform() only resets until a selection is set.
	 */
	private Set<? extends ITransformable> d_selection = Collections.emptySet();
	private int d_copies = 0;
	
	/**
	 * When lock() fails the selection stays unchanged and no event fires.
	 */
	public void setSelection(Set<? extends ITransformable> sel) {
		if(!lock()) return;
		d_selection = sel;
		firePropChanged(SEL_CHANGED);
		release();
	}
	
	public Set<? extends ITransformable> getSelection() {
		return d_selection;
	}
	
	public void setNumCopies(int numCopies) {
		if(d_copies == numCopies) return;
		if(!lock()) return;
		d_copies = numCopies;
		firePropChanged(COPY_MODE_CHANGED);
		release();
	}
	
	public int getNumCopies() {
		return d_copies;
	}
	
	public void cancel() {
		reset();
		firePropChanged(CANCELLED);
	}
	
	/**
	 * The matrices, name, selection and copy count are all read before reset(), because reset
	 * clears subclass state that getXform depends on. The worker then uses only these captured
	 * values.
	 */
	public void transform() {
		if(d_selection.isEmpty()) {
			reset();
			return;
		}
		
		// With 0 copies a single matrix moves the originals in place. With 3 copies, matrices 0, 1
		// and 2 are built, and the operation name gets the "Copy/" prefix.
		final Matrix4d[] mats = new Matrix4d[d_copies > 0 ? d_copies : 1];
		for(int i = 0; i < mats.length; ++i)
			mats[i] = getXform(i);
		final String actionName = getActionName();
		final Set<? extends ITransformable> sel = d_selection;
		final int copies = d_copies;
		
		reset();
		final MerlinData data = MerlinApp.getApp().getData();
		data.pushWorkerOp(new Runnable() {
			public void run() {
				String opName = copies > 0 ? Intl.__("Copy") + "/" + actionName : actionName;
				TransformAction.transform(
					MerlinApp.getApp(), data, opName, sel, copies, mats);
			}
		});
		
		firePropChanged(OBJS_TRANSFORMED);
	}
	
}
