package melvotra.gui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.JTextComponent;

import melvotra.util.Global;

/**
 * A table with the editing aids of the editors: rows can be copied and pasted as tab separated
 * text (option CLIPBOARD_KEYS, Ctrl+C / Ctrl+V) and deleted (option DELETE_KEY, the Delete key);
 * a limit on the rows; columns whose cells are picked from a list; typing into a cell replaces
 * its text (setAutoClearOnEdit); and columns sized to their contents.
 */
public class guiTable extends JTable {

	public static final int CLIPBOARD_KEYS = 8;
	public static final int DELETE_KEY = 16;

	private final Map<Integer, LimitedTableClipboard> d_clipboards = new HashMap<Integer, LimitedTableClipboard>();
	private final Map<Class<?>, Boolean> d_autoClear = new HashMap<Class<?>, Boolean>();
	private int d_rowLimit = Integer.MAX_VALUE;

	public guiTable(TableModel model, int options) {
		super(model);
		getTableHeader().setReorderingAllowed(false);
		setSurrendersFocusOnKeystroke(true);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		if ((options & CLIPBOARD_KEYS) != 0) {
			bind(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK), "copyRows", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					copy();
				}
			});
			bind(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), "pasteRows", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					paste();
				}
			});
		}
		if ((options & DELETE_KEY) != 0) {
			bind(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteRows", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					removeSelectedRows();
				}
			});
		}
		if (model instanceof guiDefaultTableModel && ((guiDefaultTableModel) model).getVisibleRows() > 0) {
			Dimension d = getPreferredScrollableViewportSize();
			setPreferredScrollableViewportSize(new Dimension(d.width,
					((guiDefaultTableModel) model).getVisibleRows() * getRowHeight()));
		}
	}

	private void bind(KeyStroke key, String name, AbstractAction action) {
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, name);
		getActionMap().put(name, action);
	}

	/** Most rows the table takes. */
	public int getRowLimit() {
		TableModel m = getModel();
		int limit = d_rowLimit;
		if (m instanceof guiDefaultTableModel)
			limit = Math.min(limit, ((guiDefaultTableModel) m).getMaxRows());
		return limit;
	}

	public void setRowLimit(int limit) {
		d_rowLimit = limit;
	}

	/** Pasted text in column is taken only as one of the clipboard's options. */
	public void setClipboard(int column, LimitedTableClipboard clipboard) {
		d_clipboards.put(column, clipboard);
	}

	/** The cells of column are picked from options. */
	public void setColumnOptions(int column, String[] options) {
		ComboBoxTableCell cell = new ComboBoxTableCell(options);
		TableColumn c = getColumnModel().getColumn(column);
		c.setCellEditor(cell);
		c.setCellRenderer(cell);
		setClipboard(column, new LimitedTableClipboard(java.util.Arrays.asList(options)));
	}

	/** Sorts the rows by column, ascending. */
	public void setSortOrder(int column) {
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(getModel());
		List<RowSorter.SortKey> keys = new ArrayList<RowSorter.SortKey>();
		keys.add(new RowSorter.SortKey(column, SortOrder.ASCENDING));
		sorter.setSortKeys(keys);
		sorter.setSortsOnUpdates(true);
		setRowSorter(sorter);
	}

	/** Whether typing into a cell of the given class replaces its text (the default) or adds to it. */
	public void setAutoClearOnEdit(boolean clear, Class<?> columnClass) {
		d_autoClear.put(columnClass, Boolean.valueOf(clear));
	}

	public boolean editCellAt(int row, int column, EventObject e) {
		boolean editing = super.editCellAt(row, column, e);
		if (editing && e instanceof java.awt.event.KeyEvent) {
			Boolean clear = d_autoClear.get(getColumnClass(column));
			Component c = getEditorComponent();
			if ((clear == null || clear.booleanValue()) && c instanceof JTextComponent)
				((JTextComponent) c).setText("");
		}
		return editing;
	}

	/**
	 * Ends the current cell edit, keeping the value.
	 * @return false if the value typed is not accepted (editing goes on)
	 */
	public boolean commitEditing() {
		if (!isEditing())
			return true;
		return getCellEditor().stopCellEditing();
	}

	public void removeSelectedRows() {
		if (!commitEditing())
			return;
		TableModel m = getModel();
		if (!(m instanceof ResizableTableModel))
			return;
		if (m instanceof guiDefaultTableModel && !((guiDefaultTableModel) m).canRemoveRow())
			return;
		int[] rows = getSelectedRows();
		for (int i = rows.length - 1; i >= 0; i--)
			((ResizableTableModel) m).removeRow(convertRowIndexToModel(rows[i]));
	}

	public void autoSizeColumns() {
		autoSizeColumns(true, 0);
	}

	public int autoSizeColumns(int minWidth) {
		return autoSizeColumns(true, minWidth);
	}

	/**
	 * Sets each column to the width of its widest cell (and header); the last column takes what
	 * is left of minWidth.
	 * @return the total width
	 */
	public int autoSizeColumns(boolean includeHeaders, int minWidth) {
		int total = 0;
		int n = getColumnCount();
		for (int c = 0; c < n; c++) {
			int w = 20;
			if (includeHeaders) {
				TableCellRenderer hr = getTableHeader().getDefaultRenderer();
				Component comp = hr.getTableCellRendererComponent(this, getColumnName(c), false, false, -1, c);
				w = Math.max(w, comp.getPreferredSize().width);
			}
			for (int r = 0; r < getRowCount(); r++) {
				Component comp = prepareRenderer(getCellRenderer(r, c), r, c);
				w = Math.max(w, comp.getPreferredSize().width);
			}
			w += 2 * getIntercellSpacing().width + 4;
			if (c == n - 1 && total + w < minWidth)
				w = minWidth - total;
			getColumnModel().getColumn(c).setPreferredWidth(w);
			total += w;
		}
		setPreferredScrollableViewportSize(new Dimension(total, getPreferredScrollableViewportSize().height));
		return total;
	}

	/** Copies the selected rows as lines of tab separated cells. */
	public void copy() {
		StringBuilder sb = new StringBuilder();
		for (int r : getSelectedRows()) {
			for (int c = 0; c < getColumnCount(); c++) {
				Object v = getValueAt(r, c);
				if (c > 0)
					sb.append('\t');
				sb.append(v == null ? "" : v.toString());
			}
			sb.append('\n');
		}
		StringSelection sel = new StringSelection(sb.toString());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
	}

	/**
	 * Pastes lines of tab separated cells over the rows from the first selected one on, adding
	 * rows (up to the row limit) where the table ends. Cells that cannot be read are left alone.
	 */
	public void paste() {
		if (!commitEditing())
			return;
		String text;
		try {
			text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return;
		}
		TableModel m = getModel();
		int row = getSelectedRow() < 0 ? getRowCount() : convertRowIndexToModel(getSelectedRow());
		for (String line : text.split("\r?\n")) {
			if (line.length() == 0)
				continue;
			if (row >= m.getRowCount()) {
				if (!(m instanceof ResizableTableModel) || m.getRowCount() >= getRowLimit())
					return;
				((ResizableTableModel) m).insertRow(m.getRowCount(), new Object[m.getColumnCount()]);
				if (row >= m.getRowCount())
					return;
			}
			String[] cells = line.split("\t", -1);
			for (int c = 0; c < cells.length && c < m.getColumnCount(); c++) {
				Object v = fromText(c, cells[c]);
				if (v != null && m.isCellEditable(row, c))
					m.setValueAt(v, row, c);
			}
			row++;
		}
	}

	private Object fromText(int column, String text) {
		LimitedTableClipboard cb = d_clipboards.get(column);
		if (cb != null)
			return cb.fromText(text);
		Class<?> c = getModel().getColumnClass(column);
		try {
			if (c == Double.class)
				return Double.valueOf(Global.parseDouble(text.trim()));
			if (c == Integer.class)
				return Integer.valueOf(text.trim());
			if (c == String.class || c == Object.class && getModel() instanceof DefaultTableModel)
				return text;
		} catch (Exception e) {
		}
		return null;
	}
}
