package melvotra.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * Keeps the objects that are instances of any of the given types and leaves out the rest.
 */
public class TypeFilter<T> implements IObjectFilter<T> {
	private final Class<?>[] d_types;

	public TypeFilter(Class<? extends T>... types) {
		d_types = types.clone();
	}

	public TypeFilter(Collection<? extends Class<?>> types) {
		d_types = types.toArray(new Class<?>[types.size()]);
	}

	public boolean shouldFilter(T o) {
		for (Class<?> type : d_types) {
			if (type.isInstance(o))
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "TypeFilter" + Arrays.toString(d_types);
	}
}
