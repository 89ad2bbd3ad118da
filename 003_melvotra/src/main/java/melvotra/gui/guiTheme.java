package melvotra.gui;

import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The Metal theme of the applications: the default colours with plain (not bold) control and menu
 * fonts.
 */
public class guiTheme extends DefaultMetalTheme {

	private final FontUIResource d_controlFont;
	private final FontUIResource d_menuFont;

	public guiTheme() {
		d_controlFont = new FontUIResource(super.getControlTextFont().deriveFont(java.awt.Font.PLAIN));
		d_menuFont = new FontUIResource(super.getMenuTextFont().deriveFont(java.awt.Font.PLAIN));
	}

	public String getName() {
		return "melvotra";
	}

	public FontUIResource getControlTextFont() {
		return d_controlFont;
	}

	public FontUIResource getMenuTextFont() {
		return d_menuFont;
	}
}
