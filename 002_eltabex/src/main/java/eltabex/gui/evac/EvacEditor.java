/*
 * Edits one evacuation record in a form of text, number, combo, color and table controls, with a
 * check box before each optional property. init copies the record's properties into the controls,
 * or defaults when a property is missing, and ticks a box only when its property is present.
 * commit writes the controls back and stores null for any optional property whose box is clear.
 * The nested table model keeps one probability per exit of the record's domain and marks this
 * panel modified on every change, which is why init and commit clear the modified flag last.
 * validateData flushes an open table cell before the base checks run.
 */
package eltabex.gui.evac;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.units.UnitDouble;
import melvotra.util.IntVR;

public class EvacEditor extends guiPanel implements IEditor {

    private guiTextField d_fldFyi;
    private guiIntField d_fldNumberInitialPersons;
    private guiComboBox d_cbPersId;
    /**
     * Six boundary fields in the order min X, max X, min Y, max Y, min Z, max Z, matching the XB
     * array that init and commit read and write by index. The layout puts the even indices in the
     * Min row and the odd ones in the Max row.
     */
    private guiUnitDoubleField[] d_fldXb;
    private guiCheckBox d_ckAngle;
    private guiUnitDoubleField d_fldAngle;
    private guiCheckBox d_ckAvatarRgb;
    private ColorButton d_btAvatarRgb;
    private guiCheckBox d_ckMeshId;
    private guiComboBox d_cbMeshId;
    private guiCheckBox d_ckFlowFieldId;
    private guiComboBox d_cbFlowFieldId;
    private guiCheckBox d_ckKnownDoorProbs;
    /**
     * Shows one probability per exit of the record's domain. It is read only when the Limit Known
     * Exits box is ticked.
     */
    private guiTable d_tableKnownDoorProbs;

    public EvacEditor(UnitSystem uSys, PersList persList, GridList gridList) {
        // FYI
        guiLabel lblFyi = new guiLabel(Intl.__("Description:"));
        // Each tooltip shows the raw property key that init and commit use for that control.
        lblFyi.setToolTipText("FYI");
        d_fldFyi = new guiTextField();

        // NUMBER_INITIAL_PERSONS
        guiLabel lblNumberInitialPersons = new guiLabel(Intl.__("Persons:"));
        lblNumberInitialPersons.setToolTipText("NUMBER_INITIAL_PERSONS");
        d_fldNumberInitialPersons = new guiIntField(IntVR.above(0, true));

        // PERS_ID
        guiLabel lblPersId = new guiLabel(Intl.__("Person Type:"));
        lblPersId.setToolTipText("PERS_ID");
        // The choices are the person list's items as passed here, and the selected item itself is
        // stored as PERS_ID.
        d_cbPersId = new guiComboBox(persList.toCollection());
        d_cbPersId.setRenderer(new CbRendererNamedPyroObject());

        // XB
        guiLabel lblXb = new guiLabel(Intl.__("Boundary:"));

        guiLabel lblXbMinX = new guiLabel(Intl.__("Min X:"));
        guiLabel lblXbMinY = new guiLabel(Intl.__("Min Y:"));
        guiLabel lblXbMinZ = new guiLabel(Intl.__("Min Z:"));

        guiLabel lblXbMaxX = new guiLabel(Intl.__("Max X:"));
        guiLabel lblXbMaxY = new guiLabel(Intl.__("Max Y:"));
        guiLabel lblXbMaxZ = new guiLabel(Intl.__("Max Z:"));

        d_fldXb = new guiUnitDoubleField[6];

        d_fldXb[0] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[1] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[2] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[3] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[4] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[5] = new guiUnitDoubleField(uSys.getLengthUnit());

        // ANGLE
        d_ckAngle = new guiCheckBox(Intl.__("Orientation:"));
        d_ckAngle.setToolTipText("ANGLE");
        d_fldAngle = new guiUnitDoubleField(uSys.getAngleUnit());
        // Pairs the field with its check box. commit reads the field only when the box is ticked.
        LinkStatus.link(d_ckAngle, new Component[] {d_fldAngle});

        // AVATAR_RGB
        d_ckAvatarRgb = new guiCheckBox(Intl.__("Color:"));
        d_ckAvatarRgb.setToolTipText("AVATAR_RGB");
        d_btAvatarRgb = new ColorButton();
        LinkStatus.link(d_ckAvatarRgb, new Component[] {d_btAvatarRgb});

        // MESH_ID
        d_ckMeshId = new guiCheckBox(Intl.__("Mesh:"));
        d_ckMeshId.setToolTipText("MESH_ID");
        d_cbMeshId = new guiComboBox(gridList.toCollection());
        d_cbMeshId.setRenderer(new CbRendererNamedPyroObject());
        LinkStatus.link(d_ckMeshId, new Component[] {d_cbMeshId});

        // FLOW_FIELD_ID
        d_ckFlowFieldId = new guiCheckBox(Intl.__("Flow Field:"));
        d_ckFlowFieldId.setToolTipText("FLOW_FIELD_ID");
        // Mesh and flow field offer the same grids, but each combo keeps its own selection.
        d_cbFlowFieldId = new guiComboBox(gridList.toCollection());
        d_cbFlowFieldId.setRenderer(new CbRendererNamedPyroObject());
        LinkStatus.link(d_ckFlowFieldId, new Component[] {d_cbFlowFieldId});

        // KNOWN_DOOR_PROBS
        d_ckKnownDoorProbs = new guiCheckBox(Intl.__("Limit Known Exits:"));

        // The model is given this panel, so each table reload or cell edit sets the panel's
        // modified flag.
        DoorProbsTableModel mod = new DoorProbsTableModel(this);

        d_tableKnownDoorProbs = new guiTable(mod, 0);
        guiTableEditor editorKnownDoorProbs =
                new guiTableEditor(d_tableKnownDoorProbs, 0);
        d_tableKnownDoorProbs.setPreferredScrollableViewportSize(
                new Dimension(200, 100));
        editorKnownDoorProbs.setModified(false);

        LinkStatus.link(d_ckKnownDoorProbs, new Component[] {editorKnownDoorProbs});

        // Build panel

        setLayout(new GridBagLayout());
        // r is the current layout row. Each block places its label or check box and its control on
        // row r, then increments r.
        int r = 0;
        GridBagUtil.add(
                this,
                lblFyi,
                0,
                r,
                1,
                1,
                0,
                0,
                6,
                12,
                GridBagConstraints.NONE,
                0.0,
                0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(
                this,
                d_fldFyi,
                1,
                r,
                2,
                1,
                0,
                0,
                6,
                0,
                GridBagConstraints.HORIZONTAL,
                0.0,
                0.0,
                GridBagConstraints.WEST);
        r++;

        GridBagUtil.add(
                this,
                lblNumberInitialPersons,
                0,
                r,
                1,
                1,
                0,
                0,
                6,
                12,
                GridBagConstraints.NONE,
                0.0,
                0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(
                this,
                d_fldNumberInitialPersons,
                1,
                r,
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
        r++;

        GridBagUtil.add(
                this,
                lblPersId,
                0,
                r,
                1,
                1,
                0,
                0,
                6,
                12,
                GridBagConstraints.NONE,
                0.0,
                0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(
                this,
                d_cbPersId,
                1,
                r,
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
        r++;

        GridBagUtil.add(this, lblXb, 0, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

        guiPanel xbPanel = new guiPanel(new GridBagLayout());
        FocusTraversalPolicy xbPanelFocus =
                Utils.createFocusTraversalPolicy(d_fldXb);
        // The boundary panel supplies its own focus policy, built from the six fields, in place of
        // the enclosing container's default.
        xbPanel.setFocusTraversalPolicy(xbPanelFocus);
        xbPanel.setFocusTraversalPolicyProvider(true);

        GridBagUtil.add(xbPanel, lblXbMinX, 0, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[0], 1, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, lblXbMinY, 2, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[2], 3, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, lblXbMinZ, 4, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[4], 5, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

        GridBagUtil.add(xbPanel, lblXbMaxX, 0, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[1], 1, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, lblXbMaxY, 2, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[3], 3, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, lblXbMaxZ, 4, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[5], 5, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

        r++;
        // r was incremented first, so the six-field panel sits on the row below the Boundary label
        // and spans the width of the form.
        GridBagUtil.add(this, xbPanel, 0, r, 3, 1, 0, 18, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        r++;

        GridBagUtil.add(
                this,
                d_ckAngle,
                0,
                r,
                1,
                1,
                0,
                0,
                6,
                12,
                GridBagConstraints.NONE,
                0.0,
                0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(
                this,
                d_fldAngle,
                1,
                r,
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
        r++;

        GridBagUtil.add(
                this,
                d_ckAvatarRgb,
                0,
                r,
                1,
                1,
                0,
                0,
                6,
                12,
                GridBagConstraints.NONE,
                0.0,
                0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(
                this,
                d_btAvatarRgb,
                1,
                r,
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
        r++;

        GridBagUtil.add(
                this,
                d_ckMeshId,
                0,
                r,
                1,
                1,
                0,
                0,
                6,
                12,
                GridBagConstraints.NONE,
                0.0,
                0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(
                this,
                d_cbMeshId,
                1,
                r,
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
        r++;

        GridBagUtil.add(
                this,
                d_ckFlowFieldId,
                0,
                r,
                1,
                1,
                0,
                0,
                6,
                12,
                GridBagConstraints.NONE,
                0.0,
                0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(
                this,
                d_cbFlowFieldId,
                1,
                r,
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
        r++;

        GridBagUtil.add(
                this,
                d_ckKnownDoorProbs,
                0,
                r,
                2,
                1,
                0,
                0,
                6,
                0,
                GridBagConstraints.NONE,
                0.0,
                0.0,
                GridBagConstraints.WEST);
        r++;

        // Like the boundary panel, the table editor gets its own row under its check box.
        GridBagUtil.add(this, editorKnownDoorProbs, 0, r, 3, 1, 0, 18, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

        GridBagUtil.addGlue(this);

        // Starts disabled. init enables the form once it receives a non-null record.
        setEnabled(false);
    }

    public Object preview(Object obj) {
        // Produces no preview and always returns null.
        return null;
    }

    public boolean validateData() {
        // Ends any open cell edit so its value reaches the model before the base validation runs.
        // If the table rejects the edit, validation fails at once.
        if (!d_tableKnownDoorProbs.commitEditing())
            return false;
        return super.validateData();
    }

    public void init(Object dataObj) {
        // A null record disables the form and leaves the control values as they were.
        setEnabled(dataObj != null);
        if (dataObj == null) return;

        Evac obj = (Evac) dataObj;

        // FYI
        d_fldFyi.setValue((String) obj.getProp("FYI"));

        // NUMBER_INITIAL_PERSONS
        d_fldNumberInitialPersons.setValue(
                (Integer) obj.getProp("NUMBER_INITIAL_PERSONS"));

        // PERS_ID
        Pers persId = (Pers) obj.getProp("PERS_ID");
        // A missing person type selects the first entry, or nothing if the list is empty.
        EvacGuiUtil.init(d_cbPersId, persId);

        // XB
        UnitDouble[] xb = (UnitDouble[]) obj.getProp("XB");
        // A stored XB must hold at least six entries, because it is read by field index. A missing
        // XB sets all six fields to 0 in their display unit.
        if (xb != null) {
            for (int i = 0; i < d_fldXb.length; i++) d_fldXb[i].setValue(xb[i]);
        } else {
            for (int i = 0; i < d_fldXb.length; i++) EvacGuiUtil.reset(d_fldXb[i]);
        }

        // ANGLE
        UnitDouble angle = (UnitDouble) obj.getProp("ANGLE");
        // A missing angle still puts 0 into the field but leaves the box clear, so a later commit
        // writes null unless the user ticks it.
        EvacGuiUtil.init(d_fldAngle, angle);
        d_ckAngle.setSelected(angle != null);

        // AVATAR_RGB
        Color avatarRgb = (Color) obj.getProp("AVATAR_RGB");
        // A missing color shows as white with the box clear.
        EvacGuiUtil.init(d_btAvatarRgb, avatarRgb);
        d_ckAvatarRgb.setSelected(avatarRgb != null);

        // MESH_ID
        Grid meshId = (Grid) obj.getProp("MESH_ID");
        EvacGuiUtil.init(d_cbMeshId, meshId);
        d_ckMeshId.setSelected(meshId != null);

        // The box cannot be used when the combo has no entries, since commit would then read no
        // selection.
        d_ckMeshId.setEnabled(d_cbMeshId.getModel().getSize() > 0);

        // FLOW_FIELD_ID
        Grid flowFieldId = (Grid) obj.getProp("FLOW_FIELD_ID");
        EvacGuiUtil.init(d_cbFlowFieldId, flowFieldId);
        d_ckFlowFieldId.setSelected(flowFieldId != null);

        d_ckFlowFieldId.setEnabled(d_cbFlowFieldId.getModel().getSize() > 0);

        // KNOWN_DOOR_PROBS
        Map<NamedPyroObject, Double> knownDoorProbs =
                (Map<NamedPyroObject, Double>) obj.getProp("KNOWN_DOOR_PROBS");
        // The box reflects whether a map was stored, but the table is filled either way.
        d_ckKnownDoorProbs.setSelected(knownDoorProbs != null);
        DoorProbsTableModel knownDoorProbsTabMod =
                (DoorProbsTableModel) d_tableKnownDoorProbs.getModel();
        // Rows come from the domain's current exit list, not from the map's keys. With exits A, B,
        // C and a stored map {B=0.5}, the rows read A 1.0, B 0.5, C 1.0. Map entries for exits
        // that are not in the list are dropped.
        knownDoorProbsTabMod.set(
                obj.getDomain().getExitList(), knownDoorProbs);

        // set() above marks the panel modified, so the flag is cleared last to show the freshly
        // loaded record as unchanged.
        setModified(false);
    }

    public Object commit(Object dataObj) {
        // Unlike init, commit requires a record.
        assert dataObj != null;
        Evac obj = (Evac) dataObj;

        // FYI
        obj.setProp("FYI", d_fldFyi.getValue());

        // NUMBER_INITIAL_PERSONS
        obj.setProp(
                "NUMBER_INITIAL_PERSONS", d_fldNumberInitialPersons.getValue());

        // PERS_ID
        obj.setProp("PERS_ID", d_cbPersId.getSelectedItem());

        // XB
        UnitDouble[] xb = (UnitDouble[]) null;
        // XB is always written as a new six-element array taken from the fields, even when the
        // record had no XB before.
        xb = new UnitDouble[d_fldXb.length];
        for (int i = 0; i < d_fldXb.length; i++)
            xb[i] = d_fldXb[i].getValue();
        obj.setProp("XB", xb);

        // ANGLE
        UnitDouble angle = null;
        // Each optional property follows one rule: it takes the control's value when the box is
        // ticked, and null otherwise.
        if (d_ckAngle.isSelected()) angle = d_fldAngle.getValue();
        obj.setProp("ANGLE", angle);

        // AVATAR_RGB
        Color avatarRgb = null;
        if (d_ckAvatarRgb.isSelected()) avatarRgb = d_btAvatarRgb.getColor();
        obj.setProp("AVATAR_RGB", avatarRgb);

        // MESH_ID
        Grid meshId = null;
        // The combo holds the grid list's items, so the selection is cast back to Grid.
        if (d_ckMeshId.isSelected()) meshId = (Grid) d_cbMeshId.getSelectedItem();
        obj.setProp("MESH_ID", meshId);

        // FLOW_FIELD_ID
        Grid flowFieldId = null;
        if (d_ckFlowFieldId.isSelected())
            flowFieldId = (Grid) d_cbFlowFieldId.getSelectedItem();
        obj.setProp("FLOW_FIELD_ID", flowFieldId);

        // KNOWN_DOOR_PROBS
        Map<NamedPyroObject, Double> knownDoorProbs = null;
        if (d_ckKnownDoorProbs.isSelected()) {
            DoorProbsTableModel mod =
                    (DoorProbsTableModel) d_tableKnownDoorProbs.getModel();
            // The map holds every exit row in exit-list order, including rows left at the default
            // 1.0.
            knownDoorProbs = mod.get();
        }
        obj.setProp("KNOWN_DOOR_PROBS", knownDoorProbs);

        // Clears the flag so the panel reads as unchanged after a save. The same object it
        // received is returned, now updated.
        setModified(false);
        return dataObj;
    }

    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * Two-column table model: exit name (read-only) and probability (editable Double). It is
     * backed by two parallel lists that set() keeps at the same length, with row i pairing
     * d_doors[i] with d_probs[i].
     */
    private static class DoorProbsTableModel extends AbstractTableModel {

        private Class[] d_clazz = new Class[] {String.class, Double.class};
        private String[] d_colname = new String[] {Intl.__("Exit"), Intl.__("Known %")};

        private List<NamedPyroObject> d_doors;
        private List<Double> d_probs;
        /**
         * The owning editor panel, flagged modified on every reload and cell edit.
         */
        private guiPanel d_modificationSensor;

        public DoorProbsTableModel(guiPanel modificationSensor) {
            d_modificationSensor = modificationSensor;
            d_doors = new ArrayList<NamedPyroObject>();
            d_probs = new ArrayList<Double>();
        }

        public Map<NamedPyroObject, Double> get() {
            // A LinkedHashMap keeps the result in row order.
            Map<NamedPyroObject, Double> map = new LinkedHashMap<NamedPyroObject, Double>();
            for (int i = 0; i < d_doors.size(); i++) {
                map.put(d_doors.get(i), d_probs.get(i));
            }
            return map;
        }

        public void set(ExitList exits, Map<NamedPyroObject, Double> vals) {
            d_doors.clear();
            d_probs.clear();
            for (NamedPyroObject door : exits) {
                d_doors.add(door);
                if (vals != null && vals.containsKey(door)) {
                    Double d = vals.get(door);
                    // A key that is present but mapped to null also becomes 1.0.
                    d_probs.add(d == null ? 1.0 : d);
                } else {
                    d_probs.add(1.0);
                }
            }
            // Flags the owning panel and tells the table to redraw all rows.
            d_modificationSensor.setModified(true);
            fireTableDataChanged();
        }

        public Class<?> getColumnClass(int columnIndex) {
            return d_clazz[columnIndex];
        }

        public String getColumnName(int column) {
            return d_colname[column];
        }

        public int getColumnCount() {
            return d_colname.length;
        }

        public int getRowCount() {
            return d_doors.size();
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the probability column is editable, so setValueAt is reached only for column 1.
            if (columnIndex == 1) return true;
            else return false;
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            assert columnIndex == 1;
            // Replaces only the probability, so the lists stay aligned. aValue must be a Double.
            d_probs.set(rowIndex, (Double) aValue);
            d_modificationSensor.setModified(true);
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    // Displays the exit's name while the exit object itself stays in d_doors for
                    // get().
                    return d_doors.get(rowIndex).getName();
                case 1:
                    return d_probs.get(rowIndex);
                default:
                    // Not reached, since the model has only two columns.
                    assert false;
                    return null;
            }
        }
    }
}
