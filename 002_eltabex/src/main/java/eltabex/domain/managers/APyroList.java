/*
 * Keeps pyro-objects in an ordered ArrayList and layers position-aware adding, removing and
 * undoable tasks over APyroManager's domain and event handling. Each mutator changes the list,
 * drops the identity index cache, then calls the APyroManager hook. In unique mode an element may
 * not equal any stored one; otherwise only the same instance is refused. Identity lookups use the
 * cache once the list reaches the threshold, and scan linearly below it or when caching is off.
 */
package eltabex.domain.managers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AOrdPyroManReplaceTask;

import melvotra.util.ATask;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class APyroList<T extends IPyroObject> extends APyroManager<T> implements IOrderedPyroManager<T> {
	static final long serialVersionUID = 1L;
	
	private List<T> d_list;
	/**
	 * Maps each element instance to its position; transient, so it is rebuilt on demand after
	 * deserialization, and null whenever it has to be rebuilt.
	 */
	private transient Map<T, Integer> d_indexCache = null;
	private boolean d_uniqueElementsOnly;

	private int d_cacheThreshold = 32;
	private boolean d_cacheData = true;
	
	public APyroList(){
		d_list = new ArrayList<T>();
	}

	public APyroList(boolean uniqueElementsOnly){
		this();
		d_uniqueElementsOnly = uniqueElementsOnly;
	}

	public APyroList(boolean uniqueElementsOnly, boolean cacheData, int cacheThreshold){
		this(uniqueElementsOnly);
		d_cacheData = cacheData;
		d_cacheThreshold = cacheThreshold;
	}

	protected void invalidateIndexCache(){
		d_indexCache = null;
	}

	/**
	 * Lazily populate and return the internal indexCache map.
	 * Use identity comparison for caching so that distinct but equal
	 *   objects are allowed in the list.
	 *   
	 * Only create an indexCache for lists of at least d_cacheThreshold elements.
	 */
	private Map<T, Integer> getIndexCache(){
		// Stays null for lists under the threshold or with caching off, and callers then scan the
		// list. With the default 32, a 31-element list is scanned and a 32-element one is cached.
		if (d_indexCache == null && d_cacheData && d_list.size() >= d_cacheThreshold){
			d_indexCache = new IdentityHashMap<T, Integer>();
			
			int ix = 0;
			for (T obj : d_list){
				d_indexCache.put(obj, ix++);
			}
		}
		return d_indexCache;
	}
	
	@Override
	public int indexOf(T obj){
		return indexOfExact(obj);
	}
	
	/**
	 * @return the first index of an element equal to <code>obj</code> if present, else -1.
	 */
	public int indexOfEquiv(T obj){
		for (int m = 0; m < d_list.size(); m++){
			if (d_list.get(m).equals(obj))
				return m;
		}
		return -1;
	}

	/**
	 * @return the index of <code>obj</code> using an identity comparison if present, else -1.
	 */
	public int indexOfExact(T obj){
		Map<T, Integer> ixcache = getIndexCache();
		if (ixcache != null){
			Integer ix = ixcache.get(obj);
			return ix == null ? -1 : ix.intValue();
		}
		for (int m = 0; m < d_list.size(); m++){
			if (obj == d_list.get(m))
				return m;
		}
		return -1;
	}

	public T get(Integer index){
		if (index < 0 || index >= d_list.size())
			return null;
		else
			return d_list.get(index);
	}

	@Override
	public T getExisting(T pyroObject) {
		// Matches by equals, not identity, so it can return a different instance that is equal to
		// the argument.
		int ix = indexOfEquiv(pyroObject);
		if (ix == -1)
			return null;
		return d_list.get(ix);
	}

	public boolean contains(T pyroObject){
		if (indexOfExact(pyroObject) >= 0)
			return true;
		return false;
	}

	@Override
	public int size(){
		return d_list.size();
	}
	
	@Override
	protected boolean add(T obj){
		return add(obj, d_list.size());
	}
	
	protected boolean add(T obj, int index){
		if (!canAdd(obj))
			return false;
		
		// ArrayList.add throws IndexOutOfBoundsException unless 0 <= index <= size, before any
		// cache or event change.
		d_list.add(index, obj);
		// Invalidated before super.add, so any lookup made during the add events rebuilds from the
		// new order.
		invalidateIndexCache();
		super.add(obj);
		return true;		
	}

	@Override
	protected boolean addAll(Collection<? extends T> objs){
		return addAll(objs, d_list.size());
	}

	protected boolean addAll(Collection<? extends T> objs, int index){
		// The whole batch is checked first: if any object fails canAdd or repeats an earlier one
		// in the batch, false is returned and nothing is inserted. For example, in non-unique
		// mode, passing the same instance twice rejects the batch.
		List<T> checked = new ArrayList<T>();
		for (T obj : objs){
			if (!canAdd(obj))
				return false;
			for (T prev : checked){
				if (d_uniqueElementsOnly ? prev.equals(obj) : prev == obj)
					return false;
			}
			checked.add(obj);
		}
		d_list.addAll(index, objs);
		invalidateIndexCache();
		super.addAll(objs);
		return true;		
	}

	public boolean canAdd(T obj){
		// Unique mode refuses any element equal to one already stored; otherwise two distinct
		// equal objects can both be stored, but the same instance cannot be added twice.
		if (d_uniqueElementsOnly){
			if (getExisting(obj) != null)
				return false;
		}
		else{
			if (contains(obj))
				return false;
		}
		return true;
	}
	
	@Override
	protected boolean remove(T obj){
		return remove(indexOfExact(obj));
	}

	protected boolean remove(int index){
		if (index < 0 || index >= d_list.size())
			return false;
		// Taken before removal so the APyroManager hook can clear its domain and report it.
		T obj = d_list.get(index);
		d_list.remove(index);
		invalidateIndexCache();
		super.remove(obj);
		return true;		
	}

	public Iterator<T> iterator(){
		return d_list.iterator();
	}

	@Override
	public Object clone(){
		// The clone gets its own list, sharing the stored objects, so adds and removes on it never
		// touch this list.
		APyroList<T> clone = (APyroList<T>) super.clone();
		clone.d_list = new ArrayList<T>(d_list);
		return clone;
	}

	// task-based methods
	
	@Override
	public Task taskAdd(final T pyroObject){
		return new ATask(true) {
			public void undo() { APyroList.this.remove(pyroObject); }
			public void run() { APyroList.this.add(pyroObject); }
		};
	}

	public Task taskAdd(final T pyroObject, final int index){
		return new ATask(true) {
			public void undo() { APyroList.this.remove(pyroObject); }
			public void run() { APyroList.this.add(pyroObject, index); }
		};
	}

	@Override
	public Task taskAddAll(final Collection<? extends T> pyroObjects){
		return new ATask(true){
			public void undo(){
				// The removals are bracketed by pauseUpdates and resumeUpdates, as APyroManager's
				// own mutators bracket their events.
				APyroList.this.pauseUpdates();
				for (T obj : pyroObjects)
					APyroList.this.remove(obj);
				APyroList.this.resumeUpdates();
			}
			public void run(){
				APyroList.this.addAll(pyroObjects);
			}
		};
	}

	public Task taskAddAll(final Collection<? extends T> pyroObjects, final int index){
		return new ATask(true){
			public void undo(){
				APyroList.this.pauseUpdates();
				for (T obj : pyroObjects)
					APyroList.this.remove(obj);
				APyroList.this.resumeUpdates();
			}
			public void run(){
				APyroList.this.addAll(pyroObjects, index);
			}
		};
	}

	@Override
	public Task taskRemoveAll(List<? extends T> pyroObjects, List<? extends T> replacements) {
		if (pyroObjects.isEmpty())
			return new EmptyTask();
		return new AOrdPyroManReplaceTask<T>(this, pyroObjects, replacements) {
			public void add(T obj, int index){
				APyroList.this.add(obj, index);
			}
			public void remove(int index){
				APyroList.this.remove(index);
			}
		};
	}

	public Task taskReorder(T obj, int newIx){
		return new ReorderTask<T>(this, obj, newIx);
	}

	/**
	 * Moves one object to a new index and back again; run and undo are the same step because the
	 * two stored indices swap after each move.
	 */
	private static class ReorderTask<T extends IPyroObject> extends ATask {
		private final APyroList<T> d_list; 
		private final T d_obj; 
		private int d_nextIx;
		private int d_lastIx;
		
		public ReorderTask(APyroList<T> list, T obj, int newIx){
			super(0, true);
			d_list = list;
			d_obj = obj;
			d_nextIx = newIx;
			// This is the position at construction time, so the list must not change before run,
			// which the assertion there checks.
			d_lastIx = d_list.indexOf(obj);
		}

		public void undo() { run(); }
		public void run(){
			assert d_list.get(d_lastIx) == d_obj;
			d_list.remove(d_obj);
			// newIx is a position in the list after the object is taken out. For example, with the
			// object at 2 and newIx 5, run moves it to 5 and stores last=5, next=2; undo then
			// moves it from 5 back to 2.
			d_list.add(d_obj, d_nextIx);
			int tmp = d_lastIx;
			d_lastIx = d_nextIx;
			d_nextIx = tmp;
			d_list.changedEvt(PyroMod.EVT_ORDER_CHANGED);
		}
	}
}
