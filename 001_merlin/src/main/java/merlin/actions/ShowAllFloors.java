/*
 * Makes every floor visible in one undoable step under the write lock. The action defines no
 * enabled-state logic of its own.
 */
package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Floor;
import merlin.data.MerlinData;

/**
 * Shows All Floors
 */
public class ShowAllFloors extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new ShowAllFloors(), Intl.__("Show All Floors"));

    public ShowAllFloors()
    {
    }

    @Override public void run(MerlinApp app, MerlinData data)
    {
        data.beginWrite();
        try
        {
            Undo.begin(Intl.__("Show All Floors"));
            // Only the members of type Floor are passed, together with an empty second collection
            // and the flag true.
            Visibility.setVisibility(data, data.floors.getMembers(Floor.class), Collections.EMPTY_LIST, true);
            Undo.end(data);
        }
        finally
        {
            data.endWrite();
        }
    }
}
