/*
 * Replaces the selection with every egress component reachable by following component-to-component
 * connections from the selected ones. The action is enabled only while the deep selection contains
 * an egress component, and the traversal is static so other code can reuse it.
 */
package merlin.actions;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IEgressComp;
import merlin.data.IEgressObj;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;

/**
 * Selects all the connected {@link IEgressComp}s.
 *
 */
public class SelectConnectedComps extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SelectConnectedComps(), Intl.__("Select Connected Components"));

    /**
     * Registers for selection changes of IEgressComp. Calling update(null) sets the enabled state
     * before any event arrives.
     */
    public SelectConnectedComps()
    {
        SelectionObserver.add(this, IEgressComp.class);
        update(null);
    }

    public void update(Events events)
    {
        MerlinData data = MerlinApp.getApp().getData();
        setEnabled(!data.selection.isDeepEmpty(IEgressComp.class));
    }

    @Override public void run(MerlinApp app, MerlinData data)
    {
        Set c = data.selection.getDeepSelected(IEgressComp.class);

        Set connectedComps = getConnectedComps(data, c);

        data.selection.clear();
        data.selection.selectAll(connectedComps);
    }

    /** Return the connected comps given a set of start comps */
    public static Set<IEgressComp> getConnectedComps(MerlinData data, Set<IEgressComp> comps)
    {
        // Breadth-first walk over the connection graph; connections that are not IEgressComp are
        // skipped. For example, with links A-B and B-C and start {A}: A queues B, B queues C (A is
        // already present), and C adds nothing, giving {A, B, C}.
        Set<IEgressComp> connectedComps = new IdentityHashSet();

        List<IEgressComp> tovisit = new LinkedList<IEgressComp>(comps);
        while (!tovisit.isEmpty())
        {
            IEgressComp comp = tovisit.remove(0);

            connectedComps.add(comp);

            // get all connections
            for (IEgressObj conn : comp.getConnections())
            {
                // A component reached from two others before its own visit can be queued twice;
                // adding it to the identity set again changes nothing.
                if ((conn instanceof IEgressComp) && !connectedComps.contains(conn))
                    tovisit.add((IEgressComp) conn);
            }
        }
        return connectedComps;
    }

}
