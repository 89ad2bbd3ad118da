/*
 * Edits an AttachedPointLoc in three rows: a location point, a face-normal vector typed as three
 * plain numbers, and a rotation angle in degrees. load copies each part of an AttachedPointLoc
 * into its field, and getAttachedPointLoc builds a new one from whatever the fields hold. The
 * constructor ends by loading a default AttachedPointLoc, so the fields start from that object's
 * values.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class AttachedPointLocPanel extends guiPanel {

   private final UnitSystem  d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

   private Point3DPanel      d_locPanel;

   /**
    * The unit is fixed to degrees, and the rotation value is read back as a UnitDouble in that
    * unit.
    */
   private guiConstUnitDoubleField d_rotation;

   /**
    * The normal components carry no unit, so plain double fields are used.
    */
   private guiDoubleField    d_xOrien;
   private guiDoubleField    d_yOrien;
   private guiDoubleField    d_zOrien;

   public AttachedPointLocPanel() {
      setLayout(new GridBagLayout());

      // Row counter: the location takes row 0 and the normal row 1, and the rotation row ends up
      // on row 2.
      int row = 0;

      guiLabel orientationLab = new guiLabel(Intl.__("Normal of Solid"));
      guiLabel rotationLab = new guiLabel(Intl.__("Rotation") + ":");
      // The unit label below is taken from the field itself, so it always names the unit the field
      // uses.
      d_rotation = new guiConstUnitDoubleField(NonSI.DEGREE_ANGLE);
      guiLabel rotationUnitLab = new guiLabel(d_rotation.getUnit()
                                                    .toString());
      d_locPanel = new Point3DPanel(Intl.__("Location"));

      guiLabel xOrienLab = new guiLabel(Intl.__("X") + ":");
      guiLabel yOrienLab = new guiLabel(Intl.__("Y") + ":");
      guiLabel zOrienLab = new guiLabel(Intl.__("Z") + ":");
      d_xOrien = new guiDoubleField();
      d_yOrien = new guiDoubleField();
      d_zOrien = new guiDoubleField();

      // Point3DPanel places its own components starting at column 0 of this panel's grid, and the
      // post-increment moves the next row below them.
      d_locPanel.addToPanel(this, 0, row++);
      GridBagUtil.add(this,
                      orientationLab,
                      0,
                      row,
                      1,
                      1,
                      0,
                      0,
                      6,
                      12,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(this,
                      xOrienLab,
                      1,
                      row,
                      1,
                      1,
                      0,
                      0,
                      6,
                      12,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(this,
                      d_xOrien,
                      2,
                      row,
                      1,
                      1,
                      0,
                      0,
                      6,
                      12,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(this,
                      yOrienLab,
                      3,
                      row,
                      1,
                      1,
                      0,
                      0,
                      6,
                      12,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(this,
                      d_yOrien,
                      4,
                      row,
                      1,
                      1,
                      0,
                      0,
                      6,
                      12,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(this,
                      zOrienLab,
                      5,
                      row,
                      1,
                      1,
                      0,
                      0,
                      6,
                      12,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      // The post-increment on the last normal field ends the normal row, so the rotation widgets
      // go on the following row.
      GridBagUtil.add(this,
                      d_zOrien,
                      6,
                      row++,
                      1,
                      1,
                      0,
                      0,
                      6,
                      0,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(this,
                      rotationLab,
                      0,
                      row,
                      1,
                      1,
                      0,
                      0,
                      6,
                      12,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(this,
                      d_rotation,
                      2,
                      row,
                      1,
                      1,
                      0,
                      0,
                      6,
                      12,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(this,
                      rotationUnitLab,
                      3,
                      row,
                      1,
                      1,
                      0,
                      0,
                      6,
                      12,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);

      // Gives every field a starting value before the panel is shown.
      load(new AttachedPointLoc());
   }

   public void load(AttachedPointLoc fpl) {
      // The location goes to the point panel; the three normal components and the rotation go to
      // their own fields.
      d_locPanel.load(fpl.d_location);
      d_xOrien.setValue(fpl.d_faceNormal.x);
      d_yOrien.setValue(fpl.d_faceNormal.y);
      d_zOrien.setValue(fpl.d_faceNormal.z);
      d_rotation.setValue(fpl.d_rotation);
   }

   /**
    * Builds a new AttachedPointLoc from the current field contents each time it is called.
    */
   public AttachedPointLoc getAttachedPointLoc() {
      UnitPoint3D p3d = d_locPanel.save();
      // Each field value is cast to Double and unboxed, and the vector is taken as typed, without
      // normalising it here.
      Vector3d v3d = new Vector3d(((Double) d_xOrien.getValue()).doubleValue(),
                                  ((Double) d_yOrien.getValue()).doubleValue(),
                                  ((Double) d_zOrien.getValue()).doubleValue());
      return new AttachedPointLoc(p3d, v3d, (UnitDouble) d_rotation.getValue());
   }
}
