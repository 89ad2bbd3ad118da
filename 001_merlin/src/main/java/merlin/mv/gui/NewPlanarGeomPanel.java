/*
 * Builds a property-edit panel for a planar-geometry builder. Bit flags choose which sections
 * appear: a group combo, a Z-plane field with a pick-from-view button, and add/subtract radio
 * buttons. Edits in the controls are written into the current builder through props(). Builder
 * notifications come back through update, which refreshes only the controls whose property changed
 * and skips changes this panel made itself. A section that was not requested leaves its control
 * fields null, so every refresh method checks for null before touching them.
 */
package merlin.mv.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Observable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.PlanarGeomBuilder;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.geom.IGeomSource;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;
import merlin.gui.NodeComboBox;
import merlin.gui.NodeComboModel;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiLabel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitPoint3D;

public class NewPlanarGeomPanel<T extends PlanarGeomBuilder> extends APropEditPanel<T> {

  /**
   * Each flag is a distinct power of two, so flags can be OR-ed together; for example PANEL_NAME |
   * PANEL_ZLOC = 5 gives the group and Z-plane sections but no boolean-op section.
   */
  public final static int PANEL_ZLOC = 1;
  public final static int PANEL_SPEC_BOOLOP = 2;
  public final static int PANEL_NAME = 4;

  //------------------------------------------------------------------
  private final MerlinData d_data;
  private guiUnitDoubleField d_zLoc;
  private JButton d_selectLocBtn;

  private guiRadioButton d_boAddRB;
  private guiRadioButton d_boSubRB;

  private final NodeComboModel<Composite> d_nodeModel;
  private NodeComboBox d_nodeCB;

  //------------------------------------------------------------------
  public NewPlanarGeomPanel(MerlinData data, int panelOptions, NodeComboModel<Composite> nodeModel)
  {
    super();
    d_data = data;
    d_nodeModel = nodeModel;
    setOptions(panelOptions);
  }

  //------------------------------------------------------------------
  protected boolean testOption(int options, int option) {
    // Every bit of option must be present in options: with options 5 and option 4, 5 & 4 = 4 gives
    // true; with option 2, 5 & 2 = 0 gives false.
    return (options & option) == option;
  }

  @SuppressWarnings("unchecked")
  protected void setOptions(int options) {

    // Sections are always added in the order name, Z plane, boolean op, whatever order the flags
    // were combined in; only the last two are preceded by a separator.
    if (testOption(options, PANEL_NAME)) {
      addNamePanel();
    }
    if (testOption(options, PANEL_ZLOC)) {
      addSeparator();
      addZLocPanel();
    }
    if (testOption(options, PANEL_SPEC_BOOLOP)) {
      addSeparator();
      addBoolOpPanel();
    }
  }

  private void addZLocPanel()
  {
    // The field's command pushes its value into the builder through updateZPlane, passing on the
    // forSave flag.
    d_zLoc = initValueField(new MerlinUDF(0.0, SI.METER),
        new IPropEditCommand() {
      public void updateProp(final boolean forSave) {
        updateZPlane(forSave);
      }
    });
    d_selectLocBtn = initButton(new JButton(Intl.__("Select")), new IPropEditCommand() {
      public void updateProp(final boolean forSave) {
        // Focus moves to the render component before point picking starts, so the next pick in the
        // model view supplies the Z value.
        final ModelView mv = MerlinApp.getApp().getModelView();
        mv.getRenderComp().requestFocus();
        mv.startChoosingPoints(
            new IPointPickListener() {
              public void pointPicked(final IGeomSource geom, final UnitPoint3D pt) {
                // Only the Z coordinate of the picked point is used, and picking stops after the
                // first point. No pause(this) is used here, so the builder's notification reaches
                // update and refreshes d_zLoc.
                props().setZLoc(pt.zu());
                mv.stopChoosingPoints();
              }
              public void stopPicking() {
              }
            },
            true);
      }
    });

    final JPanel panel = new JPanel(new GridBagLayout());
    GridBagUtil.add(panel, new guiLabel(Intl.__("Z Plane:")),
        0,0, 1,1, 0,0,0,3, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
    GridBagUtil.add(panel, d_zLoc,
        1,0, 1,1, 0,0,0,6, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
    GridBagUtil.add(panel, d_selectLocBtn,
        2,0, 1,1, 0,0,0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

    addSection(panel);
  }

  private void addNamePanel()
  {
    d_nodeCB = new NodeComboBox(d_nodeModel);
    final Dimension dim = d_nodeCB.getPreferredSize();
    // Any preferred width under 300 becomes exactly 120, so 150 narrows to 120 and 80 widens to
    // 120; widths of 300 or more are kept.
    if (dim.width < 300) {
      dim.width = 120;
      d_nodeCB.setPreferredSize(dim);
    }
    final JPanel panel = new JPanel(new GridBagLayout());
    GridBagUtil.add(panel, new guiLabel(Intl.__("Group:")),
        0,0, 1,1, 0,0, 3,3, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
    GridBagUtil.add(panel, d_nodeCB,
        1,0, 1,1, 0,0, 3,3, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
    addSection(panel);
  }

  private void addBoolOpPanel()
  {
    d_boAddRB = initButton(new guiRadioButton(Intl.__("Add to existing polys")), new IPropEditCommand() {
      public void updateProp(final boolean forSave) {
        updateBooleanOp();
      }
    });
    d_boSubRB = initButton(new guiRadioButton(Intl.__("Subtract from existing polys")), new IPropEditCommand() {
      public void updateProp(final boolean forSave) {
        updateBooleanOp();
      }
    });

    final guiButtonGroup bg = new guiButtonGroup(new AbstractButton[] {
        d_boAddRB, d_boSubRB
    });

    final JPanel panel = new JPanel(new GridBagLayout());
    GridBagUtil.add(panel, d_boAddRB,
        0,0, 1,1, 0,0, 6,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
    GridBagUtil.add(panel, d_boSubRB,
        0,1, 1,1, 0,0, 0,0, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

    addSection(panel);
  }

  @Override
  protected void propsChanged(final T oldProps) {
    updateZPlaneCtrls();
    updateBoolOpCtrls();
  }

  public void update(final Observable o, final Object arg) {

    // Nothing can be refreshed without a builder.
    if (props() == null) {
      return;
    }

    // Returns early when this panel caused the change, so its own edit is not echoed back into its
    // controls.
    if (props().wasSource(this)) {
      return;
    }
    if (propChanged(PlanarGeomBuilder.Z_LOC)) {
      updateZPlaneCtrls();
    }
    if (aPropChanged(PlanarGeomBuilder.BOOLEAN_OP_CHANGED)) {
      updateBoolOpCtrls();
    }
  }

  //------------------------------------------------------------------
  private void updateZPlane(final boolean set)
  {
    if (props() == null) {
      return;
    }
    // If the field's contents fail validation, the builder is left unchanged.
    if (!d_zLoc.validateData(set, set)) {
      return;
    }
    // Passing this to pause makes the following set count as this panel's own change, which update
    // detects with wasSource(this) and ignores.
    props().pause(this);
    props().setZLoc(d_zLoc.getValue());
    props().resume();
  }

  private void updateZPlaneCtrls()
  {
    // d_zLoc is null unless PANEL_ZLOC was requested.
    if (d_zLoc != null) {
      d_zLoc.setValue(props().getZLoc());
    }
  }

  //------------------------------------------------------------------
  private void updateBooleanOp() {
    if (props() == null) {
      return;
    }
    // Any state other than "add" being selected maps to BO_SUB, including neither button selected.
    int op;
    if (d_boAddRB.isSelected()) {
      op = PlanarGeomBuilder.BO_ADD;
    } else {
      op = PlanarGeomBuilder.BO_SUB;
    }
    props().setBooleanOp(op);
  }

  private void updateBoolOpCtrls() {
    // d_boAddRB and d_boSubRB are created together, so checking one shows whether the boolean-op
    // section exists.
    if (d_boAddRB == null) {
      return;
    }
    // Any value other than BO_ADD or BO_SUB leaves both buttons as they were.
    switch(props().getBooleanOp()) {
    case PlanarGeomBuilder.BO_ADD:
      d_boAddRB.setSelected(true);
      break;
    case PlanarGeomBuilder.BO_SUB:
      d_boSubRB.setSelected(true);
      break;
    }
  }

}
