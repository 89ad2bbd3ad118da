/*
 * Lets the user move the selected elements into another floor or folder chosen from a dialog, and
 * records the move so it can be undone. update enables the action only when no Floor is selected
 * and the selection's common parent is not the data root. run gathers candidate groups under a
 * read lock, shows GroupChooserDlg, and on OK calls move under a write lock. move stores each
 * element's original parent in a MoveOp, registers its reverse with Undo, then performs the
 * forward move.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.Floor;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.gui.guiUtil;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;

/**
 * Actions for moving entities to a particular floor/folder
 */
public class ChangeGroupAction extends AMerlinOp implements IEventObserver {

	public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(), Intl.__("Change &Group..."));

	public ChangeGroupAction() {
		// Registers for every selection change; the update(null) call sets the enabled state
		// before any event arrives.
		SelectionObserver.add(this, Object.class);
		update(null);
	}


	@Override
	public void update(Events evt) {
		MerlinData d = MerlinApp.getApp().getData();
		Set<Object> sel = d.selection.getSelected(Object.class);

		if (!sel.isEmpty()) {
			// are they floors?
			boolean floors = false;
			for (Object obj : sel) {
				if (obj instanceof Floor) {
					floors = true;
					break;
				}
			}

			if (!floors) {
				// it's not floors. Check that they're elements.
				setEnabled(d.hierarchy.getCommonParent(sel) != d);
				return;
			}
		}
		// if we get this far we're not enabled.
		setEnabled(false);
	}


	@Override
	public void run(MerlinApp a, MerlinData d) {
		MerlinSelectionModel slm = d.selection;
		assert !slm.isEmpty();

		Set<Composite> alternatives = new LinkedIdentityHashSet<>();

		// The read lock covers only the gathering of candidates and is released before the modal
		// dialog opens, so it is not held while the user chooses.
		d.beginRead();
		Set<ICompElement> selElements;
		try {
			selElements = slm.getSelected(ICompElement.class);

			// we can't put items into a group if a sub-group is selected, nor which contains an element in the selection.
			// the behaviour here would be unclear and unpredictable.
			Set<Composite> prohibitedGroups = new IdentityHashSet<>();
			// Each selected Composite and all of its descendants are excluded, so a group can
			// never be offered as a destination inside itself or its own subtree.
			for (ICompElement elm : selElements) {
				if (elm instanceof Composite) {
					Composite c = (Composite) elm;
					prohibitedGroups.add(c);
					prohibitedGroups.addAll(c.getDeepNodes());
				}
			}

			// get the top-most floor or folder containing the selection.
			Composite parent = (Composite) d.hierarchy.getCommonParent(selElements);
			// path[0] is taken as the outermost composite enclosing the common parent; the
			// assertion requires at least one entry.
			Object[] path = d.hierarchy.getPath(parent, d, false);

			assert path.length >= 1;
			Composite topMost = (Composite) path[0];

			// if the top-most thing is the floor-manager itself, we can add it into anything.
			if (topMost == d.floors) {
				for (Floor f : d.floors.getMembers(Floor.class)) {
					alternatives.add(f);
					alternatives.addAll(f.getDeepNodes());
				}
			} else {
				alternatives.add(topMost);
				alternatives.addAll(topMost.getDeepNodes());
			}

			// remove the ones we definitely can't group into.
			alternatives.removeAll(prohibitedGroups);

		} finally {
			d.endRead();
		}

		GroupChooserDlg dlg = new GroupChooserDlg(a.getMainFrame(), alternatives);
		// Only OK moves anything; selElements, read earlier under the read lock, is reused under
		// the write lock.
		if (dlg.doModal() == guiDialog.BUTTON_OK) {
			d.beginWrite();
			try {
				Composite newGroup = dlg.getGroup();
				move(d, selElements, newGroup);
			} finally {
				d.endWrite();
			}
		}
	}


	public class GroupChooserDlg extends
				guiDialog {

		private guiComboBox d_groups;


		/**
		 * gets the common base of the specified alternatives
		 * @param alts
		 * @return
		 */
		private Object getTopLevel(Collection<Composite> alts) {
			// Finds the shortest path length among the alternatives, keeps those at that depth and
			// returns their common parent. For example, depths 2, 3, 2 keep the first and third.
			// The renderer indents relative to this node.
			MerlinData d = MerlinApp.getApp().getData();

			// get the min depth
			int[] depths = new int[alts.size()];
			int i = 0;
			int minDepth = Integer.MAX_VALUE;
			for (Composite c : alts) {
				Object[] path = d.hierarchy.getPath(c);
				depths[i++] = path.length;
				if (path.length < minDepth) {
					minDepth = path.length;
				}
			}
			// get the nodes with that depth
			List<Composite> topLevel = new ArrayList<>();
			i = 0;
			for (Composite c : alts) {
				if (depths[i++] == minDepth) {
					topLevel.add(c);
				}
			}

			return d.hierarchy.getCommonParent(topLevel);
		}


		/**
		 * Constructor
		 */
		public GroupChooserDlg(JFrame parent, Collection<Composite> alternatives) {
			super(parent, Intl.__("Change Group"), BUTTON_OK | BUTTON_CANCEL);
			Object d_topLevel = getTopLevel(alternatives);

			// The same alternatives collection feeds the combo box, so its entries keep the
			// insertion order built in run.
			d_groups = new guiComboBox(alternatives);
			d_groups.setRenderer(new CompositeRenderer(d_topLevel));

			// init layout
			guiPanel pnlDlgPane = getDialogPane();
			pnlDlgPane.setLayout(new GridBagLayout());
			int col = 0, row = 0;
			GridBagUtil.add(pnlDlgPane, new guiLabel(Intl.__("New Group") + ":"),
						col++, row, 1, 1,
						0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(pnlDlgPane, d_groups, col++, row++, 1, 1,
						0, 6, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);

		}


		/** called when preparing to dismiss. */
		@Override
		public boolean validateData() {
			if (!super.validateData()) {
				return false;
			}

			return true;
		}


		/**
		 * gets the chosen group
		 * @return
		 */
		public Composite getGroup() {
			return (Composite) d_groups.getSelectedItem();
		}


	} // GroupChooserDlg


	/**
	 * simple renderer for composites that indents them appropriately
	 */
	private static class CompositeRenderer extends DefaultListCellRenderer {
		private final Object d_topLevel;


		/**
		 * Constructor
		 * @param topLevel
		 */
		public CompositeRenderer(Object topLevel) {
			super();
			d_topLevel = topLevel;
		}


		/**
		 * Indents by four spaces for each path step after the first, measured from d_topLevel; a
		 * path of length 3 gives eight spaces. setText runs after decorateCellRenderer so the
		 * indented name is what gets shown.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			MerlinData d = MerlinApp.getApp().getData();

			Composite c = (Composite) value;
			Object[] path = MerlinApp.getApp().getData().hierarchy.getPath(c, d_topLevel, false);
			String indent = "";
			for (int i = 0; i < path.length - 1; i++) {
				indent += "    ";
			}
			String txt = indent + c.getName();

			guiUtil.decorateCellRenderer(d, value, this, isSelected, cellHasFocus);
			this.setText(txt);

			return this;
		}
	} // CompositeRenderer


	/**
	 * Holds (element, original parent) pairs. With ascend true, each element leaves its original
	 * parent for d_dest in list order; with false, each goes back in reverse order. getReverseOp
	 * reuses the same list with the direction flipped.
	 */
	private static class MoveOp implements Undo.UndoOp {
		private final Composite d_dest;
		private final List<Pair<ICompElement, Composite>> d_src;
		private final boolean d_ascend;

		public MoveOp(List<Pair<ICompElement, Composite>> src, Composite dest,
					boolean ascend) {
			d_dest = dest;
			d_src = src;
			d_ascend = ascend;
		}


		@Override
		public Undo.UndoOp getReverseOp() {
			return new MoveOp(d_src, d_dest, !d_ascend);
		}


		@Override
		public void perform(MerlinSelectionModel slm) {
			// The selection is cleared and then each moved element is selected, so afterwards
			// exactly the moved elements are selected.
			slm.clear();
			if (d_ascend) {
				for (Pair<ICompElement, Composite> p : d_src) {
					p.v2.remove(p.v1);
					d_dest.add(p.v1);
					p.v1.changedEvt(MerlinData.PARENT_CHANGED);
					slm.select((Object) p.v1);
				}
			} else {
				for (int i = d_src.size() - 1; i >= 0; i--) {
					Pair<ICompElement, Composite> p = d_src.get(i);
					d_dest.remove(p.v1);
					p.v2.add(p.v1);
					p.v1.changedEvt(MerlinData.PARENT_CHANGED);
					slm.select((Object) p.v1);
				}
			}
		}

	}


	private static void move(MerlinData d, Collection<? extends ICompElement> elements,
				Composite newParent) {
		// Elements with no parent are left out of src and are not moved. The reverse op is
		// inserted before the forward move runs, so the undo entry describes how to put everything
		// back.
		Undo.begin(Intl.__("Change Group"));

		// record the source so we can move them all back.
		List<Pair<ICompElement, Composite>> src = new ArrayList<>(elements.size());
		for (ICompElement elm : elements) {
			Composite originalParent = (Composite) d.hierarchy.getParent(elm);
			if (originalParent != null) {
				src.add(new Pair<ICompElement, Composite>(elm, originalParent));
			}
		}

		MoveOp op = new MoveOp(src, newParent, true);
		Undo.insertEntry(d, op.getReverseOp());
		op.perform(d.selection);
		Undo.end(d);
	}
}
