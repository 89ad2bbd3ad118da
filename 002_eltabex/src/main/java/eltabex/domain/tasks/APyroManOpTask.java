/*
 * Base for the add and delete tasks. It holds a manager and its own Vector copy of the objects to
 * operate on, so later changes to the caller's collection do not change what the task acts on. It
 * also wraps pausing and resuming the manager's domain updates.
 */
package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.managers.IPyroManager;

import melvotra.util.Task;

public abstract class APyroManOpTask<V extends IPyroObject> implements Task {

  private final Collection<? extends V> d_objs;
  private final IPyroManager<V> d_manager;

  /**
   * Constructs with a single element
   */
  public APyroManOpTask(IPyroManager<V> manager, V obj) {
    // Arrays.asList wraps the single object so both constructors share one copying path.
    this(manager, Arrays.asList(obj));
  }

  /**
   * 
   * @param manager
   * @param objs
   */
  public APyroManOpTask(IPyroManager<V> manager, Collection<? extends V> objs) {

    d_objs = new Vector<V>(objs);

    d_manager = manager;
  }

  public Collection<? extends V> getObjects() {
    return d_objs;
  }

  public IPyroManager<V> getManager() {
    return d_manager;
  }

  /**
   * Prevent multiple updates from firing
   */
  protected void pauseUpdates() {
    // With no domain the pause is skipped, and resumeUpdates checks the same condition, so the two
    // calls stay balanced.
    if (d_manager.getDomain() != null)
      d_manager.getDomain().pauseUpdates();
  }

  protected void resumeUpdates() {
    if (d_manager.getDomain() != null)
      d_manager.getDomain().resumeUpdates();
  }
}
