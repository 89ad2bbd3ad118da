/*
 * Deletes the current selection once the user confirms. run first takes a read lock and grows the
 * selection with each object's dependents from its EntryPoint. It then swaps any selected scene,
 * agent, floor, profile or active-floor container for that container's children, and releases the
 * lock before showing any dialog. Next, checkDoorsAndProfiles finds surviving occupants that use
 * doomed doors or profiles and asks where to move them. Finally deleteAll takes the write lock and
 * records every removal inside a single Undo.begin/Undo.end step. collectObjs and deleteAll are
 * static so other code can reuse the gathering and the deletion without the dialogs.
 */
package merlin.actions;

import static merlin.Intl.__;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.EgressAgent;
import merlin.data.EgressAgentComp;
import merlin.data.EgressDoor;
import merlin.data.EgressRoom;
import merlin.data.Floor;
import merlin.data.FloorComposite;
import merlin.data.GeomComposite;
import merlin.data.IEgressConnector;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccProfile;
import merlin.data.OccProfileComp;
import merlin.util.EgressDoorListCellRenderer;
import merlin.util.EgressDoorNameComparator;
import merlin.util.OccProfileListCellRenderer;
import merlin.util.OccProfileNameComparator;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Removes selected objects from the input
 */
public class Delete extends AMerlinOp implements IEventObserver {
	/**
	 * Declared above UI_HOOK because static fields initialize in textual order; UI_HOOK reads
	 * Delete.ICON, which would still be null if the two were swapped.
	 */
	public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Delete16.gif");
	/**
	 * Class loading creates the one Delete instance behind the menu item, and its constructor
	 * subscribes it to selection changes.
	 */
	public static final UIHook UI_HOOK = new UIHook(new Delete(), Intl.__("&Delete...,D,Delete selected objects"), Delete.ICON);
	static {
		// The plain Delete key, with no modifiers, triggers the action.
		UI_HOOK.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
	}

	/***************************************************************/

	public Delete() {
		// Listens to selections of every type. update ignores its argument, so calling it with
		// null here just sets the initial enabled state.
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	/***************************************************************/

	private boolean canDelete(MerlinData data) {
		// Any selected object enables the action; whether it can really be deleted is decided
		// later, in run.
		return !data.selection.isEmpty();
	}

	/***************************************************************/

	@Override
	public void update(Events changes) {
		MerlinData data = MerlinApp.getApp().getData();
		setEnabled(canDelete(data));
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// The finally at the end of run restores the cursor on every path, including the early
		// returns for an empty set or a declined prompt.
		app.beginWaitCursor();
		try {
			Set<IMerlinObj> objs;

			data.beginRead();
			try {
				// The loop below iterates over selected while getOtherDeleteObjs adds dependents
				// to objs, so the set being grown is never the one being iterated.
				Set<IMerlinObj> selected = data.selection.getSelected(IMerlinObj.class);
				objs = new LinkedIdentityHashSet<IMerlinObj>(selected);

				//Gather the additional objects each selected object requires to be deleted with it
				for (IMerlinObj obj : selected) {
					// Objects without an EntryPoint bring no dependents but stay in objs.
					EntryPoint ep = EntryPointFactory.get(obj);
					if (ep == null)
						continue;
					ep.getOtherDeleteObjs(data, objs, obj);
				}

				// Containers are swapped for their children only after the dependents are
				// gathered, so children pulled in here do not go through getOtherDeleteObjs. For
				// example, selecting only the scene container holding 3 shapes leaves objs with
				// those 3 shapes and without the container.
				GeomComposite sceneComp = MerlinApp.getApp().getData().sceneGeom;
				if (objs.contains(sceneComp)) {
					//If the comp is selected, delete all its members instead
					Collection<? extends IMerlinObj> comp = sceneComp.getChildren();
					objs.remove(sceneComp);
					objs.addAll(comp);
				}

				EgressAgentComp agentsComp = MerlinApp.getApp().getData().agents;
				if (objs.contains(agentsComp)) {
					//If the comp is selected, delete all its members instead
					Collection<? extends IMerlinObj> comp = agentsComp.getChildren();
					objs.remove(agentsComp);
					objs.addAll(comp);
				}

				FloorComposite floorsComp = MerlinApp.getApp().getData().floors;
				if (objs.contains(floorsComp)) {
					//If the comp is selected, delete all its members instead
					Collection<? extends IMerlinObj> comp = floorsComp.getChildren();
					objs.remove(floorsComp);
					objs.addAll(comp);
				}

				// Only the active floor is expanded this way; any other selected floor stays in
				// objs as a whole.
				Floor activeFloor = MerlinApp.getApp().getData().activeFloor();
				if (objs.contains(activeFloor)) {
					//If the comp is selected, delete all its members instead
					Collection<? extends IMerlinObj> comp = activeFloor.getChildren();
					objs.remove(activeFloor);
					objs.addAll(comp);
				}
				
				OccProfileComp profilesComp = MerlinApp.getApp().getData().profiles;
				if (objs.contains(profilesComp)) {
					//If the comp is selected, delete all its members instead
					Collection<? extends IMerlinObj> comp = profilesComp.getChildren();
					objs.remove(profilesComp);
					objs.addAll(comp);
				}

			} finally {
				// The read lock is released before the confirmation and conflict dialogs, so no
				// lock is held while they wait for the user.
				data.endRead();
			}

			// An empty set returns without any prompt.
			int numObjs = objs.size();
			if (numObjs == 0)
				return;

			// The count shown to the user adds each object's hierarchy children. For example, 2
			// objects where one has 3 children gives 5.
			for (IMerlinObj obj : objs)
				numObjs += data.hierarchy.getNumChildren(obj);

			int numGroups = 0;
			// Each agent group counts as a group instead of an object. For example, objs holding a
			// room and an agent group with 4 agents gives 2+4=6, minus 1 = 5, shown as "5 objects
			// (1 group)".
			for (IMerlinObj obj : objs) {
				if (obj instanceof EgressAgentComp) {
					--numObjs;
					++numGroups;
				}
			}

			String pluralS = "", groupString = "";

			if (numGroups > 0)
				groupString = (numGroups == 1 ? " (1 group)" : " (" + numGroups + " groups)");

			if (numObjs != 1)
				pluralS = "s";

			String msg = String.format(__("Are you sure you want to remove %d object" + pluralS + "" + groupString + "?"), numObjs, numGroups);

			// Any answer other than Yes, including closing the dialog, cancels before anything
			// changes.
			if (JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, __("Remove?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;

			// A false result means the user cancelled a reassignment or was blocked, and nothing
			// is deleted.
			if (checkDoorsAndProfiles(objs,app,data)) {
				deleteAll(data, objs);
			}

			//Reset generated agent names
			if (data.agents.getDeepMembers().isEmpty())
				data.occNameGen.reset();

		} finally {
			app.endWaitCursor();
		}
	}

	/***************************************************************/

	/**Will deep-collect all objects on default delete behavior */
	public static Set<IMerlinObj> collectObjs(MerlinData data, Set<? extends IMerlinObj> objsIn) {
		// Does the same dependent gathering as the first step of run, but without swapping
		// containers for their children.
		Set<IMerlinObj> objs = new LinkedIdentityHashSet<IMerlinObj>(objsIn);

		for (IMerlinObj obj : objsIn) {
			EntryPoint ep = EntryPointFactory.get(obj);
			if (ep == null)
				continue;
			ep.getOtherDeleteObjs(data, objs, obj);
		}

		return objs;
	}

	/***************************************************************/

	public static void deleteAll(MerlinData data, Set<? extends IMerlinObj> objs) {
		// The write lock covers the whole undo step, so the recorded entries and the deletions
		// happen together.
		data.beginWrite();
		try {

			Undo.begin(__("Delete"));
			// Doors of every room being deleted are recorded first, before any object is removed,
			// in one restore entry.
			Set<IEgressConnector> doors = new LinkedIdentityHashSet<IEgressConnector>();

			for (IMerlinObj obj : objs) {
				if (!(obj instanceof EgressRoom))
					continue;
				EgressRoom room = (EgressRoom) obj;
				for (IEgressConnector door : room.getDoors()) {
					doors.add(door);
				}
			}
			if (!doors.isEmpty())
				Undo.insertUndoEntry_restore(data, doors);

			//Set the working geom group to themselves if the delete set will invalidate them
			List<Floor> delGroups = getDeletingWorkingGroups(data, objs);
			for (Floor group : delGroups)
				SetWorkingGroup.setWorkingGroup(data, group, group);

			// Each object gets its add entry right before it is deleted. Objects without an
			// EntryPoint are neither recorded nor deleted.
			for (IMerlinObj obj : objs) {
				EntryPoint ep = EntryPointFactory.get(obj);
				if (ep == null)
					continue;
				Undo.insertUndoEntry_add(data, obj);
				ep.delete(data, obj);
			}
	
			Undo.end(data);

		} finally {
			data.endWrite();
		}
	}

	/***************************************************************/

	private static List<Floor> getDeletingWorkingGroups(MerlinData data, Set<? extends IMerlinObj> sel) {
		// Collects floors that survive but whose working geometry group is deleted, either
		// directly or through an ancestor.
		List<Floor> rv = new ArrayList<Floor>();
		for (Floor group : data.floors.getMembers(Floor.class)) {
			if (selSetContains(data, sel, group))
				continue;//If group will be deleted, skip it

			Object geom = group.getWorkingGeomGroup();
			if (!selSetContains(data, sel, geom))
				continue;//If geom will not be deleted, skip it

			rv.add(group);//Need to alter this group
		}

		return rv;
	}

	/***************************************************************/

	private static boolean selSetContains(MerlinData data, Set<? extends IMerlinObj> sel, Object obj) {
		// Walks up the parent chain, so an object counts as deleted when it or any ancestor is in
		// sel. For example, a shape whose floor is in sel returns true; a null obj returns false
		// at once.
		while (obj != null) {
			if (sel.contains(obj))
				return true;
			obj = data.hierarchy.getParent(obj);
		}

		return false;
	}

	/*****************************************************************/

	/** Checks if the selected doors and profiles can be deleted by checking for agents that use them
	 * 	@return if the delete operation is valid
	 */
	public static boolean checkDoorsAndProfiles(Set<? extends IMerlinObj> selectedMembers, MerlinApp app, MerlinData data) {
		//Checks doors being deleted
		int[] doorsUsedBy = new int[selectedMembers.size()];
		// Gathers surviving agents whose EXIT is one of the doors being deleted; the set keeps
		// each agent only once.
		Set<EgressAgent> doorAgents = new LinkedIdentityHashSet<EgressAgent>(Collections.<EgressAgent>emptySet());//agents with invalid doors
		int doorCounter = 0;

		EgressDoor exitDoor = null;

		// Slot k holds the number of users of the k-th profile met in selectedMembers. The array
		// is sized to the whole selection, so it never overflows.
		int[] profilesUsedBy = new int[selectedMembers.size()];
		Set<EgressAgent> profileAgents = new LinkedIdentityHashSet<EgressAgent>(Collections.<EgressAgent>emptySet());//agents with invalid profiles
		int profileCounter = 0;

		// Ends up holding the last profile seen. When there is no conflict, profileAgents is
		// empty, so the reassignment loop at the end does nothing with it.
		OccProfile agrProfile = null;

		for (IMerlinObj obj : selectedMembers) {

			//Checks all profiles being deleted
			if ( obj instanceof OccProfile ) {
				agrProfile = ((OccProfile) obj);

				// Agents that are themselves being deleted are removed from the candidates, since
				// they need no new profile.
				Collection<EgressAgent> allAgents = data.agents.getDeepMembers(EgressAgent.class);
				Set<EgressAgent> sceneAgents = new LinkedIdentityHashSet<EgressAgent>(allAgents);//set of agents we may still alter (i.e. not those about to be deleted)

				for (IMerlinObj sel : selectedMembers) {
					if (sel instanceof EgressAgent)
						sceneAgents.remove( (EgressAgent) sel );
				}


				//Lists who uses what profile
				int refCount = 0;

				for (EgressAgent agr : sceneAgents) {

					// Matching is by reference, not by equals.
					if (agrProfile == agr.getProperty(EgressAgent.PROFILE)) {
						profileAgents.add(agr);
						++refCount;
					}
				}
				// Slots start at zero, so the += just stores this profile's count.
				profilesUsedBy[profileCounter] += refCount;
				++profileCounter;
			}

			//Checks all doors being deleted
			if (obj instanceof EgressDoor) {
				exitDoor = (EgressDoor) obj;

				Collection<EgressAgent> allAgents = data.agents.getDeepMembers(EgressAgent.class);
				Set<EgressAgent> sceneAgents = new LinkedIdentityHashSet<EgressAgent>(allAgents);//set of agents we may still alter (i.e. not those about to be deleted)

				for (IMerlinObj sel : selectedMembers) {
					if (sel instanceof EgressAgent)
						sceneAgents.remove( (EgressAgent) sel );
				}

				//Lists who uses what door
				int refCount = 0;

				for (EgressAgent agr : sceneAgents) {

					if (exitDoor == agr.getProperty(EgressAgent.EXIT)) {
						doorAgents.add(agr);
						++refCount;
					}
				}
				doorsUsedBy[doorCounter] += refCount;
				++doorCounter;
			}
		}

		
		//Delete door work
		EgressDoor doorFixedTo = null;

		// Selecting every profile is refused whether or not any is in use. For example, with 2
		// profiles and both selected, 2 == 2 and the delete stops.
		if (profileCounter == data.profiles.getMembers(OccProfile.class).size()) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), __("You must have at least one profile defined at all times."), __("Cannot Delete"), JOptionPane.ERROR_MESSAGE);
			return false;

		} else if (!profileAgents.isEmpty()) {
			// Only profiles that are not being deleted are offered, sorted by name.
			OccProfileNameComparator cmp = new OccProfileNameComparator();
			SortedSet<OccProfile> possibleProfiles = new TreeSet<OccProfile>(cmp);
			possibleProfiles.addAll( data.profiles.getMembers(OccProfile.class) );

			for (IMerlinObj toDel : selectedMembers) {
				if (toDel instanceof OccProfile)
					possibleProfiles.remove( (OccProfile)toDel );
			}

			if (possibleProfiles.size() == 0) {
				JOptionPane.showMessageDialog(app.getActiveFrame(),
						__("Some occupants are using the selected profiles and are unable to select new ones.\n" + 
						"Either change their profiles manually or create a new profile and try again."),
						__("Profile in Use"), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// Counts selected profiles with at least one user. For example, deleting A (3 users)
			// and B (0 users) reports 1 profile and 3 occupants.
			int numReferenced = 0;
			for (int i = 0; i < profileCounter; ++i) {
				if (profilesUsedBy[i] != 0)
					++numReferenced;
			}

			guiDialog dlg = new guiDialog(app.getActiveFrame(), __("Profile in Use"), (guiDialog.BUTTON_OK | guiDialog.BUTTON_CANCEL));
			dlg.getDialogPane().setLayout(new GridBagLayout());
			guiLabel msg = new guiLabel( String.format(__("%d selected profiles are being referenced by a total of %d occupants."), numReferenced, profileAgents.size()));
			guiLabel msgChoice = new guiLabel(__("Reassign conflicted agents to:"));

			final guiComboBox profileRedirectToDoor = new guiComboBox(possibleProfiles);
			profileRedirectToDoor.setRenderer(new OccProfileListCellRenderer());

			GridBagUtil.add(dlg.getDialogPane(), msg, 0, 0, 2, 1, 12, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlg.getDialogPane(), msgChoice, 0, 1, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlg.getDialogPane(), profileRedirectToDoor, 1, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

			// Cancelling here aborts the whole delete, and no agent has been changed yet.
			if (dlg.doModal() == guiDialog.BUTTON_CANCEL)
				return false;

			// The user's choice replaces agrProfile as the profile to assign.
			agrProfile = (OccProfile) profileRedirectToDoor.getSelectedItem();
		}

		// Runs even after the profile dialog, so one delete can ask both questions.
		if (!doorAgents.isEmpty()) {
			int numReferenced = 0;
			for (int i = 0; i < doorCounter; ++i) {
				if (doorsUsedBy[i] != 0)
					++numReferenced;
			}

			guiDialog dlg = new guiDialog(app.getActiveFrame(), __("Door in Use"), (guiDialog.BUTTON_OK | guiDialog.BUTTON_CANCEL));
			dlg.getDialogPane().setLayout(new GridBagLayout());
			guiLabel msg = new guiLabel( String.format(__("%d selected doors are being referenced by a total of %d occupants."), numReferenced, doorAgents.size()));
			guiLabel msgChoice = new guiLabel(__("Re-route conflicted agents to:"));

			EgressDoorNameComparator cmp = new EgressDoorNameComparator();
			SortedSet<EgressDoor> possibleDoors = new TreeSet<EgressDoor>(cmp);
			possibleDoors.add(null);//Allows choosing no replacement door
			// Candidate doors come from every floor, and the doors being deleted are removed just
			// below.
			possibleDoors.addAll( data.floors.getDeepMembers(EgressDoor.class) );

			for (IMerlinObj toDel : selectedMembers) {
				if (toDel instanceof EgressDoor)
					possibleDoors.remove( (EgressDoor)toDel );
			}

			final guiComboBox doorRedirectToDoor = new guiComboBox(possibleDoors);
			doorRedirectToDoor.setRenderer(new EgressDoorListCellRenderer());

			GridBagUtil.add(dlg.getDialogPane(), msg, 0, 0, 2, 1, 12, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlg.getDialogPane(), msgChoice, 0, 1, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dlg.getDialogPane(), doorRedirectToDoor, 1, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

			if (dlg.doModal() == guiDialog.BUTTON_CANCEL)
				return false;

			// Choosing the null entry leaves doorFixedTo null, so the agents are left with no
			// exit door.
			doorFixedTo = (EgressDoor) doorRedirectToDoor.getSelectedItem();
		}

		// Reassignments wait until both dialogs have been accepted, so cancelling either one
		// leaves every agent untouched.
		if (agrProfile != null) {
			for (EgressAgent agr : profileAgents)
				agr.setProperty(EgressAgent.PROFILE, agrProfile);//Set the new profile to the given agent
		}

		if (!doorAgents.isEmpty()) {
			for (EgressAgent agr : doorAgents)
				agr.setProperty(EgressAgent.EXIT, doorFixedTo);//Set the new exit door to the given agent
		}
	
		// True means the caller may go ahead with deleteAll.
		return true;
	}
}
