/*
 * Swing tree model whose root is the MerlinData itself. Each parent's children come from its entry
 * point and are cached per parent in a SortCache, which fixes their indices. update(Events) first
 * drops the caches of parents whose children changed. It then reports added subtrees as
 * insertions, parents with removed or reshuffled children as structure changes, and other changed
 * objects as node changes. Paths for all of these events come from the data hierarchy.
 */
package merlin.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.gui.IDnDTreeModel;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;
import melvotra.util.SortCache;
import melvotra.util.theUtil;

public class Model implements IDnDTreeModel
{
	private final MerlinData d_data;
	private final List<TreeModelListener> d_listeners;
	private boolean d_dragging;
	
	/**
	 * Child lists are keyed by object identity. getChildCache builds an entry lazily, and the
	 * entry stays until update invalidates it, so child indices remain stable between change
	 * batches.
	 */
	private Map<Object, SortCache> d_ixCacheMap;

	public Model(MerlinData data)
	{
		d_data = data;
		d_listeners = new ArrayList<TreeModelListener>();
		d_dragging = false;
		
		d_ixCacheMap = new IdentityHashMap<Object, SortCache>();
	}
	
	@Override
	public void addTreeModelListener(TreeModelListener l)
	{
		d_listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l)
	{
		d_listeners.remove(l);
	}

	@Override
	public Object getRoot()
	{
		return d_data;
	}
	
	@Override
	public boolean canDrop(List drag, Object dragTarget)
	{
		return false;
	}

	@Override
	public void drop(List drag, Object dragTarget, int location)
	{
	}
	
	@Override
	public void drop(List drag, Object dragTarget)
	{
	}

	@Override
	public boolean isDragging()
	{
		return d_dragging;
	}

	@Override
	public void setDragging(boolean dragging)
	{
	}
	
	private void invalidateAllChildCaches()
	{
		d_ixCacheMap.clear();
	}
	
	private void invalidateChildCaches(Object... objs)
	{
		invalidateChildCaches(Arrays.asList(objs));
	}
	
	private void invalidateChildCaches(Collection<?> objs)
	{
		for (Object obj : objs)
			d_ixCacheMap.remove(obj);
	}
	
	/**
	 * Returns null when obj has no entry point, which getChildCount reports as zero children.
	 * Otherwise the entry point's children are wrapped in a SortCache once and reused on later
	 * calls.
	 */
	private SortCache getChildCache(Object obj)
	{
		SortCache cache = d_ixCacheMap.get(obj);

		if (cache == null)
		{
			TVEntryPoint ep = Util.getEP(obj);
			
			if (ep == null)
				return null;
			IMerlinObj mobj = (IMerlinObj)obj;
			
			Collection<?> objects = ep.getChildren(d_data, mobj);
			cache = new SortCache(objects);
			d_ixCacheMap.put(obj, cache);
		}
		
		return cache;
	}
	
	@Override
	public boolean isLeaf(Object obj)
	{
		TVEntryPoint ep = Util.getEP(obj);
		// Objects that have no entry point are treated as leaves.
		return ep == null ? true : ep.isLeaf(d_data, (IMerlinObj)obj);
	}

	@Override
	public int getChildCount(Object parent)
	{
		SortCache cache = getChildCache(parent);
		if (cache == null)
			return 0;
		return cache.size();
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		SortCache cache = getChildCache(parent);
		// The parent must have an entry point, that is, it must be one that getChildCount reports
		// children for.
		assert cache != null;
		return cache.get(index);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		SortCache cache = getChildCache(parent);
		assert cache != null;
		return cache.indexOf(child);
	}

	@Override
	public void valueForPathChanged(final TreePath path, final Object newValue)
	{
		// The rename is queued as a worker op, and setName runs under a write lock inside it. The
		// input is trimmed, so " a " becomes "a", and a blank or whitespace-only name is ignored.
		d_data.pushWorkerOp(new Runnable() {
			@Override
			public void run()
			{
				d_data.beginWrite();
				try
				{
					Object obj = path.getLastPathComponent();
					TVEntryPoint entry = Util.getEP(obj);
					
					if (entry == null)
						return;

					String val = ((String)newValue).trim();

					if (val.length() != 0)
						entry.setName(d_data, (IMerlinObj)obj, val);
				}
				finally
				{
					d_data.endWrite();
				}
			}
		});
	}

	/**
	 * Listeners are called in the order they registered, on the calling thread.
	 */
	protected void fireTreeStructureChanged(TreeModelEvent tme)
	{
		for (TreeModelListener tml : d_listeners)
			tml.treeStructureChanged(tme);
	}
	
	protected void fireTreeNodesChanged(TreeModelEvent tme)
	{
		for (TreeModelListener tml : d_listeners)
			tml.treeNodesChanged(tme);
	}
	
	protected void fireTreeNodesInserted(TreeModelEvent tme)
	{
		for (TreeModelListener tml : d_listeners)
			tml.treeNodesInserted(tme);
	}
	
	protected void fireTreeNodesRemoved(TreeModelEvent tme)
	{
		for (TreeModelListener tml : d_listeners)
			tml.treeNodesRemoved(tme);
	}
	
	public TreePath getPath(Object obj)
	{
		Object[] p = d_data.hierarchy.getPath(obj);
		return new TreePath(p);
	}
	
	/**
	 * One path per object, in the collection's iteration order.
	 */
	public TreePath[] getPaths(Collection<?> objs)
	{
		TreePath[] paths = new TreePath[objs.size()];
		int i = 0;
		for (Object obj : objs)
			paths[i++] = getPath(obj);
		return paths;
	}
	
	@SuppressWarnings("unchecked")
	public void update(Events events)
	{
		// Caches are cleared in a first pass over all channels, before any event is fired.
		// Listeners call back into getChildCount and getChild while handling events, and they must
		// see the new children.
		for (EventChannel channel : events.getAffectedChannels(IMerlinObj.class))
		{
			Set<Object> changed = channel.getChangedObjs(MerlinData.CHILD_ADDED,
					MerlinData.CHILD_REMOVED, MerlinData.CHILDREN_CHANGED);

			invalidateChildCaches(changed);
		}

		// Parents whose children were removed or reshuffled get a structure change. Newly added or
		// reparented objects get insertion events. Objects changed in any way other than selection
		// or reparenting get node-changed events.
		Set<Object> nodesChanged = new IdentityHashSet<Object>();
		Set<Object> insAdded = new IdentityHashSet<Object>();
		Set<Object> insRem = new IdentityHashSet<Object>();

		for (EventChannel channel : events.getAffectedChannels(IMerlinObj.class))
		{
			Set<Object> changed = channel.getChangedObjs(MerlinData.CHILDREN_CHANGED,
					MerlinData.CHILD_REMOVED);

			insRem.addAll(changed);

			insAdded.addAll(channel.getAddedObjs());
			insAdded.addAll(channel.getChangedObjs(MerlinData.PARENT_CHANGED));

			Object[] types = {MerlinData.SELECTION_CHANGED, MerlinData.PARENT_CHANGED};
			changed = channel.getChangedNotOfType(types);

			nodesChanged.addAll(changed);
		}

		// Only added objects whose parent is not itself among the added ones are reported, since
		// inserting the parent already brings its subtree.
		Set<IMerlinObj> highestAdded = pruneToHighestParents((Set<IMerlinObj>)(Set)insAdded);
		List<TreeModelEvent> tmes = toInsertionTreeEvents(highestAdded);

		for (TreeModelEvent tme : tmes)
			fireTreeNodesInserted(tme);

		// Whole subtrees under these parents are reloaded with treeStructureChanged, which needs
		// no indices for children that are gone from the refreshed cache.
		for (Object obj : insRem)
		{
			TreePath tp = getPath(obj);
			if (tp != null)
				fireTreeStructureChanged(new TreeModelEvent(this, tp));
		}

		tmes = toGeneralTreeEvents(nodesChanged);

		for (TreeModelEvent tme : tmes)
			fireTreeNodesChanged(tme);
	}
	
	/**
	 * Example: if A and its child B are both added, B is dropped because its parent A is in the
	 * set, while A stays unless A's own parent was added too. Membership is tested by identity.
	 */
	private Set<IMerlinObj> pruneToHighestParents(Set<IMerlinObj> objs)
	{
		Set<IMerlinObj> set = new IdentityHashSet<IMerlinObj>(objs.size());
		for (IMerlinObj obj : objs)
		{
			Object parent = d_data.hierarchy.getParent(obj);
			if (!objs.contains(parent))
				set.add(obj);
		}
		return set;
	}
	
	private Set<Object> getParents(Collection<?> objs)
	{
		return d_data.hierarchy.getParents(objs);
	}
	
	/**
	 * Objects are grouped by parent, giving one nodes-changed event per parent. Each child's index
	 * is read from the current cache, and children follow the set's iteration order.
	 */
	private <E> List<TreeModelEvent> toGeneralTreeEvents(Collection<E> objs)
	{
		Map<Object, Set<E>> pcmap = getParentChildMap(objs);
		return toGeneralTreeEvents(pcmap);
	}

	private <E> List<TreeModelEvent> toGeneralTreeEvents(Map<?, Set<E>> pcmap)
	{
		List<TreeModelEvent> list = new ArrayList<TreeModelEvent>(pcmap.size());
		for (Map.Entry<?, Set<E>> entry : pcmap.entrySet())
		{
			Object parent = entry.getKey();
			Object[] children = entry.getValue().toArray();
			TreePath tp = getPath(parent);
			int[] ixs = new int[children.length];
			
			for (int i = 0; i < children.length; i++)
				ixs[i] = getIndexOfChild(parent, children[i]);
			list.add(new TreeModelEvent(this, tp, ixs, children));
		}
		return list;
	}
	
	private <C, E> List<TreeModelEvent> toInsertionTreeEvents(Set<E> objs)
	{
		Map<Object, Set<E>> pcmap = getParentChildMap(objs);
		return toAddRemoveTreeEvents(pcmap, true);
	}
	
	private <C, E> List<TreeModelEvent> toRemovalTreeEvents(Set<E> objs)
	{
		Map<Object, Set<E>> pcmap = getParentChildMap(objs);
		return toAddRemoveTreeEvents(pcmap, false);
	}
	
	/**
	 * The children are ordered by index through a TreeMap: ascending for insertions and reversed
	 * for removals. Example: children at indices 4, 1 and 7 yield 1, 4, 7 when added and 7, 4, 1
	 * when removed, with the objects kept aligned to their indices.
	 */
	private <E> List<TreeModelEvent> 
		toAddRemoveTreeEvents(Map<?, Set<E>> pcmap, boolean add)
	{
		List<TreeModelEvent> list = new ArrayList<TreeModelEvent>(pcmap.size());
		for (Map.Entry<?, Set<E>> entry : pcmap.entrySet())
		{
			Object parent = entry.getKey();
			Set<E> objs = entry.getValue();
			TreePath tp = getPath(parent);
			
			NavigableMap<Integer, E> map = new TreeMap<Integer, E>();
			for (E obj : objs)
				map.put(getIndexOfChild(parent, obj), obj);
			
			if (!add)
				map = map.descendingMap();
			
			int[] ixs = theUtil.toIntArray(map.keySet());
			Object[] objs2 = map.values().toArray();
			
			list.add(new TreeModelEvent(this, tp, ixs, objs2));
		}
		return list;
	}
	
	/**
	 * Objects without a parent, such as the root, are left out and so produce no event. Parents
	 * are keyed by identity.
	 */
	private <E> Map<Object, Set<E>> getParentChildMap(Collection<E> objs)
	{
		Map<Object, Set<E>> map = new IdentityHashMap<Object, Set<E>>();
		
		for (E obj : objs)
		{
			Object parent = d_data.hierarchy.getParent(obj);
			if (parent == null)
				continue;

			Set<E> set = map.get(parent);
			if (set == null)
			{
				set = new IdentityHashSet<E>();
				map.put(parent, set);
			}
			set.add(obj);
		}
		
		return map;
	}
}
