package melvotra.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box that remembers whether its selection was changed, and whose items can be replaced
 * as a whole.
 */
public class guiComboBox<T> extends JComboBox<T> implements Modifiable {

	private boolean d_modified = false;

	public guiComboBox() {
		super();
		init();
	}

	@SuppressWarnings("unchecked")
	public guiComboBox(Object[] items) {
		super((T[]) items);
		init();
	}

	public guiComboBox(Collection<? extends T> items) {
		super(new Vector<T>(items));
		init();
	}

	public guiComboBox(ComboBoxModel<T> model) {
		super(model);
		init();
	}

	/**
	 * Marks this control as modified whenever an action is fired. Any ActionEvent sets the flag,
	 * including selection changes made in code; callers that load values clear it afterwards.
	 */
	private void init() {
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				d_modified = true;
			}
		});
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}

	/**
	 * Replaces the whole model. The new model starts with its first item selected, if there is
	 * one.
	 */
	public void setItems(T[] items) {
		setModel(new DefaultComboBoxModel<T>(items));
	}

	public void setItems(Collection<? extends T> items) {
		setModel(new DefaultComboBoxModel<T>(new Vector<T>(items)));
	}

	public boolean contains(T item) {
		for (int i = 0; i < getItemCount(); i++) {
			T o = getItemAt(i);
			if (o == item || (o != null && o.equals(item)))
				return true;
		}
		return false;
	}

	/** Keeps the preferred width but uses a fixed height of 24 pixels. */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		return new Dimension(d.width, 24);
	}
}
