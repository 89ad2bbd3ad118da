package eltabex.legacy_2006_2.domain;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.melvotra.util.EmptyTask;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * The common form of the 2006 lists keyed by name: the objects in insertion order, at most one per
 * name; every addition or removal is announced to the list's models.
 */
public abstract class APyroList<V extends IPyroObject> extends APyroDomainManager<String, V> implements IOrderedPyroManager<String, V> {
	static final long serialVersionUID = 1L;

	private Vector<V> d_list = new Vector<V>();
	private final Class<V> d_vClass;

	protected APyroList(Class<V> vClass) {
		d_vClass = vClass;
	}

	/** Makes the list work on the given vector (the one the model stores). */
	protected void setList(Vector<V> list) {
		d_list = list;
	}

	/** Inserts the object at the index; false when its name is taken. */
	protected boolean add(V obj, int index) {
		if (get(getKey(obj)) != null)
			return false;
		super.add(obj);
		d_list.add(index, obj);
		fireDomainEvent(new PyroDomainEvent<APyroList<V>, V>(this, obj, d_vClass, 3));
		return true;
	}

	/** The name under which the object is kept. */
	protected abstract String getKey(V obj);

	/** Renames the object, for taskMakeUnique; null when objects of this list have fixed names. */
	protected abstract Task taskSetKey(V obj, String key);

	protected boolean add(V obj) {
		return add(obj, d_list.size());
	}

	protected boolean remove(V obj) {
		boolean result = d_list.remove(obj);
		super.remove(obj);
		if (result)
			fireDomainEvent(new PyroDomainEvent<APyroList<V>, V>(this, obj, d_vClass, 4));
		return result;
	}

	public V get(String key) {
		for (V obj : d_list)
			if (getKey(obj).equals(key))
				return obj;
		return null;
	}

	public V getAt(int index) {
		return index >= 0 && index < d_list.size() ? d_list.get(index) : null;
	}

	public int indexOf(V obj) {
		return d_list.indexOf(obj);
	}

	public boolean contains(String key) {
		return get(key) != null;
	}

	public int size() {
		return d_list.size();
	}

	public boolean isEmpty() {
		return d_list.isEmpty();
	}

	public Iterator<V> iterator() {
		return d_list.iterator();
	}

	@SuppressWarnings("unchecked")
	public V[] toArray() {
		return toArray((V[]) Array.newInstance(d_vClass, d_list.size()));
	}

	public V[] toArray(V[] array) {
		return d_list.toArray(array);
	}

	public Collection<? extends V> toCollection() {
		return new PyroCollection<>(this);
	}

	public Class<V> getVClass() {
		return d_vClass;
	}

	public Class<String> getKClass() {
		return String.class;
	}

	public boolean canMakeUnique(V obj) {
		return taskSetKey(obj, getKey(obj)) != null;
	}

	public Task taskMakeUnique(final V obj) {
		if (!contains(getKey(obj)))
			return new EmptyTask();
		return new AMakeUniqueNameTask<V>(getDomains(), obj) {
			protected Task taskMakeUnique(V o) {
				return taskSetKey(o, getUniqueName(APyroList.this, getKey(o)));
			}
		};
	}

	public Task taskAddAll(Collection<? extends V> objs) {
		return new APyroManAddTask<String, V>(this, objs) {
			protected boolean add(V obj) {
				return APyroList.this.add(obj);
			}

			protected boolean remove(V obj) {
				return APyroList.this.remove(obj);
			}
		};
	}

	public Task taskRemoveAll(List<V> objs, List<V> replacements) {
		return new APyroManReplaceTask<String, V>(this, objs, replacements) {
			protected boolean add(V obj) {
				return APyroList.this.add(obj);
			}

			protected boolean remove(V obj) {
				return APyroList.this.remove(obj);
			}
		};
	}
}
