package melvotra.gui.table;

import javax.swing.table.TableModel;

import melvotra.util.Global;

/**
 * Helpers for tables: reading numbers from cells, finding empty cells and making tables of fixed
 * columns.
 */
public class guiTableUtil {

	/** The first row with an empty cell, or -1. */
	public static int rowWithNullEntry(TableModel m) {
		for (int r = 0; r < m.getRowCount(); r++) {
			for (int c = 0; c < m.getColumnCount(); c++) {
				if (m.getValueAt(r, c) == null)
					return r;
			}
		}
		return -1;
	}

	public static boolean containsNull(TableModel m) {
		return rowWithNullEntry(m) >= 0;
	}

	/** The cell as a double: a number, or text read as one. */
	public static double getDouble(TableModel m, int row, int column) {
		Object v = m.getValueAt(row, column);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		try {
			return Global.parseDouble(v.toString());
		} catch (java.text.ParseException e) {
			throw new NumberFormatException(e.getMessage());
		}
	}

	public static guiTable fixedColumnTable(String[] headers, Class[] classes) {
		return fixedColumnTable(headers, classes, 0, Integer.MAX_VALUE, guiTable.CLIPBOARD_KEYS | guiTable.DELETE_KEY);
	}

	/**
	 * A table of the given columns (header and class each), with rows empty rows, at most
	 * maxRows rows, and the guiTable options.
	 */
	public static guiTable fixedColumnTable(String[] headers, Class[] classes, int rows, int maxRows, int options) {
		guiDefaultTableModel m = new guiDefaultTableModel(rows, headers.length, true, maxRows, false, 0);
		m.setColumnIdentifiers(headers);
		for (int i = 0; i < classes.length; i++)
			m.setColumnClass(i, classes[i]);
		return new guiTable(m, options);
	}
}
