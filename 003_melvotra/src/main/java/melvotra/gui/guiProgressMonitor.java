package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import melvotra.Intl;

/**
 * A small window that shows the progress of a job, with a Cancel button the job can poll
 * (isCancelled).
 */
public class guiProgressMonitor {

	private final JDialog d_dlg;
	private final JLabel d_message;
	private final JLabel d_note;
	private final JProgressBar d_bar;
	private volatile boolean d_cancelled = false;

	public guiProgressMonitor(Frame parent, String message, String note, int min, int max) {
		d_dlg = new JDialog(parent, Intl.__("Progress"), false);
		d_message = new JLabel(message);
		d_note = new JLabel(note);
		d_bar = new JProgressBar(min, max);
		JButton cancel = new JButton(Intl.__("Cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d_cancelled = true;
			}
		});
		JPanel labels = new JPanel(new GridLayout(2, 1));
		labels.add(d_message);
		labels.add(d_note);
		JPanel pane = new JPanel(new BorderLayout(0, 8));
		pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		pane.add(labels, BorderLayout.NORTH);
		pane.add(d_bar, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		pane.add(buttons, BorderLayout.SOUTH);
		d_dlg.setContentPane(pane);
		d_dlg.setSize(400, 160);
		d_dlg.setLocationRelativeTo(parent);
		d_dlg.setVisible(true);
	}

	public boolean isCancelled() {
		return d_cancelled;
	}

	public void setMessage(String message) {
		d_message.setText(message);
	}

	public void setNote(String note) {
		d_note.setText(note);
	}

	public void setMaximum(int max) {
		d_bar.setMaximum(max);
	}

	public void setProgress(int value) {
		d_bar.setValue(value);
	}

	public void setIndeterminate(boolean indeterminate) {
		d_bar.setIndeterminate(indeterminate);
	}

	public void close() {
		d_dlg.dispose();
	}
}
