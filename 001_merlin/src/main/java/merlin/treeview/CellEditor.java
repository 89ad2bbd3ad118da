/*
 * Tree cell editor that edits a Merlin object's display name rather than the object itself. It
 * allows editing only when exactly one node is selected and that node's entry point permits
 * renaming. Both methods hold a read lock on the data while they query the entry point, and
 * release it in a finally block.
 */
package merlin.treeview;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreeCellEditor;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

public class CellEditor extends DefaultTreeCellEditor implements TreeCellEditor
{
	private final MerlinData d_data;

	public CellEditor(MerlinData data, TreeView tv, CellRenderer renderer)
	{
		super(tv, renderer);
		
		d_data = data;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Component getTreeCellEditorComponent(
		JTree tree, Object value, boolean isSelected,
		boolean expanded, boolean leaf, int row)
	{
		d_data.beginRead();
		try
		{
			IMerlinObj obj = (IMerlinObj)value;
			TVEntryPoint entry = Util.getEP(value);
			// Nodes without an entry point start editing from an empty string.
			String s = entry != null ? entry.getName(d_data, obj) : "";
			Component c = super.getTreeCellEditorComponent(tree, s, isSelected, expanded, leaf, row);

			if (entry != null)
			{
				//Update editingIcon for this particular obj
				int i = entry.isVisible(d_data, obj) ? 0 : 1;
				// Index 0 of the decorator icons is used for visible objects and index 1 for
				// hidden ones.
				editingIcon = guiUtil.getDecoratorIcons(d_data, entry, obj)[i];
				// the text starts after this icon, not after the renderer's default icon
				offset = renderer.getIconTextGap() + (editingIcon != null ? editingIcon.getIconWidth() : 0);
			}
			return c;
		}
		finally
		{
			d_data.endRead();
		}
	}
	
	@Override
	public boolean isCellEditable(EventObject event)
	{
		TreeView tv = (TreeView)tree;
		// Editing is refused for zero or several selected rows before any lock is taken, so the
		// last path component below is the single selected node.
		if (tv.getSelectionCount() != 1)
			return false;
		
		d_data.beginRead();
		try
		{
			Object object = tv.getSelectionPath().getLastPathComponent();
			
			IMerlinObj obj = (IMerlinObj)object;
			TVEntryPoint entry = Util.getEP(obj);
			
			// The entry point is looked up before the super check runs, so a selected value that
			// isn't an IMerlinObj fails at the cast whatever the event is.
			return super.isCellEditable(event) &&
					(entry != null) &&
					(entry.canRename(d_data, obj));
		}
		finally
		{
			d_data.endRead();
		}
	}
}
