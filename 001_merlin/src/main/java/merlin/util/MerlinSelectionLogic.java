package merlin.util;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.actions.EditProps;
import merlin.data.MerlinData;

import melvotra.util.IdentityHashSet;

/**
 * Selection logic shared by the model view's selection tools: what a click or a box pick does to
 * the selection, and the context menu.
 */
public class MerlinSelectionLogic
{
	/**
	 * A click on the first of the hit objects (or on nothing). The context-menu click selects the
	 * object unless it is already selected and shows the menu; a double click edits the selection.
	 */
	public void handleSelectionSingle(Component comp, Point screenLoc, boolean addToSel, boolean selectParent,
		boolean editObjs, boolean showMeta, Collection<Object> hitObjects)
	{
		Object hit = hitObjects.isEmpty() ? null : hitObjects.iterator().next();
		MerlinData data = MerlinApp.getApp().getData();
		if (showMeta)
		{
			if (hit != null && !data.selection.isSelected(hit))
				handleSelectionClick(addToSel, selectParent, Arrays.asList(hit));
			showContextMenu(comp, screenLoc);
			return;
		}
		handleSelectionClick(addToSel, selectParent, hit == null ? Arrays.asList() : Arrays.asList(hit));
		if (editObjs && hit != null)
			EditProps.UI_HOOK.run();
	}

	/** A box pick: the hit objects are selected (or toggled when adding to the selection). */
	public void handleSelectionMultiple(Component comp, Point screenLoc, boolean addToSel, boolean selectParent,
		boolean editObjs, boolean showMeta, Collection<Object> hitObjects)
	{
		handleSelectionClick(addToSel, selectParent, hitObjects);
		if (showMeta)
			showContextMenu(comp, screenLoc);
	}

	/**
	 * Without addToSel the hit objects replace the selection; with it each one is toggled. With
	 * selectParent an object's parent group stands for it.
	 */
	private void handleSelectionClick(boolean addToSel, boolean selectParent, Collection<Object> hitObjects)
	{
		MerlinData data = MerlinApp.getApp().getData();
		data.pauseUpdates();
		if (!addToSel)
			data.selection.clear();
		Set<Object> toSelect = new IdentityHashSet<Object>();
		Set<Object> toDeselect = new IdentityHashSet<Object>();
		for (Object obj : hitObjects)
		{
			if (selectParent)
			{
				Object parent = data.hierarchy.getParent(obj);
				if (parent != null && parent != data)
					obj = parent;
			}
			if (addToSel && data.selection.isSelected(obj))
				toDeselect.add(obj);
			else
				toSelect.add(obj);
		}
		data.selection.deselectAll(toDeselect);
		data.selection.selectAll(toSelect);
		data.resumeUpdates();
	}

	private void showContextMenu(final Component comp, final Point screenLoc)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				Point p = new Point(screenLoc);
				SwingUtilities.convertPointFromScreen(p, comp);
				MerlinApp.getContextMenu().show(comp, p.x, p.y);
			}
		});
	}
}
