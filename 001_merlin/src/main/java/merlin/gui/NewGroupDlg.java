/*
 * Dialog for creating a group, where the user picks a parent from a node combo box built over the
 * given roots and types a name. The parent defaults to the passed value, or else to the first
 * selected group of the given class. Results are read back with getParentGroup and getNewGroupName
 * once validateData accepts the input.
 */
package merlin.gui;

import static merlin.Intl.__;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JFrame;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class NewGroupDlg<T extends IMerlinObj> extends guiDialog {
	
	private MerlinData d_mediator;
	
	private NodeComboBox<T> d_group;
	private guiTextField d_newGroupFld;

	public NewGroupDlg(JFrame parent, MerlinData mediator, final Collection<? extends T> roots, T defaultParent, Class<T> groupClass, String defaultName) {
		super(parent, __("Create Group"), BUTTON_OK | BUTTON_CANCEL);
		
		d_mediator = mediator;
		
		d_newGroupFld = new guiTextField(defaultName);
		
		// An explicit defaultParent wins over the selection. With no selected group of that class,
		// the combo keeps its initial selection.
		if (defaultParent == null) {
			// use first selected group as default parent, if any
			Collection<T> selGroups = mediator.selection.getSelectedWithChildren(groupClass);
			if (!selGroups.isEmpty()) {
				defaultParent = selGroups.iterator().next();
			}
		}
		
		// The finder returns the roots passed to the constructor, whatever data object it is
		// given, and reports that the roots themselves are included.
		NodeComboModel<T> model = new NodeComboModel<T>(d_mediator, groupClass, new NodeComboModel.RootFinder<T>() {
			public Collection<? extends T> getRoots(MerlinData mediator) {
				return roots;
			}
			public boolean includeRoot() {
				return true;
			}
		});
		
		d_group = new NodeComboBox<T>(model);
		if (defaultParent != null) {
			d_group.setSelectedNode(defaultParent);
		}
		
		guiPanel my = getDialogPane();
		my.setLayout(new GridBagLayout());
		
		// Row 0 holds the parent chooser and row 1 the name field. The row is bumped in the second
		// add call, so each label and its field share one row value.
		int row = 0;
		GridBagUtil.add(my,
				new guiLabel(__("Parent Group")+":"),
				0, row, 1, 1,
				0, 0,
				0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(my,
				d_group,
				1, row++, 1, 1,
				0, 6,
				0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
				
		GridBagUtil.add(my,
				new guiLabel(__("Group Name")+":"),
				0, row, 1, 1,
				6, 0,
				0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(my,
				d_newGroupFld,
				1, row, 1, 1,
				6, 6,
				0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
	}
	
	public T getParentGroup() {
		return d_group.getSelectedNode();
	}
	
	public String getNewGroupName() {
		return d_newGroupFld.getText();
	}
	
	/**
	 * Runs the inherited checks first and only then rejects an empty name. A name made of spaces
	 * is not empty and passes.
	 */
	public boolean validateData() {
		boolean ok = super.validateData();
		if (!ok) {
			return ok;
		}
		
		if (getNewGroupName().equals("")) {
			showMessageBox(__("Error: Please enter a name for the group."));
			requestFocusHack();
			return false;
		}
		
		
		return true;
	}
}
