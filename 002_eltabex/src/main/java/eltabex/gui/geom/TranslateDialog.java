/*
 * Builds the dialog that moves the selected objects, or moves copies of them, by an X/Y/Z offset
 * typed in the application's length unit. It also shows the selection's bounding box as read-only
 * min/max values. The constructor reads the length unit first, creates every field, stacks the
 * mode panel above the offset/bounds panel, fills in the bounds and only then calls super.init().
 * When the transform is run, taskTransform reads the offset fields at that moment and builds a
 * TranslateTask with the mode and copy count. isIdentityTransform reports a zero offset.
 */
package eltabex.gui.geom;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.tasks.TranslateTask;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.GeomUtil;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitAABox;
import melvotra.units.UnitPoint3D;
import melvotra.util.Task;

/**
 * Dialog for the translation transform.
 */
public class TranslateDialog extends TransformDialog {
  /**
   * Editable offset components, read as numbers in d_lu.
   */
  private guiDoubleField d_x;
  private guiDoubleField d_y;
  private guiDoubleField d_z;

  /**
   * Read-only display of the selection's bounding box, written once by updateSelection.
   */
  private guiDoubleField d_minXField;
  private guiDoubleField d_minYField;
  private guiDoubleField d_minZField;
  private guiDoubleField d_maxXField;
  private guiDoubleField d_maxYField;
  private guiDoubleField d_maxZField;
  /**
   * Length unit read once from the unit system at construction. It is used for the offset label,
   * the offset values and the bounds display, so all three agree.
   */
  private final Unit d_lu;

  public TranslateDialog(PyroMod mediator,
                         Collection<? extends IGeomSrc> objs)
  {
    super(Intl.__("Translate"), mediator, objs, true, true);

    // This must run before getPanel and updateSelection, since both read d_lu.
    UnitSystem us = ((EltaBex)Application.getApp()).getUnitSystem();
    d_lu = us.getLengthUnit();

    d_x = new guiDoubleField();
    d_y = new guiDoubleField();
    d_z = new guiDoubleField();
    d_minXField = new guiDoubleField();
    d_minYField = new guiDoubleField();
    d_minZField = new guiDoubleField();
    d_maxXField = new guiDoubleField();
    d_maxYField = new guiDoubleField();
    d_maxZField = new guiDoubleField();
    // The bounds are output only, so the user cannot edit them.
    d_minXField.setEditable(false);
    d_minYField.setEditable(false);
    d_minZField.setEditable(false);
    d_maxXField.setEditable(false);
    d_maxYField.setEditable(false);
    d_maxZField.setEditable(false);
    // Don't want keyboard focus for the output fields.
    d_minXField.setFocusable(false);
    d_minYField.setFocusable(false);
    d_minZField.setFocusable(false);
    d_maxXField.setFocusable(false);
    d_maxYField.setFocusable(false);
    d_maxZField.setFocusable(false);
    
    Container dlgPane = getDialogPane();
    dlgPane.setLayout(new GridBagLayout());
    int row = 0;

    // Row 0 holds the mode panel supplied by the base dialog, and row 1 holds this dialog's offset
    // and bounds panel.
    GridBagUtil.add(dlgPane, getModePanel(),
                    0, row,
                    1, 1,
                    0, 0, 6, 0,
                    GridBagConstraints.HORIZONTAL,
                    1.0, 0.0,
                    GridBagConstraints.WEST);
    ++row;
                    
    GridBagUtil.add(dlgPane, getPanel(),
                    0, row,
                    1, 1,
                    0, 0, 6, 0,
                    GridBagConstraints.HORIZONTAL,
                    1.0, 0.0,
                    GridBagConstraints.WEST);

    // The bounds are filled before super.init() so the fields already hold values by then.
    updateSelection(objs);
    super.init();
  }

  /**
   * Gives the description for the task, which depends on whether copy mode is selected.
   */
  protected String getTaskDesc() {
    // Mode 1 is copy mode.
    return (getMode() == TranslateTask.MODE_COPY) ? Intl.__("Copy/Move Objects") :
      Intl.__("Move Objects");
  }

  /**
   * Lays out a grid with a label in column 0 and X, Y, Z in columns 1 to 3: a title, axis headers,
   * the offset row, a second title, then the Min and Max rows.
   */
  private guiPanel getPanel() {
    int row = 0;
    guiPanel p = new guiPanel(new GridBagLayout());

    // Translate coordinates:
    TitleSeparator ts = new TitleSeparator(Intl.__("Translate"));
    // A span of 99 columns is larger than the four columns used, so the title stretches across the
    // whole row.
    GridBagUtil.add(p, ts,
                    0, row,
                    99, 1, // full width
                    0, 0, 0, 0,
                    GridBagConstraints.HORIZONTAL,
                    1.0, 0.0,
                    GridBagConstraints.WEST);
    ++row;

    GridBagUtil.add(p, new guiLabel("X"),
                    1, row,
                    1, 1,
                    0, 0, 6, 12,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.CENTER);
    
    GridBagUtil.add(p, new guiLabel("Y"),
                    2, row,
                    1, 1,
                    0, 0, 6, 12,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.CENTER);
    
    GridBagUtil.add(p, new guiLabel("Z"),
                    3, row,
                    1, 1,
                    0, 0, 6, 0,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.CENTER);
    ++row;

    // Offset row:
    GridBagUtil.add(p,
                    new guiLabel(Intl.__("Offset") + " (" + d_lu.toString() + "): "),
                    0, row,
                    1, 1,
                    0, 0, 6, 12,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.WEST);
    
    GridBagUtil.add(p, d_x,
                    1, row,
                    1, 1,
                    0, 0, 6, 6,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.WEST);
    
    GridBagUtil.add(p, d_y,
                    2, row,
                    1, 1,
                    0, 0, 6, 6,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.WEST);

    GridBagUtil.add( p, d_z, 
                     3, row,
                     1, 1,
                     0, 0, 6, 6,
                     GridBagConstraints.NONE,
                     0, 0,
                     GridBagConstraints.WEST);
    ++row;

    // Add the titled separator for the selection bounds:
    ts = new TitleSeparator(Intl.__("Selected Border"));
    GridBagUtil.add(p, ts,
                    0, row,
                    40, 1,
                    6, 0, 6, 12,
                    GridBagConstraints.HORIZONTAL,
                    0.0, 0.0,
                    GridBagConstraints.WEST);
    ++row;
    
    GridBagUtil.add(p, new guiLabel(Intl.__("Min") + ": "),
                    0, row,
                    1, 1,
                    0, 0, 6, 12,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.WEST);
    
    GridBagUtil.add( p, d_minXField,
                     1, row,
                     1, 1,
                     0, 0, 6, 12,
                     GridBagConstraints.NONE,
                     0, 0,
                     GridBagConstraints.WEST);
    
    GridBagUtil.add(p, d_minYField,
                    2, row,
                    1, 1,
                    0, 0, 6, 12,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.WEST);
    
    GridBagUtil.add(p, d_minZField,
                    3, row,
                    1, 1,
                    0, 0, 6, 12,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.WEST);
    ++row;
    
    GridBagUtil.add(p, new guiLabel(Intl.__("Max") + ": "),
                    0, row,
                    1, 1,
                    0, 0, 0, 12,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.WEST);
    
    
    GridBagUtil.add(p, d_maxXField,
                    1, row,
                    1, 1,
                    0, 0, 6, 0,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.WEST);
    
    GridBagUtil.add(p, d_maxYField,
                    2, row,
                    1, 1,
                    0, 0, 6, 0,
                    GridBagConstraints.NONE,
                    0, 0,
                    GridBagConstraints.WEST);

    // This last cell has both weights set to 1.0, so it takes any spare space and the rest of the
    // grid stays packed.
    GridBagUtil.add(p, d_maxZField,
                    3, row,
                    1, 1,
                    0, 0, 6, 0,
                    GridBagConstraints.NONE,
                    1.0, 1.0,
                    GridBagConstraints.WEST);

    return p;
  }

  /**
   * Each offset field must hold a Double. The values are unboxed and tagged with d_lu, so entering
   * 1, 0, 2 gives the point (1, 0, 2) in that unit.
   */
  private UnitPoint3D getOffset() {
    return new UnitPoint3D(((Double)d_x.getValue()).doubleValue(),
                           ((Double)d_y.getValue()).doubleValue(),
                           ((Double)d_z.getValue()).doubleValue(),
                           d_lu);
  }

  /**
   * Bounds come from GeomUtil for the whole collection. The min and max corners are converted into
   * d_lu before display, so they match the offset's unit.
   */
  private void updateSelection(Collection<? extends IGeomSrc> selectedObjects) {
    // Update the bounding box fields with the given selection's extremes.
    UnitAABox bb = GeomUtil.getUnitBounds(selectedObjects);
    // Load the bounds into the field
    UnitPoint3D min = bb.getMin();
    UnitPoint3D max = bb.getMax();
    d_minXField.setValue(min.x(d_lu));
    d_minYField.setValue(min.y(d_lu));
    d_minZField.setValue(min.z(d_lu));
    d_maxXField.setValue(max.x(d_lu));
    d_maxYField.setValue(max.y(d_lu));
    d_maxZField.setValue(max.z(d_lu));
  }

  protected boolean isIdentityTransform() {
    // Compares against a zero point in the same unit. An offset of 0, 0, 0 counts as the identity,
    // and any nonzero component does not.
    return getOffset().equals(new UnitPoint3D(0.0,0.0,0.0, d_lu));
  }

  /**
   * The offset is read when the task is built, so later edits to the fields do not change a task
   * that has already been created.
   */
  protected Task taskTransform(Collection<? extends IGeomSrc> objs) {
    return new TranslateTask(getMediator(),
                             objs,
                             getMode(),
                             getNumCopies(),
                             getOffset());
  }
}
