package melvotra.gui.colorscheme;

import java.util.EventListener;

public interface ColorChangedListener extends EventListener {

	public void colorChanged(ColorChangedEvent e);
}
