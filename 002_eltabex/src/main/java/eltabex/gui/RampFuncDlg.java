/*
 * Shows the values of a Ramp in a two-column editable table and turns the edited rows back into a
 * new Ramp. The constructor resolves the two unit codes through the application's current unit
 * system, labels the columns with those units and fills the table through loadData. validateData
 * checks the table before the dialog accepts it. A caller then reads the result with getRamp,
 * which converts each cell back using the same two units.
 */
package eltabex.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Vector;

import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Ramp;
import eltabex.domain.Ramp.Entry;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;

/**
 * Dialog for specifying/editing ramp function records.
 *
 */
@SuppressWarnings("unused")
public class RampFuncDlg extends guiDialog {

	/**
	 * unit1 and unit2 are unit codes for the current UnitSystem; they pick the units shown in the
	 * first and second columns and are passed unchanged to the Ramp built by getRamp.
	 */
	public RampFuncDlg(Ramp r, int unit1, int unit2, String header1, String header2)
	{
		super(Application.getApp().getActiveFrame(), Intl.__("Ramping Function Values"), BUTTON_OK | BUTTON_CANCEL);

		d_ramp = r;

		UnitSystem currSystem = ((EltaBex) Application.getApp())
				.getUnitSystem();
		d_unit1 = unit1;
		d_unit2 = unit2;
		d_tUnit = currSystem.getUnit(unit1);
		d_fUnit = currSystem.getUnit(unit2);
		// A unit whose text is empty adds no suffix; for example header1 "Time" with a unit
		// printing as "s" becomes "Time (s)".
		String tUnitDesc = d_tUnit.toString().length() > 0 ? " (" + d_tUnit.toString() + ")" : "";
		String fUnitDesc = d_fUnit.toString().length() > 0 ? " (" + d_fUnit.toString() + ")" : "";
		String[] headers = { header1 + tUnitDesc, header2 + fUnitDesc };
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		// Both columns are typed Double, and the editor lets the user add, insert, delete and
		// paste rows.
		d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, new Class[] { Double.class, Double.class }), guiTableEditor.ADD | guiTableEditor.INSERT | guiTableEditor.CLIPBOARD | guiTableEditor.DELETE);
		d_editor.setPreferredSize(new Dimension(410, 250));
		GridBagUtil.add(dlgPanel, d_editor, 0,0,2,1,0,0,0,0,GridBagConstraints.BOTH,1,1,GridBagConstraints.WEST);
		// Rows are loaded before the columns are auto-sized, so the sizing runs on the filled
		// table.
		loadData();
		d_editor.getTable().autoSizeColumns(200);
		setResizable(true);
		setMinimumSizeEnabled(true);

		super.center();
	}

	public int doModal()
	{
	    int result = super.doModal();
	    // The dialog size is stored after it closes, whichever button ended it, and the modal
	    // result is returned unchanged.
	    savePreferredSize("Dialog.size.x.ramp","Dialog.size.y.ramp");
	    return result;
	}
	
	/**
	 * Compares each row with every earlier row; a pair counts as a duplicate only when both the
	 * time and the value cells are equal, so (1.0, 0.5) and (1.0, 0.7) both pass. An empty or
	 * one-row table returns true.
	 */
	private boolean noDuplicates(TableModel model) {
		int numLines = model.getRowCount();
		for (int i = 0; i < numLines; i++) {
			for (int j = 0; j < i; j++) {
				if (guiTableUtil.getDouble(model, i, 0) == guiTableUtil.getDouble(model, j, 0)
						&& guiTableUtil.getDouble(model, i, 1) == guiTableUtil.getDouble(model, j, 1)) {
					return false;
				}
			}
		}

		return true;
	}

	private boolean fracBad(TableModel model) {
		int numLines = model.getRowCount();
		for (int i = 0; i < numLines; i++) {
			double frac = guiTableUtil.getDouble(model, i, 1);
			if (frac < 0 || frac > 1) return true;
		}
		return false;
	}	
	
	private boolean containTimeZero(TableModel model) {
		int numLines = model.getRowCount();
		for (int i = 0; i < numLines; i++) {
			double time = guiTableUtil.getDouble(model, i, 0);
			if (time == 0) return true;
		}
		return false;
	}	
	
	public boolean validateData()
	{
		// The base result is held and returned only once every table check passes, so table errors
		// are still reported when base validation fails.
		boolean lowLevel = super.validateData();

		// Commits any cell still being edited so its value is part of the checks below; if the
		// commit fails the dialog stays open.
		if (!d_editor.getTable().commitEditing()) {
			requestFocusHack();
			return false;
		}
		TableModel model = d_editor.getTable().getModel();

		if (model.getRowCount() == 0) {
			String msg = Intl.__("Error: At least one point must be entered for the function.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		if (guiTableUtil.containsNull(model)) {
			String msg = Intl.__("Error: Blank cell values are not permitted.");
			msg += "\n" + Intl.__("Please enter all data for each time point of the function.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}

		if (!noDuplicates(model)) {
			String msg = "Error: Duplicate function time points are not permitted.";
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}		

		return lowLevel;
	}

	/**
	 * Writes one row per Ramp entry, in the order getRecords yields them, converting the time to
	 * d_tUnit and the value to d_fUnit; a null ramp leaves the table empty.
	 */
	public void loadData()
	{
        guiDefaultTableModel model = (guiDefaultTableModel) d_editor.getTable().getModel();

        int numRecsAdded = 0;

        if(d_ramp != null) {
            Collection<Entry> entries = d_ramp.getRecords();
            for( Entry rampRec : entries ) {
                UnitDouble t = rampRec.t;
                UnitDouble f = rampRec.f;
                
                model.setValueAt(new Double(t.getValue(d_tUnit)), numRecsAdded, 0);
                // The post-increment happens after the row index was used for both cells, so each
                // entry fills exactly one row.
                model.setValueAt(new Double(f.getValue(d_fUnit)), numRecsAdded++, 1);
            }
        }
	}

	/**
	 * Creates a new Ramp from the table and returns it
	 * @return a new Ramp, or null if the table has no rows
	 */
	public Ramp getRamp()
	{
		TableModel model = d_editor.getTable().getModel();
		
		int numRows = model.getRowCount();
		
		if(numRows > 0) {
			Vector<Entry> recs = new Vector<Entry>(numRows);
			
			for(int i=0; i < numRows; i++) {
				// Each cell is read as a Double in the displayed unit and wrapped with that unit,
				// the reverse of loadData; this expects validateData to have rejected blank cells.
				UnitDouble t = new UnitDouble((Double)model.getValueAt(i,0),d_tUnit);
				UnitDouble f = new UnitDouble((Double)model.getValueAt(i,1),d_fUnit);
                Entry rampRec = new Entry(t, f);
				recs.add(rampRec);
			}
			
			// The new Ramp gets the same unit codes that chose the displayed units.
			Ramp r = new Ramp(recs,d_unit1,d_unit2);
			return r;
		}
		
		return null;
	}
	
	private guiTableEditor d_editor;
    /**
     * Resolved from d_unit1 and d_unit2 once in the constructor and used both when loading and
     * when reading back.
     */
    private final Unit d_tUnit;
    private final Unit d_fUnit;
    private final int d_unit1;
    private final int d_unit2;
    private final Ramp d_ramp;
}
