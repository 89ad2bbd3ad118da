/*
 * Splits each selected egress room into its disjoint pieces. The action is enabled while any
 * EgressRoom is deep-selected. run shows a wait cursor and takes the data write lock around
 * separate. separate asks each room for its pieces and, whenever there is more than one, replaces
 * the room under its own parent with the pieces. All replacements share one undo step.
 */
package merlin.actions.geomops;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.EgressRoom;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class SeparateGeom extends AMerlinOp implements IEventObserver
{
    public final static UIHook UI_HOOK = new UIHook(new SeparateGeom(),
        Intl.__("Sepa&rate,P,Separate the Selected Rooms...,Separate disjoint rooms from one another."));

    /**
     * Registers for EgressRoom selection changes and calls update(null) so the initial enabled
     * state matches the current selection.
     */
    public SeparateGeom()
    {
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        boolean enable = !data.selection.isDeepEmpty(EgressRoom.class);
        setEnabled(enable);
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        Set selected = data.selection.getDeepSelected(EgressRoom.class);
        if(selected.isEmpty())
        {
            return;
        }

        // The nested try/finally releases the write lock before the wait cursor ends, and each is
        // undone even if separate throws.
        app.beginWaitCursor();
        try
        {
            data.beginWrite();
            try
            {
                separate(data, selected);
            }
            finally
            {
                data.endWrite();
            }
        }
        finally
        {
            app.endWaitCursor();
        }
    }

    /**
     * run calls this while holding the write lock. It returns true when at least one room was
     * replaced by its pieces.
     */
    public static boolean separate(MerlinData data, Collection<EgressRoom> rooms)
    {
        Undo.begin(Intl.__("Separate"));
        boolean changed = false;
        for(EgressRoom obj : rooms)
        {
            List separated = obj.separate();
            // A result of one piece means the room is left untouched and records no undo entry.
            if(separated.size() > 1)
            {
                // Properties are assigned to the pieces before they enter the hierarchy.
                EgressRoom.assignSeparatedProps(separated);
                // The pieces go to the parent of the original room, so rooms under different
                // parents stay apart.
                Composite parent = (Composite)data.hierarchy.getParent(obj);

                Undo.insertUndoEntry_add(data, obj);
                parent.remove(obj);

                Undo.insertUndoEntry_delete(data, parent, separated);
                parent.addAll(separated);
                
                changed = true;
            }
        }
        Undo.end(data, changed);
        return changed;
    }
}
