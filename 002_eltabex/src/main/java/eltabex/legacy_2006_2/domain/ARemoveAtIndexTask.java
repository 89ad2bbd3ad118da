package eltabex.legacy_2006_2.domain;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.util.Task;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

/**
 * Removes the objects at the given indexes of a manager.  Undo puts the
 * removed objects back at their original indexes.
 */
abstract public class ARemoveAtIndexTask<K, V extends IPyroObject> implements Task {
    final IPyroManager<K, V> d_manager;
    private final List<Integer> d_indexes;
    private final Map<Integer, V> d_removedObjects;
    
    public abstract V remove(int index);
    public abstract void add(V obj, int index);
    
    /**
     * @throws AssertionError if indexes is out of bounds [0, d_manager.size()]
     */
    public ARemoveAtIndexTask(IPyroManager<K, V> manager, Collection<Integer> indexes) {
        for(int index: indexes) {
            // The bound is inclusive, so an index equal to size() passes the assertion.
            assert index <= manager.size() && index >= 0;
        }
        d_manager = manager;

        // Indexes are sorted ascending and duplicates are kept. run walks them in reverse, and
        // undo walks them forward.
        Integer[] sortedIndexes = indexes.toArray(new Integer[indexes.size()]);
        Arrays.sort(sortedIndexes);
        d_indexes = new VectorFromArray<Integer>(sortedIndexes);
        
        d_removedObjects = new TreeMap<Integer, V>();
    }
    
    public boolean canUndo() {
        return true;
    }
    
    public int getEst() {
        return 0;
    }
    
    protected Collection<V> getObjects() {
        return d_removedObjects.values();
    }
    
    public void undo() {
        ADomainObject.pauseUpdates(d_manager);
        
        // The TreeMap yields removed objects in ascending position order. Re-inserting lowest first
        // puts each one back at its original position.
        for (Map.Entry<Integer, V> entry : d_removedObjects.entrySet()) {
            add(entry.getValue(), d_indexes.get(entry.getKey()));
        }
        
        // Cleared so a repeated undo does not insert the objects a second time.
        d_removedObjects.clear();
        
        ADomainObject.resumeUpdates(d_manager);
    }
    
    public void run() {
        ADomainObject.pauseUpdates(d_manager);
        
        // remove from the highest index to the lowest so the remaining indexes stay valid
        ListIterator<Integer> revIt = d_indexes.listIterator(d_indexes.size());
        while(revIt.hasPrevious()) {
            int pos = revIt.previousIndex();
            int index = revIt.previous();
            V removed = remove(index);
            
            // A null result is not recorded, so undo has nothing to put back for that index.
            if (removed != null) {
                d_removedObjects.put(pos, removed);
            }
        }
        
        ADomainObject.resumeUpdates(d_manager);
    }
}
