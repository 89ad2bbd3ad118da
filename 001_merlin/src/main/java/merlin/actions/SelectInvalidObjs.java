/*
 * Selects the invalid objects in the current selection, or among the model's top-level children
 * when nothing is selected. The search descends into invalid composites so that only their invalid
 * leaves get selected. The same validity test drives the enabled state, which is refreshed on any
 * selection change.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Selects all objects that are marked as invalid
 */
public class SelectInvalidObjs extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SelectInvalidObjs(), Intl.__("Select Invalid Objects"));

    public SelectInvalidObjs()
    {
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    /**
     * Objects that are not ICompElement always count as valid. An element is valid only if its
     * VALID property is the NOT_SUPPORTED marker or Boolean true; null, false or any other value
     * counts as invalid.
     */
    private static boolean isValid(MerlinData data, Object o)
    {
        if (!(o instanceof ICompElement))
            return true;

        final Object o1 = ((ICompElement)o).getProperty(MerlinData.VALID);
        return (o1 == Composite.NOT_SUPPORTED) || ((o1 instanceof Boolean) && ((Boolean)o1).booleanValue());
    }

    /**
     * Enabled when at least one object being examined is invalid; each loop stops at the first
     * invalid object.
     */
    public void update(Events events)
    {
        MerlinData data = MerlinApp.getApp().getData();

        if (data.selection.isEmpty())
        {
            boolean gut = true;
            Iterator i = data.hierarchy.getChildren(data).iterator();
            while (i.hasNext() && gut)
                gut = isValid(data, i.next());

            setEnabled(! gut);
        }
        else
        {
            boolean gut = true;
            Iterator i = data.selection.getSelected(Object.class).iterator();
            while (i.hasNext() && gut)
                gut = isValid(data, i.next());

            setEnabled(! gut);
        }
    }

    /**
     * Invalid leaves are collected under a read lock and the selection is changed under a separate
     * write lock. When nothing invalid is found, the selection is left as it was.
     */
    @Override public void run(MerlinApp app, MerlinData data)
    {
        ArrayList leaves = new ArrayList();

        data.beginRead();
        try
        {
            Set col = data.selection.getSelected(Object.class);
            if (col.isEmpty())
                collectInvalidLeaves(data, data.hierarchy.getChildren(data), leaves);
            else
                collectInvalidLeaves(data, col, leaves);
        }
        finally
        {
            data.endRead();
        }

        if (!leaves.isEmpty())
        {
            data.beginWrite();
            try
            {
                data.selection.clear();
                data.selection.selectAll(leaves);
            }
            finally
            {
                data.endWrite();
            }
        }
    }

    /**
     * Recursion only enters composites that are themselves invalid, and adds their invalid leaves
     * rather than the composite. For example, an invalid group holding valid a and invalid b adds
     * only b; an invalid group with no invalid members adds nothing.
     */
    private static void collectInvalidLeaves(MerlinData data, Collection<?> col, List<Object> outlist)
    {
        Iterator i = col.iterator();
        while (i.hasNext())
        {
            final Object o = i.next();

            if (! isValid(data, o))
            {
                if (o instanceof Composite)
                    collectInvalidLeaves(data, ((Composite) o).getMembers(), outlist);
                else
                    outlist.add(o);
            }
        }
    }
}
