/*
 * Extends the planar-geometry panel for polygon building, adding an optional section (flag 0x08)
 * with X/Y fields and Add Point, Close Polygon and Cancel Polygon buttons. Before a point is
 * added, its coordinates are converted from the units entered to Geometry.LENGTH_UNIT. Pressing
 * Enter in either coordinate field adds a point just as the button does. The Close and Cancel
 * buttons are enabled according to the builder's canClosePoly and canCancelPoly, and are refreshed
 * when a builder is attached and when points are added or removed or the polygon is completed or
 * cancelled.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.builders.PolyBuilder;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;
import merlin.gui.NodeComboModel;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

public class NewPolyPanel extends NewPlanarGeomPanel<PolyBuilder> {

  /**
   * 0x08 is the next bit after the base panel's 1, 2 and 4, so it can be OR-ed with them.
   */
  public static final int PANEL_ADD_POINT = 0x08;

  //------------------------------------------------------------------
  private guiUnitDoubleField d_x;
  private guiUnitDoubleField d_y;
  private JButton d_addPointBtn;
  private JButton d_closePolyBtn;
  private JButton d_cancelPolyBtn;

  //------------------------------------------------------------------
  public NewPolyPanel(MerlinData data, int options,
      NodeComboModel<Composite> nodeModel)
  {
    super(data, options, nodeModel);

    // The superclass constructor has already added its sections, so the point-entry section always
    // comes last.
    if (testOption(options, PANEL_ADD_POINT)) {
      addSeparator();
      addAddPointPanel();
    }

    // The stroke fires on the key press (onKeyRelease is false) with no modifiers.
    final KeyStroke enterKS = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);

    // d_x and d_y are created together, so a non-null d_x means both fields exist.
    if (d_x != null) {
      d_x.getInputMap().put(enterKS, "AddPtCmd");
      d_x.getActionMap().put("AddPtCmd", new AddPtAction());
      d_y.getInputMap().put(enterKS, "AddPtCmd");
      d_y.getActionMap().put("AddPtCmd", new AddPtAction());
    }
  }

  private void addAddPointPanel()
  {
    // These fields are given no command, so typing in them changes nothing in the builder; only
    // addPoint reads them.
    d_x = initValueField(new MerlinUDF(0.0, SI.METER));
    d_y = initValueField(new MerlinUDF(0.0, SI.METER));

    d_addPointBtn = initButton(new JButton(Intl.__("Add Point")), new AddPtCmd());
    d_closePolyBtn = initButton(new JButton(Intl.__("Close Polygon")), new IPropEditCommand() {
      public void updateProp(final boolean forSave) {
        closePoly();
      }
    });
    d_cancelPolyBtn = initButton(new JButton(Intl.__("Cancel Polygon")), new IPropEditCommand() {
      public void updateProp(final boolean forSave) {
        props().cancel();
      }
    });

    // --------------
    int row = 0;
    final int defH = 3;
    final int defV = 3;
    final JPanel coordPan = new JPanel(new GridBagLayout());
    GridBagUtil.add(coordPan, new guiLabel(Intl.__("X:")),
        0,row, 1,1, 0,0, defH,defV, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
    GridBagUtil.add(coordPan, d_x,
        1,row, 1,1, 0,0, defH,defV, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
    ++row;
    GridBagUtil.add(coordPan, new guiLabel(Intl.__("Y:")),
        0,row, 1,1, 0,0, defH,defV, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
    GridBagUtil.add(coordPan, d_y,
        1,row, 1,1, 0,0, 0,defV, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
    // --------------
    row = 0;
    final JPanel btnPan = new JPanel(new GridBagLayout());
    GridBagUtil.add(btnPan, d_addPointBtn,
        0,row, 1,1, 0,0, defH,0, GridBagConstraints.HORIZONTAL, 1,0, GridBagConstraints.WEST);
    ++row;
    GridBagUtil.add(btnPan, d_closePolyBtn,
        0,row, 1,1, 0,0, defH,0, GridBagConstraints.HORIZONTAL, 1,0, GridBagConstraints.WEST);
    ++row;
    GridBagUtil.add(btnPan, d_cancelPolyBtn,
        0,row, 1,1, 0,0, 0,0, GridBagConstraints.HORIZONTAL, 1,0, GridBagConstraints.WEST);

    // --------------
    final JPanel p = new JPanel(new GridBagLayout());
    // Coordinate fields go in the left column and the button stack in the right column.
    GridBagUtil.add(p, coordPan,
        0,0, 1,1, 0,0, 0,0, GridBagConstraints.HORIZONTAL, 1,0, GridBagConstraints.WEST);
    GridBagUtil.add(p, btnPan,
        1,0, 1,1, 0,0, 0,0, GridBagConstraints.HORIZONTAL, 1,0, GridBagConstraints.WEST);

    addSection(p);
  }

  @Override
  protected void propsChanged(final PolyBuilder oldProps) {
    // The superclass refreshes the Z-plane and boolean-op controls first.
    super.propsChanged(oldProps);

    updateClosePolyCtrls();
    updateCancelPolyCtrls();
  }

  public void update(final Observable o, final Object arg) {
    super.update(o, arg);

    // Only these polygon-state changes can alter whether closing or cancelling is possible, so the
    // button states are refreshed just for them.
    if (aPropChanged(PolyBuilder.POINT_ADDED, PolyBuilder.COMPLETED,
        PolyBuilder.CANCELLED, PolyBuilder.POINT_REMOVED)) {
      updateClosePolyCtrls();
      updateCancelPolyCtrls();
    }
  }

  //------------------------------------------------------------------
  private void addPoint()
  {
    // If any field fails validation, no point is added.
    if (!validateData()) {
      return;
    }
    final UnitDouble x = d_x.getValue();
    final UnitDouble y = d_y.getValue();

    // Each coordinate is converted from whatever unit was entered into Geometry.LENGTH_UNIT, so
    // the builder receives plain doubles in a single unit.
    final double xVal =
      UnitDouble.convert(x.getValueNoUnit(), x.getUnit(), Geometry.LENGTH_UNIT);
    final double yVal =
      UnitDouble.convert(y.getValueNoUnit(), y.getUnit(), Geometry.LENGTH_UNIT);

    props().addPoint(new Point2d(xVal, yVal));
  }

  private void closePoly()
  {
    // The polygon is not closed while any field holds invalid data, even though closing does not
    // read the coordinate fields.
    if (!validateData()) {
      return;
    }
    props().closePoly();
  }

  //------------------------------------------------------------------
  private void updateClosePolyCtrls()
  {
    // d_closePolyBtn is null when PANEL_ADD_POINT was not requested.
    if (d_closePolyBtn != null) {
      d_closePolyBtn.setEnabled(props().canClosePoly());
    }
  }

  private void updateCancelPolyCtrls()
  {
    // d_cancelPolyBtn is null when PANEL_ADD_POINT was not requested.
    if (d_cancelPolyBtn != null) {
      d_cancelPolyBtn.setEnabled(props().canCancelPoly());
    }
  }

  //------------------------------------------------------------------
  private class AddPtCmd implements IPropEditCommand {
    public void updateProp(final boolean forSave) {
      addPoint();
    }
  }

  private class AddPtAction extends AbstractAction {
    public void actionPerformed(final ActionEvent e) {
      // The Enter key runs the same add-point path as the button, always with forSave true;
      // AddPtCmd keeps no state, so a fresh instance each time is enough.
      new AddPtCmd().updateProp(true);
    }
  }

}
