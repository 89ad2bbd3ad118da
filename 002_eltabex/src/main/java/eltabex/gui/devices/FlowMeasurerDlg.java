/*
 * Provides a dialog that creates or edits a flow-measuring device from three stacked panels: a
 * data panel choosing the measured quantity and flow direction, an alarm panel, and a rectangle
 * editor. A listener on the quantity combo keeps the alarm panel tied to whichever quantity is
 * selected. load fills the dialog from an existing device. save either builds a new device from
 * the panels or writes them back into the given one, and on both paths it attaches the alarm
 * settings.
 */
package eltabex.gui.devices;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JFrame;
import javax.swing.JSeparator;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.measure.Measurement;
import eltabex.gui.comboboxes.MeasurementComboBox;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

public class FlowMeasurerDlg extends AMsrDeviceDlg<FlowMeasurer>
{

    private final FlowMeasurerDataPanel d_dataPanel;
    private final AARectangleEditor d_aaRectanglePanel;
    private final AlarmInfoPanel d_alarmPanel;

    public FlowMeasurerDlg(JFrame owner, PyroMod pyMod)
    {
        super(owner, Intl.__("Flow Measuring Device"), pyMod,
              Intl.__("Device Name"), Intl.__("FLOW"));
        d_dataPanel = new FlowMeasurerDataPanel(pyMod);
        d_aaRectanglePanel = new AARectangleEditor(false);
        // The alarm panel starts from the data panel's current quantity, so the data panel must be
        // built before it.
        d_alarmPanel = new AlarmInfoPanel((Measurement) d_dataPanel.d_measCombo.getSelectedItem());
        // Selection changes also reach the alarm panel later, so its quantity follows the combo
        // after construction.
        d_dataPanel.d_measCombo.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // Keep the alarm panel in step with the chosen quantity.
                d_alarmPanel.setCurrentMsr(
                        (Measurement) d_dataPanel.d_measCombo.getSelectedItem());
            }
        });

        // Rows are pre-incremented, so the data panel sits in row 1 and each following component
        // takes the next row. Glue is added only after the last row.
        int row = 0;
        guiPanel panel = getDialogPane();

        GridBagUtil.add(panel, d_dataPanel,
                        0, ++row, 3, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                        GridBagConstraints.WEST);
        GridBagUtil.add(panel, new JSeparator(),
                        0, ++row, 3, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                        GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_alarmPanel,
                        0, ++row, 3, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                        GridBagConstraints.WEST);
        GridBagUtil.add(panel, new JSeparator(),
                        0, ++row, 3, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                        GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_aaRectanglePanel,
                        0, ++row, 3, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                        GridBagConstraints.WEST);
        GridBagUtil.addGlue(panel);
    }

    public void load(FlowMeasurer fm)
    {
        // The base class loads the shared fields first, then each panel is filled from the same
        // device.
        super.load(fm);
        d_dataPanel.load(fm);
        d_aaRectanglePanel.load(fm.getRect());
        d_alarmPanel.load(fm.getMeasurement(), fm.getMsrInfo().getAlarmInfo());
    }

    public FlowMeasurer save(FlowMeasurer msr)
    {
        // A null device means creation. The constructor takes the name, quantity, rectangle and
        // direction directly, so neither super.save nor the data panel's save runs on this path.
        if (msr == null)
        {
            msr = new FlowMeasurer(getDevcName(),
                    d_dataPanel.getMeasurement(),
                    d_aaRectanglePanel.saveData(),
                    d_dataPanel.getFlowDir());
        }
        else
        {
            // For an existing device, the base class writes the shared fields. The data panel then
            // writes the quantity, unit and direction, and the rectangle is written last.
            super.save(msr);
            d_dataPanel.save(msr);
            msr.setRect(d_aaRectanglePanel.saveData());
        }
        // Alarm settings are applied on both paths, once the device object exists.
        msr.getMsrInfo().setAlarmInfo(d_alarmPanel.save());
        return msr;
    }

    @Override
    protected Measurement getNewMsr()
    {
        // Returns the quantity currently chosen in the combo, which can differ from the device's
        // stored one until save runs.
        return d_dataPanel.getMeasurement();
    }

    public static class FlowMeasurerDataPanel extends guiPanel
    {
        private final PyroMod d_domain;
        private final guiComboBox<Measurement> d_measCombo;
        private final guiComboBox<String> d_directionCombo;

        /**
         * The labels are translated, so the combo's selection index, not its text, carries the
         * direction.
         */
        private final String d_bothID = Intl.__("Both");
        private final String d_negID = Intl.__("Negative");
        private final String d_posID = Intl.__("Positive");

        public FlowMeasurerDataPanel(PyroMod pyMod)
        {
            setLayout(new GridBagLayout());

            d_domain = pyMod;

            guiLabel quantLab = new guiLabel(Intl.__("Quantity") + ":");
            d_measCombo = new MeasurementComboBox(pyMod.getMeasurements(),
                                               FlowMeasurer.getOutputType(),
                                               new int[]
                                               { FlowMeasurer.
                                                       getQuantityType() });
            // GridBagLayout falls back to a component's minimum size when space is short. Pinning
            // the minimum to the preferred size keeps the combo from being squeezed.
            d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());

            // The item order fixes the direction codes: index 0 is Positive, 1 is Negative and 2
            // is Both. load selects by that index and save and getFlowDir return it, so reordering
            // the array changes what every device shows and stores.
            d_directionCombo = new guiComboBox(new Object[]
                    { d_posID, d_negID, d_bothID });
            d_directionCombo.setMinimumSize(d_directionCombo.getPreferredSize());
            // New devices default to index 2, Both.
            d_directionCombo.setSelectedIndex(2);
            guiLabel dirLab = new guiLabel(Intl.__("Flow Direction") + ":");

            GridBagUtil.add(this, quantLab,
                            0, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_measCombo,
                            1, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);

            GridBagUtil.add(this, dirLab,
                            0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_directionCombo,
                            1, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                            GridBagConstraints.WEST);
        }

        public void load(FlowMeasurer fm)
        {
            d_measCombo.setSelectedItem(fm.getMeasurement());
            // The quantity combo is re-enabled on each load.
            d_measCombo.setEnabled(true);
            d_directionCombo.setSelectedIndex(fm.getFlowDir());
        }

        public void save(FlowMeasurer fm) {
            // Looks up the unit for the chosen quantity's unit type in the application's current
            // unit system and stores the quantity and unit together. The direction is then stored
            // as the combo index.
            Measurement newMsr = (Measurement) d_measCombo.getSelectedItem();
        	UnitSystem us = EltaBex.getApp_2().getUnitSystem();
            Unit newUnit = us.getUnit(newMsr.getUnitType());
            fm.setMeasurement(newMsr, newUnit);
            fm.setFlowDir(d_directionCombo.getSelectedIndex());
        }

        public Measurement getMeasurement() {
        	return (Measurement) d_measCombo.getSelectedItem();
        }
        
        public int getFlowDir()
        {
            return d_directionCombo.getSelectedIndex();
        }
    }

}
