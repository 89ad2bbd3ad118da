package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

/**
 * Parent/child links of the objects in a model, kept up to date as objects join and leave the
 * domain.
 */
public class MerlinHierarchy
{
	private final Map<Object, Object> d_parents = new IdentityHashMap<Object, Object>();
	private final Map<Object, Set<Object>> d_children = new IdentityHashMap<Object, Set<Object>>();

	public synchronized void addToHierarchy(Object parent, Object obj)
	{
		removeFromHierarchy(obj);
		d_parents.put(obj, parent);
		Set<Object> children = d_children.get(parent);
		if (children == null)
		{
			children = new LinkedIdentityHashSet<Object>();
			d_children.put(parent, children);
		}
		children.add(obj);
	}

	public synchronized void removeFromHierarchy(Object obj)
	{
		if (!d_parents.containsKey(obj))
			return;
		Set<Object> siblings = d_children.get(d_parents.remove(obj));
		if (siblings != null)
			siblings.remove(obj);
	}

	public synchronized Object getParent(Object obj)
	{
		return d_parents.get(obj);
	}

	public synchronized Set<Object> getParents(Collection<?> objs)
	{
		Set<Object> parents = new LinkedIdentityHashSet<Object>();
		for (Object obj : objs)
		{
			Object parent = d_parents.get(obj);
			if (parent != null)
				parents.add(parent);
		}
		return parents;
	}

	public synchronized Set<Object> getChildren(Object obj)
	{
		Set<Object> children = d_children.get(obj);
		return children == null ? Collections.emptySet() : new LinkedIdentityHashSet<Object>(children);
	}

	public synchronized int getNumChildren(Object obj)
	{
		Set<Object> children = d_children.get(obj);
		return children == null ? 0 : children.size();
	}

	/**
	 * True when obj lies anywhere below ancestor (not when they are the same).
	 */
	public synchronized boolean isDescendent(Object ancestor, Object obj)
	{
		for (Object p = d_parents.get(obj); p != null; p = d_parents.get(p))
		{
			if (p == ancestor)
				return true;
		}
		return false;
	}

	/**
	 * The path from the top of the hierarchy down to obj, both ends included.
	 */
	public Object[] getPath(Object obj)
	{
		return getPath(obj, null, true);
	}

	/**
	 * The path from root down to obj, obj included; root is included only when includeRoot is
	 * set. With a null root the path starts at the top of the hierarchy.
	 */
	public synchronized Object[] getPath(Object obj, Object root, boolean includeRoot)
	{
		List<Object> path = new ArrayList<Object>();
		Object o = obj;
		while (o != null && o != root)
		{
			path.add(0, o);
			Object parent = d_parents.get(o);
			o = parent == o ? null : parent;
		}
		if (o != null && includeRoot)
			path.add(0, o);
		return path.toArray();
	}

	/**
	 * The deepest object that is an ancestor of every given object, or null when there is none.
	 */
	public synchronized Object getCommonParent(Collection<?> objs)
	{
		List<Object> common = null;
		for (Object obj : objs)
		{
			List<Object> ancestors = new ArrayList<Object>();
			for (Object p = d_parents.get(obj); p != null; p = d_parents.get(p))
				ancestors.add(0, p);
			if (common == null)
				common = ancestors;
			else
			{
				int i = 0;
				while (i < common.size() && i < ancestors.size() && common.get(i) == ancestors.get(i))
					i++;
				common = common.subList(0, i);
			}
		}
		return common == null || common.isEmpty() ? null : common.get(common.size() - 1);
	}
}
