package eltabex.domain.tasks;

import eltabex.PyroMod;

import melvotra.util.CompositeTask;
import melvotra.util.Task;

/**
 * Composite task that makes the stored object's name unique, using the subtask from
 * taskMakeUnique.
 */
public abstract class AMakeUniqueNameTask<V> extends CompositeTask<PyroMod> {
  protected abstract Task taskMakeUnique(V obj);

  private final V d_object;

  private Task d_uniqueTask;

  /**
   * 
   * @param mediator mediator to use
   * @param obj Object whose name needs to be made unique ("Smoke1", "Smoke 2", etc.)
   */
  public AMakeUniqueNameTask(PyroMod mediator, V obj) {
    super(mediator);

    d_object = obj;
  }

  @Override
  protected void queueBeginRuntimeTasks() {
    // The subtask is created when the composite begins running, not at construction.
    addTask(taskMakeUnique(d_object));
  }

  protected V getObject() {
    return d_object;
  }
}
