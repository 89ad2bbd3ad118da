/*
 * Transform dialog that mirrors, or copies and mirrors, the selected objects across up to three
 * axis-aligned planes. Each axis has a checkbox that enables its coordinate field. Checked axes
 * become plane positions in the current length unit and unchecked ones are passed as null to
 * MirrorTask, which taskTransform builds with the chosen mode and one copy. setBase fills all
 * three fields from a base point, and super.init runs only after the layout is complete.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.tasks.MirrorTask;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Task;

public class MirrorDialog extends TransformDialog
{
   private final guiCheckBox d_cbX;
   private final guiCheckBox d_cbY;
   private final guiCheckBox d_cbZ;
   private final guiDoubleField d_valueX;
   private final guiDoubleField d_valueY;
   private final guiDoubleField d_valueZ;
   /**
    * Read once at construction, this unit drives the title label, the field values and setBase, so
    * all three stay consistent for the life of the dialog.
    */
   private final Unit d_lengthUnit =
      ((EltaBex) Application.getApp()).getUnitSystem().getLengthUnit();

   private final guiPanel d_dlgPane;

   public MirrorDialog(PyroMod mediator, Collection<? extends IGeomSrc> objs)
   {
      super(Intl.__("Mirror"), mediator, objs, false, true);

      TitleSeparator mirrorLabel =
         new TitleSeparator(Intl.__("Mirror Plane") + " (" + d_lengthUnit + ")");
      d_cbX = new guiCheckBox(" X");
      d_cbY = new guiCheckBox(" Y");
      d_cbZ = new guiCheckBox(" Z");
      d_valueX = new guiDoubleField();
      d_valueY = new guiDoubleField();
      d_valueZ = new guiDoubleField();

      // Ticking enables the field and moves focus into it; unticking disables it but keeps its
      // value, which getXVal then ignores.
      d_cbX.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            d_valueX.setEnabled(d_cbX.isSelected());
            if (d_valueX.isEnabled())
               d_valueX.grabFocus();
         }
      });

      d_cbY.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            d_valueY.setEnabled(d_cbY.isSelected());
            if (d_valueY.isEnabled())
               d_valueY.grabFocus();
         }
      });

      d_cbZ.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            d_valueZ.setEnabled(d_cbZ.isSelected());
            if (d_valueZ.isEnabled())
               d_valueZ.grabFocus();
         }
      });

      // In the plane panel the title spans columns 0 to 2. Each axis row holds checkbox, equals
      // label and value field in columns 0, 1 and 2, and the center-for-base button spans the
      // first two columns of the last row.
      guiPanel planePanel = new guiPanel(new GridBagLayout());
      int row = 0;
      GridBagUtil.add(
         planePanel,
         mirrorLabel,
         0,
         row,
         3,
         1,
         0,
         0,
         6,
         0,
         GridBagConstraints.HORIZONTAL,
         1.0,
         0.0,
         GridBagConstraints.WEST);

      GridBagUtil.add(
         planePanel,
         d_cbX,
         0,
         ++row,
         1,
         1,
         0,
         12,
         6,
         6,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);
      GridBagUtil.add(
         planePanel,
         new guiLabel("="),
         1,
         row,
         1,
         1,
         0,
         0,
         6,
         6,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);
      GridBagUtil.add(
         planePanel,
         d_valueX,
         2,
         row,
         1,
         1,
         0,
         0,
         6,
         0,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);
      GridBagUtil.add(
         planePanel,
         d_cbY,
         0,
         ++row,
         1,
         1,
         0,
         12,
         6,
         6,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);
      GridBagUtil.add(
         planePanel,
         new guiLabel("="),
         1,
         row,
         1,
         1,
         0,
         0,
         6,
         6,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);
      GridBagUtil.add(
         planePanel,
         d_valueY,
         2,
         row,
         1,
         1,
         0,
         0,
         6,
         0,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);
      GridBagUtil.add(
         planePanel,
         d_cbZ,
         0,
         ++row,
         1,
         1,
         0,
         12,
         6,
         6,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);
      GridBagUtil.add(
         planePanel,
         new guiLabel("="),
         1,
         row,
         1,
         1,
         0,
         0,
         6,
         6,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);
      GridBagUtil.add(
         planePanel,
         d_valueZ,
         2,
         row,
         1,
         1,
         0,
         0,
         6,
         0,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);
      GridBagUtil.add(
         planePanel,
         getCenterForBaseButton(),
         0,
         ++row,
         2,
         1,
         0,
         12,
         0,
         0,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);

      // The dialog pane stacks the mode selector above the plane panel, and glue takes up any
      // spare space.
      d_dlgPane = super.getDialogPane();
      d_dlgPane.setLayout(new GridBagLayout());
      row = 0;
      GridBagUtil.add(
         d_dlgPane,
         getModePanel(),
         0,
         row,
         1,
         1,
         0,
         0,
         6,
         0,
         GridBagConstraints.HORIZONTAL,
         0.0,
         0.0,
         GridBagConstraints.WEST);

      GridBagUtil.add(
         d_dlgPane,
         planePanel,
         0,
         ++row,
         1,
         1,
         0,
         0,
         6,
         0,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);

      GridBagUtil.addGlue(d_dlgPane);

      // The fields start disabled to match the unticked checkboxes, and only the listeners above
      // enable them.
      d_valueX.setEnabled(false);
      d_valueY.setEnabled(false);
      d_valueZ.setEnabled(false);

      // Called last, after every component is added and the fields are disabled.
      super.init();
   }

   protected String getTaskDesc()
   {
      // The description depends only on whether the mode is copy.
      return getMode() == MirrorTask.MODE_COPY ? Intl.__("Copy/Mirror Objects") : Intl.__("Mirror Objects");
   }

   /**
    * A mirror yields exactly one copy in copy mode, and the count cannot be edited.
    */
   public int getNumCopies()
   {
      return 1;
   }

   /**
    * An unticked axis yields null, so only checked axes carry a plane position into the task. A
    * ticked axis wraps the field value in the dialog's length unit.
    */
   private UnitDouble getXVal()
   {
      if (d_cbX.isSelected())
         return new UnitDouble((Double) d_valueX.getValue(), d_lengthUnit);
      else
         return null;
   }

   private UnitDouble getYVal()
   {
      if (d_cbY.isSelected())
         return new UnitDouble((Double) d_valueY.getValue(), d_lengthUnit);
      else
         return null;
   }

   private UnitDouble getZVal()
   {
      if (d_cbZ.isSelected())
         return new UnitDouble((Double) d_valueZ.getValue(), d_lengthUnit);
      else
         return null;
   }

   protected void setBase(UnitPoint3D base)
   {
      // Converts the base point into the dialog's length unit and writes every field, including
      // those of unticked axes. For example, a base at x = 2 m shows 200 in the X field when the
      // unit is centimetres.
      d_valueX.setValue(base.x(d_lengthUnit));
      d_valueY.setValue(base.y(d_lengthUnit));
      d_valueZ.setValue(base.z(d_lengthUnit));
   }

   protected Task taskTransform(Collection<? extends IGeomSrc> objs)
   {
      // The plane values are read once, when the task is created.
      UnitDouble x = getXVal();
      UnitDouble y = getYVal();
      UnitDouble z = getZVal();

      return new MirrorTask(getMediator(), objs, getMode(), getNumCopies(), x, y, z);
   }
}
