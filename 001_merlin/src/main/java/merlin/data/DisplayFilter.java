/*
 * Decides per object whether it is hidden, using the filter registered for its runtime class or,
 * failing that, for the nearest superclass or interface. Several filters on one type are merged
 * into a CompositeFilter that hides an object if any member filter does. Resolved lookups are
 * cached per class, and every registration change clears the cache and fires a change event.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melvotra.gui.ADomainObject;
import melvotra.util.IObjectFilter;

/**
 * Display filter that decides, per object type, which objects are filtered
 * out. Create an instance of this class with a specific domain.
 */
public class DisplayFilter extends ADomainObject<MerlinData> {
	// if a type is unavailable, simply filter nothing is the default behavior

	public static final IObjectFilter FILTER_ALL = FilterAll.INSTANCE;

	/**
	 * Registrations keyed by the exact class they were registered for.
	 */
	private final Map<Class, IObjectFilter> d_filters =
			new HashMap<Class, IObjectFilter>();
	/**
	 * Resolved filter for each queried class, including null results, which getFilter tells apart
	 * from absence via containsKey.
	 */
	private final Map<Class, IObjectFilter> d_cachedFilters =
			new HashMap<Class, IObjectFilter>();

	public DisplayFilter(MerlinData domain) {
		setDomain(domain);
	}

	/**
	 * The whole cache is cleared because a registration on one type can change the result for
	 * every subclass or implementer.
	 */
	protected void changed(Class type) {
		d_cachedFilters.clear();
		changedEvt(type);
	}

	public <T> void registerFilter(Class<T> type,
									IObjectFilter<? extends T> predicate) {
		assert predicate != null : "Filter must not be null. To remove a " +
									"filter, use the method, removeFilter.";
		// FILTER_ALL replaces whatever was registered, and put returns the old filter, so the
		// event fires only if the old one was not already FILTER_ALL. Otherwise the predicate
		// joins an existing CompositeFilter, is stored when the slot is empty or already holds an
		// equal filter, or is wrapped together with the current filter.
		if (predicate.equals(FILTER_ALL) && !predicate.equals(
										d_filters.put(type, predicate))) changed(type);
		else {
			IObjectFilter filter = d_filters.get(type);
			if (filter instanceof CompositeFilter) {
				if (((CompositeFilter)filter).add(predicate)) changed(type);
			} else if (filter == null || predicate.equals(filter)) {
				d_filters.put(type, predicate);
				if (filter == null) changed(type);
			}
			else {
				filter = new CompositeFilter(filter, predicate);
				d_filters.put(type, filter);
				changed(type);
			}
		}
	}

	public <T> void filterAllOfType(Class<T> type) {
		registerFilter(type, FilterAll.INSTANCE);
	}

	/**
	 * When a composite drops to one filter, that filter is stored directly, so stored composites
	 * always hold at least two. A plain filter is removed only if it equals the predicate.
	 */
	public <T> void removeFilter(Class<T> type, IObjectFilter<T> predicate) {
		IObjectFilter filter = d_filters.get(type);
		if (filter instanceof CompositeFilter) {
			CompositeFilter cf = (CompositeFilter)filter;
			if (cf.remove(predicate)) {
				if (cf.d_filters.size() == 1)
					d_filters.put(type, (IObjectFilter) cf.d_filters.get(0));
				changed(type);
			}
		} else if (predicate.equals(filter)) {
			d_filters.remove(type);
			changed(type);
		}
	}
	public boolean isFilteringAllOf(Class type) {
		return getFilter(type) instanceof FilterAll;
	}
	/**
	 * Uses the runtime class; when no filter resolves, the object is kept (false).
	 */
	public boolean filter(Object o) {
		IObjectFilter filter = getFilter(o.getClass());
		return filter == null ? false : filter.shouldFilter(o);
	}
	private IObjectFilter getFilter(Class type) {
		if (d_cachedFilters.containsKey(type))
			return d_cachedFilters.get(type);
		else {
			IObjectFilter f = calculateFilter(type);
			d_cachedFilters.put(type, f);
			return f;
		}
	}
	private IObjectFilter calculateFilter(Class type) {
		IObjectFilter f = d_filters.get(type);
		if (f != null) return f;
		Class superclass = type.getSuperclass();
		if (superclass != null) {
			f = calculateFilter(superclass);
			if (f != null) return f;
		}
		for (Class extr: type.getInterfaces()) {
			f = calculateFilter(extr);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * changedEvt is called without a type because every registration is dropped.
	 */
	public void reset() {
		d_filters.clear();
		d_cachedFilters.clear();
		changedEvt();
	}

	/**
	 * isFilteringAllOf detects this class with instanceof, so only a bare FilterAll registration
	 * counts.
	 */
	private static class FilterAll<T> implements IObjectFilter<T> {
		public static final FilterAll INSTANCE = new FilterAll();
		public boolean shouldFilter(T t) { return true; }
	}

	private static class CompositeFilter<T> implements IObjectFilter<T> {
		private final List<IObjectFilter<T>> d_filters;
		public CompositeFilter(IObjectFilter<T>...filters) {
			d_filters = new ArrayList<IObjectFilter<T>>(Arrays.asList(filters));
		}
		/**
		 * Duplicates (by equals) are ignored; the return value tells registerFilter whether to
		 * fire a change.
		 */
		public boolean add(IObjectFilter<T> filter) {
			if (d_filters.indexOf(filter) < 0) {
				d_filters.add(filter);
				return true;
			} else return false;
		}
		public boolean remove(IObjectFilter<T> f) {
			return d_filters.remove(f);
		}
		public boolean shouldFilter(T t) {
			for (IObjectFilter<T> f: d_filters) if (f.shouldFilter(t)) return true;
			return false;
		}
	}
}
