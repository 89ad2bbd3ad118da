package melvotra.gui.tool;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * A tool of a view: while it is the current tool of a ToolManager it gets the mouse and key
 * events of the view's component.
 */
public interface Tool extends MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

	/** Called when the tool becomes the current tool. */
	public void activate();

	/** Called when another tool takes over. */
	public void deactivate();

	/** Abandons what the tool is doing (for example a half drawn object). */
	public void cancel();
}
