/*
 * Provides a form panel that edits one Exit's properties through string-keyed props such as "XB",
 * "RGB" and "MESH_ID". The constructor builds every widget and pairs each optional property with a
 * checkbox. It then lays them out in a single GridBag column pair and leaves the panel disabled.
 * init copies an Exit's props into the widgets, or only disables the panel when given null. commit
 * writes the widgets back into the same Exit object, storing null for every optional property
 * whose checkbox is unchecked. Both init and commit end by clearing the modified flag, so the
 * editor reports unmodified right after a load or a save.
 */
package eltabex.gui.evac;

import java.awt.Color;
import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.evac.Exit;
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

/***********************************************************/
/*** ExitEditor                                           ***/
/***********************************************************/
public class ExitEditor extends guiPanel implements IEditor
{
    private GridList d_grids;
    
    // row 0
    private guiTextField d_fldFyi; // --FYI
    // row 1
    private guiCheckBox d_ckCountOnly; // --COUNT_ONLY
    // row 2
    private guiCheckBox d_ckRgb; // --RGB
    /**
     * Colour picker whose value reaches the RGB prop only while d_ckRgb is selected; with the box
     * unchecked, commit stores null no matter what colour the button shows.
     */
    private ColorButton d_btRgb;
    // row 3
    // --XB (MinX, MaxX, MinY, MaxY, MinZ, MaxZ)
    private guiUnitDoubleField d_fldXb[];
    // row 4
    // --XYZ
    private guiCheckBox d_ckXyz;
    /**
     * Three length fields for X, Y and Z in that index order; commit reads them only when d_ckXyz
     * is selected, otherwise XYZ is stored as null.
     */
    private guiUnitDoubleField[] d_fldXyz;
    // row 5
    private guiCheckBox d_ckTimeOpen; // --TIME_OPEN
    /**
     * Edited in the user's time unit; paired with d_ckTimeOpen, which alone decides whether
     * TIME_OPEN is saved or set to null.
     */
    private guiUnitDoubleField d_fldTimeOpen;
    // row 6
    private guiCheckBox d_ckTimeClose; // --TIME_CLOSE
    private guiUnitDoubleField d_fldTimeClose;
    // row 7
    // --MESH_ID
    private guiCheckBox d_ckMeshId;
    /**
     * Choices are limited to evacuation grids. The selected Grid object itself is stored in
     * MESH_ID, not its name.
     */
    private guiComboBox<Grid> d_cbMeshId;
    // row 8
    // --VENT_FFIELD
    private guiCheckBox d_ckVentFfield;
    /**
     * Same evacuation-grid list as the mesh combo; its selection goes into VENT_FFIELD only while
     * d_ckVentFfield is selected.
     */
    private guiComboBox<Grid> d_cbVentFfield;
    // row 9
    // --FLOW_FIELD_ID
    private guiCheckBox d_ckFlowFieldId;
    /**
     * Same evacuation-grid list again; the selection goes into FLOW_FIELD_ID only while
     * d_ckFlowFieldId is selected.
     */
    private guiComboBox<Grid> d_cbFlowFieldId;
    // row 10
    private guiComboBox<String> d_cbIor; // --IOR

    //**********************************************
    /**
     * Constructor
     * @param uSys the user unit system
     * @param grids list of grids provided by the domain
     */
    public ExitEditor(UnitSystem uSys, GridList grids)
    {
        d_grids = grids;
        
        // Build the gui
        // --Fyi
        guiLabel lblFyi = new guiLabel(Intl.__("Description:")); //$NON-NLS-1$
        // The tooltip shows the raw property key that this description field maps to in the Exit.
        lblFyi.setToolTipText("FYI"); //$NON-NLS-1$
        d_fldFyi = new guiTextField();

        // --Count Only
        d_ckCountOnly =
            new guiCheckBox(Intl.__("Count Only, Do Not Remove Agents")); //$NON-NLS-1$

        // --Rgb
        d_ckRgb = new guiCheckBox(Intl.__("Color:")); //$NON-NLS-1$
        d_btRgb = new ColorButton();
        // Ties the colour button to its checkbox. The same checkbox is what commit tests before
        // reading the colour.
        LinkStatus.link(d_ckRgb, new Component[] { d_btRgb });

        // --Xb
        guiLabel lblXb = new guiLabel(Intl.__("Boundary:")); //$NON-NLS-1$
        guiLabel lblXbMinX = new guiLabel(Intl.__("Min X:")); //$NON-NLS-1$
        guiLabel lblXbMinY = new guiLabel(Intl.__("Min Y:")); //$NON-NLS-1$
        guiLabel lblXbMinZ = new guiLabel(Intl.__("Min Z:")); //$NON-NLS-1$
        guiLabel lblXbMaxX = new guiLabel(Intl.__("Max X:")); //$NON-NLS-1$
        guiLabel lblXbMaxY = new guiLabel(Intl.__("Max Y:")); //$NON-NLS-1$
        guiLabel lblXbMaxZ = new guiLabel(Intl.__("Max Z:")); //$NON-NLS-1$
        // XB has no checkbox and is always six values, so commit always saves all six and init
        // always reads six entries from the stored array.
        d_fldXb = new guiUnitDoubleField[6];
        d_fldXb[0] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[1] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[2] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[3] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[4] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[5] = new guiUnitDoubleField(uSys.getLengthUnit());
        
        // --Visible Location
        d_ckXyz =
            new guiCheckBox(Intl.__("Visible Point")); //$NON-NLS-1$
        guiLabel lblXyzX = new guiLabel(Intl.__("X:")); //$NON-NLS-1$
        guiLabel lblXyzY = new guiLabel(Intl.__("Y:")); //$NON-NLS-1$
        guiLabel lblXyzZ = new guiLabel(Intl.__("Z:")); //$NON-NLS-1$
        d_fldXyz = new guiUnitDoubleField[3];
        d_fldXyz[0] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXyz[1] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXyz[2] = new guiUnitDoubleField(uSys.getLengthUnit());
        // Links all three coordinate fields to the one checkbox, since XYZ is saved or cleared as
        // a whole, never per axis.
        LinkStatus.link(d_ckXyz, d_fldXyz);
        
        // --Time Open
        d_ckTimeOpen =
            new guiCheckBox(Intl.__("Opens:")); //$NON-NLS-1$
        d_fldTimeOpen = new guiUnitDoubleField(uSys.getTimeUnit());
        LinkStatus.link(d_ckTimeOpen, new Component[] { d_fldTimeOpen });

        // --Time Close
        d_ckTimeClose =
            new guiCheckBox(Intl.__("Closes:")); //$NON-NLS-1$
        d_fldTimeClose = new guiUnitDoubleField(uSys.getTimeUnit());
        LinkStatus.link(d_ckTimeClose, new Component[] { d_fldTimeClose });
        
        // Build list of possible grids
        List<Grid> evacGrids = new ArrayList<Grid>();
        // Only grids whose evacuation flag is set are offered. The filtering happens once, here,
        // and the one resulting list feeds all three grid combo boxes.
        for (Grid g : grids)
            if (g.getEvacuation())
                evacGrids.add(g);
        
        // --MeshId
        d_ckMeshId = new guiCheckBox(Intl.__("Evac Mesh:")); //$NON-NLS-1$
        d_ckMeshId.setToolTipText("MESH_ID");
        d_cbMeshId = new guiComboBox<Grid>(evacGrids);
        // Each grid combo gets a renderer for named objects, so items are shown as names rather
        // than through the Grid's toString.
        d_cbMeshId.setRenderer(new CbRendererNamedPyroObject());
        LinkStatus.link(d_ckMeshId, new Component[] { d_cbMeshId });
        
        // --VentFfield
        d_ckVentFfield = new guiCheckBox(Intl.__("Vent Field:")); //$NON-NLS-1$
        d_ckVentFfield.setToolTipText("VENT_FFIELD"); //$NON-NLS-1$
        d_cbVentFfield = new guiComboBox<Grid>(evacGrids);
        d_cbVentFfield.setRenderer(new CbRendererNamedPyroObject());
        LinkStatus.link(d_ckVentFfield, new Component[] { d_cbVentFfield });

        // --FlowFieldId
        d_ckFlowFieldId =
            new guiCheckBox(Intl.__("Linked Field:")); //$NON-NLS-1$
        d_ckFlowFieldId.setToolTipText("FLOW_FIELD_ID"); //$NON-NLS-1$
        d_cbFlowFieldId = new guiComboBox<Grid>(evacGrids);
        d_cbFlowFieldId.setRenderer(new CbRendererNamedPyroObject());
        LinkStatus.link(d_ckFlowFieldId, new Component[] { d_cbFlowFieldId });
        
        // --Ior
        guiLabel lblIor = new guiLabel(Intl.__("Orientation:")); //$NON-NLS-1$
        lblIor.setToolTipText("IOR"); //$NON-NLS-1$
        // Options are display strings from EvacGuiUtil.IOR_STR; commit converts the chosen string
        // with strToIor and init converts back with iorToStr, so the two must stay in step.
        d_cbIor = new guiComboBox<String>(EvacGuiUtil.IOR_STR);
        
        // Layout the gui

        setLayout(new GridBagLayout());
        // Grid row index; the boundary and visible-point sections each use two rows (a header,
        // then a sub-panel). The row comments below are labels, not grid indices: the sub-panels
        // land on rows 4 and 6, and Orientation ends on row 12.
        int r = 0;

        // Row 0 - FYI
        GridBagUtil.add(this, lblFyi, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldFyi, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
        r++;
        
        // Row 1 - Count Only
        GridBagUtil.add(this, d_ckCountOnly, 0, r, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        r++;
        
        // Row 2 - Rgb
        GridBagUtil.add(this, d_ckRgb, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_btRgb, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        r++;
        
        // Row 3 - Xb
        GridBagUtil.add(this, lblXb, 0, r, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        r++;
        guiPanel xbPanel = new guiPanel(new GridBagLayout());
        // The focus policy is built from the boundary field array, so tab movement inside this
        // sub-panel is driven by that array rather than by the visual grid.
        FocusTraversalPolicy xbPanelFocus =
            Utils.createFocusTraversalPolicy(d_fldXb);
        xbPanel.setFocusTraversalPolicy(xbPanelFocus);
        // Without marking the panel as a focus traversal policy provider, AWT would ignore its own
        // policy and use the enclosing container's.
        xbPanel.setFocusTraversalPolicyProvider(true);
        // Min values go on sub-grid row 0 and max values on row 1. The even indices of d_fldXb
        // (MinX, MinY, MinZ) sit on top and the odd ones below. The array keeps its interleaved
        // order because commit and init copy it index for index to and from XB.
        GridBagUtil.add(xbPanel, lblXbMinX,   0, 0, 1, 1, 0, 0, 6,  6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[0],  1, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, lblXbMinY,   2, 0, 1, 1, 0, 0, 6,  6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[2],  3, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, lblXbMinZ,   4, 0, 1, 1, 0, 0, 6,  6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[4],  5, 0, 1, 1, 0, 0, 6,  0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, lblXbMaxX,   0, 1, 1, 1, 0, 0, 0,  6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[1],  1, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, lblXbMaxY,   2, 1, 1, 1, 0, 0, 0,  6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[3],  3, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, lblXbMaxZ,   4, 1, 1, 1, 0, 0, 0,  6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xbPanel, d_fldXb[5],  5, 1, 1, 1, 0, 0, 0,  0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, xbPanel, 0, r, 2, 1, 0, 18, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        r++;
        
        // Row 4 - XYZ (if existing)
        GridBagUtil.add(this, d_ckXyz, 0, r, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        r++;
        // Unlike the boundary sub-panel, no custom focus policy is set here, so tabbing uses the
        // container default.
        guiPanel xyzPanel = new guiPanel(new GridBagLayout());
        GridBagUtil.add(xyzPanel, lblXyzX,   0, 0, 1, 1, 0, 0, 0,  6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xyzPanel, d_fldXyz[0],  1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xyzPanel, lblXyzY,   2, 0, 1, 1, 0, 0, 0,  6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xyzPanel, d_fldXyz[1],  3, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xyzPanel, lblXyzZ,   4, 0, 1, 1, 0, 0, 0,  6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(xyzPanel, d_fldXyz[2],  5, 0, 1, 1, 0, 0, 0,  0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, xyzPanel, 0, r, 2, 1, 0, 18, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        r++;       

        // Row 5 - Time Open
        GridBagUtil.add(this, d_ckTimeOpen, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldTimeOpen, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        r++;

        // Row 6 - TimeClose
        GridBagUtil.add(this, d_ckTimeClose, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldTimeClose, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
            GridBagConstraints.WEST);
        r++;
        
        // Row 7 - MeshId
        GridBagUtil.add(this, d_ckMeshId, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cbMeshId, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        r++;
        
        // Row 8 - VentFfield
        GridBagUtil.add(this, d_ckVentFfield, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cbVentFfield, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        r++;
        
        // Row 9 - FlowFieldId
        GridBagUtil.add(this, d_ckFlowFieldId, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cbFlowFieldId, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        r++;
        
        // Row 10 - Ior
        GridBagUtil.add(this, lblIor, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cbIor, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        // Glue to take up remaining space
        GridBagUtil.addGlue(this);
        
        // Starts disabled; only init with a non-null Exit enables the panel.
        this.setEnabled(false);
    }
    
    //**********************************************
    @Override
    public Object preview(Object previewObj)
    {
        // No preview object is produced; the argument is ignored.
        return null;
    }

    //**********************************************
    @Override
    public guiPanel getEditorPanel()
    {
        // The editor is its own panel, so the hosting dialog embeds this instance directly.
        return this;
    }

    //**********************************************
    @Override
    public Object commit(Object dataObj)
    {
        // Precondition: dataObj must be a non-null Exit. Another type fails this cast, and null
        // fails at the first setProp call.
        Exit e = (Exit) dataObj;
        
        // Count Only
        e.setProp("COUNT_ONLY", d_ckCountOnly.isSelected());
        
        // Fyi
        e.setProp("FYI", d_fldFyi.getValue());
        
        // Rgb
        Color c = null;
        // Colour stays null unless the box is ticked, which removes any previous RGB from the
        // Exit.
        if (d_ckRgb.isSelected())
            c = d_btRgb.getColor();
        e.setProp("RGB", c);
        
        // Xb
        UnitDouble[] xb = new UnitDouble[d_fldXb.length]; 
        // Copies the six boundary values in array order, so xb[0] is MinX, xb[1] MaxX, and so on
        // through xb[5] MaxZ.
        for (int i = 0; i < d_fldXb.length; i++)
            xb[i] = d_fldXb[i].getValue();
        e.setProp("XB", xb);

        // Xyz
        UnitDouble[] xyz = null;
        // The array is only allocated when the box is ticked. An unticked box therefore stores
        // null for XYZ rather than an array of stale coordinates.
        if (d_ckXyz.isSelected())
        {
            xyz = new UnitDouble[d_fldXyz.length];
            for (int i = 0; i < d_fldXyz.length; i++)
                xyz[i] = d_fldXyz[i].getValue();
        }
        e.setProp("XYZ", xyz);

        // TimeOpen
        UnitDouble timeOpen = null;
        if (d_ckTimeOpen.isSelected())
            timeOpen = d_fldTimeOpen.getValue();
        e.setProp("TIME_OPEN", timeOpen);

        // TimeClose
        UnitDouble timeClose = null;
        if (d_ckTimeClose.isSelected())
            timeClose = d_fldTimeClose.getValue();
        e.setProp("TIME_CLOSE", timeClose);

        // MeshId
        Grid meshId = null;
        // The selected item is stored as the Grid object itself, so MESH_ID refers to the grid
        // rather than to a copy of its name.
        if (d_ckMeshId.isSelected())
            meshId = (Grid) d_cbMeshId.getSelectedItem();
        e.setProp("MESH_ID", meshId);
        
        // VentFfield
        Grid ventFfield = null;
        if (d_ckVentFfield.isSelected())
            ventFfield = (Grid) d_cbVentFfield.getSelectedItem();
        e.setProp("VENT_FFIELD", ventFfield);
        
        // FlowFieldId
        Grid flowFieldId = null;
        if (d_ckFlowFieldId.isSelected())
            flowFieldId = (Grid) d_cbFlowFieldId.getSelectedItem();
        e.setProp("FLOW_FIELD_ID", flowFieldId);
        
        // Ior
        Integer ior = EvacGuiUtil.strToIor((String) d_cbIor.getSelectedItem());
        assert ior != null;
        e.setProp("IOR", ior);
        
        // Saving clears the modified flag, so the panel reads as unchanged until the user edits it
        // again.
        setModified(false);
        return e;
    }

    //**********************************************
    @Override
    public void init(Object dataObj)
    {
        // Ensure gui is enabled only if we have something to work with
        this.setEnabled(dataObj != null);
        // On null the widgets keep whatever they last showed; only the enabled state changes.
        if (dataObj == null)
            return; // Nothing to do
        Exit e = (Exit) dataObj;
        
        // FYI
        d_fldFyi.setValue((String) e.getProp("FYI"));

        // Count Only
        Boolean countOnly = (Boolean) e.getProp("COUNT_ONLY");
        // A missing COUNT_ONLY prop is read as false, so an Exit without that key shows the box
        // unticked.
        d_ckCountOnly.setSelected(countOnly != null && countOnly);

        // Rgb
        Color c = (Color) e.getProp("RGB");
        // The button is filled first, then the checkbox is ticked only when a colour was stored; a
        // null colour leaves it unticked.
        EvacGuiUtil.init(d_btRgb, c);
        d_ckRgb.setSelected(c != null);
        
        // Xb
        UnitDouble[] xb = (UnitDouble[]) e.getProp("XB");
        // Requires XB to be present with at least six entries. A null array or a shorter one
        // throws here rather than leaving fields blank.
        for (int i = 0; i < d_fldXb.length; i++)
            d_fldXb[i].setValue(xb[i]);
        
        // Xyz
        UnitDouble[] xyz = (UnitDouble[])e.getProp("XYZ");
        d_ckXyz.setSelected(xyz != null);
        // When XYZ is absent the checkbox is cleared and each field is passed to EvacGuiUtil.reset
        // instead of being filled.
        if (xyz != null)
            for (int i = 0; i < d_fldXyz.length; i++)
                d_fldXyz[i].setValue(xyz[i]);
        else
            for (int i = 0; i < d_fldXyz.length; i++)
                EvacGuiUtil.reset(d_fldXyz[i]);
        
        // TimeOpen
        UnitDouble timeOpen = (UnitDouble) e.getProp("TIME_OPEN");
        // Same pattern for each optional value: load the widget, then tick its checkbox only if
        // the prop was non-null.
        EvacGuiUtil.init(d_fldTimeOpen, timeOpen);
        d_ckTimeOpen.setSelected(timeOpen != null);
        
        // TimeClose
        UnitDouble timeClose = (UnitDouble) e.getProp("TIME_CLOSE");
        EvacGuiUtil.init(d_fldTimeClose, timeClose);
        d_ckTimeClose.setSelected(timeClose != null);
        
        // MeshId
        Grid meshId = (Grid) e.getProp("MESH_ID");
        EvacGuiUtil.init(d_cbMeshId, meshId);
        d_ckMeshId.setSelected(meshId != null);
        // With no evacuation grids in the combo, the checkbox is disabled and cannot be ticked.
        // For example, a GridList with zero evacuation grids gives size 0 and a disabled box.
        d_ckMeshId.setEnabled(d_cbMeshId.getModel().getSize() > 0);
        
        // VentFfield
        Grid ventFfield = (Grid) e.getProp("VENT_FFIELD");
        EvacGuiUtil.init(d_cbVentFfield, ventFfield);
        d_ckVentFfield.setSelected(ventFfield != null);
        // Same rule as the mesh checkbox: disabled when the shared evacuation-grid list is empty.
        d_ckVentFfield.setEnabled(d_cbVentFfield.getModel().getSize() > 0);

        // FlowFieldId
        Grid flowFieldId = (Grid) e.getProp("FLOW_FIELD_ID");
        EvacGuiUtil.init(d_cbFlowFieldId, flowFieldId);
        d_ckFlowFieldId.setSelected(flowFieldId != null);
        // Again enabled only when at least one evacuation grid is available to choose.
        d_ckFlowFieldId.setEnabled(d_cbFlowFieldId.getModel().getSize() > 0);
        
        // Ior
        Integer ior = (Integer) e.getProp("IOR");
        assert ior != null;
        // IOR must be present; its integer code is turned into the matching display string before
        // being selected in the combo.
        d_cbIor.setSelectedItem(EvacGuiUtil.iorToStr(ior));
        
        // Cleared after every widget is filled, so the freshly loaded Exit starts out unmodified.
        setModified(false);
    }
}
