package melvotra.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each distinct Meta.
 */
public abstract class MetaPool implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<Meta, Meta> d_metas = new HashMap<Meta, Meta>();

	/** The pooled meta equal to meta; meta itself becomes the pooled one when there is none. */
	public Meta get(Meta meta) {
		Meta existing = d_metas.get(meta);
		if (existing != null)
			return existing;
		d_metas.put(meta, meta);
		return meta;
	}
}
