package melvotra.util;

import java.util.Collection;

/**
 * Counts the objects of a collection by class: getNum(types) and isExclusive(types).
 */
public class CollectionMetrics<T> extends SetMetrics {
	private static final long serialVersionUID = 1L;

	public CollectionMetrics(Collection<? extends T> objs) {
		super(objs);
	}
}
