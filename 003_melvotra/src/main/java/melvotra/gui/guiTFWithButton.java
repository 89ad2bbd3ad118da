package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * A text field with a "..." button beside it; the button runs its command (for example
 * BrowseFileCmd, which picks a file name for the field).
 */
public class guiTFWithButton extends guiPanel {

	private final guiTextField d_text = new guiTextField();
	private final JButton d_button = new JButton("...");
	private ActionListener d_command;

	public guiTFWithButton() {
		super(new BorderLayout(4, 0));
		add(d_text, BorderLayout.CENTER);
		add(d_button, BorderLayout.EAST);
		d_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (d_command != null)
					d_command.actionPerformed(e);
			}
		});
	}

	public guiTextField getTextField() {
		return d_text;
	}

	public void setButtonCommand(ActionListener command) {
		d_command = command;
	}

	/** Opens a file chooser and puts the chosen file's path into the text field. */
	public static class BrowseFileCmd implements ActionListener {

		private final JTextField d_field;
		private final JFileChooser d_chooser;

		public BrowseFileCmd(JTextField field, JFileChooser chooser) {
			d_field = field;
			d_chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			if (d_chooser.showOpenDialog(d_field) == JFileChooser.APPROVE_OPTION) {
				String fn = d_chooser instanceof guiFileChooser ? ((guiFileChooser) d_chooser).getFilename()
						: d_chooser.getSelectedFile().getPath();
				d_field.setText(fn);
			}
		}
	}
}
