package eltabex.mv.displays;

import java.util.HashMap;
import java.util.Map;

import melvotra.util.IObjectFilter;
import melvotra.util.theObservable;

/**
 * Maps types, including interfaces, to filters and notifies observers with the type whose filter
 * changed.
 */
public class DisplayFilter extends theObservable {

  /** The filter that filters all objects. Use this to quickly lock or unlock of an entire type. */
  public static final IObjectFilter FILTER_ALL = FilterAll.INSTANCE;

  /** Mapping of type to filter. Recall that types could be interfaces as well, e.g. IRoom or Grid. */
  private final Map<Class, IObjectFilter> d_filters = new HashMap<>();

  protected void changed(Class type) {
    setChanged();
    tryFireNotification(type);
  }

  public <T> void registerFilter(Class<T> clazz, IObjectFilter<? extends T> filter) {
    // Null is not a valid filter; use removeFilter instead.
    assert filter != null : "Filter must not be null. To remove a filter, use the method, removeFilter.";
    IObjectFilter oldFilter = d_filters.put(clazz, filter);
    // Registering a filter equal to the one already present sends no notification.
    if (!filter.equals(oldFilter)) // if it really got changed, i.e. filter was not registered before.
      changed(clazz);
  }

  /** Convenience method. */
  public <T> void filterAllOfType(Class<T> type) {
    registerFilter(type, FILTER_ALL);
  }

  public void removeFilter(Class clazz) {
    IObjectFilter existing = d_filters.remove(clazz);
    // Removing a type that had no filter sends no notification.
    if (existing != null) // if it existed
      changed(clazz);
  }

  /**
   * Return whether this type of object is filtered, IF there is a filter that filters ALL objects of
   * a certain type. This might NOT be the case; there may be a filter that filters some, but not all,
   * objects of this type.
   */
  public boolean isFilteringAllOf(Class type) {
    // Only FILTER_ALL counts here, compared by identity; partial filters never make this return
    // true. The search walks the superclass chain and all interfaces, so FILTER_ALL on an
    // interface covers every implementing class.
    IObjectFilter filter = d_filters.get(type);
    if (filter == FILTER_ALL)
      return true;

    // recurse upwards.
    // it's possible that a grid instance will try several times to check whether "IStaticModel" is
    // filtered. It might not be, but that doesn't mean that the filters aren't checked. I should
    // probably cache results somehow, but this is good enough for now.
    Class superClass = type.getSuperclass();
    if (superClass != null && isFilteringAllOf(superClass))
      return true;
    for (Class iface : type.getInterfaces()) {
      if (isFilteringAllOf(iface))
        return true;
    }
    return false;
  }

  public boolean filter(Object obj) {
    // obj must not be null. The runtime class, its superclasses and all interfaces are checked,
    // and any filter that votes to filter wins.
    return filter(obj, obj.getClass());
  }

  private boolean filter(Object obj, Class level) {
    IObjectFilter filter = d_filters.get(level);
    if (filter != null && filter.shouldFilter(obj))
      return true;

    // recurse upwards.
    Class superClass = level.getSuperclass();
    if (superClass != null && filter(obj, superClass))
      return true;
    for (Class iface : level.getInterfaces()) {
      if (filter(obj, iface))
        return true;
    }
    return false;
  }

  /**
   * Always filters. The single INSTANCE is what lets isFilteringAllOf use an identity check.
   */
  private static class FilterAll<T> implements IObjectFilter<T> {
    public static final FilterAll INSTANCE = new FilterAll();

    @Override
    public boolean shouldFilter(T o) {
      return true;
    }
  }
}
