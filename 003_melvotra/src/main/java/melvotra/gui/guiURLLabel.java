package melvotra.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

/**
 * A label showing a link; clicking it opens the address in the browser.
 */
public class guiURLLabel extends guiLabel {

	public guiURLLabel(final String url) {
		super("<html><a href=\"" + url + "\">" + url + "</a></html>");
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				try {
					Desktop.getDesktop().browse(new URI(url));
				} catch (Exception ex) {
					Application app = Application.getApp();
					if (app != null)
						app.error(ex.toString());
				}
			}
		});
	}
}
