/*
 * Moves objects into a target composite at a position given as an index into the target's current
 * members. run first picks an anchor: the last member before that index that is not being moved.
 * It then removes each object from its old parent and inserts all of them right after the anchor,
 * or at the front when there is no anchor. Finally it reports every parent it touched with
 * EVT_ORDER_CHANGED. The move cannot be undone.
 */
package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;

import melvotra.util.IdentityHashSet;
import melvotra.util.Task;

public class ReorderObjectsTask implements Task
{
    private final PyroMod d_mediator;
    private final FDSComposite d_target;
    private final FDSObject[] d_objs;
    private final int d_insertPt;

    public ReorderObjectsTask(PyroMod pyMod, FDSComposite target, FDSObject[] objs, int insertPt)
    {
        d_mediator = pyMod;
        d_target = target;
        d_objs = objs;
        d_insertPt = insertPt;
    }

    public boolean canUndo()
    {
        return false;
    }

    public void undo()
    {
    }

    public int getEst()
    {
        return 1;
    }

    public void run()
    {
        d_mediator.pauseUpdates(false);

        Set<FDSComposite> changedParents = new IdentityHashSet<FDSComposite>();
        changedParents.add(d_target);

        Set<FDSObject> toInsert = new IdentityHashSet<FDSObject>(Arrays.asList(d_objs));
        // The anchor is found before any removal, because removals shift indexes. Example: members
        // [A, B, C, D], moving [B] with insertPt 3, checks A, B and C, skips B, and gives anchor
        // C.
        FDSObject insertAfter = null;
        Iterator<FDSObject> objit = d_target.getMembers().iterator();
        for (int ix = 0; objit.hasNext() && (ix < d_insertPt); ++ix)
        {
            FDSObject obj = objit.next();
            if (!toInsert.contains(obj))
                insertAfter = obj;
        }

        for (int i = 0; i < d_objs.length; ++i)
        {
            FDSComposite oldParent = d_objs[i].getParent();
            // An object with no parent is looked up in the composites listed before it, and is
            // removed from the one that contains it.
            if (oldParent == null)
            {
                for (int j = 0; (j < i) && (oldParent == null); ++j)
                {
                    if ((d_objs[j] instanceof FDSComposite) && ((FDSComposite) d_objs[j]).isDecendent(d_objs[i]))
                        oldParent = (FDSComposite) d_objs[j];
                }
            }

            changedParents.add(oldParent);
            oldParent.taskRemove(d_objs[i], null).run();
        }

        int insertIx = 0;
        if (insertAfter != null)
        {
            // Counting starts at 1 so the insert lands just after the anchor. In the example,
            // after removal the members are [A, C, D], so insertIx is 2 and the result is [A, C,
            // B, D].
            insertIx = 1;
            for (FDSObject obj : d_target.getMembers())
            {
                if (obj == insertAfter)
                    break;
                else
                    ++insertIx;
            }
        }

        // The objects are inserted in their array order as one block.
        d_target.taskInsert(insertIx, Arrays.asList(d_objs)).run();

        d_mediator.resumeUpdates();
        d_mediator.getEvents().changed(changedParents, PyroMod.EVT_ORDER_CHANGED);
    }
}
