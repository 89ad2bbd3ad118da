package melvotra.gui.table;

import javax.swing.table.TableModel;

/**
 * A table model whose rows can be inserted and removed.
 */
public interface ResizableTableModel extends TableModel {

	public void insertRow(int row, Object[] rowData);

	public void removeRow(int row);
}
