package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;

import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Combo-box model listing the nodes of type T below some roots of the model tree, in tree
 * order. It follows the model's changes.
 */
public class NodeComboModel<T> extends AbstractListModel implements ComboBoxModel, IEventObserver
{
	/** Gives the roots whose descendants are listed. */
	public interface RootFinder<T>
	{
		public Collection<? extends T> getRoots(MerlinData data);

		/** True when the roots themselves are listed. */
		public boolean includeRoot();
	}

	private final MerlinData d_data;
	private final Class<T> d_class;
	private final RootFinder<T> d_finder;
	private List<Object> d_items;
	private Object d_selected;

	public NodeComboModel(MerlinData data, Class<T> cls, RootFinder<T> finder)
	{
		d_data = data;
		d_class = cls;
		d_finder = finder;
		d_items = new ArrayList<Object>(getObjects());
		for (Object o : d_items)
		{
			if (cls.isInstance(o))
			{
				d_selected = o;
				break;
			}
		}
		data.getEvents().addObserver(this);
	}

	/** The listed objects. */
	protected Collection<?> getObjects()
	{
		List<Object> ret = new ArrayList<Object>();
		for (T root : d_finder.getRoots(d_data))
		{
			if (d_finder.includeRoot())
				ret.add(root);
			collect(root, ret);
		}
		return ret;
	}

	private void collect(Object parent, List<Object> ret)
	{
		for (Object child : d_data.hierarchy.getChildren(parent))
		{
			if (d_class.isInstance(child))
			{
				ret.add(child);
				collect(child, ret);
			}
		}
	}

	public MerlinData getData()
	{
		return d_data;
	}

	public T getSelectedNode()
	{
		return d_class.isInstance(d_selected) ? d_class.cast(d_selected) : null;
	}

	public void setSelectedNode(T node)
	{
		setSelectedItem(node);
	}

	public void setSelectedItem(Object item)
	{
		if (item instanceof JSeparator || item == d_selected)
			return;
		d_selected = item;
		fireContentsChanged(this, -1, -1);
	}

	public Object getSelectedItem()
	{
		return d_selected;
	}

	public int getSize()
	{
		return d_items.size();
	}

	public Object getElementAt(int index)
	{
		return d_items.get(index);
	}

	/**
	 * Lists the nodes again after the model changed.
	 */
	public void update(Events events)
	{
		d_items = new ArrayList<Object>(getObjects());
		if (!d_items.contains(d_selected))
			d_selected = null;
		fireContentsChanged(this, -1, -1);
	}
}
