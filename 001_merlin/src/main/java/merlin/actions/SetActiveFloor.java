/*
 * Makes one floor the active floor inside an undo block and passes it to Visibility.setVisibility.
 * Callers that already hold the write lock use setActiveFloor2 directly, while setActiveFloor
 * queues the same work on the data's worker.
 */
package merlin.actions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.Floor;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Makes the selected floor the active floor
 */
public class SetActiveFloor extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SetActiveFloor(), Intl.__("Set as Active Floor"));

    public SetActiveFloor()
    {
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    /** If a single floor is selected, then allow */
    public void update(Events events)
    {
        MerlinData data = MerlinApp.getApp().getData();
        Set sel = data.selection.getSelected(Object.class);
        setEnabled(sel.size() == 1 && sel.iterator().next() instanceof Floor);
    }

    @Override public void run(MerlinApp app, MerlinData data)
    {
        data.beginWrite();
        try
        {
            Collection sel = data.selection.getSelected(Floor.class);
            // If no floor is selected, the method returns early; the finally still releases the
            // write lock.
            if (sel.isEmpty())
                return;
            setActiveFloor2(data, (Floor) sel.iterator().next());
        }
        finally
        {
            data.endWrite();
        }
    }

    /**
     * For callers not holding the write lock: the change is queued through pushWorkerOp, and the
     * queued work takes the write lock itself.
     */
    public static void setActiveFloor(final Floor floor)
    {
        final MerlinData md = MerlinApp.getApp().getData();
        md.pushWorkerOp(new Runnable()
            {
                public void run()
                {
                    md.beginWrite();
                    try
                    {
                        setActiveFloor2(md, floor);
                    }
                    finally
                    {
                        md.endWrite();
                    }
                }
            });
    }

    /**
     * The caller must hold the write lock. Restore entries for the floors composite and for a copy
     * of its floor set are recorded before topology is updated and the active floor changes, so
     * undo can bring back the earlier state.
     */
    public static void setActiveFloor2(MerlinData data, Floor floor)
    {
        Undo.begin(Intl.__("Change Floor"));

        Undo.insertUndoEntry_restore(data, data.floors);
        Undo.insertUndoEntry_restore(data, new LinkedIdentityHashSet(data.floors.getMembers(Floor.class)));

        data.topology.update();
        data.floors.setActive(floor);

        // The chosen floor is passed to setVisibility as a single-element list, with the agents
        // and floors composites as the second argument and true as the flag.
        Collection selectables = Arrays.asList(new Composite[] { data.agents, data.floors });
        Visibility.setVisibility(data, Arrays.asList(floor), selectables, true);

        Undo.end(data);
    }
}
