package eltabex.legacy_2006_2.domain;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * The manager of a record the model holds exactly once (HEAD, MISC, TIME, PL3D, PIPE): the
 * record is its own key, and adding a record puts its values in place of the model's.
 */
public abstract class APyroRecordManager<V extends IPyroObject> extends APyroDomainManager<V, V> {
	private final Class<V> d_vClass;

	protected APyroRecordManager(Class<V> vClass) {
		d_vClass = vClass;
	}

	/** The model's record. */
	protected abstract V getRecord();

	/** Makes the model take the values of rec. */
	protected abstract void putRecord(V rec);

	protected boolean add(V rec) {
		super.add(rec);
		putRecord(rec);
		return true;
	}

	protected boolean remove(V rec) {
		super.remove(rec);
		return true;
	}

	public V get(V key) {
		return getRecord();
	}

	public boolean contains(V key) {
		return getRecord() != null && getRecord().equals(key);
	}

	public int size() {
		return 1;
	}

	public boolean isEmpty() {
		return false;
	}

	public Iterator<V> iterator() {
		return Collections.singletonList(getRecord()).iterator();
	}

	@SuppressWarnings("unchecked")
	public V[] toArray() {
		return toArray((V[]) Array.newInstance(d_vClass, 1));
	}

	public V[] toArray(V[] array) {
		return Collections.singletonList(getRecord()).toArray(array);
	}

	public Collection<? extends V> toCollection() {
		return Collections.singletonList(getRecord());
	}

	public Class<V> getVClass() {
		return d_vClass;
	}

	public Class<V> getKClass() {
		return d_vClass;
	}

	public boolean canMakeUnique(V rec) {
		return false;
	}

	/** A record held once has no name to make unique. */
	public Task taskMakeUnique(V rec) {
		return new eltabex.legacy_2006_2.melvotra.util.EmptyTask();
	}

	public Task taskAddAll(Collection<? extends V> recs) {
		return new APyroManAddTask<V, V>(this, recs) {
			protected boolean add(V obj) {
				return APyroRecordManager.this.add(obj);
			}

			protected boolean remove(V obj) {
				return APyroRecordManager.this.remove(obj);
			}
		};
	}

	public Task taskRemoveAll(List<V> recs, List<V> replacements) {
		return new APyroManReplaceTask<V, V>(this, recs, replacements) {
			protected boolean add(V obj) {
				return APyroRecordManager.this.add(obj);
			}

			protected boolean remove(V obj) {
				return APyroRecordManager.this.remove(obj);
			}
		};
	}
}
