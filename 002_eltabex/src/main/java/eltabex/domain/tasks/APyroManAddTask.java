/*
 * Adds a batch of objects to a manager through the subclass's add hook. It records only the
 * objects whose add returned true, so undo removes exactly what this run put in. Domain updates
 * are paused around each batch.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.managers.IPyroManager;

public abstract class APyroManAddTask<V extends IPyroObject> extends APyroManOpTask<V> {

  protected abstract boolean add(V obj);

  protected abstract boolean remove(V obj);

  private final Collection<V> d_actuallyAdded;

  public APyroManAddTask(IPyroManager<V> manager, Collection<? extends V> objs) {

    super(manager, objs);
    d_actuallyAdded = new ArrayList<V>(objs.size());
  }

  @Override
  public boolean canUndo() {
    return true;
  }

  @Override
  public int getEst() {
    return 0;
  }

  @Override
  public void undo() {
    pauseUpdates();
    for (V obj : d_actuallyAdded)
      remove(obj);
    // Clearing the record keeps a repeated undo from removing the same objects again.
    d_actuallyAdded.clear();
    resumeUpdates();
  }

  @Override
  public void run() {
    // Prevent multiple updates
    pauseUpdates();

    for (V obj : getObjects()) {
      if (add(obj))
        d_actuallyAdded.add(obj);
    }

    resumeUpdates();
  }

}
