/*
 * Edits one corridor record in a Swing form. init copies the record's properties into the fields,
 * and commit writes the fields back onto the record. The form stays disabled until init receives a
 * non-null record. The to-node, speed factor and effective length values each pair with a
 * checkbox, and an unchecked box stores null for that property. The FED area is chosen by three
 * radio buttons, whose shared listener enables zero, one or both six-field coordinate panels. The
 * target-node combo is refilled on every init from the record's domain.
 */
package eltabex.gui.evac;

import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GridList;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Corr;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.Utils;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

/**
 * Acts as its own editor panel: getEditorPanel returns this instance.
 */
public class CorrEditor extends guiPanel implements IEditor {

    private GridList d_grids;
    private guiTextField d_fldFyi;
    private guiIntField d_fldMaxHumansInside;
    private guiCheckBox d_ckToNode;
    private guiComboBox<NamedPyroObject> d_cbToNode;
    private guiRadioButton d_rbXbNone;
    private guiRadioButton d_rbXb1;
    private guiRadioButton d_rbXb1Xb2;
    /**
     * Six length fields per FED box, ordered min X, max X, min Y, max Y, min Z, max Z. The layout
     * puts indexes 0, 2 and 4 on the Min row and 1, 3 and 5 on the Max row, so commit's
     * index-order copy produces that interleaved sequence.
     */
    private guiUnitDoubleField[] d_fldXb1;
    /**
     * Second FED box, with the same six-entry ordering as d_fldXb1; commit stores it only when
     * Multiple is chosen.
     */
    private guiUnitDoubleField[] d_fldXb2;
    private guiCheckBox d_ckFacSpeed;
    private guiDoubleField d_fldFacSpeed;
    private guiCheckBox d_ckEffLength;
    private guiUnitDoubleField d_fldEffLength;
    /**
     * Shared by all three radio buttons. It ignores its event argument, so init can call it with
     * null to resync the enabled states.
     */
    private ItemListener d_xbListener;

    /**
     * Builds and lays out every widget, then disables the whole panel until init supplies a
     * record.
     */
    public CorrEditor(UnitSystem uSys, GridList grids) {
        d_grids = grids;

        // Create the various u.i. components
        guiLabel labFyi = new guiLabel(Intl.__("Description:"));
        // Each tooltip is the property key that init and commit use for the same field, e.g. FYI
        // for the description.
        labFyi.setToolTipText("FYI");
        d_fldFyi = new guiTextField();
        guiLabel labMaxHumansInside = new guiLabel(Intl.__("Max Occupants:"));
        labMaxHumansInside.setToolTipText("MAX_HUMANS_INSIDE");
        d_fldMaxHumansInside = new guiIntField();

        d_ckToNode = new guiCheckBox(Intl.__("To Node:"));
        d_ckToNode.setToolTipText("TO_NODE");
        d_cbToNode = new guiComboBox<NamedPyroObject>();
        d_cbToNode.setRenderer(new ToNodeRenderer());
        // commit reads the combo only when this checkbox is checked.
        LinkStatus.link(d_ckToNode, new Component[] { d_cbToNode });

        guiLabel labXb = new guiLabel(Intl.__("FED Data:"));
        d_rbXbNone = new guiRadioButton(Intl.__("None"));
        d_rbXb1 = new guiRadioButton(Intl.__("Single"));
        d_rbXb1Xb2 = new guiRadioButton(Intl.__("Multiple"));
        // commit tests these buttons in the order None, Single, Multiple, and the first selected
        // one decides what is stored.
        new guiButtonGroup(new AbstractButton[] { d_rbXbNone, d_rbXb1, d_rbXb1Xb2 });
        guiLabel lblXb1 = new guiLabel(Intl.__("FED 1:"));
        guiLabel lblXb1MinX = new guiLabel(Intl.__("Min X:"));
        guiLabel lblXb1MinY = new guiLabel(Intl.__("Min Y:"));
        guiLabel lblXb1MinZ = new guiLabel(Intl.__("Min Z:"));
        guiLabel lblXb1MaxX = new guiLabel(Intl.__("Max X:"));
        guiLabel lblXb1MaxY = new guiLabel(Intl.__("Max Y:"));
        guiLabel lblXb1MaxZ = new guiLabel(Intl.__("Max Z:"));
        d_fldXb1 = new guiUnitDoubleField[6];
        d_fldXb1[0] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb1[1] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb1[2] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb1[3] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb1[4] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb1[5] = new guiUnitDoubleField(uSys.getLengthUnit());

        guiLabel lblXb2 = new guiLabel(Intl.__("FED 2:"));
        guiLabel lblXb2MinX = new guiLabel(Intl.__("Min X:"));
        guiLabel lblXb2MinY = new guiLabel(Intl.__("Min Y:"));
        guiLabel lblXb2MinZ = new guiLabel(Intl.__("Min Z:"));
        guiLabel lblXb2MaxX = new guiLabel(Intl.__("Max X:"));
        guiLabel lblXb2MaxY = new guiLabel(Intl.__("Max Y:"));
        guiLabel lblXb2MaxZ = new guiLabel(Intl.__("Max Z:"));
        d_fldXb2 = new guiUnitDoubleField[6];
        d_fldXb2[0] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb2[1] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb2[2] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb2[3] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb2[4] = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldXb2[5] = new guiUnitDoubleField(uSys.getLengthUnit());

        d_ckFacSpeed = new guiCheckBox(Intl.__("Speed Factor:"));
        d_ckFacSpeed.setToolTipText("FAC_SPEED");
        d_fldFacSpeed = new guiDoubleField();
        LinkStatus.link(d_ckFacSpeed, new Component[] { d_fldFacSpeed });

        d_ckEffLength = new guiCheckBox(Intl.__("Eff. Length:"));
        d_ckEffLength.setToolTipText("EFF_LENGTH");
        d_fldEffLength = new guiUnitDoubleField(uSys.getLengthUnit());
        LinkStatus.link(d_ckEffLength, new Component[] { d_fldEffLength });

        // Arrange things on the grid bag
        setLayout(new GridBagLayout());

        // r is the running row index of the outer grid; each ++r starts a new row, so a new row
        // needs one more ++r at that point.
        int r = 0;
        GridBagUtil.add(this, labFyi, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldFyi, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
        ++r;
        GridBagUtil.add(this, labMaxHumansInside, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldMaxHumansInside, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        ++r;
        GridBagUtil.add(this, d_ckToNode, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cbToNode, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

        ++r;
        guiPanel xbChoice = new guiPanel(new GridBagLayout());
        GridBagUtil.add(xbChoice, labXb, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbChoice, d_rbXbNone, 1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbChoice, d_rbXb1, 2, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xbChoice, d_rbXb1Xb2, 3, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, xbChoice, 0, r, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        ++r;
        GridBagUtil.add(this, lblXb1, 0, r, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        ++r;
        guiPanel xb1Panel = new guiPanel(new GridBagLayout());
        // The panel supplies its own focus traversal policy, built from the field array, for the
        // fields inside it rather than relying on grid placement.
        FocusTraversalPolicy xb1PanelFocus = Utils.createFocusTraversalPolicy(d_fldXb1);
        xb1Panel.setFocusTraversalPolicy(xb1PanelFocus);
        xb1Panel.setFocusTraversalPolicyProvider(true);
        GridBagUtil.add(xb1Panel, lblXb1MinX, 0, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb1Panel, d_fldXb1[0], 1, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb1Panel, lblXb1MinY, 2, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb1Panel, d_fldXb1[2], 3, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb1Panel, lblXb1MinZ, 4, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb1Panel, d_fldXb1[4], 5, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb1Panel, lblXb1MaxX, 0, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb1Panel, d_fldXb1[1], 1, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb1Panel, lblXb1MaxY, 2, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb1Panel, d_fldXb1[3], 3, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb1Panel, lblXb1MaxZ, 4, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb1Panel, d_fldXb1[5], 5, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, xb1Panel, 0, r, 2, 1, 0, 18, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        ++r;
        GridBagUtil.add(this, lblXb2, 0, r, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        ++r;
        guiPanel xb2Panel = new guiPanel(new GridBagLayout());
        FocusTraversalPolicy xb2PanelFocus = Utils.createFocusTraversalPolicy(d_fldXb2);
        xb2Panel.setFocusTraversalPolicy(xb2PanelFocus);
        xb2Panel.setFocusTraversalPolicyProvider(true);
        GridBagUtil.add(xb2Panel, lblXb2MinX, 0, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb2Panel, d_fldXb2[0], 1, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb2Panel, lblXb2MinY, 2, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb2Panel, d_fldXb2[2], 3, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb2Panel, lblXb2MinZ, 4, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb2Panel, d_fldXb2[4], 5, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb2Panel, lblXb2MaxX, 0, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb2Panel, d_fldXb2[1], 1, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb2Panel, lblXb2MaxY, 2, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb2Panel, d_fldXb2[3], 3, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb2Panel, lblXb2MaxZ, 4, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(xb2Panel, d_fldXb2[5], 5, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, xb2Panel, 0, r, 2, 1, 0, 18, 12, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        ++r;
        GridBagUtil.add(this, d_ckFacSpeed, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldFacSpeed, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        ++r;
        GridBagUtil.add(this, d_ckEffLength, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldEffLength, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.addGlue(this);
        
        // Additional linkages
        d_xbListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Single enables only FED 1, Multiple enables both, and None disables both; e.g.
                // Single gives xb1 true and xb2 false, so the FED 2 label and panel are greyed
                // out.
                boolean xb1 = d_rbXb1.isSelected() || d_rbXb1Xb2.isSelected();
                boolean xb2 = d_rbXb1Xb2.isSelected();
                lblXb1.setEnabled(xb1);
                Utils.setEnabled(xb1Panel, xb1);
                lblXb2.setEnabled(xb2);
                Utils.setEnabled(xb2Panel, xb2);
            }
        };
        // Registered on all three buttons so a change to any selection recomputes both panels.
        d_rbXbNone.addItemListener(d_xbListener);
        d_rbXb1.addItemListener(d_xbListener);
        d_rbXb1Xb2.addItemListener(d_xbListener);

        // Keeps the form inert until init is called with a non-null corridor.
        setEnabled(false);
    }

    @Override
    public Object preview(Object previewObj) {
        // No preview is produced; callers receive null.
        return null;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    @Override
    public Object commit(Object dataObj) {
        // The argument must be a Corr; any other type fails this cast with a ClassCastException.
        Corr obj = (Corr) dataObj;

        obj.setProp("FYI", d_fldFyi.getValue());
        obj.setProp("MAX_HUMANS_INSIDE", d_fldMaxHumansInside.getValue());

        // toNode stays null when the checkbox is clear, so unchecking erases any stored target.
        NamedPyroObject toNode = null;
        if(d_ckToNode.isSelected()) {
            toNode = (NamedPyroObject)d_cbToNode.getSelectedItem();
        }
        obj.setProp("TO_NODE", toNode);
        
        // None clears both boxes, Single stores FED 1 and clears FED 2, and Multiple stores both.
        if(d_rbXbNone.isSelected()) {
        	obj.setProp("XB1", null);
        	obj.setProp("XB2", null);
        } else if(d_rbXb1.isSelected()) {
        	// A fresh array is built on each commit and filled in field order, e.g. index 1 holds
        	// the Max X value.
        	UnitDouble[] xb1 = new UnitDouble[d_fldXb1.length];
        	for(int i=0;i < d_fldXb1.length;++i) {
        		xb1[i] = d_fldXb1[i].getValue();
        	}
        	obj.setProp("XB1", xb1);
        	obj.setProp("XB2", null);
        } else if(d_rbXb1Xb2.isSelected()) {
        	UnitDouble[] xb1 = new UnitDouble[d_fldXb1.length];
        	for(int i=0;i < d_fldXb1.length;++i) {
        		xb1[i] = d_fldXb1[i].getValue();
        	}
        	UnitDouble[] xb2 = new UnitDouble[d_fldXb2.length];
        	for(int i=0;i < d_fldXb2.length;++i) {
        		xb2[i] = d_fldXb2[i].getValue();
        	}
        	obj.setProp("XB1", xb1);
        	obj.setProp("XB2", xb2);
        } else {
        	// Reached only when no radio button is selected; with assertions disabled, both FED
        	// properties are left unchanged.
        	assert(false);
        }

        Double facSpeed = null;
        if (d_ckFacSpeed.isSelected()) {
        	// The speed factor is stored as a plain Double with no unit, unlike the length fields.
        	facSpeed = (Double)d_fldFacSpeed.getValue();
        }
        obj.setProp("FAC_SPEED", facSpeed);

        UnitDouble effLength = null;
        if (d_ckEffLength.isSelected()) {
            effLength = d_fldEffLength.getValue();
        }
        obj.setProp("EFF_LENGTH", effLength);

        // Clears the modified flag after the write so it matches the record just stored.
        setModified(false);
        return obj;
    }

    @Override
    public void init(Object dataObj) {
        // A null record disables the form and leaves the field contents as they were.
        setEnabled(dataObj != null);
        if (dataObj == null) {
            return;
        }
        Corr obj = (Corr) dataObj;
        // The description must be stored as a String, or this cast fails.
        d_fldFyi.setValue((String)obj.getProp("FYI"));
        
        Integer maxHumansInside = (Integer)obj.getProp("MAX_HUMANS_INSIDE");
        EvacGuiUtil.init(d_fldMaxHumansInside, maxHumansInside);
        
        // The model is rebuilt for this record before the stored target is applied, so the choices
        // reflect the record's current domain and exclude the record itself.
        d_cbToNode.setModel(getToNodeModel(obj));
        NamedPyroObject toNode = (NamedPyroObject)obj.getProp("TO_NODE");
        EvacGuiUtil.init(d_cbToNode, toNode);
        // With no candidate nodes, the checkbox is cleared and disabled even if a target was
        // stored, so a later commit writes TO_NODE as null.
        boolean toNodeAvailable = (d_cbToNode.getModel().getSize() > 0);
        d_ckToNode.setSelected(toNode != null && toNodeAvailable);
        d_ckToNode.setEnabled(toNodeAvailable);

        UnitDouble[] xb1 = (UnitDouble[])obj.getProp("XB1");
        if(xb1 != null) {
        	// Copies by field count, so a stored array must hold at least six values or indexing
        	// fails.
        	for(int i=0;i < d_fldXb1.length;++i) {
        		d_fldXb1[i].setValue(xb1[i]);
        	}
        } else {
        	for(int i=0;i < d_fldXb1.length;++i) {
        		EvacGuiUtil.reset(d_fldXb1[i]);
        	}        	
        }
        UnitDouble[] xb2 = (UnitDouble[])obj.getProp("XB2");
        if(xb2 != null) {
        	for(int i=0;i < d_fldXb2.length;++i) {
        		d_fldXb2[i].setValue(xb2[i]);
        	}
        } else {
        	for(int i=0;i < d_fldXb2.length;++i) {
        		EvacGuiUtil.reset(d_fldXb2[i]);
        	}        	
        }
        // Both null selects None, only XB1 set selects Single, and both set selects Multiple; at
        // most one of these conditions holds.
        d_rbXbNone.setSelected(xb1 == null && xb2 == null);
        d_rbXb1.setSelected(xb1 != null && xb2 == null);
        d_rbXb1Xb2.setSelected(xb1 != null && xb2 != null);
        // The listener ignores its event, so calling it directly with null re-applies the enabled
        // states even when the selection did not change.
        d_xbListener.itemStateChanged(null);

        Double facSpeed = (Double)obj.getProp("FAC_SPEED");
        EvacGuiUtil.init(d_fldFacSpeed, facSpeed);
        // Each checkbox shows whether a value was stored for its property.
        d_ckFacSpeed.setSelected(facSpeed != null);

        UnitDouble effLength = (UnitDouble)obj.getProp("EFF_LENGTH");
        EvacGuiUtil.init(d_fldEffLength, effLength);
        d_ckEffLength.setSelected(effLength != null);

        // Loading is not a user edit, so the modified flag is cleared last, after every setter has
        // run.
        setModified(false);
    }

    /**
     * Candidates are all doors, exits, corridors and entries of the record's domain, in that
     * order. The record itself is removed, which drops the first equal entry, so a corridor never
     * offers itself as its own target.
     */
    private ComboBoxModel getToNodeModel(NamedPyroObject obj) {
        PyroMod pyMod = obj.getDomain();
        Vector<NamedPyroObject> objs = new Vector<NamedPyroObject>();
        objs.addAll(pyMod.getDoorList().toCollection());
        objs.addAll(pyMod.getExitList().toCollection());
        objs.addAll(pyMod.getCorrList().toCollection());
        objs.addAll(pyMod.getEntrList().toCollection());
        objs.remove(obj);               
        return new DefaultComboBoxModel<NamedPyroObject>(objs);
    }

    /**
     * Shows each candidate as its upper-cased simple class name, a comma, and its name.
     */
    private static class ToNodeRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
        {
            // The superclass call sets colours and selection state on this same component; null
            // entries keep that default rendering.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            if(value == null) {
                return this;
            }

            // Generate displayed text for the entry
            NamedPyroObject obj = (NamedPyroObject)value;
            // E.g. an instance whose simple class name is Door, named D1, displays as DOOR, D1.
            String prefix = obj.getClass().getSimpleName().toUpperCase();
            setText(String.format("%s, %s", prefix, obj.getName()));
            return this;
        }
    }
}
