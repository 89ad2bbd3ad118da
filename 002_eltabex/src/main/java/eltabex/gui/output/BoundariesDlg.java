/*
 * Edits the boundary output settings: the superclass handles the measurement selection, and this
 * class adds a characteristic velocity used for the pressure coefficient and a temperature used
 * for gauge heat flux. The constructor builds each extra value as a label, a unit-aware field and
 * a unit label. It groups each set so it can be shown or hidden as one, then loads values from the
 * model's boundary output. updateSelection shows a group only while its measurement is selected,
 * and saveValues copies a field back only when its measurement is in the saved set.
 */
package eltabex.gui.output;

import java.awt.Component;
import java.awt.GridBagConstraints;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.Boundaries;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.ComponentGroup;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/**
 * Dialog for editing Boundary output.
 */
public class BoundariesDlg extends MeasurementSetDialog {
  /**
   * The model's boundary output object; it is handed to the superclass and also read and written
   * directly here.
   */
  private final Boundaries d_boundaries;
  private final guiConstUnitDoubleField d_charVelFld; // Characteristic velocity for press coeff
  private final guiConstUnitDoubleField d_gaugeTempFld; // Gauge temp for gauge heat flux
  private final ComponentGroup d_charVelGroup;
  private final ComponentGroup d_gaugeTempGroup;

  /**
   * @param owner owner frame
   */
  public BoundariesDlg(JFrame owner, PyroMod model) {
    super(owner, Intl.__("Animated Boundary Quantities"), model.getMeasurements(),
          model.getBoundaryOutput(), Integer.MAX_VALUE,
          "Dialog.size.x.bndf", "Dialog.size.y.bndf");
    d_boundaries = model.getBoundaryOutput();

    UnitSystem us = EltaBex.getApp_2().getUnitSystem();

    // Both fields use the application's current unit system, so values display in its velocity and
    // temperature units.
    d_charVelFld = new guiConstUnitDoubleField(us.getVelocityUnit());
    d_gaugeTempFld = new guiConstUnitDoubleField(us.getTempUnit());
    d_gaugeTempFld.aliasValue(null, new String[] {"TMPA", ""});

    // Labels
    guiLabel charVelLbl = new guiLabel(Intl.__("Characteristic Velocity for Pressure Coefficient:"));
    guiLabel charVelUnitLbl = new guiLabel(us.getVelocityUnit().toString());

    guiLabel gaugeTempLbl = new guiLabel(Intl.__("Temperature for Measuring Gauge Heat Flux:"));
    guiLabel gaugeTempUnitLbl = new guiLabel(us.getTempUnit().toString());

    // Lay out controls
    guiPanel panel = getDialogPane();
    // Rows start at 50 so these two rows sort after any rows the superclass placed at lower gridy
    // values; row++ on the last cell of each row advances to the next row.
    int row = 50;
    GridBagUtil.add(panel, charVelLbl, 0, row, 1, 1, 0, 6, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(panel, d_charVelFld, 1, row, 1, 1, 0, 6, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(panel, charVelUnitLbl, 2, row++, 1, 1, 0, 6, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

    GridBagUtil.add(panel, gaugeTempLbl, 0, row, 1, 1, 0, 6, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(panel, d_gaugeTempFld, 1, row, 1, 1, 0, 6, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(panel, gaugeTempUnitLbl, 2, row++, 1, 1, 0, 6, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

    d_charVelGroup = new ComponentGroup( new Component[] {charVelLbl, d_charVelFld, charVelUnitLbl});
    d_gaugeTempGroup = new ComponentGroup( new Component[] {gaugeTempLbl, d_gaugeTempFld, gaugeTempUnitLbl});

    pack();
    // Fixing the minimum at the packed preferred size keeps the dialog from being shrunk below its
    // laid-out contents.
    setMinimumSize(getPreferredSize());
    // Loading runs last because it fills both fields and then calls updateSelection, which needs
    // both groups to exist.
    loadBoundariesValues();
  }

  protected String getTaskDesc() {
    return Intl.__("Save Boundary Quantities");
  }

  protected void updateSelection() {
    d_gaugeTempGroup.setVisible(isMsrSelected(Measurements.GAUGE_HEAT_FLUX));
    d_charVelGroup.setVisible(isMsrSelected(Measurements.PRESSURE_COEFFICIENT));
  }

  /**
   * Load values from the Boundaries object into the GUI.
   */
  public void loadBoundariesValues() {
    // When the pressure coefficient is not selected, the field gets a default of 1.0 in SI
    // velocity units instead of the model's stored value.
    if(d_boundaries.getMeasurements().contains(Measurements.PRESSURE_COEFFICIENT))
      d_charVelFld.setValue(d_boundaries.getPressCoeffCharVel());
    else
      d_charVelFld.setValue(SIUS.newud(1.0, UnitSystem.VELOCITY));

    if(d_boundaries.getMeasurements().contains(Measurements.GAUGE_HEAT_FLUX))
      d_gaugeTempFld.setValue(d_boundaries.getGaugeTemperature());
    else
      d_gaugeTempFld.setValue(null);

    updateSelection();
  }

  /**
   * Saves the GUI values to d_boundaries without validation.
   */
  public void saveValues() {
    // The superclass save runs first, so the checks below test the measurement set as it stands
    // after that save.
    super.saveValues();
    if(d_boundaries.getMeasurements().contains(Measurements.PRESSURE_COEFFICIENT))
      d_boundaries.setPressCoeffCharVel((UnitDouble)d_charVelFld.getValue());

    if(d_boundaries.getMeasurements().contains(Measurements.GAUGE_HEAT_FLUX))
      d_boundaries.setGaugeTemperature((UnitDouble)d_gaugeTempFld.getValue());
  }
}
