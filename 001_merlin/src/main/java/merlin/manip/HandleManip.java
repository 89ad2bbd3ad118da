/*
 * Keeps the drag handles of selected manipulable objects registered in the data's geomLocation and
 * runs a handle drag as a start, move and finish sequence. update reacts to data events. Objects
 * that leave the selection or the model lose their handles, newly selected objects get a
 * HandleCache, and changed objects get their handles rebuilt, or only repositioned while one of
 * them is being dragged. The public calls return at once and push the real work onto the data's
 * worker queue through an inner Manipulator. The Manipulator records an undo entry on commit and
 * fires events through pushEventOp.
 */
package merlin.manip;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.EgressRoom;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.geom.GeomLocation;
import merlin.util.MerlinProps;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

//TODO: need lots of queuing.
//TODO: need to bind manipulation op: the object that we're manipulating shouldn't change between
//calls to start(), move(), and end().
//TODO: move() and end() should be able to block until op finished (default=yes)
public class HandleManip extends MerlinProps implements IEventObserver {
	
	//events:
	
	public static final Object HANDLE_SELECTED = "HandleManip.HANDLE_SELECTED",
		MANIP_STARTED = "HandleManip.MANIP_STARTED", MANIP_FINISHED = "HandleManip.MANIP_FINISHED",
		HANDLE_MOVED = "HandleManip.HANDLE_MOVED";
	
	
	/**
	 * Keyed by object identity, so objects whose equals treats them as equal still keep separate
	 * caches.
	 */
	private Map<IManipulatable, HandleCache> d_manipMap = new IdentityHashMap<>();
	private IHandle d_selectedHandle = null;
	/**
	 * Volatile because it is set and read on the caller's thread and cleared by Manipulator.end on
	 * the worker thread.
	 */
	private volatile Manipulator d_currManip = null;
	
	/**
	 * Registers with the data model's event stream, so update runs on later data changes.
	 */
	public HandleManip() {
		MerlinApp.getApp().getData().getEvents().addObserver(this);
	}
	
	public void update(Events evts) {
		MerlinSelectionModel sel = MerlinApp.getApp().getData().selection;
		boolean manipChanged = false;
		boolean selHandleChanged = false;
		List<IManipulatable> modifiedManip = new ArrayList<>(), removedManip = new ArrayList<>(),
			changedSelManip = new ArrayList<>();
		
		//process events to find what objects need to be updated, and organize them for speed:
		
		for(EventChannel<? extends IManipulatable> chan : evts.getAffectedChannels(IManipulatable.class)) {
			// A newly added object gets handles only if it is already selected.
			for(IManipulatable manip : chan.getAddedObjs()) {
				if(sel.isSelected(manip)) modifiedManip.add(manip);
			}
			// A removed object matters only if it currently has handles.
			for(IManipulatable manip : chan.getRemovedObjs()) {
				if(d_manipMap.containsKey(manip)) removedManip.add(manip);
			}
			// A selection change either adds handles for the object or removes them.
			for(IManipulatable manip : chan.getChangedObjs(MerlinData.SELECTION_CHANGED)) {
				if(sel.isSelected(manip)) modifiedManip.add(manip);
				else removedManip.add(manip);
			}
			// Any other change to a selected object refreshes its handles.
			for(IManipulatable manip : chan.getChangedNotOfType(MerlinData.SELECTION_CHANGED)) {
				if(sel.isSelected(manip)) changedSelManip.add(manip);
			}
		}
		
		GeomLocation ggl = MerlinApp.getApp().getData().geomLocation;
		
		//process object removals:
		
		for(IManipulatable manip : removedManip) {
			HandleCache hc = d_manipMap.remove(manip);
			if(hc == null) continue;
			
			for(IHandle h : hc.getHandles()) {
				ggl.remove(h);
				// Losing the handle being dragged ends the drag; losing the selected handle forces
				// a new selection below.
				manipChanged |= d_currManip != null && h == d_currManip.d_currentHandle;
				selHandleChanged |= h == d_selectedHandle;
			}
		}
		
		//process object additions:
		
		for(IManipulatable manip : modifiedManip) {
			// modifiedManip may list the same object twice, or one that already has a cache;
			// either way it is skipped.
			if(d_manipMap.containsKey(manip)) continue; //already processed
			
			HandleCache hc = new HandleCache(manip);
			d_manipMap.put(manip, hc);
			
			for(IHandle h : hc.getHandles()) {
				ggl.add(h);
			}
		}
		
		//process object modifications:
		
		for(IManipulatable manip : changedSelManip) {
			HandleCache hc = d_manipMap.get(manip);
			if(hc == null) continue;
			
			// While one of this object's handles is being dragged, the handles are kept and only
			// their positions are refreshed in geomLocation. Discarding them would orphan the
			// handle the Manipulator holds.
			if(d_currManip != null && hc.getHandles().contains(d_currManip.d_currentHandle)) {
				updateHandles(hc); // can just update temporarily instead of recomputing all the handles.
				continue;
			}
			
			//remove handles:
			for(IHandle h : hc.getHandles()) {
				ggl.remove(h);
				manipChanged |= d_currManip != null && h == d_currManip.d_currentHandle;
				selHandleChanged |= h == d_selectedHandle;
			}

			// Drops the cached list so the next getHandles call regenerates handles at the
			// object's new positions.
			hc.markHandlesDirty();

			//re-add handles:
			for(IHandle h : hc.getHandles()) {
				ggl.add(h);
			}
			
		}
		
		
		//merge (pausing events while making changes)
		
		pause();
		
		// stopManip clears d_currManip first, because selectHandle below does nothing while a drag
		// is active.
		if(manipChanged) {
			stopManip();
		}
		
		if(selHandleChanged) {
			IHandle newSelected = null;
			assert d_selectedHandle != null;
			// Looks for the regenerated handle that equals the old one, which for AHandle means it
			// is on the same object. If the object no longer has handles, the selection becomes
			// null.
			HandleCache hc = d_manipMap.get(d_selectedHandle.getAttachedObj());
			if(hc != null) for(IHandle h : hc.getHandles()) {
				if(h.equals(d_selectedHandle)) {
					newSelected = h;
					break;
				}
			}
			selectHandle(newSelected);
		}
		
		firePropChanged(evts);
		resume();
	}
	
	public HandleCache getHandles(IManipulatable o) {
		return d_manipMap.get(o);
	}
	
	public IHandle getSelectedHandle() {
		return d_selectedHandle;
	}
	
	public boolean isManipStarted() {
		return d_currManip != null;
	}
	
	/**
	 * 
	 * @return true if the last manipulation was valid, or if there is no manipulation currently
	 */
	public boolean wasLastMoveValid() {
		// Copied to a local so that the null check and the read use the same Manipulator even if
		// the worker clears the field in between.
		Manipulator curm = d_currManip;
		return curm != null ? curm.d_lastMoveValid : true;
	}
	
	public void selectHandle(IHandle handle) {
		// The selected handle cannot change during a drag.
		if(d_currManip != null) return;
		d_selectedHandle = handle;
		firePropChanged(HANDLE_SELECTED);
	}
	
	public void startManip() {
		if(d_currManip != null || d_selectedHandle == null)
			return;
		
		// The field is set at once on the caller's thread, so further startManip calls are ignored
		// even before begin runs on the worker.
		final Manipulator manip = new Manipulator(d_selectedHandle);
		d_currManip = manip;
		final Object source = getCurrentSource();
		md().pushWorkerOp(new Runnable() {
			public void run() { manip.begin(source); }
		});
	}
	
	public void moveHandle(Point3d raySource, Vector3d rayDirN, Point3d snappedPos) {
		Manipulator manip = d_currManip;
		if(manip == null) return;
		
		final Object source = getCurrentSource();
		// A move is dropped while the previous move is still running on the worker, so rapid mouse
		// events do not pile up in the queue.
		if(!manip.isMoving())
			md().pushWorkerOp(new Runnable() {
				public void run() { manip.move(source, raySource, rayDirN, snappedPos); }
			});
	}
	
	public void finishManip(final boolean commit) {
		final Manipulator manip = d_currManip;
		if(manip == null) return;
		
		final Object source = getCurrentSource();
		md().pushWorkerOp(new Runnable() {
			public void run() { manip.end(source, commit); }
		});
	}
	
	private void stopManip() {
		// Used only when update finds that the dragged handle is gone; it ends the drag without
		// calling finish on the handle.
		d_currManip = null;
		firePropChanged(MANIP_FINISHED);
	}
	
	private static MerlinData md() {	return MerlinApp.getApp().getData(); }
	
	private static void updateHandles(HandleCache hc) {
		GeomLocation ggl = MerlinApp.getApp().getData().geomLocation;
		assert hc != null;
		for(IHandle h : hc.getHandles()) {
			ggl.update(h);
		}
	}
	
	/**
	 * Holds the state of one drag. Its methods run on the worker thread in the order they were
	 * queued: begin, any number of moves, then end.
	 */
	private class Manipulator {
		private final IHandle d_currentHandle;
		private boolean d_manipStarted = false, d_modified = false;
		private Object d_currentMemento = null;
		private boolean d_lastMoveValid = true;
		private boolean d_moving = false;
		
		public Manipulator(IHandle handle) {
			d_currentHandle = handle;
		}
		
		/**
		 * Synchronized because the worker thread sets the flag while the caller's thread reads it
		 * in moveHandle.
		 */
		private synchronized void setMoving(boolean moving) {
			d_moving = moving;
		}
		
		public synchronized boolean isMoving() {
			return d_moving;
		}
		
		public void begin(final Object source) {
			MerlinData data = MerlinApp.getApp().getData();
			data.beginWrite();
			try {
				// Saves the object's prior state before the handle starts, so a commit can record
				// an undo entry that restores it.
				if(d_currentHandle.getAttachedObj() instanceof IRestorable)
					d_currentMemento = ((IRestorable)d_currentHandle.getAttachedObj()).getRestoreObj();
				d_currentHandle.start();
			} finally {
				data.endWrite();
			}

			// Set only after start() succeeds. move and end return early until it is set, so a
			// begin that threw leaves the other calls with nothing to do.
			d_manipStarted = true;
			
			data.pushEventOp(false, new Runnable() {
				public void run() { firePropChanged(source, MANIP_STARTED); }
			});
		}
		
		public void move(final Object source, Point3d raySource, Vector3d rayDirN, Point3d snappedPos) {
			if(!d_manipStarted) return;
			setMoving(true);
			boolean b;
			
			MerlinData data = MerlinApp.getApp().getData();
			data.beginWrite();
			
			try {
				b = d_currentHandle.modifyHandleLocation(rayDirN, raySource, snappedPos);
			} finally {
				data.endWrite();
			}

			// d_modified remembers whether any move succeeded; d_lastMoveValid reflects only the
			// latest move.
			d_modified |= b;
			d_lastMoveValid = b;
			data.pushEventOp(false, new Runnable() {
				public void run() { firePropChanged(source, HANDLE_MOVED); }
			});
			setMoving(false);
		}
		
		public void end(final Object source, boolean commit) {
			if(!d_manipStarted) return;
			
			// Cleared before the write section, so a new drag can start as soon as this one ends,
			// even if finish throws.
			d_currManip = null;
			
			MerlinData data = MerlinApp.getApp().getData();
			data.beginWrite();
			try {
				// On abort the handle only finishes, with no undo entry.
				if(!commit) {
					d_currentHandle.finish(false);
				} else {
					Undo.begin(Intl.__("Edit"));
					IManipulatable obj = d_currentHandle.getAttachedObj();

					// With a memento the undo entry restores the object to its pre-drag state,
					// including whether it was selected. Without one, the undo chain is broken
					// instead.
					if(d_currentMemento != null) {
						boolean isSel = data.selection.isSelected(obj);
						Undo.insertUndoEntry_restore(data, (IRestorable)obj, d_currentMemento, isSel);
					} else {
						Undo.insertEntry_breakChain(data);
					}

					d_currentHandle.finish(true);

					// A committed room edit is followed by a subtract on that room, inside the
					// same undo group.
					if(obj instanceof EgressRoom) {
						SubtractAction.subtract(MerlinApp.getApp(), data, new EgressRoom[] { (EgressRoom)obj });
					}
					Undo.end(data);
				}
			} finally {
				data.endWrite();
			}
			
			
			data.pushEventOp(false, new Runnable() {
				public void run() { firePropChanged(source, MANIP_FINISHED); }
			});
		}
		
	}

}
