package merlin.treeview.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.treeview.Model;
import merlin.treeview.TreeView;

/**
 * Starts editing the name of an object in the tree view.
 */
public class BeginRename extends AbstractAction
{
	private final TreeView d_tv;
	private final Object d_obj;

	public BeginRename(TreeView tv, Object obj)
	{
		super(Intl.__("Rename"));
		d_tv = tv;
		d_obj = obj;
	}

	public void actionPerformed(ActionEvent e)
	{
		TreePath path = ((Model) d_tv.getModel()).getPath(d_obj);
		d_tv.setSelectionPath(path);
		d_tv.startEditingAtPath(path);
	}
}
