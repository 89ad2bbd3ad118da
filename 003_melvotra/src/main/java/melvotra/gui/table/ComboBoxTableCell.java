package melvotra.gui.table;

import java.awt.Component;
import java.util.Collection;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A table cell that is edited by picking one of a list of options.
 */
public class ComboBoxTableCell extends DefaultCellEditor implements TableCellRenderer {

	private final DefaultTableCellRenderer d_renderer = new DefaultTableCellRenderer();
	private int d_editedRow = -1;

	public ComboBoxTableCell(Object[] options) {
		super(new JComboBox<Object>(options));
	}

	public ComboBoxTableCell(Collection<?> options) {
		this(options.toArray());
	}

	/** The row of the cell edited last. */
	public int getEditedRow() {
		return d_editedRow;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		d_editedRow = row;
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return d_renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
