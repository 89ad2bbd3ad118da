/*
 * Edits an axis-aligned rectangle through an axis combo, a plane-location field and a reused
 * box-bounds editor. The box editor's three min/max pairs are enabled only for the two axes that
 * lie in the chosen plane. Plane codes 0, 1 and 2 equal both the combo index and the byte kept in
 * the rectangle, so selectPlane, validateData, load and save switch on the same values. For
 * collections of geometry objects, rectProp flattens a rectangle into six numbers that load, save
 * and validateData address by index through GeomGuiUtil. load(AARectangle) and saveData() work on
 * a full bounding box instead.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

public class AARectangleEditor extends guiPanel implements IGeomEditor<AARectangle> {
   public static final String FACE_NAME = Intl.__("Face");

   /**
    * Each plane code names the axis held constant, so X_PLANE leaves Y and Z as the editable
    * bounds. NO_PLANE is what the combo listener passes when nothing is selected; it matches no
    * case in selectPlane, so every bound stays disabled.
    */
   public static final int   X_PLANE = 0;

   public static final int   Y_PLANE = 1;

   public static final int   Z_PLANE = 2;

   public static final int   NO_PLANE = 3;

   /**
    * Item positions 0, 1 and 2 double as the plane codes, which lets getSelectedIndex() be used
    * directly as a plane code throughout.
    */
   private guiComboBox<String>  d_planeCombo;

   /**
    * Holds the coordinate along the constant axis, shown in the application's length unit.
    */
   private guiUnitDoubleField d_planeLoc;

   /**
    * Its min and max field arrays are indexed 0 = X, 1 = Y, 2 = Z, as the "Min X"/"Min Y"/"Min Z"
    * labels in validateData confirm.
    */
   private AABoxGeomEditor    d_boxGeomEditor;

   public AARectangleEditor(boolean emptyAllowed) {
      setLayout(new GridBagLayout());

      d_boxGeomEditor = new AABoxGeomEditor(emptyAllowed, true);

      // Create plane selection panel
      guiLabel planeLab = new guiLabel(Intl.__("Plane"));

      // The item listener is attached only after the items exist, so the fields are first brought
      // in line with index 0 by the selectPlane(X_PLANE) call at the end of the constructor.
      d_planeCombo = new guiComboBox(new Object[] {
         " X ",
         " Y ",
         " Z "
      });

      d_planeCombo.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent event) {
            // getSelectedIndex() returns -1 when there is no selection, which falls through to
            // NO_PLANE below.
            int index = d_planeCombo.getSelectedIndex();
            if (index == 0) {
               selectPlane(X_PLANE);
            } else if (index == 1) {
               selectPlane(Y_PLANE);
            } else if (index == 2) {
               selectPlane(Z_PLANE);
            } else {
               selectPlane(NO_PLANE);
            }
         }
      });
      guiLabel equalsLab = new guiLabel("=");
      // Starts at 0 metres converted to the current length unit.
      d_planeLoc = newField(emptyAllowed, 0, SI.METER);

      // Keeps the plane label, combo, "=" and location field together as one component placed on
      // the editor's first row.
      guiPanel holdPanel = new guiPanel(new GridBagLayout());
      GridBagUtil.add(holdPanel,
                      planeLab,
                      0,
                      0,
                      1,
                      1,
                      0,
                      0,
                      0,
                      12,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(holdPanel,
                      d_planeCombo,
                      1,
                      0,
                      1,
                      1,
                      0,
                      0,
                      0,
                      6,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(holdPanel,
                      equalsLab,
                      2,
                      0,
                      1,
                      1,
                      0,
                      0,
                      0,
                      6,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(holdPanel,
                      d_planeLoc,
                      3,
                      0,
                      1,
                      1,
                      0,
                      0,
                      0,
                      0,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);

      GridBagUtil.add(this,
                      holdPanel,
                      0,
                      0,
                      6,
                      1,
                      0,
                      0,
                      6,
                      0,
                      GridBagConstraints.NONE,
                      0,
                      0,
                      GridBagConstraints.WEST);

      // Add panel of bounds
      TitleSeparator path = new TitleSeparator(Intl.__("Bounds"));
      // The box editor's own panel is embedded here, so the fields that selectPlane enables and
      // disables are the ones the user sees under "Bounds".
      guiPanel boxPanel = d_boxGeomEditor.getPanel();

      GridBagUtil.add(this,
                      path,
                      0,
                      1,
                      6,
                      1,
                      0,
                      0,
                      6,
                      0,
                      GridBagConstraints.HORIZONTAL,
                      1.0,
                      0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(this,
                      boxPanel,
                      0,
                      2,
                      6,
                      1,
                      0,
                      12,
                      0,
                      0,
                      GridBagConstraints.HORIZONTAL,
                      1.0,
                      0,
                      GridBagConstraints.WEST);

      GridBagUtil.addGlue(this);

      // Disable X fields
      selectPlane(X_PLANE);
   }

   /**
    * Builds a length field whose initial value is converted from srcUnit into the application's
    * current length unit. For example, 0 metres becomes 0 in whatever unit is active. emptyAllowed
    * is passed on so that a blank field can be accepted.
    */
   private static guiUnitDoubleField
      newField(boolean emptyAllowed, double initVal, Unit srcUnit) {
      // The unit is read once, when the field is created.
      Unit lu = EltaBex.getApp().getUnitSystem().getLengthUnit();
      guiUnitDoubleField field = new guiUnitDoubleField(UnitDouble.convert(initVal,
                                                                           srcUnit,
                                                                           lu),
                                                        lu);
      field.setColumns(8);
      field.setEmptyAllowed(emptyAllowed);
      return field;
   }

   @Override
   public String getGeomName() {
      return Intl.__("Rectangle");
   }

   @Override
   public guiPanel getPanel() {
      return this;
   }

   @Override
   public String[] getFaceNames() {
      // A rectangle has a single face, matching getNumFaces().
      return new String[] {
         FACE_NAME
      };
   }

   @Override
   public int getNumFaces() {
      return 1;
   }

   /**
    * Exposes the combo so callers can read or change the selected plane, or listen to it.
    */
   public guiComboBox<String> getPlaneCB() {
      return d_planeCombo;
   }

   @Override
   public void setEnabled(boolean enable) {
      super.setEnabled(enable);
      if (enable) {
         selectPlane(d_planeCombo.getSelectedIndex());
      }
   }

   /**
    * Enables exactly the two min/max pairs of the axes in the given plane. Any value other than
    * X_PLANE, Y_PLANE or Z_PLANE leaves all six fields disabled.
    */
   public void selectPlane(int plane) {
      guiUnitDoubleField min[] = d_boxGeomEditor.getMinFields();
      guiUnitDoubleField max[] = d_boxGeomEditor.getMaxFields();

      // Disable all fields
      int m;
      // Everything is switched off first, so moving from one plane to another also disables the
      // pair that the previous plane had turned on.
      for (m = 0; m < min.length; m++) {
         min[m].setEnabled(false);
      }
      for (m = 0; m < max.length; m++) {
         max[m].setEnabled(false);
      }

      // Enable proper fields
      switch (plane) {
         // A plane of constant X spans Y and Z, so pairs 1 and 2 become editable.
         case X_PLANE:
            min[1].setEnabled(true);
            max[1].setEnabled(true);
            min[2].setEnabled(true);
            max[2].setEnabled(true);
            break;
         case Y_PLANE:
            min[0].setEnabled(true);
            max[0].setEnabled(true);
            min[2].setEnabled(true);
            max[2].setEnabled(true);
            break;
         case Z_PLANE:
            min[0].setEnabled(true);
            max[0].setEnabled(true);
            min[1].setEnabled(true);
            max[1].setEnabled(true);
            break;
      }

      // Fix layout
      revalidate();
   }

   /**
    * Runs the panel's own checks and then checks min against max for each in-plane axis. Each
    * check names where that axis sits in rectProp's six-value array, so GeomGuiUtil can compare or
    * change that coordinate on the selected objects. It stops at the first failure.
    */
   @Override
   public boolean
      validateData(Collection<? extends IGeomSrc> objs,
                   boolean showWarn,
                   boolean allowModify) {
      // Check base components first
      if (!super.validateData(showWarn, allowModify)) {
         return false;
      }

      // Determine which axes lie in the selected plane
      int selPlane = d_planeCombo.getSelectedIndex();
      // An axis is checked only if it lies in the selected plane. For the Z plane this gives
      // checkX and checkY true and checkZ false. With no selection (-1) all three stay false, and
      // only the base checks apply.
      boolean checkX = selPlane == Y_PLANE ||
            selPlane == Z_PLANE;
      boolean checkY = selPlane == X_PLANE ||
            selPlane == Z_PLANE;
      boolean checkZ = selPlane == X_PLANE ||
            selPlane == Y_PLANE;

      guiUnitDoubleField min[] = d_boxGeomEditor.getMinFields();
      guiUnitDoubleField max[] = d_boxGeomEditor.getMaxFields();

      // Data indices: min value at ix, matching max value at ix + 2
      int ix;
      if (checkX) {
         // Whenever X is checked (Y or Z plane) it is the first in-plane coordinate, so its min
         // sits at index 2 and its max at index 4.
         ix = 2;
         if (!GeomGuiUtil.validateMinMax(getParent(),
                                         min[0],
                                         max[0],
                                         Intl.__("Min X"),
                                         Intl.__("Max X"),
                                         false,
                                         rectProp,
                                         ix,
                                         ix + 2,
                                         objs,
                                         showWarn,
                                         allowModify)) {
            return false;
         }
      }
      if (checkY) {
         // Y is the first in-plane coordinate for the X plane (indices 2 and 4) and the second for
         // the Z plane (indices 3 and 5).
         ix = selPlane == X_PLANE ? 2 : 3;
         if (!GeomGuiUtil.validateMinMax(getParent(),
                                         min[1],
                                         max[1],
                                         Intl.__("Min Y"),
                                         Intl.__("Max Y"),
                                         false,
                                         rectProp,
                                         ix,
                                         ix + 2,
                                         objs,
                                         showWarn,
                                         allowModify)) {
            return false;
         }
      }
      if (checkZ) {
         // Whenever Z is checked (X or Y plane) it is the second in-plane coordinate, at indices 3
         // and 5.
         ix = 3;
         if (!GeomGuiUtil.validateMinMax(getParent(),
                                         min[2],
                                         max[2],
                                         Intl.__("Min Z"),
                                         Intl.__("Max Z"),
                                         false,
                                         rectProp,
                                         ix,
                                         ix + 2,
                                         objs,
                                         showWarn,
                                         allowModify)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Converts between an AARectangle and the six doubles that GeomGuiUtil compares across objects:
    * plane code, plane value, first-axis min, second-axis min, first-axis max, second-axis max.
    */
   private final GeomGuiUtil.AGeomProp<AARectangle> rectProp = new GeomGuiUtil.AGeomProp<AARectangle>() {
                                                                @Override
                                                                protected double[] saveData(AARectangle geom) {
                                                                   // This order fixes the indices used by validateData,
                                                                   // load and save.
                                                                   return new double[] {
                                                                      geom.d_plane,
                                                                      geom.d_planeVal,
                                                                      geom.d_minx,
                                                                      geom.d_miny,
                                                                      geom.d_maxx,
                                                                      geom.d_maxy
                                                                   };
                                                                }

                                                                @Override
                                                                protected AARectangle
                                                                   constructGeom(AARectangle baseGeom,
                                                                                 double[] data) {
                                                                   // The rectangle is rebuilt only from the array, and
                                                                   // baseGeom is not consulted. The plane code is
                                                                   // stored as a double and cast back to a byte.
                                                                   return new AARectangle((byte) data[0],
                                                                                          data[1],
                                                                                          data[2],
                                                                                          data[3],
                                                                                          data[4],
                                                                                          data[5]);
                                                                }
                                                             };

   @Override
   public void load(Collection<? extends IGeomSrc> geoms) {
      // Collects the six values in rectProp order across all given geometries.
      UnitDouble data[] = GeomGuiUtil.getDataVals(geoms, rectProp, 6);
      // A null plane entry clears the combo, the plane location and every box field.
      if (data[0] == null) {
         d_planeCombo.setSelectedItem(null);
         d_planeLoc.setValue(null);
         d_boxGeomEditor.load((AABoxGeom) null);
      } else {
         // Recovers the plane code, stored as a unit-less number, to pick the axes.
         byte planeb = (byte) data[0].getValueNoUnit();
         d_planeLoc.setValue(data[1]);

         guiUnitDoubleField min[] = d_boxGeomEditor.getMinFields();
         guiUnitDoubleField max[] = d_boxGeomEditor.getMaxFields();
         // A plane code outside 0 to 2 matches no case, so the combo and bound fields keep their
         // earlier contents.
         switch (planeb) {
            case X_PLANE:
               d_planeCombo.setSelectedIndex(0);
               // Calling selectPlane directly means the field enabling does not rely on the combo
               // listener firing, which matters when the index was already selected.
               selectPlane(X_PLANE);
               // Entries 2 and 4 are the first in-plane axis (Y here) and entries 3 and 5 the
               // second (Z here).
               min[1].setValue(data[2]);
               min[2].setValue(data[3]);
               max[1].setValue(data[4]);
               max[2].setValue(data[5]);
               break;
            case Y_PLANE:
               d_planeCombo.setSelectedIndex(1);
               selectPlane(Y_PLANE);
               min[0].setValue(data[2]);
               min[2].setValue(data[3]);
               max[0].setValue(data[4]);
               max[2].setValue(data[5]);
               break;
            case Z_PLANE:
               d_planeCombo.setSelectedIndex(2);
               selectPlane(Z_PLANE);
               min[0].setValue(data[2]);
               min[1].setValue(data[3]);
               max[0].setValue(data[4]);
               max[1].setValue(data[5]);
               break;
         }
      }
   }

   @Override
   public void save(Collection<? extends IGeomSrc> geoms) {
      // With no plane selected there is nothing consistent to write, so the geometries are left
      // unchanged.
      String planeStr = (String) d_planeCombo.getSelectedItem();
      if (planeStr == null) {
         return;
      }
      guiUnitDoubleField min[] = d_boxGeomEditor.getMinFields();
      guiUnitDoubleField max[] = d_boxGeomEditor.getMaxFields();

      guiUnitDoubleField minx, miny, maxx, maxy;
      // The combo index is the plane code.
      byte plane = (byte) d_planeCombo.getSelectedIndex();
      switch (plane) {
         case X_PLANE:
            plane = X_PLANE;
            minx = min[1];
            miny = min[2];
            maxx = max[1];
            maxy = max[2];
            break;
         case Y_PLANE:
            plane = Y_PLANE;
            minx = min[0];
            miny = min[2];
            maxx = max[0];
            maxy = max[2];
            break;
         case Z_PLANE:
            plane = Z_PLANE;
            minx = min[0];
            miny = min[1];
            maxx = max[0];
            maxy = max[1];
            break;
         default:
            minx = miny = maxx = maxy = null;
      }

      // Values are passed in rectProp's array order. The plane code travels as a UnitDouble so
      // that it matches the type of the other five values.
      GeomGuiUtil.setDataVals(geoms,
                              rectProp,
                              new UnitDouble(plane, Geometry.LU),
                              d_planeLoc.getValue(),
                              minx.getValue(),
                              miny.getValue(),
                              maxx.getValue(),
                              maxy.getValue());
   }

   /**
    * Fills the editor from a single rectangle by loading its full bounding box into the box
    * editor, rather than going through rectProp.
    */
   public void load(AARectangle rec) {
      d_planeLoc.setValue(new UnitDouble(rec.d_planeVal, Geometry.LU));
      AABoxGeom tempGeom = new AABoxGeom(rec.getBoundingBox(new AABox()));
      d_boxGeomEditor.load(tempGeom);
      // Any plane code other than 0 or 1 selects the Z entry. Changing the combo index triggers
      // the item listener, which updates the enabled fields.
      if (rec.d_plane == X_PLANE) {
         d_planeCombo.setSelectedIndex(X_PLANE);
      }
      else if (rec.d_plane == Y_PLANE) {
         d_planeCombo.setSelectedIndex(Y_PLANE);
      } else {
         d_planeCombo.setSelectedIndex(Z_PLANE);
      }
   }

   /**
    * Builds a rectangle from the full box that the box editor saves, keeping only the two
    * coordinates of the in-plane axes.
    */
   public AARectangle saveData() {
      int selPlane = d_planeCombo.getSelectedIndex();
      boolean saveX = selPlane == Y_PLANE ||
            selPlane == Z_PLANE;
      boolean saveY = selPlane == X_PLANE ||
            selPlane == Z_PLANE;
      boolean saveZ = selPlane == X_PLANE ||
            selPlane == Y_PLANE;

      // Save complete box
      AABoxGeom tempBox = d_boxGeomEditor.save();
      Point3d min = tempBox.min;
      Point3d max = tempBox.max;
      // The plane location is expressed in Geometry.LU, the same unit as the box coordinates
      // passed on.
      double planeVal = d_planeLoc.getValue().getValue(Geometry.LU);
      // X and Y both in the plane means Z is constant, so plane code 2 is used with min.x, min.y,
      // max.x and max.y.
      if (saveX && saveY) {
         return new AARectangle((byte) 2,
                                planeVal,
                                min.x,
                                min.y,
                                max.x,
                                max.y);
      } else if (saveY && saveZ) {
         // Y and Z in the plane means constant X, which is code 0.
         return new AARectangle((byte) 0,
                                planeVal,
                                min.y,
                                min.z,
                                max.y,
                                max.z);
      } else { // saveX && saveZ
         // This branch is taken whenever neither of the first two pairs applies, which also
         // includes the case where no plane is selected; it writes plane code 1 with the X and Z
         // bounds.
         return new AARectangle((byte) 1,
                                planeVal,
                                min.x,
                                min.z,
                                max.x,
                                max.z);
      }
   }
}
