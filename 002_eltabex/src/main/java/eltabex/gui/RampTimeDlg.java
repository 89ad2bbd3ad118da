/*
 * Lets the user edit a ramp as time and fraction pairs in a two-column table and builds a new Ramp
 * from the rows. The units are not passed in; they are fixed to the current unit system's time
 * unit and its unitless unit. The constructor fills the table through loadData and restores the
 * saved dialog size. validateData checks the rows, optionally requiring a t = 0 entry, and getRamp
 * converts the rows back into unit values. The size is read and written under one pair of
 * preference keys.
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
 * Dialog for specifying/editing ramp records.
 *
 */
@SuppressWarnings("unused")
public class RampTimeDlg extends guiDialog {

	/**
	 * requiresT0 makes validateData reject a table with no row whose time is exactly zero.
	 */
	public RampTimeDlg(Ramp r, boolean requiresT0)
	{
		super(Application.getApp().getActiveFrame(), Intl.__("Ramping Function Values"), BUTTON_OK | BUTTON_CANCEL);

		d_ramp = r;
		d_requiresT0 = requiresT0;
		
		UnitSystem currSystem = ((EltaBex) Application.getApp())
				.getUnitSystem();
		// The first column uses the current system's time unit and the second its unitless unit,
		// so the Fraction column holds plain numbers.
		d_tUnit = currSystem.getTimeUnit();
		d_fUnit = currSystem.getUnitlessUnit();
		String tUnitDesc = d_tUnit.toString().length() > 0 ? " (" + d_tUnit.toString() + ")" : "";
		String[] headers = { Intl.__("Time"), Intl.__("Fraction") };
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, new Class[] { Double.class, Double.class }), guiTableEditor.ADD | guiTableEditor.INSERT | guiTableEditor.CLIPBOARD | guiTableEditor.DELETE);
		d_editor.setPreferredSize(new Dimension(410, 250));
		GridBagUtil.add(dlgPanel, d_editor, 0,0,2,1,0,0,0,0,GridBagConstraints.BOTH,1,1,GridBagConstraints.WEST);
		loadData();
		d_editor.getTable().autoSizeColumns(200);
		setResizable(true);
		setMinimumSizeEnabled(true);
	    // The saved size is applied before center(), so centering works from the restored
	    // dimensions.
	    loadPreferredSize("Dialog.size.x.ramp","Dialog.size.y.ramp");
		super.center();
	}
	
	public int doModal()
	{
	    int result = super.doModal();
	    // Stores the size under the same keys read in the constructor, after the dialog closes by
	    // either button.
	    savePreferredSize("Dialog.size.x.ramp","Dialog.size.y.ramp");
	    return result;
	}
	
	/**
	 * Checks every pair of rows once, since j runs below i; rows clash only when time and fraction
	 * are both equal, so two rows at the same time with different fractions are accepted.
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
			if (frac < 0) return true;
		}
		return false;
	}	
	
	/**
	 * Exact comparison with zero in the displayed time unit: 0.0 and -0.0 match, while a tiny
	 * value such as 1e-9 does not.
	 */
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
		// Base validation runs first and any failure stops here, so none of the table messages
		// appear until it passes.
		if (!super.validateData()) return false;
		
        // If a cell edit cannot be committed the dialog stays open; this method shows no message
        // for it.
        if (!d_editor.getTable().commitEditing()) return false;
        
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
		
		// Runs last, so the t = 0 rule is only reported for a table that is non-empty, fully
		// filled and free of duplicates.
		if (d_requiresT0 && !containTimeZero(model)) {
			String msg = "Error: Function must contain an entry for t = 0.";
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		
		return true;
	}

	public void loadData()
	{
        guiDefaultTableModel model = (guiDefaultTableModel) d_editor.getTable().getModel();

        int numRecsAdded = 0;

        // Each entry's time goes into d_tUnit and its fraction into the unitless unit, one row per
        // entry; a null ramp leaves the table empty.
        if(d_ramp != null) {
            Collection<Entry> entries = d_ramp.getRecords();
            for( Entry rampRec : entries ) {
                UnitDouble t = rampRec.t;
                UnitDouble f = rampRec.f;
                
                model.setValueAt(new Double(t.getValue(d_tUnit)), numRecsAdded, 0);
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
				// Cells are read back in the same units loadData wrote them in; blank cells are
				// expected to have been rejected by validateData.
				UnitDouble t = new UnitDouble((Double)model.getValueAt(i,0),d_tUnit);
				UnitDouble f = new UnitDouble((Double)model.getValueAt(i,1),d_fUnit);
                Entry rampRec = new Entry(t, f);
				recs.add(rampRec);
			}
			
			// These fixed unit codes match the time and unitless units chosen in the constructor.
			Ramp r = new Ramp(recs,UnitSystem.TIME,UnitSystem.UNITLESS);
			return r;
		}
		
		return null;
	}
		
	private guiTableEditor d_editor;
    private final Unit d_tUnit;
    private final Unit d_fUnit;
    private final Ramp d_ramp;
    private final boolean d_requiresT0;
}
