package eltabex.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.managers.IPyroManager;
import eltabex.domain.managers.MgrNameSorter;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.theUtil;

/**
 * Dialog for choosing a replacement for an object that is in use.
 *
 */
public class ReplaceDlg<E extends IPyroObject> extends guiDialog {

	/**
	 * Initialize a replacement dialog with default button options.
	 * @param typeDesc Type of object being replaced.
	 * @param toReplace Object that is in use.
	 * @param manager Manager that contains the object to be replaced.
	 * @param replacementOptions Possible replacements for the in-use object.
	 * @param defaultOption The default select, or null if there is none.
	 */
	public ReplaceDlg(String typeDesc, E toReplace, IPyroManager<E> manager,
			Collection<E> replacementOptions, E defaultOption)
	{
		this(	String.format(Intl.__("Replace %s"), typeDesc),
				String.format(Intl.__("Warning!  The %1$s, %2$s, is in use."),
						typeDesc, manager.describeObject(toReplace)),
				toReplace, manager, replacementOptions, defaultOption, BUTTON_OK | BUTTON_CANCEL);
	}
	
	/**
	 * Initialize a replacement dialog.
	 * @param title Dialog title.
	 * @param msg Message at the top of the dialog.
	 * @param toReplace Object that is in use.
	 * @param manager Manager that contains the object to be replaced.
	 * @param replacementOptions Possible replacements for the in-use object.
	 * @param defaultOption The default select, or null if there is none.
	 * @param dlgBtns Bitmask of buttons to show.
	 */
	public ReplaceDlg(String title, String msg, E toReplace, IPyroManager<E> manager,
			Collection<E> replacementOptions, E defaultOption, int dlgBtns)
	{
		
		// d_manager and d_defaultOption are assigned before getCombo, because the sorter and the
		// renderer both read them.
		super(Application.getApp().getMainFrame(), title, dlgBtns);
		d_manager = manager;
		d_replacementOptions = replacementOptions;
		d_toReplace = toReplace;
		d_defaultOption = defaultOption;
		d_combo = getCombo(replacementOptions, defaultOption);
		MultiLineLabel line1 = new MultiLineLabel(msg);
		line1.setColumns(40);
		guiLabel lab = new guiLabel(Intl.__("Replace with:"));
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		GridBagUtil.add(dlgPanel, line1, 0, 0, 2, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel, lab, 0, 1, 1, 1, 0, 0,  0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel, d_combo, 1, 1, 1, 1, 0, 0,  0, 0, GridBagConstraints.HORIZONTAL, 1, 0);
	}
	
	/**
	 * Gets the selected replacement item.
	 * @return The selected replacement.
	 */
	@SuppressWarnings("unchecked")
	public E getReplacer()
	{
		return (E) d_combo.getSelectedItem();
	}
	
	private guiComboBox<E> getCombo(Collection<E> list, E defaultOption)
	{
		// This runs from the constructor, after d_manager is set, because the name sorter needs
		// the manager.
		Collection<E> sortedElements = theUtil.sort(new MgrNameSorter<E>(d_manager), list);
		@SuppressWarnings("unchecked")
		guiComboBox<E> cb = new guiComboBox((Collection)sortedElements);
		cb.setRenderer(new CellRenderer());
		// The default may be null, and the renderer then shows "None" for a null entry.
		cb.setSelectedItem(defaultOption);
		return cb;
	}
	
	/**
	 * Each entry is labelled with the manager's description of it, and null is labelled "None".
	 * The default option is matched by identity, then marked " (Default)" and shown in bold.
	 */
	private class CellRenderer extends DefaultListCellRenderer
	{
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus)
        {
        	JLabel label = (JLabel) super.getListCellRendererComponent(
        			list, value, index, isSelected, cellHasFocus);
        	
        	if(value == null) {
        		label.setText(Intl.__("None"));
        	} else {
        		String text = d_manager.describeObject((E) value);
        		// Reference comparison: only the exact default instance is marked, not an equal
        		// copy.
        		if(value == d_defaultOption) {
        			text += " (Default)";
        			label.setFont(d_bold);
        		} else {
        			label.setFont(d_plain);
        		}
        		label.setText(text);
        	}
        	return label;
        }
        
        private Font d_plain = new Font("Sans Serif", 
        		Font.PLAIN, 11);
        private Font d_bold = new Font("Sans Serif", 
        		Font.BOLD, 11);
	}
	
	private IPyroManager<E> d_manager;
	private Collection<E> d_replacementOptions = null;
	private E d_toReplace = null;
	private E d_defaultOption = null;
	private guiComboBox<E> d_combo = null;
}
