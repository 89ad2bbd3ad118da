/*
 * Replaces one list of objects in a manager with another. As children of a composite task, it
 * queues a delete task for the originals and then an add task for the replacements. Both children
 * route their add and remove calls back to this class's abstract hooks, so a subclass defines the
 * manager operations once. Queueing happens in the constructor unless queueTasks is false, in
 * which case queueTasks must be called separately.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.managers.IPyroManager;

import melvotra.util.CompositeTask;
import melvotra.util.IdentityHashSet;

public abstract class APyroManReplaceTask<V extends IPyroObject> extends
    CompositeTask<PyroMod> {
  protected abstract boolean add(V obj);

  /**
   * remove() is required to support undoing
   */
  protected abstract boolean remove(V obj);

  private final IPyroManager<V> d_manager;
  private final List<? extends V> d_objs;
  private final List<? extends V> d_replacements;

  /**
   * 
   * @param manager manager for these objects
   * @param objs objects to delete
   * @param replacements objects to replace, in same order as objs
   */
  public APyroManReplaceTask(IPyroManager<V> manager, List<? extends V> objs,
      List<? extends V> replacements) {
    this(manager, objs, replacements, true);
  }

  /**
   * 
   * @param queueTasks <code>false</code> if no tasks should be queued
   */
  public APyroManReplaceTask(IPyroManager<V> manager, List<? extends V> objs,
      List<? extends V> replacements, boolean queueTasks) {
    super(manager.getDomain());

    d_manager = manager;
    d_objs = new ArrayList<V>(objs);

    // Need to be able to deal with null entries in replacement list
    d_replacements = replacements != null ? new ArrayList<V>(replacements) : null;

    if (queueTasks)
      queueTasks();
  }

  protected List<? extends V> getObjects() {
    return d_objs;
  }

  protected void queueTasks() {
    // Deletes are queued ahead of adds. A null replacements list skips the add step entirely,
    // leaving a pure delete.
    queueDeleteTasks();
    queueAddTasks();
  }

  protected IPyroManager<V> getManager() {
    return d_manager;
  }

  private void queueAddTasks() {
    if (d_replacements != null) {
      // An identity set drops null entries and any replacement instance listed twice, so each one
      // is added once; equal but distinct instances are all kept.
      Set<V> actualReplacements = new IdentityHashSet<V>(d_replacements.size());

      for (V replacement : d_replacements) {
        if (replacement != null)
          actualReplacements.add(replacement);
      }

      // If every replacement was null, no add task is queued.
      if (actualReplacements.isEmpty())
        return;

      addTask(new APyroManAddTask<V>(d_manager, actualReplacements) {

        @Override
        protected boolean add(V obj) {
          return APyroManReplaceTask.this.add(obj);
        }

        @Override
        protected boolean remove(V obj) {
          return APyroManReplaceTask.this.remove(obj);
        }
      });
    }
  }

  private void queueDeleteTasks() {
    // An empty originals list queues no delete task.
    if (d_objs.isEmpty())
      return;

    addTask(new APyroManDeleteTask<V>(d_manager, d_objs) {

      @Override
      protected boolean add(V object) {
        return APyroManReplaceTask.this.add(object);
      }

      @Override
      protected boolean remove(V object) {
        return APyroManReplaceTask.this.remove(object);
      }
    });
  }
}
