/*
 * Edits one Evss record (incline or stairs) through a panel of fields, each bound to one named
 * property of the record. The constructor builds the fields with units from the UnitSystem and a
 * mesh combo filled from the GridList, lays them out, and leaves the panel disabled. init copies
 * the record's properties into the fields, or resets a field when its property is null, and clears
 * the modified flag. commit writes every field back to the same record and clears the flag again.
 * The owning dialog is expected to call init when the selection changes and commit before it moves
 * away.
 */
package eltabex.gui.evac;

import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.evac.Evss;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.Utils;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

/**
 * The panel itself is the editor, which is why getEditorPanel returns this.
 */
public class EvssEditor extends guiPanel implements IEditor {
    private guiTextField d_fldFyi;
    /**
     * Six coordinates stored in XB order: index 0, 2 and 4 hold min X, Y and Z, and index 1, 3 and
     * 5 hold max X, Y and Z, as the layout below shows.
     */
    private guiUnitDoubleField d_fldXb[];
    private guiComboBox d_cbIor;
    private guiCheckBox d_ckMeshId;
    /**
     * Offers the grids of the GridList given to the constructor; its value is committed only while
     * d_ckMeshId is ticked.
     */
    private guiComboBox d_cbMeshId;
    private guiUnitDoubleField d_fldHeight, d_fldHeight0;
    /**
     * Plain doubles with no unit, unlike the length and velocity fields.
     */
    private guiDoubleField d_fldFacV0Up, d_fldFacV0Down, d_fldFacV0Hori;
    private guiUnitDoubleField d_fldEscSpeed;

    public EvssEditor(UnitSystem uSys, GridList gridList) { 
        guiLabel lblFyi = new guiLabel(Intl.__("Description:"));
        lblFyi.setToolTipText("FYI");
        d_fldFyi = new guiTextField();

        guiLabel lblXb = new guiLabel(Intl.__("Location (Zmin = Zmax):"));
        guiLabel lblXbMinX = new guiLabel(Intl.__("Min X:"));
        guiLabel lblXbMinY = new guiLabel(Intl.__("Min Y:"));
        guiLabel lblXbMinZ = new guiLabel(Intl.__("Min Z:"));
        guiLabel lblXbMaxX = new guiLabel(Intl.__("Max X:"));
        guiLabel lblXbMaxY = new guiLabel(Intl.__("Max Y:"));
        guiLabel lblXbMaxZ = new guiLabel(Intl.__("Max Z:"));
        // All six coordinates share the length unit of the unit system in use when the editor is
        // built.
        d_fldXb = new guiUnitDoubleField[6];
        d_fldXb[0] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[1] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[2] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[3] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[4] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb[5] = new guiUnitDoubleField(uSys.getLengthUnit());

        guiLabel lblIor = new guiLabel(Intl.__("Orientation:"));
        lblIor.setToolTipText("IOR");
        d_cbIor = new guiComboBox(EvacGuiUtil.IOR_STR);

        d_ckMeshId = new guiCheckBox(Intl.__("Mesh:"));
        d_ckMeshId.setToolTipText("MESH_ID");
        d_cbMeshId = new guiComboBox(gridList.toCollection());
        // Grids are shown through a renderer for named objects instead of their default string
        // form.
        d_cbMeshId.setRenderer(new CbRendererNamedPyroObject());
        LinkStatus.link(d_ckMeshId, new Component[] { d_cbMeshId });

        guiLabel lblHeight = new guiLabel(Intl.__("Dz Near Edge:"));
        lblHeight.setToolTipText("HEIGHT");
        d_fldHeight = new guiUnitDoubleField(uSys.getLengthUnit());

        guiLabel lblHeight0 = new guiLabel(Intl.__("Dz Far Edge:"));
        lblHeight0.setToolTipText("HEIGHT0");
        d_fldHeight0 = new guiUnitDoubleField(uSys.getLengthUnit());

        // this label has no ctrl - how should a tt be associated with it?
        guiLabel lblSpeedFactors = new guiLabel(Intl.__("Speed Factors:"));
        guiLabel lblFacV0Up = new guiLabel(Intl.__("Up:"));  
        lblFacV0Up.setToolTipText("FAC_V0_UP");
        d_fldFacV0Up = new guiDoubleField();
        guiLabel lblFacV0Down = new guiLabel(Intl.__("Down:"));
        lblFacV0Down.setToolTipText("FAC_V0_DOWN");
        d_fldFacV0Down = new guiDoubleField();
        guiLabel lblFacV0Hori = new guiLabel(Intl.__("Horiz:"));
        lblFacV0Hori.setToolTipText("FAC_V0_HORI");
        d_fldFacV0Hori = new guiDoubleField();

        guiLabel lblEscSpeed = new guiLabel(Intl.__("Escalator Speed:"));
        lblEscSpeed.setToolTipText("ESC_SPEED");
        d_fldEscSpeed = new guiUnitDoubleField(uSys.getVelocityUnit());

        setLayout(new GridBagLayout());
        // r is the current row of the outer grid; it is bumped before each new row, so inserting a
        // row only needs one more r+=1 block.
        int r=0;
        int anchor = GridBagConstraints.WEST;
        GridBagUtil.add(this, lblFyi, 0, r, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(this, d_fldFyi, 1, r, 2, 1, 0, 0, 
                6, 0, GridBagConstraints.HORIZONTAL, 0, 0, anchor);

        r+=1;
        GridBagUtil.add(this, lblXb, 0, r, 2, 1, 0, 0, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);
        // The coordinates get their own nested grid so that min values sit on one row and max
        // values on the next, three label and field pairs per row.
        guiPanel xbPanel = new guiPanel(new GridBagLayout());
        // Focus order inside this panel comes from the d_fldXb array, not from where the fields
        // sit in the grid.
        FocusTraversalPolicy xbPanelFocus =
            Utils.createFocusTraversalPolicy(d_fldXb);
        xbPanel.setFocusTraversalPolicy(xbPanelFocus);
        xbPanel.setFocusTraversalPolicyProvider(true);
        // Row 0 takes the even array entries (mins) and row 1 the odd entries (maxes); for example
        // min Y is d_fldXb[2] in column 3 of row 0.
        GridBagUtil.add(xbPanel, lblXbMinX, 0, 0, 1, 1, 0, 0, 
                6, 6, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(xbPanel, d_fldXb[0], 1, 0, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(xbPanel, lblXbMinY, 2, 0, 1, 1, 0, 0, 
                6, 6, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(xbPanel, d_fldXb[2], 3, 0, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(xbPanel, lblXbMinZ, 4, 0, 1, 1, 0, 0, 
                6, 6, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(xbPanel, d_fldXb[4], 5, 0, 1, 1, 0, 0, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(xbPanel, lblXbMaxX, 0, 1, 1, 1, 0, 0, 
                6, 6, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(xbPanel, d_fldXb[1], 1, 1, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(xbPanel, lblXbMaxY, 2, 1, 1, 1, 0, 0, 
                6, 6, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(xbPanel, d_fldXb[3], 3, 1, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(xbPanel, lblXbMaxZ, 4, 1, 1, 1, 0, 0, 
                6, 6, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(xbPanel, d_fldXb[5], 5, 1, 1, 1, 0, 0, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);
        r+=1;
        GridBagUtil.add(this, xbPanel, 0, r, 2, 1, 0, 18, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);

        r+=1;
        GridBagUtil.add(this, lblIor, 0, r, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(this, d_cbIor, 1, r, 1, 1, 0, 0, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);
        r+=1;
        GridBagUtil.add(this, lblHeight, 0, r, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(this, d_fldHeight, 1, r, 1, 1, 0, 0, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);
        r+=1;
        GridBagUtil.add(this, lblHeight0, 0, r, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(this, d_fldHeight0, 1, r, 1, 1, 0, 0, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);
        r+=1;
        GridBagUtil.add(this, d_ckMeshId, 0, r, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(this, d_cbMeshId, 1, r, 1, 1, 0, 0, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);
        r+=1;
        GridBagUtil.add(this, lblSpeedFactors, 0, r, 2, 1, 0, 0, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);
        r+=1;
        // The three speed factors share one row of a nested grid, laid out like the coordinate
        // rows.
        guiPanel sfPanel = new guiPanel(new GridBagLayout());
        GridBagUtil.add(sfPanel, lblFacV0Up, 0, 0, 1, 1, 0, 0, 
                6, 6, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(sfPanel, d_fldFacV0Up, 1, 0, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(sfPanel, lblFacV0Down, 2, 0, 1, 1, 0, 0, 
                6, 6, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(sfPanel, d_fldFacV0Down, 3, 0, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(sfPanel, lblFacV0Hori, 4, 0, 1, 1, 0, 0, 
                6, 6, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(sfPanel, d_fldFacV0Hori, 5, 0, 1, 1, 0, 0, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(this, sfPanel, 0, r, 2, 1, 0, 18, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);

        r+=1;
        GridBagUtil.add(this, lblEscSpeed, 0, r, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.add(this, d_fldEscSpeed, 1, r, 1, 1, 0, 0, 
                6, 0, GridBagConstraints.NONE, 0, 0, anchor);
        GridBagUtil.addGlue(this);
        // The panel stays disabled until init receives a non-null record.
        setEnabled(false);        
    }

    @Override
    public Object preview(Object previewObj) {
        // Returns null, so this editor offers no preview.
        return null;
    }

    @Override
    public void init(Object dataObj) {
        // A null record disables the panel and leaves the fields as they were.
        setEnabled(dataObj != null);
        if (dataObj == null)
            return;

        Evss obj = (Evss)dataObj;
        d_fldFyi.setValue((String)obj.getProp("FYI"));
        // XB is read as an array; when present it must have at least six entries, one per field,
        // or the copy loop runs past its end.
        UnitDouble xb[] = (UnitDouble[])obj.getProp("XB");
        if (xb != null) {
            for (int i=0; i<d_fldXb.length; ++i)
               d_fldXb[i].setValue(xb[i]); 
        }
        else {
            // A missing XB resets all six fields, so coordinates from the previously shown record
            // do not carry over.
            for (int i=0; i<d_fldXb.length; ++i)
                EvacGuiUtil.reset(d_fldXb[i]);
        }
        Grid meshId = (Grid)obj.getProp("MESH_ID");
        EvacGuiUtil.init(d_cbMeshId, meshId);
        // The box is ticked exactly when the record has a mesh, and it can only be toggled when
        // the grid list has at least one entry.
        d_ckMeshId.setSelected(meshId != null);
        d_ckMeshId.setEnabled(d_cbMeshId.getModel().getSize() > 0);
                
        Integer ior = (Integer)obj.getProp("IOR");
        // A stored integer orientation is turned into its display string before it is selected;
        // with no orientation the combo is reset.
        if (ior != null)
            d_cbIor.setSelectedItem(EvacGuiUtil.iorToStr(ior));
        else
            EvacGuiUtil.reset(d_cbIor);
        
        // EvacGuiUtil.init takes a possibly null value for each remaining field, which keeps these
        // lines free of null checks.
        UnitDouble height = (UnitDouble)obj.getProp("HEIGHT");
        EvacGuiUtil.init(d_fldHeight, height);
        UnitDouble height0 = (UnitDouble)obj.getProp("HEIGHT0");
        EvacGuiUtil.init(d_fldHeight0, height0);

        Double facV0Up = (Double)obj.getProp("FAC_V0_UP");
        EvacGuiUtil.init(d_fldFacV0Up, facV0Up);
        
        Double facV0Down = (Double)obj.getProp("FAC_V0_DOWN");
        EvacGuiUtil.init(d_fldFacV0Down, facV0Down);
        Double facV0Hori = (Double)obj.getProp("FAC_V0_HORI");
        EvacGuiUtil.init(d_fldFacV0Hori, facV0Hori);
        
        UnitDouble escSpeed = (UnitDouble)obj.getProp("ESC_SPEED");
        EvacGuiUtil.init(d_fldEscSpeed, escSpeed);
 
        // Cleared last so that loading the values does not count as a user edit.
        setModified(false);
    }

    @Override
    public Object commit(Object dataObj) {
        // commit requires a record; unlike init, it has no path for null.
        assert dataObj != null;
        Evss obj = (Evss)dataObj;
        
        // just set them all - easier
        obj.setProp("FYI", d_fldFyi.getValue());

        UnitDouble xb[] = (UnitDouble [])null;
        // A new array is built on each commit, in the same XB index order as the fields.
        xb = new UnitDouble[d_fldXb.length];
        for (int i=0; i<d_fldXb.length; ++i)
            xb[i] = d_fldXb[i].getValue();
        obj.setProp("XB", xb);

        Grid meshId = null;
        // An unticked box stores null as MESH_ID even when the combo still shows a grid.
        if (d_ckMeshId.isSelected())
            meshId = (Grid)d_cbMeshId.getSelectedItem();     
        obj.setProp("MESH_ID", meshId);

        // The displayed string is mapped back to an integer orientation, reversing iorToStr in
        // init.
        Integer ior = EvacGuiUtil.strToIor((String)d_cbIor.getSelectedItem());
        obj.setProp("IOR", ior);
        
        UnitDouble height = d_fldHeight.getValue();
        obj.setProp("HEIGHT", height);
        UnitDouble height0 = d_fldHeight0.getValue();
        obj.setProp("HEIGHT0", height0);

        Double facV0Up = (Double)d_fldFacV0Up.getValue();
        obj.setProp("FAC_V0_UP", facV0Up);
        Double facV0Down = (Double)d_fldFacV0Down.getValue();
        obj.setProp("FAC_V0_DOWN", facV0Down);
        Double facV0Hori = (Double)d_fldFacV0Hori.getValue();
        obj.setProp("FAC_V0_HORI", facV0Hori);
        
        UnitDouble escSpeed = d_fldEscSpeed.getValue();
        obj.setProp("ESC_SPEED", escSpeed);
 
        // Every property was written above, so the record now matches the fields and the modified
        // flag can be cleared.
        setModified(false);
        // Returns the same object it was given, now updated in place.
        return dataObj;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
}
