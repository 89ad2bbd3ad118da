/*
 * Keeps the reactions in a unique map and tracks which one is active. The first reaction added
 * becomes active; later ones are added inactive. getActiveReaction returns the first active entry
 * in iteration order. taskSetActiveReaction builds an undoable task that moves the active flag
 * from the current reaction to another. Flag changes happen between pauseUpdates and
 * resumeUpdates.
 */
package eltabex.domain.reaction;

import java.io.Serializable;
import java.util.Iterator;

import eltabex.domain.managers.APyroUniqueMap;

import melvotra.util.AUndoableTask;
import melvotra.util.Task;

/** Only one reaction at a time can be active. */
public class ReactionList extends APyroUniqueMap<Reaction> implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public ReactionList() {
        super(false);
    }
    
    public Class<Reaction> getType() {
        return Reaction.class;
    }
    
    /**
     * resumeUpdates runs on both paths so the pause never outlives the call. A rejected add
     * changes no flags; otherwise size() == 1 after adding means this is the first reaction.
     */
    protected boolean add(Reaction obj) {
        pauseUpdates();
        
        if (super.add(obj)) {
        
            if (size() == 1) {
                // if adding the first reaction, make it the default active one
                obj.setActive(true);
            } else {
                obj.setActive(false);
            }
            
            resumeUpdates();
            return true;
        }
      
        resumeUpdates();
        return false;
    }
    
    public Reaction getActiveReaction() {
       
        // Returns the first active reaction found, or null if none is active or the list is empty.
        for(Iterator iterator = iterator(); iterator.hasNext();) {
            Reaction reac = (Reaction)iterator.next();
            
            if (reac.isActive()) {
                return reac;
            }
        }
        return null;
    }

    /**
     * The active reaction is captured when the task is built, not when it runs. run deactivates it
     * and activates reac; undo does the reverse. Either may be null, and each null is skipped.
     */
    public Task taskSetActiveReaction(final Reaction reac) {
        final Reaction active = getActiveReaction();
        return new AUndoableTask() {
        
            public void undo() {
                pauseUpdates();
                if (reac != null) {
                    reac.setActive(false);
                }
                if (active != null) {
                    active.setActive(true);
                }
                resumeUpdates();
            }
            
            public void run() {
                pauseUpdates();
                if (active != null) {
                    active.setActive(false);
                }
                if (reac != null) {
                    reac.setActive(true);
                }
                resumeUpdates();
            }
        };
    }
}
