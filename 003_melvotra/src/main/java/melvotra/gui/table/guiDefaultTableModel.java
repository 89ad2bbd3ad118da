package melvotra.gui.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

/**
 * A DefaultTableModel with column classes, optionally read-only, and with a limit on its number of
 * rows (rows inserted beyond it are refused). Writing a cell past the last row adds the rows up to it.
 */
public class guiDefaultTableModel extends DefaultTableModel implements ResizableTableModel {

	private final Map<Integer, Class<?>> d_columnClasses = new HashMap<Integer, Class<?>>();
	private boolean d_editable = true;
	private int d_maxRows = Integer.MAX_VALUE;
	private boolean d_fixedRows = false;
	private int d_visibleRows = 0;

	public guiDefaultTableModel() {
		super();
	}

	/**
	 * @param editable whether the cells can be edited
	 * @param maxRows most rows the model takes
	 * @param fixedRows whether the rows are fixed (none inserted or removed)
	 * @param visibleRows rows a table of this model shows without scrolling (0: the table decides)
	 */
	public guiDefaultTableModel(int rows, int columns, boolean editable, int maxRows, boolean fixedRows,
			int visibleRows) {
		super(rows, columns);
		d_editable = editable;
		d_maxRows = maxRows;
		d_fixedRows = fixedRows;
		d_visibleRows = visibleRows;
	}

	public void setColumnClass(int column, Class<?> c) {
		d_columnClasses.put(column, c);
	}

	public Class<?> getColumnClass(int column) {
		Class<?> c = d_columnClasses.get(column);
		return c != null ? c : super.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return d_editable;
	}

	public int getMaxRows() {
		return d_maxRows;
	}

	public int getVisibleRows() {
		return d_visibleRows;
	}

	/** Whether another row may be inserted. */
	public boolean canAddRow() {
		return !d_fixedRows && getRowCount() < d_maxRows;
	}

	public boolean canRemoveRow() {
		return !d_fixedRows;
	}

	public void insertRow(int row, Object[] rowData) {
		if (d_fixedRows || getRowCount() >= d_maxRows)
			return;
		super.insertRow(row, rowData);
	}

	public void setValueAt(Object value, int row, int column) {
		while (row >= getRowCount() && getRowCount() < d_maxRows)
			addRow(new Object[getColumnCount()]);
		super.setValueAt(value, row, column);
	}
}
