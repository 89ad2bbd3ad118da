package melvotra.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * A command that is also a Swing action, so it can sit in menus and tool bars.
 */
public abstract class CommandAction extends AbstractAction implements Command {

	public CommandAction(String name, String icon) {
		super(name);
		if (icon != null && icon.length() > 0) {
			java.net.URL url = ClassLoader.getSystemResource(icon);
			if (url != null)
				putValue(SMALL_ICON, new ImageIcon(url));
		}
	}

	public String name() {
		return (String) getValue(NAME);
	}

	public void execute() {
		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name()));
	}

	public String helpText() {
		Object text = getValue(LONG_DESCRIPTION);
		return text != null ? text.toString() : name();
	}
}
