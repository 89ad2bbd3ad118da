package melvotra.gui;

import java.awt.Component;

import javax.swing.JToolBar;

/**
 * A fixed tool bar whose buttons do not take the focus.
 */
public class guiToolBar extends JToolBar {

	public guiToolBar() {
		super();
		setFloatable(false);
	}

	protected void addImpl(Component comp, Object constraints, int index) {
		comp.setFocusable(false);
		super.addImpl(comp, constraints, index);
	}
}
