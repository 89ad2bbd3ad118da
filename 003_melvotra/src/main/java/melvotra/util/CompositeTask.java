/*
 * Runs a group of child tasks as one task, keeping them in three lists that are created on first
 * use. Tasks added before the first run become predetermined. The first run lets subclasses queue
 * extra tasks through the two hooks and then closes adding. Run order is first-runtime,
 * predetermined, then last-runtime. Undo goes last-runtime, predetermined, then first-runtime,
 * each list in reverse, and every mediator's updates are paused around both operations.
 */
package melvotra.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import melvotra.gui.Mediator;

public class CompositeTask<T extends Mediator> implements Task {

    /**
     * These states choose which list addTask fills, and only run moves the state forward.
     */
    private static final int STATE_PREDETERMINEDTASKS = 0, STATE_FIRSTRUNTIMETASKS = 1, // Happen before execution
            STATE_LASTRUNTIMETASKS = 2, STATE_TASKADDINGCOMPLETE = 3; // Happens after run

    protected void queueBeginRuntimeTasks() {
    }

    protected void queueEndRuntimeTasks() {
    }

    /**
     * Starting in this state makes every addTask before the first run go to the predetermined
     * list.
     */
    private int d_state = STATE_PREDETERMINEDTASKS;
    private List<Task> d_currentAddTasks;
    private List<Task> d_predeterminedTasks, d_firstRuntimeTasks, d_lastRuntimeTasks;
    private final Set<T> d_mediators;

    public CompositeTask(T mediator) {
        // A null mediator gives an empty set, so the pause and resume loops do nothing.
        this(mediator != null ? Sets.fromArrayIHS(mediator) : new IdentityHashSet<T>());
    }

    public CompositeTask(Set<T> mediators) {
        d_mediators = new IdentityHashSet<T>(mediators);
    }

    public final Set<T> getDomains() {
        return d_mediators;
    }

    public void addTask(Task t) {
        assert d_predeterminedTasks == null || d_firstRuntimeTasks == null || d_lastRuntimeTasks == null;

        // Null tasks are dropped silently rather than stored.
        if (t == null)
            return;

        List<Task> tasks = getCurrentTasks();
        tasks.add(t);
    }

    /**
     * Lists are created lazily, so each helper below treats a null list as empty.
     */
    private List<Task> getCurrentTasks() {
        switch (d_state) {
        case STATE_PREDETERMINEDTASKS:
            if (d_predeterminedTasks == null)
                d_predeterminedTasks = new ArrayList<Task>();
            return d_predeterminedTasks;
        case STATE_FIRSTRUNTIMETASKS:
            if (d_firstRuntimeTasks == null)
                d_firstRuntimeTasks = new ArrayList<Task>();
            return d_firstRuntimeTasks;
        case STATE_LASTRUNTIMETASKS:
            if (d_lastRuntimeTasks == null)
                d_lastRuntimeTasks = new ArrayList<Task>();
            return d_lastRuntimeTasks;
        // Reached when addTask is called after the first run has closed adding; with assertions
        // disabled the caller receives null.
        default:
            assert false;
            return null;
        }
    }

    @Override
    public boolean canUndo() {
        if (canUndoList(d_predeterminedTasks) && canUndoList(d_firstRuntimeTasks)
                && canUndoList(d_lastRuntimeTasks))
            return true;
        else
            return false;
    }

    private boolean canUndoList(List<Task> list) {
        if (list == null)
            return true;
        for (Task t : list) {
            if (!t.canUndo())
                return false;
        }
        return true;
    }

    @Override
    public int getEst() {
        int est = 0;
        int predetEst = getListEst(d_predeterminedTasks);
        int firstEst = getListEst(d_firstRuntimeTasks);
        int lastEst = getListEst(d_lastRuntimeTasks);
        if (predetEst > est)
            est = predetEst;
        if (firstEst > est)
            est = firstEst;
        if (lastEst > est)
            est = lastEst;
        return est;
    }

    public int getListEst(List<Task> list) {
        int est = 0;
        if (list == null)
            return est;
        for (Task t : list) {
            if (t.getEst() > est)
                est = t.getEst();
        }
        return est;
    }

    @Override
    public void undo() {
        // Pausing every mediator before any child undoes, and resuming after all are done,
        // brackets the whole composite as one step.
        pauseUpdates();

        undoList(d_lastRuntimeTasks); // Note it's reversed - last runtime is
        // first on undo
        undoList(d_predeterminedTasks);
        undoList(d_firstRuntimeTasks);

        resumeUpdates();
    }

    private void undoList(List<Task> list) {
        if (list == null)
            return;
        // Starting the iterator at size() lets previous() walk each list from its last task back
        // to its first.
        ListIterator<Task> revIt = list.listIterator(list.size());
        while (revIt.hasPrevious()) {
            Task t = revIt.previous();
            t.undo();
        }
    }

    @Override
    public void run() {
        pauseUpdates();

        // Create all the runtime tasks if it hasn't already been done this
        // session
        if (d_state != STATE_TASKADDINGCOMPLETE) {
            // The state is set before each hook so that addTask calls inside it land in the
            // matching list. A second run skips both hooks and reuses the runtime tasks queued the
            // first time.
            d_state = STATE_FIRSTRUNTIMETASKS;
            queueBeginRuntimeTasks();
            d_state = STATE_LASTRUNTIMETASKS;
            queueEndRuntimeTasks();
            d_state = STATE_TASKADDINGCOMPLETE;
        }

        // The first-runtime tasks run before the predetermined ones even though they were queued
        // later.
        runList(d_firstRuntimeTasks);
        runList(d_predeterminedTasks);
        runList(d_lastRuntimeTasks);

        resumeUpdates();
    }

    private void runList(List<Task> list) {
        if (list == null)
            return;
        for (Task t : list) {
            t.run();
        }
    }

    protected void pauseUpdates(boolean listenToEvents) {
        for (T med : d_mediators) {
            med.pauseUpdates(listenToEvents);
        }
    }

    protected void pauseUpdates() {
        for (T med : d_mediators) {
            med.pauseUpdates();
        }
    }

    protected void resumeUpdates() {
        for (T med : d_mediators) {
            med.resumeUpdates();
        }
    }

}
