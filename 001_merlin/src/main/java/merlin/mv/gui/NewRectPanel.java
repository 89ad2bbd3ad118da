/*
 * Panel for creating a rectangle, always showing the group and Z-plane sections plus a location
 * section with two corners (X1,Y1 and X2,Y2) and a Create button. Create converts all four values
 * to metres, sets both corners on the builder and completes it. When the builder reports P1_SET or
 * P2_SET, that corner is copied back into its fields as metres.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Observable;

import javax.swing.JButton;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.builders.ATwoPointBuilder;
import merlin.builders.RectBuilder;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;
import merlin.gui.NodeComboModel;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

public class NewRectPanel extends NewPlanarGeomPanel<RectBuilder> {

  private LocationPanel d_locPan;

  public NewRectPanel(MerlinData data, NodeComboModel<Composite> nodeModel)
  {
    // The flags are 4 | 1 = 5, so no boolean-op section is created.
    super(data,
          NewPlanarGeomPanel.PANEL_NAME | NewPlanarGeomPanel.PANEL_ZLOC,
          nodeModel);

    addSeparator();
    d_locPan = new LocationPanel();
    // The location panel is added directly with add rather than through addSection.
    add(d_locPan);
  }

  //------------------------------------------------------------------
  public void update(final Observable o, final Object arg)
  {
    super.update(o, arg);

    // Each corner is refreshed only when the builder reports that its own point was set.
    if (props().aPropChanged(ATwoPointBuilder.P1_SET)) {
      final Point2d pt = props().getP1();
      // A null corner leaves the fields showing their previous values.
      if (pt != null) {
        // Builder coordinates are shown as metres.
        d_locPan.d_x1.setValue(new UnitDouble(pt.x, SI.METER));
        d_locPan.d_y1.setValue(new UnitDouble(pt.y, SI.METER));
      }
    }
    if (props().aPropChanged(ATwoPointBuilder.P2_SET)) {
      final Point2d pt = props().getP2();
      if (pt != null) {
        d_locPan.d_x2.setValue(new UnitDouble(pt.x, SI.METER));
        d_locPan.d_y2.setValue(new UnitDouble(pt.y, SI.METER));
      }
    }
  }

  //------------------------------------------------------------------
  //------------------------------------------------------------------
  private class LocationPanel extends guiPanel {

    /**
     * The corner fields have no command attached, so they are read only when Create is pressed.
     */
    private MerlinUDF d_x1 = new MerlinUDF(0.0, SI.METER);
    private MerlinUDF d_y1 = new MerlinUDF(0.0, SI.METER);
    private MerlinUDF d_x2 = new MerlinUDF(0.0, SI.METER);
    private MerlinUDF d_y2 = new MerlinUDF(0.0, SI.METER);
    private JButton d_createBtn;

    public LocationPanel() {
      super(new GridBagLayout());

      d_createBtn = initButton(new JButton(Intl.__("Create")), new IPropEditCommand()
      {
        public void updateProp(final boolean forSave) {
          final UnitDouble x1 = d_x1.getValue();
          final UnitDouble y1 = d_y1.getValue();
          final UnitDouble x2 = d_x2.getValue();
          final UnitDouble y2 = d_y2.getValue();

          // Each value is converted to metres before use; for example, a field holding 250 cm
          // gives 2.5.
          final double x1V = x1.convert(SI.METER).getValueNoUnit();
          final double y1V = y1.convert(SI.METER).getValueNoUnit();
          final double x2V = x2.convert(SI.METER).getValueNoUnit();
          final double y2V = y2.convert(SI.METER).getValueNoUnit();
          // Both corners are set before complete is called, P1 first and then P2.
          props().setP1(new Point2d(x1V, y1V), true);
          props().setP2(new Point2d(x2V, y2V), true);
          props().complete();
        }
      });

      final guiPanel pan = new guiPanel();
      pan.setLayout(new GridBagLayout());
      final guiLabel x1Lbl = new guiLabel(Intl.__("X1:"));
      final guiLabel y1Lbl = new guiLabel(Intl.__("Y1:"));
      final guiLabel x2Lbl = new guiLabel(Intl.__("X2:"));
      final guiLabel y2Lbl = new guiLabel(Intl.__("Y2:"));

      // The labels and fields form a 2x2 grid of X/Y pairs. The Y labels get a 12-pixel left inset
      // to separate the pairs, and the second row gets a 6-pixel top inset.
      GridBagUtil.add(pan, x1Lbl,
          0,0, 1,1, 0,6,0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
      GridBagUtil.add(pan, d_x1,
          1,0, 1,1, 0,6,0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
      GridBagUtil.add(pan, y1Lbl,
          2,0, 1,1, 0,12,0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
      GridBagUtil.add(pan, d_y1,
          3,0, 1,1, 0,6,0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
      GridBagUtil.add(pan, x2Lbl,
          0,1, 1,1, 6,6,0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
      GridBagUtil.add(pan, d_x2,
          1,1, 1,1, 6,6,0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
      GridBagUtil.add(pan, y2Lbl,
          2,1, 1,1, 6,12,0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
      GridBagUtil.add(pan, d_y2,
          3,1, 1,1, 6,6,0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

      // The coordinate grid and the Create button share the first row, with the button to the
      // right of the grid.
      GridBagUtil.add(this, pan,
          1,0, 1,1, 0,6,0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_createBtn,
          2,0, 1,1, 0,6,0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
    }
  }

}
