/*
 * Mirror of the add task: removes each object through the subclass's remove hook, keeps those
 * whose removal returned true, and on undo adds just those back. getActuallyRemoved exposes that
 * record, which is empty before run and after undo.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.managers.IPyroManager;

public abstract class APyroManDeleteTask<V extends IPyroObject> extends APyroManOpTask<V> {

  protected abstract boolean add(V object);

  protected abstract boolean remove(V object);

  private final Collection<V> d_actuallyRemoved;

  public APyroManDeleteTask(IPyroManager<V> manager, Collection<? extends V> objs) {
    super(manager, objs);

    d_actuallyRemoved = new ArrayList<V>(objs.size());
  }

  protected Collection<V> getActuallyRemoved() {
    return d_actuallyRemoved;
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
    for (V obj : d_actuallyRemoved)
      add(obj);
    d_actuallyRemoved.clear();
    resumeUpdates();
  }

  @Override
  public void run() {
    pauseUpdates();

    for (V obj : getObjects()) {
      // Objects whose remove returns false are skipped, so undo never re-adds something this task
      // did not take out.
      if (remove(obj))
        d_actuallyRemoved.add(obj);
    }

    resumeUpdates();
  }

}
