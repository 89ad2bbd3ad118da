/*
 * Builds and drives a Swing editor panel for a door in an evacuation model. The constructor
 * creates the input widgets, pairs each optional property's checkbox with its value widget through
 * LinkStatus, and lays them out in a two-column GridBagLayout that starts disabled. init copies a
 * Door's properties into the widgets and enables the panel only when a non-null object is given.
 * commit writes the widgets back into the same Door, storing null for every optional property
 * whose checkbox is unchecked. Both methods use the same property keys, so a new property has to
 * be added to the constructor, init and commit together.
 */
package eltabex.gui.evac;

import java.awt.Color;
import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Door;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

public class DoorEditor extends guiPanel implements IEditor {

    private eltabex.domain.GridList d_grids;

    private guiTextField d_fldFyi;
    private guiCheckBox d_ckRgb;
    private ColorButton d_btRgb;
    private guiCheckBox d_ckExitSign;
    private guiCheckBox d_ckKeepXy;
    /**
     * Six boundary fields indexed min-x, max-x, min-y, max-y, min-z, max-z. init and commit copy
     * them to and from the XB property array by index, so this order must match that array's
     * order.
     */
    private guiUnitDoubleField d_fldXb[];
    private guiCheckBox d_ckXyz;
    private guiUnitDoubleField d_fldXyz[];
    private guiCheckBox d_ckTimeOpen;
    private guiUnitDoubleField d_fldTimeOpen;
    private guiCheckBox d_ckTimeClose;
    private guiUnitDoubleField d_fldTimeClose;
    private guiCheckBox d_ckToNode;
    /**
     * The model of this combo is replaced on every init call, so its items always come from the
     * domain of the door being edited.
     */
    private guiComboBox<NamedPyroObject> d_cbToNode;
    private guiCheckBox d_ckMeshId;
    private guiComboBox<Grid> d_cbMeshId;
    private guiCheckBox d_ckVentFfield;
    private guiComboBox<Grid> d_cbVentFfield;
    private guiCheckBox d_ckFlowFieldId;
    private guiComboBox<Grid> d_cbFlowFieldId;
    /**
     * Holds display strings from EvacGuiUtil.IOR_STR; commit and init convert between these
     * strings and the integer IOR property.
     */
    private guiComboBox<String> d_cbIor;

    /**
     * The grid list is read here to pick the evacuation meshes; the panel ends up disabled until
     * init receives a door.
     */
    public DoorEditor(UnitSystem uSys, GridList grids) {
        d_grids = grids;

        // create the gui components needing to be tied together with a link
        // status
        guiLabel labFyi;
        {
            labFyi = new guiLabel(Intl.__("Description:"));
            labFyi.setToolTipText("FYI");
            d_fldFyi = new guiTextField();
        }

        {
            d_ckRgb = new guiCheckBox(Intl.__("Color:"));
            d_btRgb = new ColorButton();
            // The color button is paired with its checkbox, and commit reads the color only while
            // the checkbox is selected.
            LinkStatus.link(d_ckRgb, d_btRgb);
        }
        d_ckExitSign = new guiCheckBox(Intl.__("Exit Sign"));
        // Tooltips show the raw property key that commit writes for this widget, e.g. EXIT_SIGN.
        d_ckExitSign.setToolTipText("EXIT_SIGN");
        d_ckKeepXy = new guiCheckBox(Intl.__("Keep XY"));
        d_ckKeepXy.setToolTipText("KEEP_XY");

        guiLabel lblXb = new guiLabel(Intl.__("Boundary:"));
        guiLabel lblXbMinX = new guiLabel(Intl.__("Min X:"));
        guiLabel lblXbMinY = new guiLabel(Intl.__("Min Y:"));
        guiLabel lblXbMinZ = new guiLabel(Intl.__("Min Z:"));
        guiLabel lblXbMaxX = new guiLabel(Intl.__("Max X:"));
        guiLabel lblXbMaxY = new guiLabel(Intl.__("Max Y:"));
        guiLabel lblXbMaxZ = new guiLabel(Intl.__("Max Z:"));

        // Every boundary field uses the unit system's length unit, so XB values are shown and read
        // in that unit.
        d_fldXb = new guiUnitDoubleField[6];
        d_fldXb[0] = new guiUnitDoubleField(uSys.getLengthUnit()); // min-x
        d_fldXb[1] = new guiUnitDoubleField(uSys.getLengthUnit()); // max-x
        d_fldXb[2] = new guiUnitDoubleField(uSys.getLengthUnit()); // min-y
        d_fldXb[3] = new guiUnitDoubleField(uSys.getLengthUnit()); // max-y
        d_fldXb[4] = new guiUnitDoubleField(uSys.getLengthUnit()); // min-z
        d_fldXb[5] = new guiUnitDoubleField(uSys.getLengthUnit()); // max-z

        d_ckXyz = new guiCheckBox(Intl.__("Visible Point"));
        guiLabel lblXyzX = new guiLabel(Intl.__("X:"));
        guiLabel lblXyzY = new guiLabel(Intl.__("Y:"));
        guiLabel lblXyzZ = new guiLabel(Intl.__("Z:"));

        d_fldXyz = new guiUnitDoubleField[3];
        d_fldXyz[0] = new guiUnitDoubleField(uSys.getLengthUnit()); // x
        d_fldXyz[1] = new guiUnitDoubleField(uSys.getLengthUnit()); // y
        d_fldXyz[2] = new guiUnitDoubleField(uSys.getLengthUnit()); // z

        // The three point fields are linked to one checkbox as a group because XYZ is stored or
        // cleared as a whole.
        LinkStatus.link(d_ckXyz, d_fldXyz);

        {
            d_ckTimeOpen = new guiCheckBox(Intl.__("Opens:"));
            d_fldTimeOpen = new guiUnitDoubleField(uSys.getTimeUnit());
            LinkStatus.link(d_ckTimeOpen, d_fldTimeOpen);
        }
        {
            d_ckTimeClose = new guiCheckBox(Intl.__("Closes:"));
            d_fldTimeClose = new guiUnitDoubleField(uSys.getTimeUnit());
            LinkStatus.link(d_ckTimeClose, d_fldTimeClose);
        }
        {
            d_ckToNode = new guiCheckBox(Intl.__("To Node:"));
            d_ckToNode.setToolTipText("TO_NODE");
            d_cbToNode = new guiComboBox<NamedPyroObject>();
            d_cbToNode.setRenderer(new ToNodeRenderer());
            LinkStatus.link(d_ckToNode, d_cbToNode);
        }

        // Only grids flagged for evacuation are offered. The filtering runs once here, and the
        // same list feeds the mesh, vent-field and linked-field combos. If no grid is flagged,
        // init later disables those three checkboxes because their models are empty.
        List<Grid> evacGrids = new ArrayList<Grid>();
        for (Grid g : grids) {
            if (g.getEvacuation())
                evacGrids.add(g);
        }

        {
            d_ckMeshId = new guiCheckBox(Intl.__("Evac Mesh:"));
            d_ckMeshId.setToolTipText("MESH_ID");
            d_cbMeshId = new guiComboBox<Grid>(evacGrids);
            d_cbMeshId.setRenderer(new CbRendererNamedPyroObject());
            LinkStatus.link(d_ckMeshId, d_cbMeshId);
        }
        {
            d_ckVentFfield = new guiCheckBox(Intl.__("Vent Field:"));
            d_ckVentFfield.setToolTipText("VENT_FFIELD");
            d_cbVentFfield = new guiComboBox<Grid>(evacGrids);
            d_cbVentFfield.setRenderer(new CbRendererNamedPyroObject());
            LinkStatus.link(d_ckVentFfield, d_cbVentFfield);
        }
        {
            d_ckFlowFieldId = new guiCheckBox(Intl.__("Linked Field:"));
            d_ckFlowFieldId.setToolTipText("FLOW_FIELD_ID");
            d_cbFlowFieldId = new guiComboBox<Grid>(evacGrids);
            d_cbFlowFieldId.setRenderer(new CbRendererNamedPyroObject());
            LinkStatus.link(d_ckFlowFieldId, d_cbFlowFieldId);
        }

        guiLabel lblIor = new guiLabel(Intl.__("Orientation:"));
        lblIor.setToolTipText("IOR");
        // The orientation has no checkbox, so commit always writes an IOR value.
        d_cbIor = new guiComboBox<String>(EvacGuiUtil.IOR_STR);

        // layout the components on the panel
        setLayout(new GridBagLayout());

        // r is the main panel's current grid row; each ++r starts a new row, with labels or
        // checkboxes in column 0 and values in column 1.
        int r = 0;

        GridBagUtil.add(this, labFyi, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldFyi, 1, r, 1, 1, 0, 0, 6, 0,
                GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
        ++r;

        GridBagUtil.add(this, d_ckRgb, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_btRgb, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        ++r;

        GridBagUtil.add(this, d_ckExitSign, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_ckKeepXy, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        ++r;

        // The boundary heading spans both columns, and the six fields below it go into their own
        // nested panel.
        GridBagUtil.add(this, lblXb, 0, r, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        ++r;
        {
            // Nested grid: row 0 holds the minimum fields (indices 0, 2, 4) and row 1 the maximum
            // fields (indices 1, 3, 5), so each axis lines up in one column.
            guiPanel xbPanel = new guiPanel(new GridBagLayout());
            {
                // tie into the tabbing cycle so the xb-components
                // can be reached without having to tab into the
                // components that appear previous to the xb
                // field in the layout.
                FocusTraversalPolicy xbPanelFocus = Utils
                        .createFocusTraversalPolicy(d_fldXb);
                xbPanel.setFocusTraversalPolicy(xbPanelFocus);
                // Makes the nested panel supply its own traversal order to its children without
                // becoming a separate focus cycle root.
                xbPanel.setFocusTraversalPolicyProvider(true);
            }

            GridBagUtil.add(xbPanel, lblXbMinX, 0, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);
            GridBagUtil.add(xbPanel, d_fldXb[0], 1, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);

            GridBagUtil.add(xbPanel, lblXbMinY, 2, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);
            GridBagUtil.add(xbPanel, d_fldXb[2], 3, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);

            GridBagUtil.add(xbPanel, lblXbMinZ, 4, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);
            GridBagUtil.add(xbPanel, d_fldXb[4], 5, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);

            GridBagUtil.add(xbPanel, lblXbMaxX, 0, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(xbPanel, d_fldXb[1], 1, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);

            GridBagUtil.add(xbPanel, lblXbMaxY, 2, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);
            GridBagUtil.add(xbPanel, d_fldXb[3], 3, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);

            GridBagUtil.add(xbPanel, lblXbMaxZ, 4, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(xbPanel, d_fldXb[5], 5, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);
            // The nested panel spans both main columns on its own row.
            GridBagUtil.add(this, xbPanel, 0, r, 2, 1, 0, 18, 6, 0, GridBagConstraints.NONE, 0, 0,
                    GridBagConstraints.WEST);
        }
        ++r;
        GridBagUtil.add(this, d_ckXyz, 0, r, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        ++r;

        {
            // The point fields sit in one row of a nested panel, in x, y, z order matching the
            // d_fldXyz indices.
            guiPanel xyzPanel = new guiPanel(new GridBagLayout());
            GridBagUtil.add(xyzPanel, lblXyzX, 0, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(xyzPanel, d_fldXyz[0], 1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE,
                    0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(xyzPanel, lblXyzY, 2, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(xyzPanel, d_fldXyz[1], 3, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE,
                    0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(xyzPanel, lblXyzZ, 4, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(xyzPanel, d_fldXyz[2], 5, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);
            GridBagUtil.add(this, xyzPanel, 0, r, 2, 1, 0, 18, 6, 0, GridBagConstraints.NONE, 0, 0,
                    GridBagConstraints.WEST);
        }
        ++r;
        GridBagUtil.add(this, d_ckTimeOpen, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldTimeOpen, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        ++r;

        GridBagUtil.add(this, d_ckTimeClose, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldTimeClose, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        ++r;

        GridBagUtil.add(this, d_ckToNode, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cbToNode, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        ++r;

        GridBagUtil.add(this, d_ckMeshId, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cbMeshId, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        ++r;

        GridBagUtil.add(this, d_ckVentFfield, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cbVentFfield, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        ++r;

        GridBagUtil.add(this, d_ckFlowFieldId, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0,
                0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cbFlowFieldId, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        ++r;

        GridBagUtil.add(this, lblIor, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cbIor, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.WEST);

        GridBagUtil.addGlue(this);

        // setup the initial enable/disable state of various
        // components.
        setEnabled(false);
    }

    /**
     * Preview is not supported; this always returns null.
     */
    @Override
    public Object preview(Object previewObj) {
        return null;
    }

    /**
     * The editor is its own panel, so callers embed this instance directly.
     */
    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * Expects a Door and throws ClassCastException for anything else. Writes every property from
     * the widgets and returns the same object it was given.
     */
    @Override
    public Object commit(Object dataObj) {
        Door obj = (Door) dataObj;

        obj.setProp("FYI", d_fldFyi.getValue());

        // An unchecked color box stores null for RGB rather than the button's current color.
        Color c = null;
        if (d_ckRgb.isSelected())
            c = d_btRgb.getColor();
        obj.setProp("RGB", c);
        obj.setProp("EXIT_SIGN", d_ckExitSign.isSelected());
        obj.setProp("KEEP_XY", d_ckKeepXy.isSelected());

        // XB has no checkbox, so all six values are always written in field order.
        UnitDouble[] xb = new UnitDouble[d_fldXb.length];
        for (int i = 0; i < d_fldXb.length; ++i) {
            xb[i] = d_fldXb[i].getValue();
        }
        obj.setProp("XB", xb);

        // XYZ stays null unless the point checkbox is selected, otherwise it is a fresh
        // three-element array.
        UnitDouble xyz[] = null;
        if (d_ckXyz.isSelected()) {
            xyz = new UnitDouble[d_fldXyz.length];
            for (int i = 0; i < d_fldXyz.length; ++i) {
                xyz[i] = d_fldXyz[i].getValue();
            }
        }
        obj.setProp("XYZ", xyz);

        UnitDouble timeOpen = null;
        if (d_ckTimeOpen.isSelected())
            timeOpen = d_fldTimeOpen.getValue();
        obj.setProp("TIME_OPEN", timeOpen);

        UnitDouble timeClose = null;
        if (d_ckTimeClose.isSelected())
            timeClose = d_fldTimeClose.getValue();
        obj.setProp("TIME_CLOSE", timeClose);

        NamedPyroObject toNode = null;
        if (d_ckToNode.isSelected()) {
            // Only read when checked; if the combo has no items, the selection can be null even
            // with the box ticked.
            toNode = (NamedPyroObject) d_cbToNode.getSelectedItem();
        }
        obj.setProp("TO_NODE", toNode);

        Grid meshId = null;
        if (d_ckMeshId.isSelected()) {
            meshId = (Grid) d_cbMeshId.getSelectedItem();
        }
        obj.setProp("MESH_ID", meshId);

        Grid ventFfield = null;
        if (d_ckVentFfield.isSelected()) {
            ventFfield = (Grid) d_cbVentFfield.getSelectedItem();
        }
        obj.setProp("VENT_FFIELD", ventFfield);

        Grid flowFieldId = null;
        if (d_ckFlowFieldId.isSelected()) {
            flowFieldId = (Grid) d_cbFlowFieldId.getSelectedItem();
        }
        obj.setProp("FLOW_FIELD_ID", flowFieldId);

        // Maps the selected label back to its integer code. The assertion only runs when
        // assertions are enabled, so a null would otherwise be stored.
        Integer ior = EvacGuiUtil.strToIor((String) d_cbIor.getSelectedItem());
        assert ior != null;
        obj.setProp("IOR", ior);

        // Clears the modified flag, so the panel counts as saved right after a commit.
        setModified(false);
        return obj;
    }

    /**
     * Loads a door into the widgets. With null it only disables the panel and returns, so the
     * previous door's values stay in the widgets.
     */
    @Override
    public void init(Object dataObj) {
        setEnabled(dataObj != null);

        if (null == dataObj)
            return;

        Door obj = (Door) dataObj;

        // Expects FYI to be a String or null.
        d_fldFyi.setValue((String) obj.getProp("FYI"));
        Color c = (Color) obj.getProp("RGB");
        // The stored color goes to the button even when null, and the checkbox follows whether a
        // color was stored.
        EvacGuiUtil.init(d_btRgb, c);
        d_ckRgb.setSelected(c != null);

        // Both flags are unboxed from Boolean, so the door has to carry non-null EXIT_SIGN and
        // KEEP_XY values or this throws NullPointerException.
        d_ckExitSign.setSelected((Boolean) obj.getProp("EXIT_SIGN"));
        d_ckKeepXy.setSelected((Boolean) obj.getProp("KEEP_XY"));

        // The loop reads indices 0 to 5, so XB must hold at least six entries in the same order as
        // d_fldXb.
        UnitDouble xb[] = (UnitDouble[]) obj.getProp("XB");
        for (int i = 0; i < d_fldXb.length; ++i) {
            d_fldXb[i].setValue(xb[i]);
        }

        // Without a point the fields are reset instead of keeping the previous door's coordinates.
        UnitDouble xyz[] = (UnitDouble[]) obj.getProp("XYZ");
        d_ckXyz.setSelected(xyz != null);
        if (xyz != null) {
            for (int i = 0; i < d_fldXyz.length; ++i) {
                d_fldXyz[i].setValue(xyz[i]);
            }
        }
        else {
            for (int i = 0; i < d_fldXyz.length; ++i) {
                EvacGuiUtil.reset(d_fldXyz[i]);
            }
        }

        UnitDouble timeOpen = (UnitDouble) obj.getProp("TIME_OPEN");
        EvacGuiUtil.init(d_fldTimeOpen, timeOpen);
        d_ckTimeOpen.setSelected(timeOpen != null);

        UnitDouble timeClose = (UnitDouble) obj.getProp("TIME_CLOSE");
        EvacGuiUtil.init(d_fldTimeClose, timeClose);
        d_ckTimeClose.setSelected(timeClose != null);

        // toNode editor
        d_cbToNode.setModel(getToNodeModel(obj));
        // The model is rebuilt before the stored node is selected, so the selection is matched
        // against this door's current domain lists.
        NamedPyroObject toNode = (NamedPyroObject) obj.getProp("TO_NODE");
        EvacGuiUtil.init(d_cbToNode, toNode);
        d_ckToNode.setSelected(toNode != null);
        // With no candidate nodes the checkbox is disabled; for example, a domain whose only such
        // object is this door yields an empty list.
        d_ckToNode.setEnabled(d_cbToNode.getModel().getSize() > 0);

        Grid meshId = (Grid) obj.getProp("MESH_ID");
        EvacGuiUtil.init(d_cbMeshId, meshId);
        d_ckMeshId.setSelected(meshId != null);
        // The mesh combos use the constructor's fixed list of evacuation grids, so these three
        // checks depend on that list being non-empty.
        d_ckMeshId.setEnabled(d_cbMeshId.getModel().getSize() > 0);

        Grid ventFfield = (Grid) obj.getProp("VENT_FFIELD");
        EvacGuiUtil.init(d_cbVentFfield, ventFfield);
        d_ckVentFfield.setSelected(ventFfield != null);
        d_ckVentFfield.setEnabled(d_cbVentFfield.getModel().getSize() > 0);

        Grid flowFieldId = (Grid) obj.getProp("FLOW_FIELD_ID");
        EvacGuiUtil.init(d_cbFlowFieldId, flowFieldId);
        d_ckFlowFieldId.setSelected(flowFieldId != null);
        d_ckFlowFieldId.setEnabled(d_cbFlowFieldId.getModel().getSize() > 0);

        Integer ior = (Integer) obj.getProp("IOR");
        assert ior != null;
        // The integer code is turned back into the display string that commit later maps back with
        // strToIor.
        d_cbIor.setSelectedItem(EvacGuiUtil.iorToStr(ior));

        // Loading values marks nothing as modified; edits the user makes afterwards decide that.
        setModified(false);
    }

    /**
     * Builds the candidate to-node list from the door's domain: all doors, then exits, corridors
     * and entries, in that order. For doors D1 and D2 and exit E1, editing D1 gives [D2, E1].
     */
    private ComboBoxModel getToNodeModel(NamedPyroObject door) {
        PyroMod pyMod = door.getDomain();
        Vector<NamedPyroObject> objs = new Vector<NamedPyroObject>();
        objs.addAll(pyMod.getDoorList().toCollection());
        objs.addAll(pyMod.getExitList().toCollection());
        objs.addAll(pyMod.getCorrList().toCollection());
        objs.addAll(pyMod.getEntrList().toCollection());
        // prevent the door from being able to be a 'to-node' of itself
        objs.remove(door);
        return new DefaultComboBoxModel<NamedPyroObject>(objs);
    }

    /**
     * Shows each candidate as its upper-cased class name, a comma, and its name, so objects of
     * different kinds with the same name can be told apart.
     */
    private static class ToNodeRenderer extends DefaultListCellRenderer {

        public ToNodeRenderer() {
        }

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call sets colors, borders and a default text first; only the text is
            // overwritten below.
            super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);

            // A null value, such as an empty selection, keeps the superclass rendering.
            if (value == null)
                return this;

            NamedPyroObject obj = (NamedPyroObject) value;
            String prefix = obj.getClass().getSimpleName().toUpperCase();
            // For example, a Door named D1 appears as "DOOR, D1".
            setText(String.format("%s, %s", prefix, obj.getName()));
            return this;
        }
    }
}
