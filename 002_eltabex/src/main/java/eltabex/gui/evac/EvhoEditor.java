/*
 * Swing panel implementing IEditor for an Evho object's properties. These are a description (FYI),
 * a six-value boundary (XB) in the unit system's length unit, and optional MESH_ID, PERS_ID and
 * EVAC_ID links. Each link is a checkbox tied through LinkStatus to a combo box filled from the
 * lists passed to the constructor. init copies properties into the widgets and clears the modified
 * flag. commit writes the widgets back into the same object. The panel stays disabled until init
 * receives a non-null object.
 */
package eltabex.gui.evac;

import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.Utils;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

/**
 * Editor for EVHO objects.
 */
public class EvhoEditor extends guiPanel implements IEditor {
	// elements
	private guiTextField d_fldFyi;
	/**
	 * Holds XB as min X, max X, min Y, max Y, min Z, max Z, matching the grid positions used
	 * below.
	 */
	private guiUnitDoubleField[] d_fldXb;
	/**
	 * For each link, the checkbox decides whether commit writes the combo's selected item or null.
	 */
	private guiCheckBox d_ckMeshId;
	private guiComboBox d_cbMeshId;
	private guiCheckBox d_ckPersId;
	private guiComboBox d_cbPersId;
	private guiCheckBox d_ckEvacId;
	private guiComboBox d_cbEvacId;

	/**
	 * Construct with combo-boxes for selecting PERS, MESH and EVAC IDs.
	 */
	public EvhoEditor(UnitSystem uSys, PersList persList, GridList gridList, EvacList evacList) {

		// FYI
		guiLabel lblFyi = new guiLabel(Intl.__("Description:"));
		lblFyi.setToolTipText("FYI");
		d_fldFyi = new guiTextField();
		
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
		
		// MESH_ID
		d_ckMeshId = new guiCheckBox(Intl.__("Mesh:"));
		d_ckMeshId.setToolTipText("MESH_ID");
		// The combo items come from gridList.toCollection() here only; init never refills them.
		d_cbMeshId = new guiComboBox(gridList.toCollection());
		d_cbMeshId.setRenderer(new CbRendererNamedPyroObject());
		// LinkStatus ties the combo box to its checkbox. The same pairing is repeated for PERS_ID
		// and EVAC_ID.
		LinkStatus.link(d_ckMeshId,new Component[]{d_cbMeshId});

		// PERS_ID
		d_ckPersId = new guiCheckBox(Intl.__("Limit by PERS:"));
		d_ckPersId.setToolTipText("PERS_ID");
		d_cbPersId = new guiComboBox(persList.toCollection());
		d_cbPersId.setRenderer(new CbRendererNamedPyroObject());
		LinkStatus.link(d_ckPersId,new Component[]{d_cbPersId});
		
		// EVAC_ID
		d_ckEvacId = new guiCheckBox(Intl.__("Limit by EVAC:"));
		d_ckEvacId.setToolTipText("EVAC_ID");
		d_cbEvacId = new guiComboBox(evacList.toCollection());
		d_cbEvacId.setRenderer(new CbRendererNamedPyroObject());
		LinkStatus.link(d_ckEvacId,new Component[]{d_cbEvacId});
		
		
		// setup the layout
		this.setLayout(new GridBagLayout());
		int r=0;
		// FYI
		GridBagUtil.add(this,lblFyi, 0,r,1,1,0,0,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this,d_fldFyi, 1,r,2,1,0,0,6,0,GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.WEST);
		r++;
		// XB
		GridBagUtil.add(this,lblXb, 0,r,1,1, 0,0,6,0, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		guiPanel xbPanel = new guiPanel(new GridBagLayout());
		// The focus order inside the XB panel comes from a policy built over d_fldXb, not from the
		// layout.
		FocusTraversalPolicy xbPanelFocus = Utils.createFocusTraversalPolicy(d_fldXb);
		xbPanel.setFocusTraversalPolicy(xbPanelFocus);
		xbPanel.setFocusTraversalPolicyProvider(true);
		// XB min
		GridBagUtil.add(xbPanel,lblXbMinX, 0,0,1,1, 0,0,6,6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		// Even XB indices go in row 0 (minimum) and odd ones in row 1 (maximum), so each column
		// pair holds one axis: X, then Y, then Z.
		GridBagUtil.add(xbPanel,d_fldXb[0],     1,0,1,1, 0,0,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(xbPanel,lblXbMinY, 2,0,1,1, 0,0,6,6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(xbPanel,d_fldXb[2],     3,0,1,1, 0,0,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);	
		GridBagUtil.add(xbPanel,lblXbMinZ, 4,0,1,1, 0,0,6,6, GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(xbPanel,d_fldXb[4],     5,0,1,1, 0,0,6,0,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);	
		// XB max
		GridBagUtil.add(xbPanel,lblXbMaxX, 0,1,1,1, 0,0,0,6 ,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(xbPanel,d_fldXb[1],1,1,1,1, 0,0,0,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);	
		GridBagUtil.add(xbPanel,lblXbMaxY, 2,1,1,1, 0,0,0,6 ,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(xbPanel,d_fldXb[3],3,1,1,1, 0,0,0,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(xbPanel,lblXbMaxZ, 4,1,1,1, 0,0,0,6 ,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(xbPanel,d_fldXb[5],5,1,1,1, 0,0,0,0,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		// add XB panel
		r++;
		// The XB panel spans all three columns and is indented 18 to sit under its "Boundary:"
		// label.
		GridBagUtil.add(this,xbPanel, 0,r,3,1,0,18,6,0,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		r++;
		// MESH_ID
		GridBagUtil.add(this,d_ckMeshId, 0,r,1,1,0,0,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this,d_cbMeshId, 1,r,1,1,0,0,6,0,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		r++;
		// PERS_ID
		GridBagUtil.add(this,d_ckPersId, 0,r,1,1,0,0,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this,d_cbPersId, 1,r,1,1,0,0,6,0,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		r++;
		// EVAC_ID
		GridBagUtil.add(this,d_ckEvacId, 0,r,1,1,0,0,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this,d_cbEvacId, 1,r,1,1,0,0,6,0,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		r++;
		// fill
		GridBagUtil.addGlue(this);
		
		// The panel starts disabled; only init with a non-null object enables it.
		this.setEnabled(false);

	}

	/** No preview here. */
	@Override
	public Object preview(Object previewObj) {
		// This editor offers no preview and always returns null.
		return null;
	}

	/** Initialize the editing panel. */
	@Override
	public void init(Object dataObj) {
		// A null object only disables the panel and leaves the previous object's values in the
		// widgets.
		setEnabled(dataObj!=null);
	    if (dataObj==null) return;
	    Evho obj = (Evho) dataObj;

	    // FYI
	    d_fldFyi.setValue((String) obj.getProp("FYI"));
	    
	    // XB
	    UnitDouble[] xb = (UnitDouble[]) obj.getProp("XB");
	    // A present XB array must have at least six entries, because the loop indexes it up to
	    // d_fldXb.length - 1. A missing XB resets all six fields instead.
	    if (xb!=null) {
	    	for (int i=0; i<d_fldXb.length; i++) d_fldXb[i].setValue(xb[i]);
	    }
	    else {
	    	for (int i=0; i<d_fldXb.length; i++) EvacGuiUtil.reset(d_fldXb[i]);
	    }
	    
	    // MESH_ID
	    Grid meshId = (Grid) obj.getProp("MESH_ID");
	    // EvacGuiUtil sets the combo's selection from the stored link, and the checkbox is ticked
	    // only when that link is non-null.
	    EvacGuiUtil.init(d_cbMeshId,meshId);
	    d_ckMeshId.setSelected(meshId!=null);
	    
	    // PERS_ID
	    Pers persId = (Pers) obj.getProp("PERS_ID");
	    EvacGuiUtil.init(d_cbPersId,persId);
	    d_ckPersId.setSelected(persId!=null);
	    
	    // EVAC_ID
	    Evac evacId = (Evac) obj.getProp("EVAC_ID");
	    EvacGuiUtil.init(d_cbEvacId,evacId);
	    d_ckEvacId.setSelected(evacId!=null);

	    // disable when there are no items in combo-boxes
	    // Mesh
	    boolean availableMeshId = d_cbMeshId.getModel().getSize()>0;
	    d_ckMeshId.setSelected(d_ckMeshId.isSelected() && availableMeshId);
	    d_ckMeshId.setEnabled(availableMeshId);
	    d_cbMeshId.setEnabled(availableMeshId);
	    // Pers
	    boolean availablePersId = d_cbPersId.getModel().getSize()>0;
	    d_ckPersId.setSelected(d_ckPersId.isSelected() && availablePersId);
	    d_ckPersId.setEnabled(availablePersId);
	    d_cbPersId.setEnabled(availablePersId);
	    // Evac
	    boolean availableEvacId = d_cbEvacId.getModel().getSize()>0;
	    d_ckEvacId.setSelected(d_ckEvacId.isSelected() && availableEvacId);
	    d_ckEvacId.setEnabled(availableEvacId);
	    d_cbEvacId.setEnabled(availableEvacId);
	
	    // Loading values into the widgets does not count as a user edit.
	    setModified(false);
	}

	/** Commit to the model. */
	@Override
	public Object commit(Object dataObj) {
		// The assert is checked only with assertions enabled; otherwise a null object fails with
		// NullPointerException at the first setProp.
		assert (dataObj!=null);
		Evho obj = (Evho) dataObj;
		
		// FYI
	    obj.setProp("FYI",d_fldFyi.getValue());
	    
	    // XB
	    UnitDouble[] xb = (UnitDouble[]) null;
	    // XB is always written as a new six-element array taken from the fields, even when the
	    // object had no XB before init.
	    xb = new UnitDouble[d_fldXb.length];
		for (int i=0; i<d_fldXb.length; i++) xb[i] = d_fldXb[i].getValue();
	    obj.setProp("XB",xb);
	    
	    // MESH_ID
	    Grid meshId = null;
	    // An unchecked box clears the link by writing null, whatever the combo box shows.
	    if (d_ckMeshId.isSelected()) meshId = (Grid) d_cbMeshId.getSelectedItem();
	    obj.setProp("MESH_ID",meshId);
	    
	    // PERS_ID
	    Pers persId = null;
	    if (d_ckPersId.isSelected()) persId = (Pers) d_cbPersId.getSelectedItem();
	    obj.setProp("PERS_ID",persId);
	    
	    // EVAC_ID
	    Evac evacId = null;
	    if (d_ckEvacId.isSelected()) evacId = (Evac) d_cbEvacId.getSelectedItem();
	    obj.setProp("EVAC_ID",evacId);

	    setModified(false);
		// Returns the same object it changed, not a copy.
		return dataObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
}
