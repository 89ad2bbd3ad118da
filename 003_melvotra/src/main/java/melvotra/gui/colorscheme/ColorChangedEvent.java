package melvotra.gui.colorscheme;

import java.util.EventObject;

/**
 * Sent by a ColorMgr when its current scheme or a colour of it changed.
 */
public class ColorChangedEvent extends EventObject {

	public ColorChangedEvent(ColorMgr source) {
		super(source);
	}

	public ColorMgr getColorMgr() {
		return (ColorMgr) getSource();
	}
}
