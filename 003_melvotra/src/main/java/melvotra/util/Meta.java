package melvotra.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A set of attributes (key to value) shared through its pool: equal metas are one instance. A meta
 * handed out by the pool is not changed; set returns the pooled meta with one attribute changed.
 */
public class Meta implements Serializable {
	private static final long serialVersionUID = 1L;

	private final MetaPool d_pool;
	private final HashMap<Serializable, Serializable> d_attrs;

	public Meta(MetaPool pool) {
		this(pool, new HashMap<Serializable, Serializable>());
	}

	private Meta(MetaPool pool, HashMap<Serializable, Serializable> attrs) {
		d_pool = pool;
		d_attrs = attrs;
	}

	public MetaPool getPool() {
		return d_pool;
	}

	/** The value of key, null when it is not set. */
	@SuppressWarnings("unchecked")
	public <T> T get(Serializable key) {
		return (T) d_attrs.get(key);
	}

	/** Sets an attribute in place, for a meta that the pool has not handed out yet. */
	public void lightSet(Serializable key, Serializable value) {
		d_attrs.put(key, value);
	}

	/** The pooled meta equal to this one with key set to value. */
	public Meta set(Serializable key, Serializable value) {
		HashMap<Serializable, Serializable> attrs = new HashMap<Serializable, Serializable>(d_attrs);
		attrs.put(key, value);
		return d_pool.get(new Meta(d_pool, attrs));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Meta && ((Meta) obj).d_attrs.equals(d_attrs);
	}

	@Override
	public int hashCode() {
		return d_attrs.hashCode();
	}

	@Override
	public String toString() {
		return "Meta" + d_attrs;
	}
}
