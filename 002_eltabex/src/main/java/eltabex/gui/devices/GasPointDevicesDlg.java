/*
 * Provides a dialog for gas-phase point measuring devices, built from a data panel, an alarm panel
 * and a free point location panel. The data panel's quantity combo drives two listeners: one shows
 * the thermocouple properties panel only when the thermocouple quantity is chosen, and the other
 * points the alarm panel at the chosen quantity. Saving with no device creates either a
 * Thermocouple or a plain GasPointMeasurer, depending on that choice. Saving an existing device
 * renames it through the device manager and updates it in place. specializeToType locks the dialog
 * to one quantity.
 */
package eltabex.gui.devices;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JFrame;
import javax.swing.JSeparator;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.gui.comboboxes.MeasurementComboBox;
import eltabex.gui.geom.FreePointLocPanel;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

public class GasPointDevicesDlg extends AMsrDeviceDlg<GasPointMeasurer>
{

    private final AlarmInfoPanel d_alarmPanel;
    private final GasPointDeviceDataPanel d_dataPanel;
    private FreePointLocPanel d_pointLocPanel;

    public GasPointDevicesDlg(JFrame owner, PyroMod pyMod)
    {
        super(owner, Intl.__("Gas-phase Device"), pyMod,
              Intl.__("Device Name"), Intl.__("GAS"));

        d_dataPanel = new GasPointDeviceDataPanel(pyMod);
        d_pointLocPanel = new FreePointLocPanel();
        // The alarm panel is built after the data panel because it reads the combo's initial
        // selection.
        d_alarmPanel = new AlarmInfoPanel((Measurement) d_dataPanel.d_measCombo.getSelectedItem());
        // This listener is separate from the data panel's own listener that toggles the
        // thermocouple panel, and both fire on each change.
        d_dataPanel.d_measCombo.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // Keep the alarm panel in step with the chosen quantity.
                d_alarmPanel.setCurrentMsr(
                        (Measurement) d_dataPanel.d_measCombo.getSelectedItem());
            }
        });

        guiPanel panel = getDialogPane();
        int row = 0;
        GridBagUtil.add(panel, d_dataPanel,
                        0, ++row, 3, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0,
                        GridBagConstraints.WEST);
        GridBagUtil.add(panel, new JSeparator(),
                        0, ++row, 3, 1, 6, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                        GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_alarmPanel,
                        0, ++row, 3, 1, 0, 0, 12, 0, GridBagConstraints.NONE, 0.0, 0.0,
                        GridBagConstraints.WEST);
        GridBagUtil.add(panel, new JSeparator(),
                        0, ++row, 3, 1, 6, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                        GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_pointLocPanel,
                        0, ++row, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0,
                        GridBagConstraints.WEST);
        GridBagUtil.addGlue(panel);

        // Reserve room for the thermocouple panel when it is shown.
        Dimension dim = panel.getPreferredSize();
        // GridBagLayout leaves hidden components out of the preferred size. While the thermocouple
        // panel is hidden, the pane would otherwise be too short to show it later, so its extra
        // height is added once, here.
        dim.height += d_dataPanel.getExtraHeight();
        panel.setPreferredSize(dim);
    }

    /**
     * Selecting the quantity fires the combo listeners only if the selection actually changes, so
     * the alarm panel is also updated explicitly. The data panel disables the combo so the
     * quantity stays fixed.
     */
    public void specializeToType(final String title, final String defaultName,
                                 Measurement type)
    {
        this.setTitle(title);
        this.setDefaultName(defaultName);
        this.d_dataPanel.specializeToType(type);
        this.d_alarmPanel.setCurrentMsr(type);
    }

    public void load(GasPointMeasurer gpm)
    {
        // The location is loaded first, then the data panel, then the alarm panel, which receives
        // the device's own quantity.
        super.load(gpm);
        d_pointLocPanel.load(gpm.getLocation());
        d_dataPanel.load(gpm);
        d_alarmPanel.load(gpm.getMeasurement(), gpm.getMsrInfo().getAlarmInfo());
    }

    public GasPointMeasurer save(GasPointMeasurer msr)
    {
        // super.save is not called here. The data panel does the renaming and returns either the
        // given device or a new one, which then receives the alarm settings.
        msr = d_dataPanel.save(msr, this.getDevcName(),
                               d_pointLocPanel.getFreePointLoc());
        msr.getMsrInfo().setAlarmInfo(d_alarmPanel.save());
        return msr;
    }

    @Override
    protected Measurement getNewMsr()
    {
        return (Measurement) d_dataPanel.d_measCombo.getSelectedItem();
    }

    private static class ThermocoupleProps extends guiPanel
    {
        /**
         * The unit system is captured once, when the panel is created, so later changes to the
         * application's unit system do not reach this field's unit.
         */
        private final UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
        private guiConstUnitDoubleField d_beadDiam;
        private guiDoubleField d_emissivity;

        public ThermocoupleProps()
        {
            // Get initial values from thermocouple default object.
            guiLabel beadDiamLab = new guiLabel(Intl.__("Bead Diameter") + ":");
            // The bead diameter field is fixed to the micro-prefixed length unit of that unit
            // system. Its default value comes from a throwaway Thermocouple instance.
            d_beadDiam = new guiConstUnitDoubleField(SI.MICRO(d_currentUS.getLengthUnit()),
                    (new Thermocouple("", null)).getBeadDiameter());
            // Shows the field's unit text beside the value.
            guiLabel beadDiamUnitLab = new guiLabel(
                    d_beadDiam.getUnit().toString());
            guiLabel emissivityLab = new guiLabel(Intl.__("Emissivity") + ":");
            // A second throwaway Thermocouple supplies the default emissivity.
            d_emissivity = new guiDoubleField((new Thermocouple("", null)).getEmissivity());

            this.setLayout(new GridBagLayout());
            GridBagUtil.add(this, beadDiamLab,
                            0, 0, 1, 1, 0, 0, 6, 19, GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_beadDiam,
                            1, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, beadDiamUnitLab,
                            2, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);

            GridBagUtil.add(this, emissivityLab,
                            0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_emissivity,
                            1, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
        }

        public void setBeadDiam(UnitDouble diam)
        {
            d_beadDiam.setValue(diam);
        }

        public UnitDouble getBeadDiam()
        {
            // The cast expects the field to hold a UnitDouble in the micro-length unit set at
            // construction.
            return (UnitDouble) d_beadDiam.getValue();
        }

        public void setEmissivity(double emissivity)
        {
            d_emissivity.setValue(emissivity);
        }

        public double getEmissivity()
        {
            // Unboxes the field's Double value to a primitive.
            return (Double) d_emissivity.getValue();
        }
    }

    public static class GasPointDeviceDataPanel extends guiPanel
    {
        /**
         * The device manager is used only by save, to rename an existing device.
         */
        private final DeviceManager d_mgr;
        private final guiComboBox<Measurement> d_measCombo;
        private final ThermocoupleProps d_thermocouplePanel;

        public GasPointDeviceDataPanel(PyroMod pyMod)
        {
            this.d_mgr = pyMod.getDevices();
            this.setLayout(new GridBagLayout());

            guiLabel quantLab = new guiLabel(
                    Intl.__("Quantity") + ":");
            d_measCombo = new MeasurementComboBox(
                    pyMod.getMeasurements(),
                    GasPointMeasurer.getOutputType(),
                    new int[]
                    { GasPointMeasurer.getQuantityType() });
            d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());

            d_thermocouplePanel = new ThermocoupleProps();

            // Item events fire for both the deselected and the selected item, so this runs twice
            // per change. The result depends only on the current selection, so the repeat does no
            // harm.
            d_measCombo.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    updateCardSelect();
                }
            });

            GridBagUtil.add(this, quantLab,
                            0, 1, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_measCombo,
                            1, 1, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_thermocouplePanel,
                            0, 2, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);

            // Sets the initial visibility to match the combo's first selection.
            updateCardSelect();
        }

        final void updateCardSelect()
        {
            // Compares against the shared THERMOCOUPLE measurement with equals; any other quantity
            // hides the properties panel.
            d_thermocouplePanel.setVisible(
                    ((Measurement) d_measCombo.getSelectedItem()).equals(Measurements.THERMOCOUPLE));
        }

        public void specializeToType(Measurement type)
        {
            // The combo is disabled after the selection is made, so the user cannot pick another
            // quantity. A later load of a non-thermocouple device re-enables it.
            d_measCombo.setSelectedItem(type);
            d_measCombo.setEnabled(false);
        }

        public void load(GasPointMeasurer gpm)
        {
            d_measCombo.setSelectedItem(gpm.getMeasurement());
            // A Thermocouple keeps its quantity fixed, so its bead diameter and emissivity are
            // shown and the combo is locked.
            if (gpm instanceof Thermocouple)
            {
                Thermocouple tc = (Thermocouple) gpm;
                d_thermocouplePanel.setBeadDiam(tc.getBeadDiameter());
                d_thermocouplePanel.setEmissivity(tc.getEmissivity());
                d_measCombo.setEnabled(false);
            }
            else
            {
                // A plain device cannot become a thermocouple, so that choice is removed from the
                // combo before it is re-enabled. The item is not added back by later loads on the
                // same panel.
                d_measCombo.removeItem(Measurements.THERMOCOUPLE);
                d_measCombo.setEnabled(true);
            }
        }

        public GasPointMeasurer save(GasPointMeasurer msr, String name,
                                     FreePointLoc fpl)
        {
            // With no device yet, the selected quantity decides the concrete class. A thermocouple
            // takes its bead diameter and emissivity from the properties panel, a plain device
            // takes the selected quantity, and both take the name and location.
            if (msr == null)
            {
                if (((Measurement) d_measCombo.getSelectedItem()).
                        equals(Measurements.THERMOCOUPLE))
                {
                    return new Thermocouple(name,
                                                d_thermocouplePanel.getBeadDiam(),
                                                d_thermocouplePanel.getEmissivity(),
                                                fpl);
                }
                else
                {
                    return new GasPointMeasurer(name,
                                                    (Measurement) d_measCombo.getSelectedItem(),
                                                    fpl);
                }
            }
            else
            {
                // Renaming goes through the device manager's task, which is run immediately
                // instead of the name being set directly.
                this.d_mgr.taskRename(msr, name).run();
                if (msr instanceof Thermocouple)
                {
                    // This holds because load locks the combo on the thermocouple quantity for
                    // Thermocouple devices.
                    assert (((Measurement) d_measCombo.getSelectedItem()).
                            equals(Measurements.THERMOCOUPLE));
                    Thermocouple tc = (Thermocouple) msr;
                    tc.setBeadDiameter(d_thermocouplePanel.getBeadDiam());
                    tc.setEmissivity(d_thermocouplePanel.getEmissivity());
                }
                else
                {
                	// Non-thermocouple devices may change quantity. The unit is looked up in the
                	// current unit system for the new quantity's unit type.
                	Measurement newMsr = (Measurement) d_measCombo.getSelectedItem();
                	UnitSystem us = EltaBex.getApp_2().getUnitSystem();
                    Unit newUnit = us.getUnit(newMsr.getUnitType());
                    msr.setMeasurement(newMsr, newUnit); 
                }
                // The location is written on both branches, and the same object is returned.
                msr.setLocation(fpl);
                return msr;
            }
        }

        /* Extra height needed to show the thermocouple panel. */
        public int getExtraHeight()
        {
            // Adds 10 pixels to the properties panel's preferred height. The dialog constructor
            // reads this before the panel is ever shown.
            return d_thermocouplePanel.getPreferredSize().height + 10;
        }
    }
}
