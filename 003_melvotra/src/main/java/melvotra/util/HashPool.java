package melvotra.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares equal objects: getExisting returns the first instance equal to its argument that was
 * handed to it.
 */
public class HashPool<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<T, T> d_pool = new HashMap<T, T>();

	public T getExisting(T obj) {
		T existing = d_pool.get(obj);
		if (existing != null)
			return existing;
		d_pool.put(obj, obj);
		return obj;
	}

	public int size() {
		return d_pool.size();
	}

	public void clear() {
		d_pool.clear();
	}
}
