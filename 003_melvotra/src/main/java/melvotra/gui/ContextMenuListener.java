package melvotra.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows the context menu of a ContextMenuModel on the platform's popup trigger.
 */
public class ContextMenuListener extends MouseAdapter {

	private final ContextMenuModel d_model;

	public ContextMenuListener(ContextMenuModel model) {
		d_model = model;
	}

	public void mousePressed(MouseEvent e) {
		maybeShow(e);
	}

	public void mouseReleased(MouseEvent e) {
		maybeShow(e);
	}

	private void maybeShow(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		JPopupMenu menu = d_model.getContextMenu(e);
		if (menu != null)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}
}
