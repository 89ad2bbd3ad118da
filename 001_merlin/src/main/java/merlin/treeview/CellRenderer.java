package merlin.treeview;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 * The tree view's cell renderer: name, font and icons come from the object's tree entry point.
 */
public class CellRenderer extends DefaultTreeCellRenderer
{
	private final MerlinData d_data;

	public CellRenderer(MerlinData data)
	{
		d_data = data;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
		boolean leaf, int row, boolean hasFocus)
	{
		// Called with empty text so the selection colours are set up first; the entry point then
		// fills in text, font and icons.
		super.getTreeCellRendererComponent(tree, "", selected, expanded, leaf, row, hasFocus);
		guiUtil.decorateCellRenderer(d_data, value, this, selected, hasFocus);
		return this;
	}
}
