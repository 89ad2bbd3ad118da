package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * An object that gets a unique key on construction; KEY_GENERATOR maps keys back to their objects
 * for as long as they live.
 */
public abstract class KeyableObject implements Keyable {
	public static final KeyGenerator KEY_GENERATOR = new KeyGenerator();

	/** Hands out keys and finds the objects they were handed to. */
	public static class KeyGenerator {
		private int d_nextKey = 1;
		private final Map<Integer, WeakReference<Object>> d_objs = new HashMap<Integer, WeakReference<Object>>();

		public synchronized int newKey(Object obj) {
			int key = d_nextKey++;
			d_objs.put(key, new WeakReference<Object>(obj));
			return key;
		}

		/** The object with key, null when there is none (any more). */
		public synchronized Object get(int key) {
			WeakReference<Object> ref = d_objs.get(key);
			if (ref == null)
				return null;
			Object obj = ref.get();
			if (obj == null)
				d_objs.remove(key);
			return obj;
		}
	}

	private final Integer d_key;

	protected KeyableObject() {
		d_key = KEY_GENERATOR.newKey(this);
	}

	public Integer getKey() {
		return d_key;
	}
}
