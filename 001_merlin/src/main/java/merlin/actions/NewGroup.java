/*
 * Adds a named group under a parent chosen in a dialog, as one undoable step. run works out the
 * default parent and the allowed parents. addNewGroup then shows the dialog and, on OK, creates
 * and inserts the group under the write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.EgressAgentComp;
import merlin.data.Floor;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.gui.NewGroupDlg;
import melvotra.gui.guiDialog;

public class NewGroup extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new NewGroup(), Intl.__("New Group...,-,Add a new group"));

	public void run(MerlinApp app, MerlinData md) {
		Composite pgroup = null;
		if (md.selection.isExclusive(Composite.class)) {
			pgroup = md.selection.getSelected(Composite.class).iterator().next();
			// The profiles and floors containers are never used as the default parent, and
			// selecting either falls back to the scene geometry group.
			if ((pgroup == md.profiles) || (pgroup == md.floors)) {
				pgroup = null;
			}
		}
		// Allowed parents are the scene geometry, the agents group and each floor.
		ArrayList<Composite> parents = new ArrayList<Composite>();
		parents.add(md.sceneGeom);
		parents.add(md.agents);
		Collection<Floor> floors = md.floors.getMembers(Floor.class);
		parents.addAll(floors);
		if (pgroup == null) {
			pgroup = md.sceneGeom;
		}
		addNewGroup(app, md, parents, pgroup);
	}

	public static void addNewGroup(MerlinApp app, MerlinData md, Collection<? extends Composite> parents, Composite pgroup) {
		NewGroupDlg<Composite> dlg;
		// The dialog runs under the read lock. Any result other than BUTTON_OK leaves the model unchanged.
		md.beginRead();
		try {
			dlg = new NewGroupDlg<Composite>(app.getMainFrame(), md, parents, pgroup, Composite.class, Intl.__("Group"));
			int result = dlg.doModal();
			if (result != guiDialog.BUTTON_OK) {
				return;
			}
		} finally {
			md.endRead();
		}
		md.beginWrite();
		try {
			pgroup = dlg.getParentGroup();
			String groupName = dlg.getNewGroupName();
			GeomComposite newGroup;
			// A parent inside the agents tree gets an agent group, and any other parent gets a
			// plain geometry group.
			if(md.hierarchy.isDescendent(md.agents, pgroup)) {
				newGroup = new EgressAgentComp(groupName);
			} else {
				newGroup = new GeomComposite<Composite>(groupName);
			}
			Undo.begin(Intl.__("New Group"));
			// The undo entry names both pgroup and newGroup before the group is added.
			Undo.insertUndoEntry_delete(md, pgroup, newGroup);
			pgroup.add(newGroup);
			// A group placed under the active floor becomes its working group, and the new group
			// is always selected.
			if (md.hierarchy.isDescendent(md.activeFloor(), newGroup)) {
				SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), newGroup);
			}
			md.selection.set(newGroup);
			Undo.end(md);
		} finally {
			md.endWrite();
		}
	}
}
