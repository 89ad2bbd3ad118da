package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.util.CompositeTask;

/**
 * Replaces objects in an ordered manager so that each replacement takes the exact index of the
 * object it replaces. Without replacements, the objects are simply removed.
 */
public abstract class AOrdPyroManReplaceTask<K, V extends IPyroObject> extends CompositeTask<PyroMod> {
    private final IOrderedPyroManager<K, V> d_manager;
    private final Map<Integer, V> d_indexObjMap;
    private final Map<V, V> d_objReplMap;
    private final boolean d_replAvailable;
    
    protected abstract void remove(int index);
    protected abstract void add(V obj, int index);
    
    public AOrdPyroManReplaceTask(IOrderedPyroManager<K, V> manager, List<V> objs, List<V> replacements) {
        super(manager.getDomains());
        d_manager = manager;

        d_indexObjMap = new TreeMap<Integer, V>();

        d_replAvailable = (replacements != null);

        // One key per object, so duplicate objects collapse into one entry. Load factor 1.0 with
        // capacity objs.size() means the map never resizes while it is filled.
        d_objReplMap = new HashMap<V, V>(objs.size(), 1.0f);
        // replacements is matched to objs by position and must have at least as many elements, or
        // replIt.next() throws NoSuchElementException.
        if (d_replAvailable) {
            Iterator<V> replIt = replacements.iterator();
            for (V obj: objs) {
                V repl = replIt.next();
                d_objReplMap.put(obj, repl);
            }
        } else {
            for (V obj: objs) {
                d_objReplMap.put(obj, null);
            }
        }
    }
    
    public int getEst() {
        return 1;
    }

    /**
     * Indexes are read from the manager here rather than in the constructor. The TreeMap keeps
     * them ascending for both run and undo.
     */
    protected void queueBeginRuntimeTasks() {
        // get all of the indexes for physical removal
        for (V obj : d_objReplMap.keySet()) {
            int index = d_manager.indexOf(obj);
            // Every object being replaced must currently be in the manager.
            assert index != -1;
            d_indexObjMap.put(index, obj);
        }
    }

    public void undo() {
        pauseUpdates();

        // After run, the replacements sit at the recorded indexes, so they must come out before
        // the originals go back. Without replacements, run left those slots empty.
        if (d_replAvailable) {
            // remove all pyroObjects:
            removeIndexes();
        }
        
        // add back all of the old pyroObjects
        for (Map.Entry<Integer, V> entry : d_indexObjMap.entrySet()) {
            // Ascending order restores positions, because each insert only shifts entries above
            // it.
            add(entry.getValue(), entry.getKey());
        }

        resumeUpdates();
    }
    
    public void run() {
        super.run();
        pauseUpdates();
        
        // The old pyroObjects are deleted and the replacements are added at
        // their indexes.  removeIndexes() must proceed in reverse order.  For
        // example, if we remove the objects at two indexes 0 and 1,
        // sequentially, we delete the item at index 0 first, then the list has
        // become shorter and the item originally at index 1 is not deleted.
        // When the indexes are deleted in reverse order, the items are removed
        // correctly.

        removeIndexes();
        
        // add the replacements of the deleted pyroObjects in the new order:
        if (d_replAvailable) {
            // Adding lowest index first puts each replacement back at its old slot. For example,
            // in [a,b,c,d,e], removing 3 and then 1 gives [a,c,e]. Adding B at 1 and then D at 3
            // gives [a,B,c,D,e].
            for (Map.Entry<Integer, V> entry: d_indexObjMap.entrySet()) {
                V repl = d_objReplMap.get(entry.getValue());
                add(repl, entry.getKey());
            }
        }
        
        resumeUpdates();
    }

    private void removeIndexes() {
        // remove from the highest index to the lowest
        List<Integer> indexes = new ArrayList<Integer>(d_indexObjMap.keySet());
        ListIterator<Integer> it = indexes.listIterator(indexes.size());
        while (it.hasPrevious()) {
            int index = it.previous();
            remove(index);
        }
    } 
}
