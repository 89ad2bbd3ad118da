package eltabex.legacy_2006_2.domain;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.util.CompositeTask;
import eltabex.legacy_2006_2.melvotra.util.EmptyTask;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * The FDS objects of one type in a group (with its subgroups when deep), keyed by their object
 * keys. New objects go to the end of the group; removed ones leave their own group.
 */
public class FDSObjectManager<T extends IPyroObject> implements IPyroManager<Integer, T> {
	private final FDSComposite d_root;
	private final boolean d_deep;
	private final Class<T> d_type;

	public FDSObjectManager(FDSComposite root, boolean deep, Class<T> type) {
		d_root = root;
		d_deep = deep;
		d_type = type;
	}

	public Class<T> getVClass() {
		return d_type;
	}

	public Class<Integer> getKClass() {
		return Integer.class;
	}

	public Iterator<T> iterator() {
		return new FDSObjectTypeIterator<T>(d_root.toCollection(), d_deep, d_type);
	}

	public Collection<? extends T> toCollection() {
		List<T> objs = new ArrayList<T>();
		for (T obj : this)
			objs.add(obj);
		return objs;
	}

	public T get(Integer key) {
		for (T obj : this)
			if (((AbstractFDSObject) obj).getKey().equals(key))
				return obj;
		return null;
	}

	public boolean contains(Integer key) {
		return get(key) != null;
	}

	public int size() {
		return toCollection().size();
	}

	public boolean isEmpty() {
		return !iterator().hasNext();
	}

	@SuppressWarnings("unchecked")
	public T[] toArray() {
		return toArray((T[]) Array.newInstance(d_type, 0));
	}

	public T[] toArray(T[] array) {
		return toCollection().toArray(array);
	}

	public boolean canMakeUnique(T obj) {
		return true;
	}

	/** Object keys are unique already. */
	public Task taskMakeUnique(T obj) {
		return new EmptyTask();
	}

	public Task taskAdd(T obj) {
		return d_root.taskAdd((FDSObject) obj);
	}

	@SuppressWarnings("unchecked")
	public Task taskAddAll(Collection<? extends T> objs) {
		return d_root.taskAddAll(new ArrayList<FDSObject>((Collection<? extends FDSObject>) objs));
	}

	/** Removes each object from its group and puts its replacement, if any, at its place. */
	public Task taskRemoveAll(List<T> objs, List<T> replacements) {
		CompositeTask<PyroMod> tsk = new CompositeTask<PyroMod>(getDomains());
		for (int m = 0; m < objs.size(); m++) {
			FDSObject obj = (FDSObject) objs.get(m);
			FDSComposite parent = obj.getParent() != null ? obj.getParent() : d_root;
			int index = new ArrayList<FDSObject>(parent.toCollection()).indexOf(obj);
			tsk.addTask(parent.taskRemove(index));
			if (replacements != null && replacements.get(m) != null)
				tsk.addTask(parent.taskAdd((FDSObject) replacements.get(m), index));
		}
		return tsk;
	}

	public Set<PyroMod> getDomains() {
		return d_root.getDomains();
	}

	public void addDomain(PyroMod domain) {
		d_root.addDomain(domain);
	}

	public void removeDomain(PyroMod domain) {
		d_root.removeDomain(domain);
	}
}
