/*
 * Merges the selected rooms into a clone of the base room. It repeatedly offers each remaining
 * room to the clone's add until a full pass accepts none. Accepted rooms and the base go into the
 * deleted set, and the clone goes into the added set for the parent class to apply.
 */
package merlin.actions.geomops;

import java.util.Collection;
import java.util.Iterator;

import merlin.Intl;
import merlin.actions.UIHook;
import merlin.data.EgressRoom;

import melvotra.util.LinkedIdentityHashSet;

public class MergeGeom extends ANewGeomBoolOp
{
    public final static UIHook UI_HOOK = new UIHook(new MergeGeom(),
        Intl.__("&Merge,M,Merge Selected Rooms,Merge the selected, touching rooms into one."));

    @Override
    protected String getOpName()
    {
        return Intl.__("Merge");
    }

    @Override
    protected boolean performOp(EgressRoom baseObj, Collection<EgressRoom> objs, Collection<EgressRoom> deleted, Collection<EgressRoom> added)
    {
        LinkedIdentityHashSet mergeObjs = new LinkedIdentityHashSet(objs);
        // The merge works on a clone, so baseObj itself is never modified; it is deleted and
        // replaced by the clone.
        EgressRoom mergedObj = (EgressRoom)baseObj.clone();

        boolean changed = false;
        boolean mergedAtLeastOneThisPass = true;
        // Repeated passes let a room rejected earlier be accepted once later rooms have grown the
        // clone. Example with rooms offered as C then B, where add accepts C only after B: pass
        // one accepts B, pass two accepts C, and pass three accepts nothing, which ends the loop.
        while(mergedAtLeastOneThisPass)
        {
            mergedAtLeastOneThisPass = false;
            for(Iterator iter = mergeObjs.iterator(); iter.hasNext();)
            {
                EgressRoom obj = (EgressRoom)iter.next();
                boolean canMerge = mergedObj.add(obj);
                if(canMerge)
                {
                    mergedAtLeastOneThisPass = true;
                    iter.remove();
                    deleted.add(obj);
                }
            }
            changed |= mergedAtLeastOneThisPass;
        }
        
        // baseObj and the clone are recorded even when nothing merged; in that case the method
        // returns false and the caller discards both sets.
        deleted.add(baseObj);
        added.add(mergedObj);

        return changed;
    }
}
