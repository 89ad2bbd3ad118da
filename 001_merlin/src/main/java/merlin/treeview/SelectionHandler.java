/*
 * Keeps the Swing tree selection and the data's selection in step in both directions. update
 * mirrors data-side selection, addition, removal and reparenting into the tree selection model.
 * valueChanged turns user selection changes into a queued write on the data selection. A
 * one-permit semaphore shared by both directions makes each side skip the changes the other
 * causes, since update's edits to the tree selection fire valueChanged.
 */
package merlin.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import merlin.data.MerlinData;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;

public class SelectionHandler implements TreeSelectionListener
{
	private final MerlinData d_data;
	private final TreeSelectionModel d_tsm;
	private final Model d_ptm;
	/**
	 * This has one permit. lock uses tryAcquire, so a nested call returns false at once instead of
	 * blocking.
	 */
	private final Semaphore d_sema;
	
	public SelectionHandler(MerlinData data, TreeSelectionModel tsm, Model ptm)
	{
		d_data = data;
		d_tsm = tsm;
		d_ptm = ptm;
		
		d_sema = new Semaphore(1);
		d_tsm.addTreeSelectionListener(this);
	}
	
	public boolean lock()
	{
		return d_sema.tryAcquire();
	}
	
	public void unlock()
	{
		d_sema.release();
	}
	
	/**
	 * An object is shown selected in the tree only when the data selects it and Util reports that
	 * its parent is not selected.
	 */
	private boolean isSelectable(Object obj)
	{
		return d_data.selection.isSelected(obj) && !Util.objectsParentIsSelected(d_data, obj);
	}
	
	public void update(Events events)
	{
		if (!lock())
			return;
		
		List<Object> selected = new ArrayList<Object>();
		List<Object> deselected = new ArrayList<Object>();
		
		for (EventChannel channel : events.getAffectedChannels(Object.class))
		{
			for (Object obj : channel.getChangedObjs(MerlinData.SELECTION_CHANGED))
				if (isSelectable(obj))
					selected.add(obj);
				else
					deselected.add(obj);
			
			// Removed objects leave the tree selection unless the data still has them selected.
			for (Object obj : (Iterable<Object>)channel.getRemovedObjs())
				if (!d_data.selection.isSelected(obj))
					deselected.add(obj);
			
			for (Object obj : channel.getAddedObjs())
				if (isSelectable(obj))
					selected.add(obj);

			for (Object obj : channel.getChangedObjs(MerlinData.PARENT_CHANGED))
				if (isSelectable(obj))
					selected.add(obj);
		}
		
		// The permit must be returned on this early exit too. Otherwise every later update and
		// valueChanged would be skipped.
		if (selected.isEmpty() && deselected.isEmpty())
		{
			unlock();
			return;
		}
		
		// A removed object has left the hierarchy, so its path can't be built again: the selected
		// rows are matched by their objects.
		Set<Object> drop = new IdentityHashSet<Object>(deselected);
		List<TreePath> removePaths = new ArrayList<TreePath>();
		TreePath[] selPaths = d_tsm.getSelectionPaths();
		if (selPaths != null)
			for (TreePath tp : selPaths)
				if (drop.contains(tp.getLastPathComponent()))
					removePaths.add(tp);
		TreePath[] addPaths = d_ptm.getPaths(selected);
		
		// Removals are applied before additions, so an object that appears in both lists ends up
		// selected.
		d_tsm.removeSelectionPaths(removePaths.toArray(new TreePath[removePaths.size()]));
		d_tsm.addSelectionPaths(addPaths);
		
		unlock();
	}
	
	@Override
	public void valueChanged(final TreeSelectionEvent evt)
	{
		if (d_ptm.isDragging())
			return;
		
		if (!lock())
			return;
		
		//WRITE
		d_data.pushWorkerOp(true, new Runnable() {
			@Override
			public void run()
			{
				TreePath[] paths = evt.getPaths();
				if (paths.length == 0)
					return;

				d_data.beginWrite();
				try
				{
					for (int i = 0; i < paths.length; i++)
					{
						assert paths[i] != null;
						
						Object obj = paths[i].getLastPathComponent();

						// Deselections run before selections, so an object that is both removed
						// and added in one event ends up selected. An object whose parent is
						// selected is not deselected here.
						if (!evt.isAddedPath(i) && !Util.objectsParentIsSelected(d_data, obj))
							d_data.selection.deselect(obj);
					}

					for (int i = 0; i < paths.length; i++)
					{
						assert paths[i] != null;

						Object obj = paths[i].getLastPathComponent();

						if (evt.isAddedPath(i))
							d_data.selection.select(obj);
					}
				}
				finally
				{
					d_data.endWrite();
				}
			}
		});

		// The permit is released right after pushWorkerOp returns, covering the tree-side handling
		// of this event.
		unlock();
	}
}
