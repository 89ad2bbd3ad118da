/*
 * Panel that edits a 3D line segment as two stacked end-point panels and returns the edited
 * segment from getBeamLoc.
 */
package eltabex.gui.geom;

import java.awt.GridBagLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;
import melvotra.units.UnitLineSeg3D;
import melvotra.units.UnitPoint3D;

public class LineSeg3DPanel extends guiPanel
{
   private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

   private Point3DPanel d_p1Panel;
   private Point3DPanel d_p2Panel;

   public LineSeg3DPanel()
   {
      setLayout(new GridBagLayout());

      d_p1Panel = new Point3DPanel(Intl.__("End Point 1"));
      d_p2Panel = new Point3DPanel(Intl.__("End Point 2"));

      d_p1Panel.addToPanel(this, 0, 0);
      d_p2Panel.addToPanel(this, 0, 1);

      GridBagUtil.addGlue(this);

      // The default segment runs from the origin to 3 units up the z axis, given in SI metres.
      load(new UnitLineSeg3D(0.0, 0.0, 0.0, 0.0, 0.0, 3.0, SI.METER));
   }

   public void load(UnitLineSeg3D uls)
   {
      d_p1Panel.load(uls.getP1());
      d_p2Panel.load(uls.getP2());
   }

   public UnitLineSeg3D getBeamLoc()
   {
      // Each call builds a new segment from the panels' current values.
      UnitPoint3D p1 = d_p1Panel.save();
      UnitPoint3D p2 = d_p2Panel.save();
      return new UnitLineSeg3D(p1, p2);
   }
}
