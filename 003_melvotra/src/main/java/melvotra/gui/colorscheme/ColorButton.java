package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import melvotra.Intl;
import melvotra.gui.Comm;

/**
 * A button showing a colour; clicking it lets the user pick another. Observers hear of each
 * change.
 */
public class ColorButton extends JButton {

	private Color d_color = Color.WHITE;
	private final Comm d_comm = new Comm();

	public ColorButton() {
		super();
		setIcon(new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(c.isEnabled() ? d_color : Color.LIGHT_GRAY);
				g.fillRect(x, y, getIconWidth(), getIconHeight());
				g.setColor(Color.BLACK);
				g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
			}

			public int getIconWidth() {
				return 24;
			}

			public int getIconHeight() {
				return 12;
			}
		});
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Color c = JColorChooser.showDialog(ColorButton.this, Intl.__("Choose Color"), d_color);
				if (c != null && !c.equals(d_color)) {
					setColor(c);
					d_comm.touch(ColorButton.this);
				}
			}
		});
	}

	public Color getColor() {
		return d_color;
	}

	public void setColor(Color c) {
		d_color = c;
		repaint();
	}

	public void addObserver(Observer o) {
		d_comm.addObserver(o);
	}

	public void removeObserver(Observer o) {
		d_comm.deleteObserver(o);
	}
}
