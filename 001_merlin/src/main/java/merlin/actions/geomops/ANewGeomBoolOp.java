/*
 * Provides a base for actions that turn several selected egress rooms into new ones. The action is
 * enabled only while at least two rooms are deep-selected. On run, it hands the first selected
 * room and the remaining rooms to the subclass's performOp, which fills a removed set and an added
 * set. It then applies both sets to the data hierarchy under one write lock and one undo step
 * labelled by getOpName.
 */
package merlin.actions.geomops;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.EgressRoom;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

public abstract class ANewGeomBoolOp extends AMerlinOp implements IEventObserver
{
    public ANewGeomBoolOp()
    {
        // Registers for selection changes on EgressRoom, then calls update(null) so the enabled
        // state is correct before any selection event arrives.
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        Set selected = data.selection.getDeepSelected(EgressRoom.class);
        setEnabled(selected.size() >= 2);
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        Set selected = data.selection.getDeepSelected(EgressRoom.class);
        if(selected.size() < 2)
        {
            return;
        }

        // The base room is whichever room the selected set's iterator yields first. It is taken
        // out of selected so that performOp receives only the other rooms.
        EgressRoom baseObj = (EgressRoom)selected.iterator().next();
        selected.remove(baseObj);

        Set removed = new LinkedIdentityHashSet();
        Set added = new LinkedIdentityHashSet();
        // When performOp reports no change, the method returns before taking the write lock or
        // opening an undo step, so nothing is recorded.
        if(!performOp(baseObj, selected, removed, added))
        {
            return;
        }

        data.beginWrite();
        try
        {
            // The common parent is computed after baseObj has left selected, so only the other
            // rooms decide it. All added rooms are placed under this parent.
            Composite parent = (Composite)data.hierarchy.getCommonParent(selected);

            Undo.begin(getOpName());
            // Each undo entry is inserted before the hierarchy change it covers: the removed rooms
            // first, then the added rooms with their target parent.
            Undo.insertUndoEntry_add(data, removed);
            for(Iterator iter = removed.iterator(); iter.hasNext();)
            {
                EgressRoom removedObj = (EgressRoom)iter.next();
                // Each removed room is detached from its own current parent, which need not be the
                // common parent used for the added rooms.
                Composite oldParent = (Composite)data.hierarchy.getParent(removedObj);
                oldParent.remove(removedObj);
            }

            Undo.insertUndoEntry_delete(data, parent, added);
            for(Iterator iter = added.iterator(); iter.hasNext();)
            {
                EgressRoom addedObj = (EgressRoom)iter.next();
                parent.add(addedObj);
            }
            Undo.end(data);
        }
        finally
        {
            data.endWrite();
        }
    }

    protected abstract String getOpName();
    protected abstract boolean performOp(EgressRoom baseObj, Collection<EgressRoom> objs, Collection<EgressRoom> removed, Collection<EgressRoom> added);
}
