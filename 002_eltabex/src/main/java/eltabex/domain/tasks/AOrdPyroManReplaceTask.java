package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.managers.IOrderedPyroManager;

import melvotra.util.CompositeTask;

/**
 * Executes a replace task for ordered objects. Only one type of object can be managed between an
 * iteration of delete/add.
 * <p>
 * NOTE: Both sets of objects must share the same order! (i.e. it must be obvious that "foo[i]" gets
 * replaced by "bar[i]")
 * <p>
 * NOTE: If there are duplicates in the list of objects, behavior of this task is undefined!
 * 
 * 
 * @param <V> Type of objects to replace
 */
public abstract class AOrdPyroManReplaceTask<V extends IPyroObject> extends CompositeTask<PyroMod> {

  protected abstract void remove(int index);

  protected abstract void add(V obj, int index);

  private final IOrderedPyroManager<V> d_manager;
  private final Map<Integer, V> d_indexObjMap;
  private final Map<V, V> d_objReplMap;
  private final boolean d_replAvailable;

  /**
   * 
   * @param manager manager for these objects
   * @param objs objects to delete
   * @param replacements objects to replace, in same order as objs
   */
  public AOrdPyroManReplaceTask(IOrderedPyroManager<V> manager, List<? extends V> objs,
      List<? extends V> replacements) {
    super(manager.getDomain());

    d_manager = manager;
    // TreeMap keeps the indexes in ascending order. Adding relies on that order, and removeIndexes
    // walks it in reverse.
    d_indexObjMap = new TreeMap<Integer, V>();

    d_replAvailable = replacements != null;

    // Keys are compared by reference, not equals(). Two equal but distinct objects each keep their
    // own entry and replacement.
    d_objReplMap = new IdentityHashMap<V, V>(objs.size());

    if (d_replAvailable) {
      Iterator<? extends V> replIt = replacements.iterator();
      for (V obj : objs) {
        // replacements must have at least as many entries as objs, or next() throws
        // NoSuchElementException. Extra replacements are ignored.
        V repl = replIt.next();
        d_objReplMap.put(obj, repl);
      }
    } else {
      // No replacements, so only record the objects to remove
      for (V obj : objs)
        d_objReplMap.put(obj, null);
    }
  }

  public int getEst() {
    return 1;
  }

  @Override
  protected void queueBeginRuntimeTasks() {
    // Map each object to its current index, sorted by index
    for (V obj : d_objReplMap.keySet()) {

      // Indexes are read when the task begins running, so they reflect the manager's order at that
      // point.
      int index = d_manager.indexOf(obj);
      assert (index != -1);
      d_indexObjMap.put(index, obj);
    }
  }

  @Override
  public void undo() {
    pauseUpdates();

    // When there are replacements, they sit at the old indexes and must be removed before the
    // originals can go back in place.
    if (d_replAvailable)
      removeIndexes();

    // Re-adding in ascending index order restores each original to its recorded position, because
    // every lower position is already filled.
    for (Map.Entry<Integer, V> entry : d_indexObjMap.entrySet()) {
      add(entry.getValue(), entry.getKey());
    }
    resumeUpdates();

  }

  @Override
  public void run() {
    super.run();

    pauseUpdates();
    removeIndexes();

    // Ascending order puts each replacement at its original's index. Example: removing indexes 1
    // and 3, then adding at 1 and 3, gives back the same layout.
    if (d_replAvailable)
      for (Map.Entry<Integer, V> entry : d_indexObjMap.entrySet()) {
        V repl = d_objReplMap.get(entry.getValue());
        add(repl, entry.getKey());
      }

    resumeUpdates();

  }

  /**
   * Removes from the highest index down, so each removal does not shift indexes still waiting.
   * Example: for {2, 5}, index 5 goes first and index 2 still names the same object.
   */
  private void removeIndexes() {
    List<Integer> indexes = new ArrayList<Integer>(d_indexObjMap.keySet());

    ListIterator<Integer> it = indexes.listIterator(indexes.size());

    while (it.hasPrevious()) {
      int index = it.previous();
      remove(index);
    }
  }
}
