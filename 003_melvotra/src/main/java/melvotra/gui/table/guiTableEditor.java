package melvotra.gui.table;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import melvotra.Intl;
import melvotra.gui.guiPanel;

/**
 * A guiTable in a scroll pane with buttons to change its rows, chosen by option bits: ADD (add a
 * row at the end), INSERT (insert a row above the selected one), CLIPBOARD (copy and paste rows)
 * and DELETE (delete the selected rows). Any change to the table marks the editor modified.
 */
public class guiTableEditor extends guiPanel {

	public static final int ADD = 2;
	public static final int INSERT = 4;
	public static final int CLIPBOARD = 8;
	public static final int DELETE = 16;

	private final guiTable d_table;
	private final JPanel d_buttons = new JPanel(new GridLayout(0, 1, 0, 4));
	private JButton d_add, d_insert, d_delete;

	public guiTableEditor(guiTable table, int options) {
		super(new BorderLayout(6, 0));
		d_table = table;
		add(new JScrollPane(table), BorderLayout.CENTER);
		if ((options & ADD) != 0)
			d_add = button(Intl.__("Add Row"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					insertRow(d_table.getModel().getRowCount());
				}
			});
		if ((options & INSERT) != 0)
			d_insert = button(Intl.__("Insert Row"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int r = d_table.getSelectedRow();
					insertRow(r < 0 ? 0 : d_table.convertRowIndexToModel(r));
				}
			});
		if ((options & CLIPBOARD) != 0) {
			button(Intl.__("Copy"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					d_table.copy();
				}
			});
			button(Intl.__("Paste"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					d_table.paste();
				}
			});
		}
		if ((options & DELETE) != 0)
			d_delete = button(Intl.__("Delete Rows"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					d_table.removeSelectedRows();
				}
			});
		if (d_buttons.getComponentCount() > 0) {
			JPanel east = new JPanel(new BorderLayout());
			east.add(d_buttons, BorderLayout.NORTH);
			add(east, BorderLayout.EAST);
		}
		table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				setModified(true);
				updateButtons();
			}
		});
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateButtons();
			}
		});
		updateButtons();
	}

	private JButton button(String text, ActionListener l) {
		JButton b = new JButton(text);
		b.addActionListener(l);
		d_buttons.add(b);
		return b;
	}

	private void insertRow(int row) {
		if (!d_table.commitEditing())
			return;
		if (!(d_table.getModel() instanceof ResizableTableModel))
			return;
		ResizableTableModel m = (ResizableTableModel) d_table.getModel();
		if (m.getRowCount() >= d_table.getRowLimit())
			return;
		m.insertRow(row, new Object[m.getColumnCount()]);
	}

	private void updateButtons() {
		boolean room = d_table.getModel().getRowCount() < d_table.getRowLimit();
		if (d_add != null)
			d_add.setEnabled(room);
		if (d_insert != null)
			d_insert.setEnabled(room);
		if (d_delete != null)
			d_delete.setEnabled(d_table.getSelectedRowCount() > 0);
	}

	public guiTable getTable() {
		return d_table;
	}
}
