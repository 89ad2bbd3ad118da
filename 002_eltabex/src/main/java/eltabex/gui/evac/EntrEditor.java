/*
 * A Swing panel that edits the properties of one evacuation entrance object, each read and written
 * through a string key with getProp and setProp. The constructor builds the fields, lays them out
 * and leaves the whole panel disabled. init(obj) enables the panel and copies the object's
 * properties into the fields, selecting an optional property's checkbox only when that property is
 * non-null. commit(obj) writes the fields back, storing null for each checkbox-gated property
 * whose checkbox is cleared. Known-exit probabilities live in a nested table model that holds
 * every exit of the object's domain in two parallel lists.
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

import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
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

/**
 * Editor for evacuation entrances (ENTR).
 */
public class EntrEditor extends guiPanel implements IEditor {

    private guiTextField d_fldFyi;
    /**
     * Six boundary fields whose index order is min X, max X, min Y, max Y, min Z, max Z, matching
     * the layout below and the XB array that init and commit read and write by the same index.
     */
    private guiUnitDoubleField[] d_fldXb;
    private guiCheckBox d_ckMaxHumans;
    private guiIntField d_fldMaxHumans;
    private guiCheckBox d_ckMaxFlow;
    private guiUnitDoubleField d_fldMaxFlow;
    private guiComboBox d_cbIor;
    private guiCheckBox d_ckTimeStart;
    private guiUnitDoubleField d_fldTimeStart;
    private guiCheckBox d_ckTimeStop;
    private guiUnitDoubleField d_fldTimeStop;
    private guiCheckBox d_ckAvatarRgb;
    private ColorButton d_btAvatarRgb;
    private guiCheckBox d_ckPersId;
    private guiComboBox d_cbPersId;
    private guiCheckBox d_ckMeshId;
    private guiComboBox d_cbMeshId;
    private guiCheckBox d_ckFlowFieldId;
    private guiComboBox d_cbFlowFieldId;
    private guiCheckBox d_ckKnownDoorProbs;
    /**
     * Shows one row per exit of the entrance's domain; d_ckKnownDoorProbs alone decides whether
     * commit stores the table contents or null.
     */
    private guiTable d_tableKnownDoorProbs;

    /*========================================================================*/

    public EntrEditor(
            UnitSystem    uSys,
            PersList      persList,
            GridList      gridList)
    {
        ///
        /// create components
        ///

        guiLabel lblFyi = new guiLabel (Intl. __ ("Description:"));
        // Tooltips on labels and checkboxes show the raw property key that the control maps to in
        // init and commit.
        lblFyi.setToolTipText("FYI");
        d_fldFyi = new guiTextField();

        guiLabel lblXb = new guiLabel (Intl. __ ("Boundary:"));
        guiLabel lblXbMinX = new guiLabel (Intl. __ ("Min X:"));
        guiLabel lblXbMinY = new guiLabel (Intl. __ ("Min Y:"));
        guiLabel lblXbMinZ = new guiLabel (Intl. __ ("Min Z:"));
        guiLabel lblXbMaxX = new guiLabel (Intl. __ ("Max X:"));
        guiLabel lblXbMaxY = new guiLabel (Intl. __ ("Max Y:"));
        guiLabel lblXbMaxZ = new guiLabel (Intl. __ ("Max Z:"));
        // All six coordinates share the length unit of the unit system passed in, so every
        // boundary value is shown and entered in that unit.
        d_fldXb = new guiUnitDoubleField[ 6 ];
        d_fldXb[ 0 ] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[ 1 ] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[ 2 ] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[ 3 ] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[ 4 ] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[ 5 ] = new guiUnitDoubleField(uSys.getLengthUnit());

        d_ckMaxFlow = new guiCheckBox (Intl. __ ("Max Flow:"));
        d_ckMaxFlow.setToolTipText("MAX_FLOW");
        // Uses the agent insert rate unit, while the start and stop fields below use the time
        // unit.
        d_fldMaxFlow = new guiUnitDoubleField(uSys.getAgentInsertRate());
        // Pairs the checkbox with the field it governs; commit reads the field only when the
        // checkbox is selected.
        LinkStatus.link(d_ckMaxFlow, new Component[] {d_fldMaxFlow});
        d_ckMaxHumans = new guiCheckBox (Intl. __ ("Limit:"));
        d_ckMaxHumans.setToolTipText("MAX_HUMANS");
        d_fldMaxHumans = new guiIntField();
        LinkStatus.link(d_ckMaxHumans, new Component[] {d_fldMaxHumans});
        d_ckTimeStart = new guiCheckBox (Intl. __ ("Start At:"));
        d_ckTimeStart.setToolTipText("TIME_START");
        d_fldTimeStart = new guiUnitDoubleField(uSys.getTimeUnit());
        LinkStatus.link(d_ckTimeStart, new Component[] {d_fldTimeStart});
        d_ckTimeStop = new guiCheckBox (Intl. __ ("Stop At:"));
        d_ckTimeStop.setToolTipText("TIME_STOP");
        d_fldTimeStop = new guiUnitDoubleField(uSys.getTimeUnit());
        LinkStatus.link(d_ckTimeStop, new Component[] {d_fldTimeStop});

        guiLabel lblIor = new guiLabel (Intl. __ ("Orientation:"));
        lblIor.setToolTipText("IOR");
        // The orientation choices come from EvacGuiUtil.IOR_STR, and init and commit convert
        // between these strings and the integer IOR value through EvacGuiUtil.
        d_cbIor = new guiComboBox (EvacGuiUtil.IOR_STR);

        d_ckAvatarRgb = new guiCheckBox (Intl. __ ("Color:"));
        d_ckAvatarRgb.setToolTipText("AVATAR_RGB");
        d_btAvatarRgb = new ColorButton();
        LinkStatus.link(d_ckAvatarRgb, new Component[] {d_btAvatarRgb});

        d_ckPersId = new guiCheckBox (Intl. __ ("Person Type:"));
        d_ckPersId.setToolTipText("PERS_ID");
        d_cbPersId = new guiComboBox (persList.toCollection());
        d_cbPersId.setRenderer(new CbRendererNamedPyroObject());
        LinkStatus.link(d_ckPersId, new Component[] {d_cbPersId});

        d_ckMeshId = new guiCheckBox (Intl. __ ("Mesh:"));
        d_ckMeshId.setToolTipText("MESH_ID");
        // The mesh combo and the flow field combo below take their choices from the same grid
        // list.
        d_cbMeshId = new guiComboBox (gridList.toCollection());
        d_cbMeshId.setRenderer(new CbRendererNamedPyroObject());
        LinkStatus.link(d_ckMeshId, new Component[] {d_cbMeshId});

        d_ckFlowFieldId = new guiCheckBox (Intl. __ ("Flow Field:"));
        d_ckFlowFieldId.setToolTipText("FLOW_FIELD_ID");
        d_cbFlowFieldId = new guiComboBox (gridList.toCollection());
        d_cbFlowFieldId.setRenderer(new CbRendererNamedPyroObject());
        LinkStatus.link(d_ckFlowFieldId, new Component[] {d_cbFlowFieldId});

        d_ckKnownDoorProbs = new guiCheckBox (Intl. __ ("Limit Known Exits:"));
        // The model gets this panel so that loading rows or editing a probability marks the whole
        // editor as modified.
        DoorProbsTableModel mod = new DoorProbsTableModel(this);
        d_tableKnownDoorProbs = new guiTable (mod, ListSelectionModel.SINGLE_SELECTION);
        guiTableEditor editorKnownDoorProbs = new guiTableEditor (d_tableKnownDoorProbs,
                ListSelectionModel.SINGLE_SELECTION);
        d_tableKnownDoorProbs.setPreferredScrollableViewportSize(new Dimension (200, 100));
        // Clears any modified flag raised while the table editor was being built, so a freshly
        // built editor starts unmodified.
        editorKnownDoorProbs.setModified(false);
        // Unlike the other checkboxes, this one is linked to the whole table editor, not to a
        // single field.
        LinkStatus.link(d_ckKnownDoorProbs, new Component[] {editorKnownDoorProbs});

        ///
        /// build layout
        ///

        setLayout(new GridBagLayout());
        // Row counter for the outer grid; each section below occupies one row and increments it
        // before the next section.
        int r = 0;

            // description
        GridBagUtil.add(this, lblFyi, 0,r, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldFyi, 1,r, 2,1, 0,0, 6,0,GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.WEST);

        r++;
            // bounding box
        GridBagUtil.add(this, lblXb, 0,r, 1,1, 0,0, 6,0,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
        {
            guiPanel xbPanel = new guiPanel (new GridBagLayout());
            // Focus moves between the boundary fields by a policy built from the d_fldXb array
            // rather than by the order in which they are added to the panel.
            FocusTraversalPolicy xbPanelFocus = Utils.createFocusTraversalPolicy(d_fldXb);
            xbPanel.setFocusTraversalPolicy(xbPanelFocus);
            xbPanel.setFocusTraversalPolicyProvider(true);

            GridBagUtil.add(xbPanel, lblXbMinX, 0,0, 1,1, 0,0, 6,6,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            // Min values go on grid row 0 and max values on row 1, so array index 0 (min X) sits
            // above index 1 (max X), index 2 above 3, and index 4 above 5.
            GridBagUtil.add(xbPanel,  d_fldXb[0], 1,0, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

            GridBagUtil.add(xbPanel, lblXbMinY, 2,0, 1,1, 0,0, 6,6,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(xbPanel,  d_fldXb[2], 3,0, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

            GridBagUtil.add(xbPanel, lblXbMinZ, 4,0, 1,1, 0,0, 6,6,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(xbPanel,  d_fldXb[4], 5,0, 1,1, 0,0, 6,0,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

            GridBagUtil.add(xbPanel, lblXbMaxX, 0,1, 1,1, 0,0, 0,6,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(xbPanel,  d_fldXb[1], 1,1, 1,1, 0,0, 0,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

            GridBagUtil.add(xbPanel, lblXbMaxY, 2,1, 1,1, 0,0, 0,6,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(xbPanel,  d_fldXb[3], 3,1, 1,1, 0,0, 0,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

            GridBagUtil.add(xbPanel, lblXbMaxZ, 4,1, 1,1, 0,0, 0,6,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(xbPanel,  d_fldXb[5], 5,1, 1,1, 0,0, 0,0,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

            GridBagUtil.add(this, xbPanel, 0,r, 3,1, 0,18, 12,0,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
        }

        r++;
        {
            // Inner grid that arranges the optional checkbox and field pairs in four columns:
            // checkbox, field, checkbox, field.
            guiPanel col4 = new guiPanel (new GridBagLayout());

            int rr = 0;
                // max flow
                // max number of humans
            GridBagUtil.add(col4, d_ckMaxFlow, 0,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4,  d_fldMaxFlow, 1,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4, d_ckMaxHumans, 2,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4,  d_fldMaxHumans, 3,rr, 1,1, 0,0, 6,0,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

                // start and stop time
            rr++;
            GridBagUtil.add(col4, d_ckTimeStart, 0,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4,  d_fldTimeStart, 1,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4, d_ckTimeStop, 2,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4,  d_fldTimeStop, 3,rr, 1,1, 0,0, 6,0,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

                // mesh and orientation
            rr++;
            GridBagUtil.add(col4, d_ckMeshId, 0,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4,  d_cbMeshId, 1,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4, lblIor, 2,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4,  d_cbIor, 3,rr, 1,1, 0,0, 6,0,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

                // agent parameters
            rr++;
            TitleSeparator sep = new TitleSeparator (Intl. __ ("Agent Parameters"));
            GridBagUtil.add(col4, sep, 0,rr, 4,1, 6,0,6,0,GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.WEST);

            rr++;
            GridBagUtil.add(col4, d_ckPersId, 0,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4,  d_cbPersId, 1,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4, d_ckAvatarRgb, 2,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4,  d_btAvatarRgb, 3,rr, 1,1, 0,0, 6,0,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

            rr++;
            GridBagUtil.add(col4, d_ckFlowFieldId, 0,rr, 1,1, 0,0, 6,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            GridBagUtil.add(col4,  d_cbFlowFieldId, 1,rr, 1,1, 0,0, 6,0,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

            GridBagUtil.add(this, col4, 0,r, 2,1, 0,0, 0,0,GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.WEST);
        }

        r++;
        GridBagUtil.add(this, d_ckKnownDoorProbs, 0,r, 2,1, 0,0, 6,0,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

        r++;
        GridBagUtil.add(this, editorKnownDoorProbs, 0,r, 3,1, 0,18, 0,0,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

        // Adds filler so the components stay at the top left when the panel is larger than they
        // need.
        GridBagUtil.addGlue(this);

        ///
        /// disable all components, enable when init(obj) is called
        ///

        setEnabled(false);
    }

    /*========================================================================*/

    public Object preview(Object previewObj)
    {
        // Always returns null, whatever object is passed in.
        return null;
    }

    /*========================================================================*/

    public boolean validateData()
    {
        // commit any pending table cell edit before validating
        if (!d_tableKnownDoorProbs.commitEditing())
            return false;
        return super. validateData();
    }

    /*========================================================================*/

    public void init(Object dataObj)
    {
        // A null object disables the panel and returns at once, so the fields keep whatever values
        // they showed before.
        setEnabled(dataObj != null);

        if(dataObj == null) {
            return;
        }

        Entr obj = (Entr) dataObj;

        d_fldFyi.setValue((String) obj.getProp("FYI"));

        // When XB is set, the array is read at indices 0 to 5, so it needs at least as many
        // entries as d_fldXb.
        UnitDouble[] xb = (UnitDouble[]) obj.getProp("XB");
        if(xb != null) {
            for(int i=0; i<d_fldXb.length; i++) {
                d_fldXb[i].setValue(xb[i]);
            }
        }
        else {
            // value was unset - reset text field(s)
            for(int i=0; i<d_fldXb.length; i++) {
                EvacGuiUtil.reset(d_fldXb[i]);
            }
        }

        // Sets the combo to the stored grid before the checkbox state is set; the checkbox is
        // selected only when the property is non-null.
        Grid meshId = (Grid) obj.getProp("MESH_ID");
        EvacGuiUtil.init(d_cbMeshId, meshId);
        d_ckMeshId.setSelected(meshId != null);
        // An empty grid list disables the checkbox, so no mesh can be chosen even though a stored
        // mesh can still leave it selected.
        d_ckMeshId.setEnabled(d_cbMeshId.getModel().getSize() > 0);

        Integer ior = (Integer) obj.getProp("IOR");
        if(ior != null) {
            d_cbIor.setSelectedItem(EvacGuiUtil.iorToStr(ior));
        }
        else {
            // An unset orientation resets the combo instead of leaving the previous entrance's
            // choice showing.
            EvacGuiUtil.reset(d_cbIor);
        }

        UnitDouble maxFlow = (UnitDouble) obj.getProp("MAX_FLOW");
        EvacGuiUtil.init(d_fldMaxFlow, maxFlow);
        d_ckMaxFlow.setSelected(maxFlow != null);

        Integer maxHumans = (Integer) obj.getProp("MAX_HUMANS");
        EvacGuiUtil.init(d_fldMaxHumans, maxHumans);
        d_ckMaxHumans.setSelected(maxHumans != null);

        UnitDouble timeStart = (UnitDouble) obj.getProp("TIME_START");
        EvacGuiUtil.init(d_fldTimeStart, timeStart);
        d_ckTimeStart.setSelected(timeStart != null);

        UnitDouble timeStop = (UnitDouble) obj.getProp("TIME_STOP");
        EvacGuiUtil.init(d_fldTimeStop, timeStop);
        d_ckTimeStop.setSelected(timeStop != null);

        Pers persId = (Pers) obj.getProp("PERS_ID");
        EvacGuiUtil.init(d_cbPersId, persId);
        d_ckPersId.setSelected(persId != null);
        // Same pattern as the mesh: the person type checkbox is usable only if the person list
        // offered at least one choice.
        d_ckPersId.setEnabled(d_cbPersId.getModel().getSize() > 0);

        Grid flowFieldId = (Grid) obj.getProp("FLOW_FIELD_ID");
        EvacGuiUtil.init(d_cbFlowFieldId, flowFieldId);
        d_ckFlowFieldId.setSelected(flowFieldId != null);
        d_ckFlowFieldId.setEnabled(d_cbFlowFieldId.getModel().getSize() > 0);

        // Raw cast from the stored property; the map is expected to key probabilities by exit
        // object.
        Map<NamedPyroObject,Double> knownDoorProbs = (Map) obj.getProp("KNOWN_DOOR_PROBS");
        d_ckKnownDoorProbs.setSelected(knownDoorProbs != null);
        DoorProbsTableModel knownDoorProbsTabMod = (DoorProbsTableModel) d_tableKnownDoorProbs.getModel();
        // The table is always refilled from the domain's exit list, even when the property is
        // null; in that case every exit shows the default 1.0.
        knownDoorProbsTabMod.set(
                obj.getDomain().getExitList(),
                knownDoorProbs);

        Color avatarRgb = (Color) obj.getProp("AVATAR_RGB");
        EvacGuiUtil.init(d_btAvatarRgb, avatarRgb);
        d_ckAvatarRgb.setSelected(avatarRgb != null);

        // Must come last, because the table model's set() above marks the panel modified; without
        // this reset, every freshly loaded entrance would look edited.
        setModified(false);
    }

    /*========================================================================*/

    public Object commit(Object dataObj)
    {
        // This check runs only when assertions are enabled; otherwise a null object fails at the
        // first setProp call.
        assert dataObj != null;

        Entr obj = (Entr) dataObj;

        obj.setProp("FYI", d_fldFyi.getValue());
        obj.setProp("PERS_ID", d_cbPersId.getSelectedItem());

        // A new array is built on each commit, holding the current value of each of the six
        // boundary fields in index order.
        UnitDouble[] xb = (UnitDouble[]) null;
        xb = new UnitDouble[d_fldXb.length];
        for(int i=0; i<d_fldXb.length; i++) {
            xb[i] = d_fldXb[i].getValue();
        }
        obj.setProp("XB", xb);

        Grid meshId = null;
        if(d_ckMeshId.isSelected()) {
            meshId = (Grid) d_cbMeshId.getSelectedItem();
        }
        obj.setProp("MESH_ID", meshId);

        // Orientation is not gated by a checkbox; the selected string is always converted and
        // stored.
        Integer ior = EvacGuiUtil.strToIor((String) d_cbIor.getSelectedItem());
        obj.setProp("IOR", ior);

        UnitDouble maxFlow = null;
        if(d_ckMaxFlow.isSelected()) {
            maxFlow = d_fldMaxFlow.getValue();
        }
        obj.setProp("MAX_FLOW", maxFlow);

        Integer maxHumans = null;
        if(d_ckMaxHumans.isSelected()) {
            maxHumans = d_fldMaxHumans.getValue();
        }
        obj.setProp("MAX_HUMANS", maxHumans);

        UnitDouble timeStart = null;
        if(d_ckTimeStart.isSelected()) {
            timeStart = d_fldTimeStart.getValue();
        }
        obj.setProp("TIME_START", timeStart);

        UnitDouble timeStop = null;
        if(d_ckTimeStop.isSelected()) {
            timeStop = d_fldTimeStop.getValue();
        }
        obj.setProp("TIME_STOP", timeStop);

        Pers persId = null;
        if(d_ckPersId.isSelected()) {
            persId = (Pers) d_cbPersId.getSelectedItem();
        }
        obj.setProp("PERS_ID", persId);

        Grid flowFieldId = null;
        if(d_ckFlowFieldId.isSelected()) {
            flowFieldId = (Grid) d_cbFlowFieldId.getSelectedItem();
        }
        obj.setProp("FLOW_FIELD_ID", flowFieldId);

        Map<NamedPyroObject,Double> knownDoorProbs = null;
        if(d_ckKnownDoorProbs.isSelected()) {
            DoorProbsTableModel mod = (DoorProbsTableModel) d_tableKnownDoorProbs.getModel();
            // The map holds every exit row, including those left at the default 1.0, not only the
            // rows the user changed.
            knownDoorProbs = mod.get();
        }
        obj.setProp("KNOWN_DOOR_PROBS", knownDoorProbs);

        Color avatarRgb = null;
        if(d_ckAvatarRgb.isSelected()) {
            avatarRgb = d_btAvatarRgb.getColor();
        }
        obj.setProp("AVATAR_RGB", avatarRgb);

        // After writing every property back, the editor no longer counts as modified.
        setModified(false);

        return dataObj;
    }

    /*========================================================================*/

    public guiPanel getEditorPanel()
    {
        return this;
    }

    /*========================================================================*/

    private static class DoorProbsTableModel extends AbstractTableModel {

        /**
         * Column types for the table: column 0 shows the exit name as text, column 1 a Double
         * probability that the table edits as a number.
         */
        private Class[] d_clazz;
        private String[] d_colname;
        /**
         * d_doors and d_probs are parallel lists of equal length; index i of each holds row i of
         * the table.
         */
        private List<NamedPyroObject> d_doors;
        private List<Double> d_probs;
        /**
         * Panel whose modified flag is raised whenever the rows are replaced or a probability is
         * edited.
         */
        private guiPanel d_modificationSensor;

        {
            // Instance initializer; it runs before the constructor body, so the column metadata
            // exists before any list is created.
            d_clazz = new Class[] {String.class, Double.class};
            d_colname = new String[] {Intl. __ ("Exit"), Intl. __ ("Known %")};
        }

        public DoorProbsTableModel(guiPanel modificationSensor)
        {
            d_modificationSensor = modificationSensor;
            d_doors = new ArrayList<NamedPyroObject>();
            d_probs = new ArrayList<Double>();
        }
        /**
         * Builds a new map from the rows on each call; LinkedHashMap keeps the exit list order,
         * and a door listed twice keeps only its last probability.
         */
        public Map<NamedPyroObject,Double> get()
        {
            Map<NamedPyroObject,Double> map = new LinkedHashMap<NamedPyroObject, Double>();
            for(int i=0; i<d_doors.size(); i++) {
                map.put(d_doors.get(i), d_probs.get(i));
            }
            return map;
        }
        /**
         * Replaces all rows with one row per exit. Example: exits A, B, C with vals {B=0.5,
         * C=null} give probabilities 1.0, 0.5, 1.0: A is missing, B is copied, and C's null falls
         * back to 1.0.
         */
        public void set(ExitList exits, Map<NamedPyroObject,Double> vals)
        {
            d_doors.clear();
            d_probs.clear();
            for(NamedPyroObject door: exits) {
                d_doors.add(door);
                // A null map, or a map without this exit, gives the exit the default probability
                // 1.0.
                if(vals != null && vals.containsKey(door)) {
                    Double d = vals.get(door);
                    d_probs.add(d == null ? 1.0 : d);
                }
                else {
                    d_probs.add(1.0);
                }
            }
            // Raises the modified flag even when the rows are only being loaded; init clears it
            // again afterwards.
            d_modificationSensor.setModified(true);
            // Tells the table that all rows changed, so it redraws and recounts them from the new
            // lists.
            fireTableDataChanged();
        }
        public Class<?> getColumnClass(int columnIndex)
        {
            // Valid only for columns 0 and 1; any other index throws
            // ArrayIndexOutOfBoundsException.
            return d_clazz[columnIndex];
        }
        public String getColumnName(int column)
        {
            return d_colname[column];
        }
        public int getColumnCount()
        {
            return d_colname.length;
        }
        public int getRowCount()
        {
            return d_doors.size();
        }
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Only the probability column is editable; exit names cannot be changed in the table.
            if(columnIndex == 1) {
                return true;
            }
            else {
                return false;
            }
        }
        /**
         * The table passes a Double here because getColumnClass reports Double for column 1, the
         * only editable column.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            assert columnIndex == 1;
            // Replaces the probability in place, so the row order stays aligned with d_doors.
            d_probs.set(rowIndex, (Double)aValue);
            d_modificationSensor.setModified(true);
        }
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            switch(columnIndex) {
                // Column 0 displays the exit's name rather than the exit object itself, while
                // get() still keys the map by the object.
                case 0 : return d_doors.get(rowIndex).getName();
                case 1 : return d_probs.get(rowIndex);
            }
            // Reached only for a column index other than 0 or 1, which getColumnCount never
            // reports.
            assert false;
            return null;
        }
    }
}
