/*
 * Dialog with OK and Cancel buttons for editing the snap-to-grid spacing. The constructor takes
 * the spacing in Geometry.LU and shows it in the application's current length unit, and getSpacing
 * converts the entered value back to Geometry.LU.
 */
package eltabex.mv;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.geom.Geometry;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

public class EditSnapToGridDlg extends guiDialog
  {

  private guiDoubleField d_snapSpacing;

/* -------------------------------------------------------- [ Constructors ] ---- */

  public EditSnapToGridDlg(JFrame parent, double spacing)
    {
    super(parent, Intl.__("Snap-to Grid"), BUTTON_OK | BUTTON_CANCEL);

    Unit u = ((EltaBex)Application.getApp()).getUnitSystem().getLengthUnit();
    // The field shows the value in the user's length unit, not in the internal Geometry.LU.
    double spacingWorld = UnitDouble.convert(spacing, Geometry.LU, u);

    // The value range passed here limits the field to values above zero.
    d_snapSpacing = new guiDoubleField(spacingWorld, DoubleVR.above(0.0,false));

    guiPanel dlgPane = this.getDialogPane();
    dlgPane.setLayout(new GridBagLayout());

    GridBagUtil.add(dlgPane, new guiLabel(Intl.__("Snap Spacing")+" ("+u+"): "), 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(dlgPane, d_snapSpacing, 1, 0, 1, 1, 0, 0, 0, 0);
    }

/* ---------------------------------------------------------- [ Queries ] ---- */

  public double getSpacing()
    {
    Unit u = ((EltaBex)Application.getApp()).getUnitSystem().getLengthUnit();
  System.out.println(UnitDouble.convert((Double)d_snapSpacing.getValue(), u, Geometry.LU));
    // The length unit is looked up again rather than kept from the constructor, so the conversion
    // uses whatever unit is current when the value is read.
    return UnitDouble.convert((Double)d_snapSpacing.getValue(), u, Geometry.LU);
    }


  }
