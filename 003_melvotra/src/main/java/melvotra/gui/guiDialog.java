package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import melvotra.Intl;

/**
 * A dialog with a pane for its contents (getDialogPane) and a row of standard buttons chosen by
 * the BUTTON_ bits. doModal shows it and returns the button that ended it: OK ends it only when
 * validateData passes; Cancel, Escape and closing the window give BUTTON_CANCEL.
 */
public class guiDialog extends JDialog {

	public static final int BUTTON_OK = 1;
	public static final int BUTTON_APPLY = 2;
	public static final int BUTTON_RESET = 4;
	public static final int BUTTON_CANCEL = 8;
	public static final int BUTTON_CLOSE = 16;
	public static final int BUTTON_HELP = 32;

	private static final int[] BUTTONS = { BUTTON_OK, BUTTON_APPLY, BUTTON_RESET, BUTTON_CANCEL, BUTTON_CLOSE, BUTTON_HELP };
	private static final String[] LABELS = { "OK", "Apply", "Reset", "Cancel", "Close", "Help" };

	/** The button that ended the dialog; doModal returns it. */
	protected int d_status = BUTTON_CANCEL;
	/** Turns closing the window into a Cancel. */
	protected final WindowListener d_cancelListener = new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
			fireButtonPressed(BUTTON_CANCEL);
		}
	};

	private final guiPanel d_dialogPane = new guiPanel(new BorderLayout());
	private final JPanel d_buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private final Map<Integer, JButton> d_buttons = new LinkedHashMap<Integer, JButton>();
	private final List<DlgListener> d_listeners = new ArrayList<DlgListener>();
	private boolean d_disposeAfterModal = true;
	private boolean d_sized = false;

	public guiDialog(Frame owner, String title) {
		this(owner, title, 0);
	}

	public guiDialog(Frame owner, String title, int buttons) {
		super(owner, title);
		init(buttons);
	}

	public guiDialog(Dialog owner, String title, int buttons) {
		super(owner, title);
		init(buttons);
	}

	public guiDialog(Window owner, String title, int buttons) {
		super(owner, title);
		init(buttons);
	}

	private void init(int buttons) {
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(d_dialogPane, BorderLayout.CENTER);
		c.add(d_buttonPane, BorderLayout.SOUTH);
		for (int i = 0; i < BUTTONS.length; i++) {
			if ((buttons & BUTTONS[i]) == 0)
				continue;
			final int id = BUTTONS[i];
			JButton b = new JButton(Intl.__(LABELS[i]));
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fireButtonPressed(id);
				}
			});
			d_buttons.put(id, b);
			d_buttonPane.add(b);
		}
		if (d_buttons.containsKey(BUTTON_OK))
			getRootPane().setDefaultButton(d_buttons.get(BUTTON_OK));
		addWindowListener(d_cancelListener);
		getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireButtonPressed(BUTTON_CANCEL);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public guiPanel getDialogPane() {
		return d_dialogPane;
	}

	/** One of the standard buttons, or null when the dialog has none of that kind. */
	public JButton getButton(int id) {
		return d_buttons.get(id);
	}

	/** Replaces the button row by the given components. */
	public void setButtons(JComponent[] buttons) {
		d_buttonPane.removeAll();
		for (JComponent b : buttons)
			d_buttonPane.add(b);
		d_buttonPane.revalidate();
	}

	public void addButton(JButton b) {
		d_buttonPane.add(b);
		d_buttonPane.revalidate();
	}

	public void addDlgListener(DlgListener l) {
		d_listeners.add(l);
	}

	public void removeDlgListener(DlgListener l) {
		d_listeners.remove(l);
	}

	/**
	 * Handles a button: OK validates, tells the listeners and ends the dialog; Apply validates and
	 * tells them; Cancel tells them and ends it; Close tells them, and ends the dialog itself only
	 * when no listener is there to do so.
	 */
	public void fireButtonPressed(int id) {
		List<DlgListener> listeners = new ArrayList<DlgListener>(d_listeners);
		switch (id) {
		case BUTTON_OK:
			if (!validateData())
				return;
			for (DlgListener l : listeners)
				l.okPressed();
			endModal(BUTTON_OK);
			break;
		case BUTTON_APPLY:
			if (!validateData())
				return;
			for (DlgListener l : listeners)
				l.applyPressed();
			break;
		case BUTTON_RESET:
			for (DlgListener l : listeners)
				l.resetPressed();
			break;
		case BUTTON_CANCEL:
			for (DlgListener l : listeners)
				l.cancelPressed();
			endModal(BUTTON_CANCEL);
			break;
		case BUTTON_CLOSE:
			for (DlgListener l : listeners)
				l.closePressed();
			if (listeners.isEmpty())
				endModal(BUTTON_CLOSE);
			break;
		case BUTTON_HELP:
			for (DlgListener l : listeners)
				l.helpPressed();
			break;
		}
	}

	/** Hides the dialog; doModal then returns status. */
	public void endModal(int status) {
		d_status = status;
		setVisible(false);
	}

	/**
	 * Shows the dialog modally and returns the button that ended it (BUTTON_CANCEL when the window
	 * was closed).
	 */
	public int doModal() {
		d_status = BUTTON_CANCEL;
		prepareSize();
		setModal(true);
		setVisible(true);
		if (d_disposeAfterModal)
			dispose();
		return d_status;
	}

	public void doModeless() {
		prepareSize();
		setModal(false);
		setVisible(true);
	}

	public void doModeless(Point location) {
		prepareSize();
		setLocation(location.x - getWidth() / 2, location.y - getHeight() / 2);
		setModal(false);
		setVisible(true);
	}

	/** Packs the dialog and centres it on its owner, once. */
	public void prepareSize() {
		if (d_sized)
			return;
		d_sized = true;
		Dimension pref = getPreferredSize();
		Dimension cur = getSize();
		if (cur.width < pref.width || cur.height < pref.height)
			pack();
		center();
	}

	public void center() {
		setLocationRelativeTo(getOwner());
	}

	/** Centre of the owner (or of the screen when there is none). */
	public Point getCenter() {
		Component ref = getOwner();
		if (ref == null || !ref.isShowing()) {
			Dimension s = getToolkit().getScreenSize();
			return new Point(s.width / 2, s.height / 2);
		}
		Point p = ref.getLocationOnScreen();
		return new Point(p.x + ref.getWidth() / 2, p.y + ref.getHeight() / 2);
	}

	public void setDisposeAfterModal(boolean dispose) {
		d_disposeAfterModal = dispose;
	}

	/** When enabled, the dialog cannot be made smaller than its packed size. */
	public void setMinimumSizeEnabled(boolean enabled) {
		if (enabled) {
			pack();
			setMinimumSize(getSize());
		} else {
			setMinimumSize(null);
		}
	}

	/** Sets the size kept in the preferences under the two keys, if there is one. */
	public void loadPreferredSize(String xKey, String yKey) {
		Application app = Application.getApp();
		if (app == null)
			return;
		Integer w = app.getIntPreference(xKey);
		Integer h = app.getIntPreference(yKey);
		if (w != null && h != null) {
			setSize(w, h);
			d_sized = true;
			center();
		}
	}

	public void savePreferredSize(String xKey, String yKey) {
		Application app = Application.getApp();
		if (app == null)
			return;
		app.setPreference(xKey, Integer.toString(getWidth()));
		app.setPreference(yKey, Integer.toString(getHeight()));
	}

	public boolean isModified() {
		return d_dialogPane.isModified();
	}

	public void setModified(boolean modified) {
		d_dialogPane.setModified(modified);
	}

	public boolean validateData() {
		return validateData(true, true);
	}

	public boolean validateData(boolean showMsg, boolean allowModify) {
		return d_dialogPane.validateData(showMsg, allowModify);
	}

	/** Sets the enabled state of each given component. */
	public void setEnabled(boolean enabled, JComponent... comps) {
		for (JComponent c : comps)
			c.setEnabled(enabled);
	}

	public void showMessageBox(String msg) {
		JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showInvalidEntryMessage(Component parent, String msg) {
		guiPanel.showInvalidEntryMessage(parent, msg);
	}

	/**
	 * Gives the focus back to the dialog's focused field after a message box took it (a request
	 * made at once is lost while the message box is closing).
	 */
	public void requestFocusHack() {
		final Component c = getMostRecentFocusOwner();
		if (c == null)
			return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				c.requestFocusInWindow();
			}
		});
	}
}
