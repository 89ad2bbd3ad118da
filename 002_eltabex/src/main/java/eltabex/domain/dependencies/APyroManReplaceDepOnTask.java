/*
 * Abstract replace task over a manager's objects that, for each object being changed, looks up its
 * dependents in the domain's reverse dependency snapshot and adds one task per dependent that
 * re-points it at the matching replacement, or at null when there is no replacement list. The
 * constructor stores the changing and replacement lists and then calls queueTasks. Subclasses
 * supply add and remove.
 */
package eltabex.domain.dependencies;

import java.util.Iterator;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.managers.IPyroManager;
import eltabex.domain.tasks.APyroManReplaceTask;

import melvotra.util.Task;

public abstract class APyroManReplaceDepOnTask<V extends IPyroObject> extends APyroManReplaceTask<V> {

   
    private final List<? extends V>
            d_objsChanging, d_replacements;
   
   
    @Override
    protected abstract boolean add(V obj);
    @Override
    protected abstract boolean remove(V obj);
   
   
    public APyroManReplaceDepOnTask(
            IPyroManager<V> manager,
            List<? extends V> objs,
            List<? extends V> replacements)
    {
        super(manager, objs, replacements, false);
        d_objsChanging = objs;
        d_replacements = replacements;
        queueTasks();
    }
   
   
    /**
     * Queues a task for every dependent of each changing object that points
     * it at the matching replacement, or at null when no replacements are given.
     */
    protected void queueBeginRuntimeTasks() {
        PyroMod mediator = getManager().getDomain();
       
        // Without a domain there is no dependency snapshot to consult, and with nothing changing
        // there is nothing to re-point, so no tasks are added.
        if(mediator == null || d_objsChanging.isEmpty()) return;
       
        DepSnapshot ds = mediator.getReverseDependencies(d_objsChanging);
       
        if(d_replacements != null) {
            Iterator<? extends V> replIt = d_replacements.iterator();
           
            for(V old : d_objsChanging) {
                // Replacements pair with changing objects by position, so the list must be at
                // least as long as the changing list or next throws NoSuchElementException; e.g.
                // objects [A, B] with replacements [X, null] give dependents of A
                // taskReplaceDep(A, X) and dependents of B taskReplaceDep(B, null).
                V replacement = replIt.next();
               
                for(IDirectDependent dep : ds.getDependents(old)) {
                    Task t = dep.taskReplaceDep(old, replacement);
                    addTask(t);
                }
            }
        } else {
            for(V old : d_objsChanging) {
                for(IDirectDependent dep : ds.getDependents(old)) {
                    Task t = dep.taskReplaceDep(old, null);
                    addTask(t);
                }
            }
        }
    }
}
