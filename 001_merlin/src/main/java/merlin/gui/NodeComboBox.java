package merlin.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;

import merlin.data.ICompElement;

/**
 * Combo box over a {@link NodeComboModel}; nodes are indented by their depth in the tree.
 */
public class NodeComboBox<T> extends JComboBox
{
	public NodeComboBox(final NodeComboModel<T> model)
	{
		super(model);
		setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
			{
				if (value instanceof JSeparator)
					return (JSeparator) value;
				String text = value instanceof ICompElement ? ((ICompElement) value).getName() : String.valueOf(value);
				if (index >= 0 && value instanceof ICompElement)
				{
					int depth = model.getData().hierarchy.getPath(value).length;
					StringBuilder indent = new StringBuilder();
					for (int i = 2; i < depth; i++)
						indent.append("    ");
					text = indent + text;
				}
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public T getSelectedNode()
	{
		return ((NodeComboModel<T>) getModel()).getSelectedNode();
	}

	@SuppressWarnings("unchecked")
	public void setSelectedNode(T node)
	{
		((NodeComboModel<T>) getModel()).setSelectedNode(node);
	}
}
