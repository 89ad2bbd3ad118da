package melvotra.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.jscience.physics.units.Unit;

/**
 * A label; one made from a unit shows the unit's symbol.
 */
public class guiLabel extends JLabel {

	public guiLabel() {
		super();
	}

	public guiLabel(String text) {
		super(text);
	}

	public guiLabel(Icon icon) {
		super(icon);
	}

	public guiLabel(Unit unit) {
		super(unit.toString());
	}
}
