/*
 * Edits a surface layer's components as table rows of mass fraction and material name. The table
 * is limited to 20 rows, and its material column offers the material manager's names sorted
 * alphabetically. Rows are filled from the given collection at construction. On OK, validateData
 * rejects blank cells, repeated materials and fractions that do not sum to 1. getSurfComponent
 * then builds a new component list, looking each material up by name.
 */
package eltabex.gui.boundcond;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.TableModel;

import eltabex.Intl;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.SurfComposition;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.ResizableTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;

/** This dialog is used to edit the composition of the surface, allowing you to add,
  * edit or remove components
  */
public class SurfacePanelEditCompDlg extends guiDialog {

	private guiTableEditor d_editor;
	private guiTable d_table;
	/**
	 * Only read, in loadData; edits never write back to this collection, and getSurfComponent
	 * returns a new list.
	 */
	private final Collection<SurfComposition.SurfLayer.SurfComponent> d_surfComp;
        private final MaterialManager d_matMgr;
        
        // maximum number of lines in the table
        private final int d_rowLimit = 20;
        
    public SurfacePanelEditCompDlg(Collection<SurfComposition.SurfLayer.SurfComponent> surfComp, MaterialManager matMgr) {

		super(Application.getApp().getActiveFrame(), Intl.__("Composition"), BUTTON_OK | BUTTON_CANCEL);
        
        d_surfComp = surfComp;
        d_matMgr = matMgr;

        String[] headers = new String[] {Intl.__("Mass Fraction"), Intl.__("Material")};

		guiPanel dlgPanel = getDialogPane();
        dlgPanel.setLayout(new GridBagLayout());
		
        // table with fixed, nonresizable columns
        d_table = guiTableUtil.fixedColumnTable(
                headers, new Class[] {Double.class, String.class});
        d_table.setRowLimit(d_rowLimit);
		
        // The array is sized from size() and filled from sortByName(), so both must report the
        // same number of materials.
        String[] matNames = new String[d_matMgr.size()];
        int i=0;
        for (Material mat: d_matMgr.sortByName())
            matNames[i++] = mat.getName();
        d_table.setColumnOptions(1, matNames);
		
        d_editor = new guiTableEditor(
                d_table,
                guiTableEditor.ADD | guiTableEditor.INSERT | guiTableEditor.CLIPBOARD | guiTableEditor.DELETE);
		
        d_editor.setPreferredSize(new Dimension(410, 250));

		GridBagUtil.add(dlgPanel, d_editor, 0, 0, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);

		// Column widths are sized before the rows are loaded, so they do not depend on the loaded
		// data.
		d_editor.getTable().autoSizeColumns(200);

		loadData();

        setResizable(true);
        setMinimumSizeEnabled(true);
        loadPreferredSize("Dialog.size.x.ramp", "Dialog.size.y.ramp");
        super.center();
	}
	
        // checks to see if there is no duplicate materials being used
    private boolean noDuplicates(TableModel model){
        // Compares each row with every earlier row using equals on the material name, which is
        // case-sensitive. For example, with rows Wood, Steel, Wood, the check at i=2, j=0 matches
        // and the method returns false. It expects no null names, which validateData checks first.
        int numLines = model.getRowCount();
        for(int i = 0; i < numLines; i++){
            for(int j = 0; j < i; j++){
                if(model.getValueAt(i, 1).equals(model.getValueAt(j, 1)))
                    return false;
            }
        }
        return true;
    }
    
        // makes sure that the mass fraction being used adds up to 1
    private boolean massFracOne(TableModel model){
        // Accepts sums within 1e-6 of 1, so floating-point error is tolerated: 0.3 + 0.7 gives
        // 0.9999999999999999, which passes. An empty table sums to 0 and fails, so at least one
        // row is needed.
        int numLines = model.getRowCount();
        double sum = 0;
        for(int i = 0; i < numLines; i++)
            sum += ((Double)model.getValueAt(i, 0)).doubleValue();
        if((sum < 0.999999) || (sum > 1.000001))
            return false;
        return true;
    }
	
    private void loadData(){
		// A null collection leaves the table empty.
		if (d_surfComp == null) return;

        ResizableTableModel mod = (ResizableTableModel) d_table.getModel();
		
        int i=0;
		for(SurfComposition.SurfLayer.SurfComponent sc : d_surfComp){
            Object[] row = new Object[2];
            row[0] = sc.d_massFraction;
            // Each material is shown by name, matching the column's options; getSurfComponent maps
            // the name back to a Material.
            row[1] = sc.d_material.getName();
			mod.insertRow(i++, row);
		}
	}
	
	@Override
	public boolean validateData() {
		if (!super.validateData()) {
			return false;
                }

		//make sure no changes are being edited before calculating the table.
		if (!d_editor.getTable().commitEditing())
			return false;
		// The null check comes first because both noDuplicates and massFracOne dereference cell
		// values.
		TableModel model = d_editor.getTable().getModel();
		if (guiTableUtil.containsNull(model)) {
                    String msg = Intl.__("Error: Blank cell values are not permitted.");
                    showMessageBox(msg);
                    requestFocusHack();
                    return false;
                }
		if(!noDuplicates(model)){
                    String msg = Intl.__("Error: Duplicate materials are not permitted.");
                    showMessageBox(msg);
                    requestFocusHack();
                    return false;
                }
		if(!massFracOne(model)){
                    String msg = Intl.__("Error: Mass fraction must add up to 1");
                    showMessageBox(msg);
                    requestFocusHack();
                    return false;
                }
		return true;
	}
	
	public Collection<SurfComposition.SurfLayer.SurfComponent> getSurfComponent(){
		// Rows with a blank cell are skipped, so after a successful validation every row becomes a
		// component, in table order.
		int numLines = d_table.getRowCount();
		ArrayList<SurfComposition.SurfLayer.SurfComponent> col = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(numLines);
		for(int i = 0; i < numLines; i++){
			if(((d_table.getValueAt(i, 0) != null) && (d_table.getValueAt(i, 1) != null))){
				double massFrac = ((Double)d_table.getValueAt(i, 0)).doubleValue();
				Material mat = d_matMgr.get((String) d_table.getValueAt(i, 1));
				col.add(new SurfComposition.SurfLayer.SurfComponent(massFrac, mat));
			}
		}
		return col;
	}
}
