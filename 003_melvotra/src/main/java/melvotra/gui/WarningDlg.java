package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Shows a message and a table of warnings: one row per warning, one column per kind of warning
 * information of the report.
 */
public class WarningDlg<T extends Warning> extends guiDialog {

	public WarningDlg(Window owner, String title, String message, WarningReport<? extends Warning> report) {
		super(owner, title, BUTTON_OK);
		int[] types = report.getWarningInfoTypes();
		List<? extends Warning> warnings = report.getWarnings();
		Object[][] rows = new Object[warnings.size()][types.length];
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < types.length; c++)
				rows[r][c] = warnings.get(r).getWarningInfo(types[c]);
		}
		JTable table = new JTable(new DefaultTableModel(rows, report.getWarningInfoDescriptions()) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(600, 300));
		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout(0, 12));
		pane.add(new MultiLineLabel(message), BorderLayout.NORTH);
		pane.add(scroll, BorderLayout.CENTER);
	}

	/** A dialog owned by the window that holds parent. */
	public static <T extends Warning> WarningDlg<T> create(Component parent, String title, String message,
			WarningReport<T> report) {
		Window owner = parent == null ? null
				: parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		return new WarningDlg<T>(owner, title, message, report);
	}
}
