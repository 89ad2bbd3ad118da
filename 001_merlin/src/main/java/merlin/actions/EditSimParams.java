package merlin.actions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.gui.MerlinUDF;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/**
 * Edits the simulation parameters of the model. Each row edits one public field of
 * {@link SimParams}: a check box for a flag, a unit field for a quantity, a number field for a
 * plain number.
 */
public class EditSimParams extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new EditSimParams(), Intl.__("Simulation &Parameters..."), null, false, false);

	private static final String[][] ROWS = {
		{ "runTimeMaxFlag", "Limit simulation time" }, { "runTimeMax", "Maximum time:" },
		{ "dtSim", "Time step:" }, { "dtVis", "Results output interval:" }, { "dtStatus", "Status output interval:" },
		{ "dtCSV", "CSV output interval:" }, { "dtSnapshot", "Snapshot interval:" },
		{ "dtSteerUpdate", "Steering update interval:" }, { "reactiveSteering", "Reactive steering" },
		{ "wallSlide", "Slide along walls" }, { "inertia", "Inertia" }, { "handleCollisions", "Collision handling" },
		{ "velFromDensity", "Speed from density" }, { "densityMax", "Maximum density:" },
		{ "useDoorQueues", "Door queues" }, { "doorBoundaryLayer", "Door boundary layer:" },
		{ "doorFlowDensityFlag", "Limit door flow by density" }, { "doorFlowDensityMin", "Door flow minimum density:" },
		{ "doorFlowDensityMax", "Door flow maximum density:" }, { "useHPA", "Hierarchical path planning" },
		{ "maxEdgeLengthFlag", "Limit path edge length" }, { "maxEdgeLength", "Maximum edge length:" },
		{ "minAngle", "Minimum steering angle (rad):" }, { "maxTrimError", "Maximum trim error:" },
		{ "showVis", "Show debug visualization" }, { "printPerformance", "Print performance" } };

	public void run(MerlinApp app, final MerlinData data)
	{
		guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.__("Simulation Parameters"), guiDialog.BUTTON_OK
			| guiDialog.BUTTON_CANCEL);
		guiPanel p = new guiPanel(new GridBagLayout());
		JComponent[] comps = new JComponent[ROWS.length];
		try
		{
			for (int i = 0; i < ROWS.length; i++)
			{
				Object val = SimParams.class.getField(ROWS[i][0]).get(data.simParams);
				String label = Intl.__(ROWS[i][1]);
				if (val instanceof Boolean)
					comps[i] = new guiCheckBox(label, (Boolean) val);
				else
				{
					comps[i] = val instanceof UnitDouble ? new MerlinUDF(((UnitDouble) val).getValueNoUnit(), ((UnitDouble) val)
						.getUnit()) : new guiDoubleField((Double) val);
					GridBagUtil.add(p, new guiLabel(label), 0, i, 1, 1, 0, 0, 4, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
				}
				GridBagUtil.add(p, comps[i], val instanceof Boolean ? 0 : 1, i, val instanceof Boolean ? 2 : 1, 1, 0, 0, 4, 0,
					GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
			}
			dlg.getDialogPane().add(new JScrollPane(p));
			if (dlg.doModal() != guiDialog.BUTTON_OK)
				return;

			final SimParams edited = new SimParams();
			edited.restoreFrom(data.simParams);
			for (int i = 0; i < ROWS.length; i++)
			{
				Field f = SimParams.class.getField(ROWS[i][0]);
				Object v = comps[i] instanceof guiCheckBox ? ((guiCheckBox) comps[i]).isSelected()
					: ((melvotra.gui.guiValueField<?>) comps[i]).getValue();
				// an unreadable entry keeps the old value
				if (v != null)
					f.set(edited, v);
			}
			data.pushWorkerOp(new Runnable()
			{
				public void run()
				{
					data.beginWrite();
					try
					{
						data.simParams.restoreFrom(edited);
						data.getEvents().changed(data.simParams);
					}
					finally
					{
						data.endWrite();
					}
				}
			});
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
