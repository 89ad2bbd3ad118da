/*
 * Replaces the selection with the occupants of the occupiable objects in the deep selection. The
 * action is enabled only while that deep selection holds an IEgressOccupiable.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.EgressAgent;
import merlin.data.IEgressOccupiable;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Selects all the occupants of the selected {@link IEgressOccupiable}s.
 *
 */
public class SelectOccupants extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SelectOccupants(), Intl.__("Select Occupants"));

    public SelectOccupants()
    {
        SelectionObserver.add(this, IEgressOccupiable.class);
        update(null);
    }

    @Override public void run(MerlinApp app, MerlinData data)
    {
        Set<IEgressOccupiable> selectedOccs = data.selection.getDeepSelected(IEgressOccupiable.class);
        Set agents = getOccupantsInNodes(data, selectedOccs);
        data.selection.clear();
        data.selection.selectAll(agents);
    }

    /**
     * Returns the union of every node's occupants in first-seen order, with duplicates removed by
     * identity; an agent in two of the given nodes appears once. An empty input gives an empty
     * set.
     */
    public static Set<EgressAgent> getOccupantsInNodes(MerlinData data, Set<IEgressOccupiable> occs)
    {
        Set agents = new LinkedIdentityHashSet();

        for (IEgressOccupiable comp : occs)
        {
            Collection occsForComp = comp.getOccupants();
            agents.addAll(occsForComp);
        }
        return agents;
    }

    public void update(Events events)
    {
        MerlinData data = MerlinApp.getApp().getData();
        setEnabled(!data.selection.isDeepEmpty(IEgressOccupiable.class));
    }

}
