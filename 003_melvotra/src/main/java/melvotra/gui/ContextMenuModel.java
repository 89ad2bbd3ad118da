package melvotra.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * A component that has a context menu for a mouse position.
 */
public interface ContextMenuModel {

	/** The menu for the position of e, or null for none. */
	public JPopupMenu getContextMenu(MouseEvent e);
}
