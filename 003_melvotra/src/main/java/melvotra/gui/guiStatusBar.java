package melvotra.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * A bar along the bottom of a window that shows a status message.
 */
public class guiStatusBar extends JPanel {

	public static final Border BEVEL_BORDER = BorderFactory.createBevelBorder(BevelBorder.LOWERED);

	private Border d_labelBorder = BorderFactory.createEmptyBorder(1, 2, 1, 2);
	private JLabel d_label;

	public guiStatusBar() {
		super(new BorderLayout());
	}

	public void setStatusMessage(guiStatusMessage msg) {
		if (d_label != null)
			remove(d_label);
		d_label = msg.getLabel();
		d_label.setBorder(d_labelBorder);
		add(d_label, BorderLayout.CENTER);
		revalidate();
	}

	public void setLabelBorder(Border border) {
		d_labelBorder = border;
		if (d_label != null)
			d_label.setBorder(border);
	}
}
