/*
 * Adds simulated occupants to the selected occupiable spaces. The action is enabled only while
 * such a space is selected. run collects the spaces under a read lock and shows the occupancy
 * dialog. addOccs then places agents with the shared random generator, handles shortfalls in a
 * fixed requested count by offering overlapping placement, applies the chosen exit, and hands the
 * agents to distributeAgents under the write lock.
 */
package merlin.actions;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ConstOccCount;
import merlin.data.EgressAgent;
import merlin.data.EgressDoor;
import merlin.data.IEgressOccupiable;
import merlin.data.MerlinData;
import merlin.data.OccProfile;
import merlin.data.Occupancy;
import merlin.data.OccupancySpec;
import merlin.gui.OccupancyPanel;

import org.jscience.physics.units.SI;

import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class AddOccupants extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new AddOccupants(),
        Intl.__("&Add Occupants...,-,Add occupants to the selected rooms.")
    );

    private Random d_rgen;
    public UnitDouble d_searchTimeout;
    public int d_maxNumTries;

    public AddOccupants()
    {
        // The fixed seed gives the same random sequence each session, and the generator carries on
        // across runs of this instance.
        d_rgen = new Random(0);
        d_searchTimeout = new UnitDouble(.125, SI.SECOND);
        d_maxNumTries = 200;
        // Registers for selection changes involving occupiable spaces. update(null) then sets the
        // initial enabled state.
        SelectionObserver.add(this, IEgressOccupiable.class);
        update(null);
    }
    public void update(Events events)
    {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(IEgressOccupiable.class));
    }
    public void run(final MerlinApp app, final MerlinData data)
    {
        Collection<IEgressOccupiable> spaces = null;
        data.beginRead();
        try
        {
            // The collection is read under the read lock but used after it is released.
            spaces = data.selection.getDeepSelected(IEgressOccupiable.class);
            if (spaces.isEmpty())
            {
                return;
            }
        }
        finally
        {
            data.endRead();
        }
        
        app.beginWaitCursor();
        addOccs(app, data, spaces);
        app.endWaitCursor();
    }

    private void addOccs(final MerlinApp app, final MerlinData data, final Collection<IEgressOccupiable> spaces)
    {
        final OccupancyPanel occPicker = OccupancyPanel.getOccupancyPanel(app, data);
        final guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.__("Add Occupants"), guiDialog.BUTTON_OK | guiDialog.BUTTON_CANCEL);
        dlg.getDialogPane().setLayout(new BorderLayout());
        dlg.getDialogPane().add(occPicker, BorderLayout.CENTER);
        if (dlg.doModal() == guiDialog.BUTTON_OK) // OK
        {
            Collection<EgressAgent> agents = null;
            data.beginRead();
            try
            {
                final OccupancySpec occSpec = occPicker.get();
                final OccProfile profile = occPicker.getProfile();
                // The first pass passes true. The retry below passes false after the user agrees
                // to overlapping placement.
                agents = Occupancy.populate(
                    data, d_rgen, spaces, occSpec, profile,
                    d_searchTimeout,
                    d_maxNumTries,
                    true
                );
                if (occSpec.getOccCount() instanceof ConstOccCount)
                {
                    final int nreq = ((ConstOccCount) occSpec.getOccCount()).count;
                    if (agents.size() < nreq)
                    {
                        // With a constant count, a shortfall prompts only if some agents were
                        // placed or spacing is uniform. For example, 12 placed out of 20 requested
                        // prompts the user.
                        if (agents.size() > 0 || (occSpec.getSpacing() == OccupancySpec.OCCSPAC_UNIFORM))
                        {
                            // Couldn't place all occs in empty config.  Now try to place overlapping.
                            int res = OverlapUtil.promptOverlap(occSpec.getSpacing(), agents.size(), nreq);
                            // 0 repopulates from scratch, while 2 or -1 discard everything. Any
                            // other result keeps the partial placement.
                            if (res == 0)
                            {
                                agents.clear();
                                agents = Occupancy.populate(
                                    data, d_rgen, spaces, occSpec, profile,
                                    d_searchTimeout,
                                    d_maxNumTries,
                                    false
                                );
                                if (agents.size() != nreq)
                                {
                                    OverlapUtil.showOverlapFailure();
                                }
                            }
                            else if (res == 2 || res == -1)
                            {
                                agents.clear();
                            }
                        }
                        else if (agents.size() == 0 && occSpec.getSpacing() == OccupancySpec.OCCSPAC_RANDOM)
                        {
                            OverlapUtil.showNoMoreToPlace();
                        }
                    }
                }
                else
                {
                    // For counts that are not constant, only a completely empty result is
                    // reported.
                    if (agents.isEmpty())
                    {
                        OverlapUtil.showNoMoreToPlace();
                    }
                }
                final EgressDoor exit = occPicker.getExit();
                if (exit != null)
                {
                    for (final EgressAgent agent : agents)
                    {
                        agent.setProperty(EgressAgent.EXIT, exit);
                    }
                }
            }
            finally
            {
                data.endRead();
            }
            // Runs even when agents is empty, taking the write lock only after the read lock is
            // released.
            data.beginWrite();
            try
            {
                Occupancy.distributeAgents(agents, data);
            }
            finally
            {
                data.endWrite();
            }
        }
    }
}
