package melvotra.gui.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JToggleButton;

import melvotra.Intl;

/**
 * The tools of a view component. It passes the component's mouse and key events to the current
 * tool, and gives each tool an action and a tool bar toggle button that make it current.
 */
public class ToolManager {

	/** Told once the new tool is current, before it is activated. */
	public static abstract class ToolChangeListener {
		public abstract void toolWillChanged(Tool oldTool, Tool newTool);
	}

	private final Map<Tool, Action> d_actions = new LinkedHashMap<Tool, Action>();
	private final Map<Tool, AbstractButton> d_buttons = new LinkedHashMap<Tool, AbstractButton>();
	private final ButtonGroup d_group = new ButtonGroup();
	private final List<ToolChangeListener> d_listeners = new ArrayList<ToolChangeListener>();
	private Tool d_current;
	private final Action d_propsAction;

	public ToolManager(Component comp) {
		Forwarder f = new Forwarder();
		comp.addMouseListener(f);
		comp.addMouseMotionListener(f);
		comp.addMouseWheelListener(f);
		comp.addKeyListener(f);
		d_propsAction = new AbstractAction(Intl.__("Tool Properties")) {
			public void actionPerformed(ActionEvent e) {
				if (d_current instanceof PropertyEditor)
					((PropertyEditor) d_current).editProperties();
			}
		};
		d_propsAction.putValue(Action.SHORT_DESCRIPTION, Intl.__("Edit the properties of the current tool"));
		d_propsAction.setEnabled(false);
	}

	public void addTool(final Tool tool, String name, String description, Icon icon) {
		Action a = new AbstractAction(name, icon) {
			public void actionPerformed(ActionEvent e) {
				setCurrentTool(tool);
			}
		};
		a.putValue(Action.SHORT_DESCRIPTION, description);
		JToggleButton b = new JToggleButton(a);
		if (icon != null)
			b.setText(null);
		b.setFocusable(false);
		d_group.add(b);
		d_actions.put(tool, a);
		d_buttons.put(tool, b);
	}

	public void addToolChangeListener(ToolChangeListener l) {
		d_listeners.add(l);
	}

	public Tool getCurrentTool() {
		return d_current;
	}

	/** Makes tool current: the old one is deactivated, the new one activated. */
	public void setCurrentTool(Tool tool) {
		if (tool == d_current)
			return;
		Tool old = d_current;
		if (old != null)
			old.deactivate();
		d_current = tool;
		for (ToolChangeListener l : new ArrayList<ToolChangeListener>(d_listeners))
			l.toolWillChanged(old, tool);
		AbstractButton b = d_buttons.get(tool);
		if (b != null)
			b.setSelected(true);
		else
			d_group.clearSelection();
		d_propsAction.setEnabled(tool instanceof PropertyEditor);
		if (tool != null)
			tool.activate();
	}

	public Action getToolAction(Tool tool) {
		return d_actions.get(tool);
	}

	public AbstractButton getToolbarButton(Tool tool) {
		return d_buttons.get(tool);
	}

	/** Edits the properties of the current tool; enabled while that tool is a PropertyEditor. */
	public Action getToolPropsAction() {
		return d_propsAction;
	}

	private class Forwarder implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

		public void mouseClicked(MouseEvent e) {
			if (d_current != null)
				d_current.mouseClicked(e);
		}

		public void mousePressed(MouseEvent e) {
			if (d_current != null)
				d_current.mousePressed(e);
		}

		public void mouseReleased(MouseEvent e) {
			if (d_current != null)
				d_current.mouseReleased(e);
		}

		public void mouseEntered(MouseEvent e) {
			if (d_current != null)
				d_current.mouseEntered(e);
		}

		public void mouseExited(MouseEvent e) {
			if (d_current != null)
				d_current.mouseExited(e);
		}

		public void mouseDragged(MouseEvent e) {
			if (d_current != null)
				d_current.mouseDragged(e);
		}

		public void mouseMoved(MouseEvent e) {
			if (d_current != null)
				d_current.mouseMoved(e);
		}

		public void mouseWheelMoved(MouseWheelEvent e) {
			if (d_current != null)
				d_current.mouseWheelMoved(e);
		}

		public void keyTyped(KeyEvent e) {
			if (d_current != null)
				d_current.keyTyped(e);
		}

		public void keyPressed(KeyEvent e) {
			if (d_current != null)
				d_current.keyPressed(e);
		}

		public void keyReleased(KeyEvent e) {
			if (d_current != null)
				d_current.keyReleased(e);
		}
	}
}
