/*
 * Makes the agents, floors and scene geometry composites visible in one undoable step under the
 * write lock.
 */
package merlin.actions;

import java.util.Arrays;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

/**
 * Shows All components
 */
public class ShowAll extends AVisibilityAction
{
    public static final UIHook UI_HOOK = new UIHook(new ShowAll(), Intl.__("Show All"));

    public ShowAll()
    {
        super(true);
    }

    @Override public void run(MerlinApp app, MerlinData data)
    {
        data.beginWrite();
        try
        {
            Undo.begin(Intl.__("Show All"));
            // All three top-level composites are passed with an empty second collection and the
            // flag true.
            Visibility.setVisibility(data, Arrays.asList(new Composite[] { data.agents, data.floors, data.sceneGeom }), Collections.EMPTY_SET, true);
            Undo.end(data);
        }
        finally
        {
            data.endWrite();
        }
    }
}
