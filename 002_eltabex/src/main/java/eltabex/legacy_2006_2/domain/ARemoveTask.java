/*
 * Removes a batch of objects through the subclass's remove hook and keeps a record of them, which
 * undo replays through the add hook. Both run and undo bracket their loop with pauseUpdates and
 * resumeUpdates on each given mediator, and a null mediator set skips that step.
 */
package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2006_2.melvotra.gui.Mediator;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Removes a collection of objects while the updates of the given mediators
 * are paused.  Undo adds back only the objects that were actually removed.
 */
public abstract class ARemoveTask<E> implements Task {
    private final Set<? extends Mediator> d_mediators;
    private final Collection<E> d_toDelete;
    private final Collection<E> d_actuallyRemoved;
    
    protected abstract boolean remove(E obj);
    protected abstract boolean add(E obj);
    
    public ARemoveTask(Set<? extends Mediator> mediators, Collection<E> toDelete) {
        // Copying the input keeps later changes to the caller's collection out of run.
        d_toDelete = new ArrayList<E>(toDelete);
        d_actuallyRemoved = new ArrayList<E>(toDelete.size());
        d_mediators = mediators;
    }
    
    public boolean canUndo() {
        return true;
    }
    
    public int getEst() {
        return 0;
    }
    
    public void undo() {
        pauseUpdates();
        
        for (E obj : d_actuallyRemoved) {
            add(obj);
        }
        
        // Clearing after undo means a second undo adds nothing until run fills the record again.
        d_actuallyRemoved.clear();
        
        resumeUpdates();
    }
    
    
    public void run() {
        pauseUpdates();
        
        for (E obj : d_toDelete) {
            // Objects are removed in the order given, and a false return leaves the object out of
            // the undo record.
            if (remove(obj)) {
                d_actuallyRemoved.add(obj);
            }
        }
        
        resumeUpdates();
    }
    
    private void pauseUpdates() {
        if (d_mediators != null) {
            for (Mediator med : d_mediators) {
                med.pauseUpdates();
            }
        }            
    }
    
    private void resumeUpdates() {
        if (d_mediators != null) {
            for (Mediator med : d_mediators) {
                med.resumeUpdates();
            }
        }
    }
}
