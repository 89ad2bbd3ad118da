package eltabex.legacy_2006_2.melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.gui.IDomainEvent;

/**
 * An object with an integer key by which it can be found again. A copy read from a stream keeps
 * the key of the original, so several live objects may share a key.
 */
public abstract class KeyableObject implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public static final KeyGenerator KEY_GENERATOR = new KeyGenerator();

	public static class KeyGenerator {
		private int d_nextKey = 1;
		private final Map<Integer, List<WeakReference<Object>>> d_objs = new HashMap<Integer, List<WeakReference<Object>>>();

		public synchronized Integer newKey(Object obj) {
			Integer key = d_nextKey++;
			register(key, obj);
			return key;
		}

		public synchronized void register(Integer key, Object obj) {
			List<WeakReference<Object>> objs = d_objs.get(key);
			if (objs == null)
				d_objs.put(key, objs = new ArrayList<WeakReference<Object>>(1));
			objs.add(new WeakReference<Object>(obj));
			if (key >= d_nextKey)
				d_nextKey = key + 1;
		}

		/** The first live object registered under the key, or null. */
		public synchronized Object getFirstObjectWithKey(Integer key) {
			List<WeakReference<Object>> objs = d_objs.get(key);
			if (objs == null)
				return null;
			for (Iterator<WeakReference<Object>> it = objs.iterator(); it.hasNext();) {
				Object obj = it.next().get();
				if (obj != null)
					return obj;
				it.remove();
			}
			d_objs.remove(key);
			return null;
		}
	}

	private Integer d_key;

	protected KeyableObject() {
		ensureKeyed();
	}

	public Integer getKey() {
		return d_key;
	}

	protected void ensureKeyed() {
		if (d_key == null)
			d_key = KEY_GENERATOR.newKey(this);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (d_key != null)
			KEY_GENERATOR.register(d_key, this);
	}

	/** Sends the event to the domains of obj (see ADomainObject). */
	protected static boolean fireDomainEvent(Object obj, IDomainEvent evt) {
		return ADomainObject.fireDomainEvent(obj, evt);
	}

	protected static void pauseUpdates(Object obj) {
		ADomainObject.pauseUpdates(obj);
	}

	protected static void pauseUpdates(Object obj, boolean listenToEvents) {
		ADomainObject.pauseUpdates(obj, listenToEvents);
	}

	protected static void resumeUpdates(Object obj) {
		ADomainObject.resumeUpdates(obj);
	}

	protected static void resumeUpdates(Object obj, IDomainEvent evt) {
		ADomainObject.resumeUpdates(obj, evt);
	}

	/** The clone gets a key of its own. */
	public Object clone() {
		try {
			KeyableObject clone = (KeyableObject) super.clone();
			clone.d_key = null;
			clone.ensureKeyed();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
