/*
 * Turns a three-column table of direction, cell count and cell size rows into per-axis arrays of
 * cell sizes for a mesh grid. The table is edited inside a table editor panel, and validateData
 * checks its rows and per-axis totals. calcCellSizes then expands the rows into the protected
 * d_XCells, d_YCells and d_ZCells arrays, so it should run only after validation has passed.
 * buildEntryList goes the other way, compressing a sequence of cell lengths into a linked list of
 * runs. Warnings go through one shared message box anchored on the table.
 */
package eltabex.gui.grid;

import static eltabex.Intl.__;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.TableColumnModel;

import melvotra.gui.guiPanel;
import melvotra.gui.table.ComboBoxTableCell;
import melvotra.gui.table.LimitedTableClipboard;
import melvotra.gui.table.ResizableTableModel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;

public abstract class MeshmakerGridCreator implements GridCreator {

	/**
	 * Tolerance used when checking for meshmaker boundary correspondence.
	 */
	protected static double TOL = 0.0001;
	
	/**
	 * Table with three columns
	 */
	protected guiTable d_table;

	private guiTableEditor d_editor;

	/**
	 * Table model for computing cell size grids
	 */
	private guiDefaultTableModel d_mod =
		new guiDefaultTableModel(0, 3, true, 1000, false, 5);

	/**
	 * Arrays of X, Y, and Z cell sizes (used when calculating the model
	 * grid).
	 */
	protected double[] d_XCells, d_YCells, d_ZCells;

	/**
	 * Constructor: sets up table
	 */
	public MeshmakerGridCreator() {
		// set column classes
		d_mod.setColumnClass(0, String.class);
		// Column 1 holds the cell count and column 2 the cell size; validateData and calcCellSizes
		// cast the cells to Integer and Double on this basis.
		d_mod.setColumnClass(1, Integer.class);
		d_mod.setColumnClass(2, Double.class);

		d_table = new guiTable(d_mod, guiTable.CLIPBOARD_KEYS | guiTable.DELETE_KEY);
		d_table.setSurrendersFocusOnKeystroke(true);

		TableColumnModel tcm = d_table.getColumnModel();
		tcm.getColumn(0).setHeaderValue(__("Dir") + " (X, Y, Z)");
		tcm.getColumn(1).setHeaderValue(__("Num Cells"));
		tcm.getColumn(2).setHeaderValue(__("Size"));

		String[] xyzVals = new String[] { "X", "Y", "Z" };
		ComboBoxTableCell xyzCell = new ComboBoxTableCell(xyzVals);
		tcm.getColumn(0).setCellEditor(xyzCell);
		tcm.getColumn(0).setCellRenderer(xyzCell);
		// The direction column's clipboard is built from the same three values the combo box
		// offers.
		d_table.setClipboard(0, new LimitedTableClipboard(Arrays.asList(xyzVals)));

		int options = guiTableEditor.ADD | guiTableEditor.INSERT | guiTableEditor.CLIPBOARD | guiTableEditor.DELETE;
		d_editor = new guiTableEditor(d_table, options);
		d_editor.setPreferredSize(new Dimension(400, 250));
	}

	/**
	 * The editor wraps d_table, so this panel is what the owning grid panel displays for this
	 * creator.
	 */
	public guiPanel getPanel() { return d_editor; }

	public String getPanelName() { return "Meshmaker"; }

	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Commits any cell still being edited so its value is in the model before it is checked.
		if (allowModify)
			d_table.commitEditing();
		
		if (guiTableUtil.containsNull(d_mod)) {
			if(showWarn){
				String msg = __("Table contains blank entries.");
				showMessageBox(msg);
			}
			
			return false;
		}
		
		int numRows = d_mod.getRowCount();

		// Counts are summed per axis across all rows, so an axis may be split over several rows.
		int xcount = 0, ycount = 0, zcount = 0;
		for (int i = 0; i < numRows; ++i) {
			int ct = ((Integer) d_mod.getValueAt(i, 1)).intValue();
			double value = guiTableUtil.getDouble(d_mod, i, 2);

			if(ct <= 0){
				if(showWarn){
					String msg = "All cell counts must be greater than 0.";
					showMessageBox(msg);
				}
				
				return false;
			}
			
			if(value <= 0.0){
				if(showWarn){
					String msg = __("All cell sizes must be greater than 0.");
					showMessageBox(msg);
				}
				
				return false;
			}
			
			// determine direction
			String direction = (String) d_mod.getValueAt(i, 0);

			// Directions are matched without regard to case, and the forms NX, NY and NZ are
			// accepted as well as X, Y and Z.
			if (direction.equalsIgnoreCase("x") || direction.equalsIgnoreCase("nx")) {
				xcount += ct;
			} else if (direction.equalsIgnoreCase("y") || direction.equalsIgnoreCase("ny")) {
				ycount += ct;
			} else if (direction.equalsIgnoreCase("z") || direction.equalsIgnoreCase("nz")) {
				zcount += ct;
			} else {
				if(showWarn){
					String msg = "In valid entry in direction column (row: " + (i + 1) + ").";
					showMessageBox(msg);
				}
				
				return false;				
			}
		}
		
		// The per-axis totals are checked only after every row has passed, and in X, Y, Z order;
		// the first failure stops the check.
		if (!validateCellCount(xcount, "X", showWarn, allowModify))
			return false;
		
		if (!validateCellCount(ycount, "Y", showWarn, allowModify))
			return false;
		
		if (!validateCellCount(zcount, "Z", showWarn, allowModify))
			return false;
		
		return true;
	}

	/**
	 * Ensures that user entries have a cell count of at least two in all three
	 * directions.
	 */
	private boolean validateCellCount(int totalCellCount, String direction, boolean showWarn, boolean allowModify) {
		// A total of 0 means no rows were given for that direction, and a total of 1 is a single
		// cell; both are rejected.
		if (totalCellCount <= 1) {
			if(showWarn){
				showMessageBox(__("The total cell count in the ") + direction + " " +
						__("direction must be greater than 1."));
			}
			
			return false;
		}

		return true;
	}

	/**
	 * Calculates arrays of pure cell sizes from the table model. The heavy
	 * lifting is performed by the private method <code>calcSizes</code>.
	 */
	public void calcCellSizes() {
		// Assumes validateData has passed; rows whose direction matches no axis are skipped
		// without a warning.
		int numRows = d_mod.getRowCount();

		Vector numXDiv = new Vector();
		Vector numYDiv = new Vector();
		Vector numZDiv = new Vector();

		Vector XDiv = new Vector();
		Vector YDiv = new Vector();
		Vector ZDiv = new Vector();

		for (int i = 0; i < numRows; ++i) {
			String direction = (String) d_mod.getValueAt(i, 0);

			if ((direction.compareToIgnoreCase("X") == 0)
					|| (direction.compareToIgnoreCase("NX") == 0)) {
				numXDiv.add((Integer) d_mod.getValueAt(i, 1));
				XDiv.add((Double) d_mod.getValueAt(i, 2));
			} else if ((direction.compareToIgnoreCase("Y") == 0)
					|| (direction.compareToIgnoreCase("NY") == 0)) {
				numYDiv.add((Integer) d_mod.getValueAt(i, 1));
				YDiv.add((Double) d_mod.getValueAt(i, 2));
			} else if ((direction.compareToIgnoreCase("Z") == 0)
					|| (direction.compareToIgnoreCase("NZ") == 0)) {
				numZDiv.add((Integer) d_mod.getValueAt(i, 1));
				ZDiv.add((Double) d_mod.getValueAt(i, 2));
			}
		}

		// The three arrays are replaced together, so each call discards the sizes from any earlier
		// call.
		d_XCells = calcSizes(numXDiv, XDiv);
		d_YCells = calcSizes(numYDiv, YDiv);
		d_ZCells = calcSizes(numZDiv, ZDiv);
	}

	/**
	 * Length of resulting array is implicitly determined by summing
	 * <code>numDiv</code>. <code>numDiv</code> and <code>div</code> should
	 * have equal length, and a given index should represent a single
	 * contiguous cell size range.
	 */
	private double[] calcSizes(Vector numDiv, Vector div) {
		// figure out size of array
		int num = 0;

		// First pass: the array length is the sum of the counts. For example, counts 2 and 1 give
		// length 3.
		for (int i = 0; i < numDiv.size(); ++i) { num += ((Integer) numDiv.elementAt(i)).intValue(); }

		double[] sizes = new double[num];

		// assign proper values
		int count = 0;

		// Second pass: each size is repeated count times, in row order. For example, rows (2, 0.5)
		// and (1, 1.0) give [0.5, 0.5, 1.0].
		for (int i = 0; i < numDiv.size(); ++i) {
			for (int j = 0; j < ((Integer) numDiv.elementAt(i)).intValue(); ++j) {
				sizes[count] = ((Double) div.elementAt(i)).doubleValue();
				++count;
			}
		}

		return sizes;
	}
	
	protected void showMessageBox(String msg){
		JOptionPane.showMessageDialog(d_table, msg, 
				__("Invalid Entry"), JOptionPane.WARNING_MESSAGE);		
	}
	
	protected void showDimensionError(String axis, double meshmaker, double model, double tol){
    	String msg = "";
    		msg += __("Mesh dimensions do not match model dimensions along the") + 
    			" " + axis + " " + __("axis. ") + "\n";
    		
    		msg += __("Mesh axis length") + ": " + meshmaker + "\n";
    		msg += __("Model axis length") + ": " + model + "\n";
    		msg += __("Tolerance") + ": " + tol;
    		
    	showMessageBox(msg);
	}
	
	/**
	 * Run-length encodes lengths, starting at pos, into a linked list and returns root. A call
	 * with pos 0 builds the head itself. Each later length is compared with the value of the
	 * current run, not with its neighbour. For example, [1.0, 1.0, 2.0] gives (1.0, 2 cells)
	 * followed by (2.0, 1 cell). An empty array returns the root that was passed in.
	 */
	public static MeshmakerEntry buildEntryList(double[] lengths, int pos, 
			MeshmakerEntry entry, MeshmakerEntry root){
		// base case
		if (pos >= lengths.length)
			return root;
		
		// build first item
		if (pos == 0){
			MeshmakerEntry first = new MeshmakerEntry();
			first.value = lengths[pos];
			first.numCells = 1;
			return buildEntryList(lengths, pos + 1, first, first);
		} else {
			// build additional items
			if (Math.abs(entry.value - lengths[pos]) < TOL){
				(entry.numCells)++;
				return buildEntryList(lengths, pos + 1, entry, root);
			} else {
				MeshmakerEntry tmp = new MeshmakerEntry();
				entry.next = tmp;
				tmp.numCells = 1;
				tmp.value = lengths[pos];

				return buildEntryList(lengths, pos+1, tmp, root);
			}
		}
	}
	
	/**
	 * Removes all rows from the table.
	 */
	public void clearTable(){
		ResizableTableModel mod = (ResizableTableModel) d_table.getModel();

		// Rows are removed from last to first so the indices of the rows still waiting for removal
		// do not shift.
		for (int m = mod.getRowCount() - 1; m >= 0; --m)
			mod.removeRow(m);
	}
	
	/**
	 * Holds one run of equal cell sizes: numCells cells of size value, with next linking to the
	 * following run or null at the end.
	 */
	public static class MeshmakerEntry {
		public int numCells;
		public double value;
		public MeshmakerEntry next = null;
	}
}
