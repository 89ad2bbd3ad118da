package melvotra.gui;

import java.awt.event.ComponentAdapter;

/**
 * A component listener that ignores every event unless a subclass overrides it.
 */
public abstract class AbstractComponentListener extends ComponentAdapter {
}
