package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import melvotra.Intl;

/**
 * A panel of edit fields. It validates the fields it holds (validateData), remembers whether it
 * was edited (setModified, an edit its Comm hears of, or a Modifiable inside it that was edited)
 * and tells its observers of edits.
 */
public class guiPanel extends JPanel implements Modifiable {

	protected final Comm d_comm = new Comm();
	private boolean d_modified = false;
	private boolean d_validateInvisible = false;

	public guiPanel() {
		super();
		init();
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
		init();
	}

	private void init() {
		d_comm.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				d_modified = true;
			}
		});
	}

	public Comm getComm() {
		return d_comm;
	}

	public void addObserver(Observer o) {
		d_comm.addObserver(o);
	}

	public void removeObserver(Observer o) {
		d_comm.deleteObserver(o);
	}

	/**
	 * True when the panel was marked modified or one of its fields was edited.
	 */
	public boolean isModified() {
		return d_modified || isModified(this);
	}

	private static boolean isModified(Container c) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof Modifiable) {
				if (((Modifiable) comp).isModified())
					return true;
			} else if (comp instanceof Container && isModified((Container) comp))
				return true;
		}
		return false;
	}

	/**
	 * Sets the flag of this panel and of every field and panel inside it.
	 */
	public void setModified(boolean modified) {
		d_modified = modified;
		setModified(this, modified);
	}

	private static void setModified(Container c, boolean modified) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof Modifiable)
				((Modifiable) comp).setModified(modified);
			else if (comp instanceof Container)
				setModified((Container) comp, modified);
		}
	}

	/** Whether hidden fields are validated too (by default they are skipped). */
	public void setValidateInvisible(boolean validateInvisible) {
		d_validateInvisible = validateInvisible;
	}

	public boolean validateData() {
		return validateData(true, true);
	}

	/**
	 * Validates every enabled field inside the panel, in component order, and stops at the first
	 * invalid one.
	 * @param showMsg tell the user what is wrong with an invalid entry
	 * @param allowModify let a field rewrite its text in canonical form
	 */
	public boolean validateData(boolean showMsg, boolean allowModify) {
		return validate(this, showMsg, allowModify);
	}

	private boolean validate(Container c, boolean showMsg, boolean allowModify) {
		for (Component comp : c.getComponents()) {
			if (!d_validateInvisible && !comp.isVisible())
				continue;
			if (comp instanceof guiPanel) {
				if (!((guiPanel) comp).validateData(showMsg, allowModify))
					return false;
			} else if (comp instanceof guiField) {
				if (comp.isEnabled() && !((guiField) comp).validateData(showMsg, allowModify))
					return false;
			} else if (comp instanceof Container && !validate((Container) comp, showMsg, allowModify))
				return false;
		}
		return true;
	}

	public static void showInvalidEntryMessage(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, Intl.__("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
	}
}
