package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import eltabex.PyroMod;
import eltabex.mv.ModelScene;

import melvotra.scene3d.nativebuffered.IDisplayable;

/**
 * Keeps exactly one display per domain object and refreshes displays when the shared DisplayFilter
 * reports a change for a related type.
 */
public abstract class ADisplayManager<T, D extends IDisplayable>
    implements IDisplayManager<T>, Observer {

  private final PyroMod d_mediator;
  private final Class<T> d_type;

  private ModelScene d_scene;
  private final Map<T, D> d_displayMap;

  private final DisplayFilter d_displayFilter;

  public ADisplayManager(PyroMod mediator, ModelScene scene, Class<T> type, DisplayFilter dispFilter) {
    d_mediator = mediator;
    d_type = type;
    d_scene = scene;
    // Identity map, so keys are matched by reference: two equal but distinct domain objects each
    // get their own display, and T's equals and hashCode are never used.
    d_displayMap = new IdentityHashMap<>();
    d_displayFilter = dispFilter;
    // The filter may be null; then nothing is filtered and filter notifications never arrive.
    if (d_displayFilter != null)
      d_displayFilter.addWeakObserver(this);
  }

  /** Implement this method to convert a domain object into an IDisplayable. */
  public abstract D createDisplay(T fdsObj);

  /**
   * Implement this method to update the properties (e.g. color) of an IDisplayable, using the latest
   * information from the domain object.
   */
  public abstract void updateDisplay(T fdsObj, D changable);

  @Override
  public void addToScene(Collection<? extends IDisplayable> displays) {
    getScene().addObjects(displays);
  }

  @Override
  public void removeFromScene(Collection<? extends IDisplayable> displays) {
    getScene().removeObjects(displays);
  }

  /** Return all classes that this filter might filter, e.g. grids, ilets, outlets and all grid filters. */
  protected abstract Class[] getFilterTypes();

  @Override
  public void update(Observable o, Object arg) {
    // Only the manager's own filter counts. Its notification argument is the Class whose filter
    // was registered or removed.
    if (d_displayFilter == null || o != d_displayFilter)
      return;
    if (arg == null)
      return;

    Class affectedClass = (Class) arg;
    for (Class filterType : getFilterTypes()) {
      // Matches in both directions, so a filter on an interface such as IRoom reaches managers of
      // implementing types and a filter on a subtype reaches managers of its supertype. The first
      // match refreshes once and stops.
      if (affectedClass.isAssignableFrom(filterType) || filterType.isAssignableFrom(affectedClass)) {
        filterChanged(d_displayFilter, affectedClass);
        return;
      }
    }
  }

  /**
   * The filter has changed for the given type. Re-set the visibility on every object of that type.
   */
  protected void filterChanged(DisplayFilter filter, Class type) {
    for (Map.Entry<T, D> entry : d_displayMap.entrySet()) {
      // Refreshes only entries whose runtime class is the changed type or a subtype of it.
      if (type.isAssignableFrom(entry.getKey().getClass()))
        updateVisibility(entry.getKey(), entry.getValue());
    }
  }

  /** Once the floor or another filter has entered or left. */
  protected void updateVisibility(T obj, D disp) {
    updateDisplay(obj, disp);
  }

  protected DisplayFilter getFilter() {
    return d_displayFilter;
  }

  /**
   * With no filter, nothing is ever reported as filtered.
   */
  protected boolean isFiltered(Object obj) {
    if (d_displayFilter != null) {
      if (d_displayFilter.filter(obj))
        return true;
    }
    return false;
  }

  // ------------------------------------------------------------
  // public methods to get, register, add
  // ------------------------------------------------------------

  /** Get the display for a certain object. */
  @Override
  public D getDisplay(T obj) {
    return d_displayMap.get(obj);
  }

  /** Get all displays for some objects. */
  public Collection<D> getDisplays(Collection<? extends T> objs) {
    ArrayList<D> displays = new ArrayList<>(objs.size());
    for (T obj : objs) {
      D disp = d_displayMap.get(obj);
      if (disp != null)
        displays.add(disp);
    }
    return displays;
  }

  public PyroMod getMediator() {
    return d_mediator;
  }

  public ModelScene getScene() {
    return d_scene;
  }

  public Class<T> getType() {
    return d_type;
  }

  protected Map<T, D> getDisplayMap() {
    return d_displayMap;
  }

  /**
   * Removal must run before d_scene is reassigned, because removeFromScene goes through
   * getScene().
   */
  public void setScene(ModelScene scene) {
    if (scene == d_scene) // nothing to do
      return;

    // remove stuff from the old scene
    removeFromScene(d_displayMap.values());

    // add to the new scene
    d_scene = scene;
    addToScene(d_displayMap.values());
  }

  // ------------------------------------------------------------
  // adding and removing, editing, etc.
  // ------------------------------------------------------------

  /** Removes all displays from the scene and clears the display list. */
  @Override
  public void removeAll() {
    // Displays leave the scene before they are disposed, so the scene never holds a disposed
    // display; the map is cleared last.
    removeFromScene(d_displayMap.values());
    for (D disp : d_displayMap.values()) // dispose them as well.
      disp.dispose();
    d_displayMap.clear();
  }

  /**
   * A null display is ignored and leaves the map unchanged.
   */
  public void registerDisplay(T obj, D display) {
    if (display != null) {
      d_displayMap.put(obj, display);
      addToScene(Arrays.asList(display));
    }
  }

  public void addDisplays(T... objs) {
    addDisplays(Arrays.asList(objs));
  }

  /**
   * Converts the given objects into IDisplayables and adds them to the scene.
   */
  @Override
  public void addDisplays(Collection<? extends T> objs) {
    // An empty collection makes no scene call at all.
    if (objs.isEmpty())
      return;
    ArrayList<D> newDisplays = new ArrayList<>(objs.size());
    for (T obj : objs) {
      D display = createDisplay(obj);
      // A null from createDisplay means the object gets no entry, so later get, update and remove
      // calls skip it.
      if (display != null) {
        d_displayMap.put(obj, display);
        newDisplays.add(display);
      }
    }
    // All new displays reach the scene in one batch after every one has been created.
    addToScene(newDisplays);
  }

  public void updateAll() {
    for (Map.Entry<T, D> entry : d_displayMap.entrySet())
      updateDisplay(entry.getKey(), entry.getValue());
  }

  public void updateDisplays(T... objs) {
    updateDisplays(Arrays.asList(objs));
  }

  @Override
  public void updateDisplays(Collection<? extends T> objs) {
    for (T obj : objs)
      updateDisplay(obj);
  }

  /**
   * Objects without a registered display are ignored.
   */
  public void updateDisplay(T obj) {
    D disp = d_displayMap.get(obj);
    if (disp != null)
      updateDisplay(obj, disp);
  }

  public void removeDisplays(T... objs) {
    removeDisplays(Arrays.asList(objs));
  }

  /**
   * Remove and dispose the displays for the given objects from the scene as well as from the display
   * map.
   */
  @Override
  public void removeDisplays(Collection<? extends T> objs) {
    if (objs.isEmpty())
      return;
    ArrayList<D> toDelete = new ArrayList<>(objs.size());
    for (T obj : objs) {
      // Objects that were never registered are skipped; the rest leave the scene first and are
      // disposed afterwards.
      D disp = d_displayMap.remove(obj); // removing effectively marks it for disposal.
      if (disp != null)
        toDelete.add(disp);
    }
    removeFromScene(toDelete);
    for (D disp : toDelete) {
      disp.dispose();
    }
  }
}
