/*
 * Changes a floor's working geometry group and records an undo op that swaps the groups back. The
 * op stores both groups, and its reverse is the same op with old and new exchanged.
 */
package merlin.actions;

import merlin.data.Floor;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

public class SetWorkingGroup
{
    public static void setWorkingGroup(MerlinData data, Floor floor, GeomComposite group)
    {
        // The current group is read before perform, so the reverse op restores the group that was
        // in place before this call.
        ChangeWorkingGroupOp op = new ChangeWorkingGroupOp(floor, floor.getWorkingGeomGroup(), group);
        op.perform(data.selection);
        Undo.insertEntry(data, op.getReverseOp());
    }

    private static class ChangeWorkingGroupOp implements Undo.UndoOp
    {
        private final Floor floor;
        private final GeomComposite oldGroup;
        private final GeomComposite newGroup;

        public ChangeWorkingGroupOp(Floor floor, GeomComposite oldGroup, GeomComposite newGroup)
        {
            super();
            this.floor = floor;
            this.oldGroup = oldGroup;
            this.newGroup = newGroup;
        }

        /**
         * Reversing swaps the old and new groups; reversing the result again gives back the
         * original change.
         */
        public Undo.UndoOp getReverseOp()
        {
            return new ChangeWorkingGroupOp(floor, newGroup, oldGroup);
        }

        public void perform(MerlinSelectionModel selection)
        {
            floor.setWorkingGeomGroup(newGroup);
        }

    }
}
