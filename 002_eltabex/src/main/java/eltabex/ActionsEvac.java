/*
 * Defines the Swing actions behind the FDS+EVAC menu and builds the deletion tasks for the evac
 * element lists. One toggle turns evacuation modelling on or off in the model, one action edits
 * global properties, and one action per element list opens that list's manager dialog. Every
 * action looks up the application and its mediator model when it runs. updateActions copies the
 * model's state back into the toggle and the enabled flags. The static ENABLE_FDSEVAC field reads
 * EltaBex.getApp_2().getMediator() while the class initializes, so the application and its
 * mediator must exist before this class is first used.
 */
package eltabex;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;

import eltabex.domain.evac.Corr;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.Evss;
import eltabex.domain.evac.Exit;
import eltabex.domain.evac.Pers;
import eltabex.gui.evac.CorrManagerDlg;
import eltabex.gui.evac.DoorManagerDlg;
import eltabex.gui.evac.EntrManagerDlg;
import eltabex.gui.evac.EvacManagerDlg;
import eltabex.gui.evac.EvacPropertiesDlg;
import eltabex.gui.evac.EvhoManagerDlg;
import eltabex.gui.evac.EvssManagerDlg;
import eltabex.gui.evac.ExitManagerDlg;
import eltabex.gui.evac.PersManagerDlg;

import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.util.Task;

////////////////////////////////////////////////////////////////////////////////
// eltabex.ActionsEvac
////////////////////////////////////////////////////////////////////////////////

public class ActionsEvac
{
	// STATIC METHODS ///////////////////////////////////////////////////////

	// set enabled states of gui elements related to Evac
	public static void updateActions (PyroMod pyMod) {
		// A single model flag drives both the toggle's selection and the enabled state of every
		// editor below.
		final boolean flag = pyMod.getFdsEvacEnabled();
                // Initial positions can only be edited once at least one person type exists. For
                // example, with evac enabled and an empty person list, EDIT_EVAC is disabled while
                // the other editors stay enabled.
                final boolean flagPers =(pyMod.getPersList().size() > 0);
		// Uses the no-event setter so that syncing from the model does not run stateChanged and
		// write the same value back through setEvacEnabled.
		ActionsEvac.ENABLE_FDSEVAC.setSelectedNoEvent(flag);

		ActionsEvac.EDIT_PROPERTIES.setEnabled(flag);
		ActionsEvac.EDIT_PERS.setEnabled(flag);
		ActionsEvac.EDIT_EVAC.setEnabled(flag && flagPers );
		ActionsEvac.EDIT_EXIT.setEnabled(flag);
		ActionsEvac.EDIT_DOOR.setEnabled(flag);
		ActionsEvac.EDIT_CORR.setEnabled(flag);
		ActionsEvac.EDIT_ENTR.setEnabled(flag);
		ActionsEvac.EDIT_EVHO.setEnabled(flag);
		ActionsEvac.EDIT_EVSS.setEnabled(flag);
	}

	// GUI ACTIONS //////////////////////////////

	public static final EnableFdsEvacAction ENABLE_FDSEVAC =
		new EnableFdsEvacAction(
			EltaBex.getApp_2().getMediator().getFdsEvacEnabled()
		);
	/**
	 * Checkbox-style action whose selection mirrors the model's FDS+EVAC enabled flag.
	 */
	static class EnableFdsEvacAction extends BooleanAction
	{
		/**
		 * initValue becomes the starting selection; the static field passes in the model's flag as
		 * read during class initialization.
		 */
		public EnableFdsEvacAction (boolean initValue) {
			super (Intl.__("Enable FDS+EVAC"), initValue);
		}
		/**
		 * Pushes the current selection into the model. updateActions avoids this path by selecting
		 * through setSelectedNoEvent.
		 */
		protected void stateChanged () {
			final EltaBex pySim = (EltaBex) Application.getApp();
			final PyroMod pyMod = pySim.getMediator();
			pyMod.setEvacEnabled(isSelected());
		}
		// changes the selection without this action reacting to it
		public void setSelectedNoEvent (boolean flag) {
			// The action is detached from its own property changes only for the duration of
			// setSelected, then re-attached. After that it reacts again to user toggles.
			removePropertyChangeListener (this);
			setSelected (flag);
			addPropertyChangeListener (this);
		}
	}

	public static final Action EDIT_PROPERTIES = new EditPropertiesAction();
	private static class EditPropertiesAction extends guiAction
	{
		/**
		 * None of these actions has an icon; the null is passed to the guiAction constructor as
		 * is.
		 */
		private static final ImageIcon ICON = null;
		public EditPropertiesAction ()
		{
			super (Intl.__("Properties..."), ICON);
			putValue (SHORT_DESCRIPTION, Intl.__("Edit Global FDS+Evac Properties"));
		}
		public void actionPerformed (ActionEvent e)
		{
			final EltaBex pySim = (EltaBex) Application.getApp();
			final PyroMod pyMod = pySim.getMediator();

			final EvacPropertiesDlg dialog =
				new EvacPropertiesDlg (pySim.getMainFrame(), pyMod);
			// Only a result of BUTTON_OK applies the dialog's edits. Any other result leaves the model as
			// it was.
			if (dialog.doModal() != guiDialog.BUTTON_OK)
				return;

			// pauseUpdates and resumeUpdates bracket saveData, so all of the dialog's values are
			// written to the model between them.
			pyMod.pauseUpdates();
			dialog.saveData (pyMod);
			pyMod.resumeUpdates();
		}
	}

	public static final Action EDIT_PERS = new EditPers();
	private static class EditPers extends guiAction
	{
		private static final ImageIcon ICON = null;
		public EditPers ()
		{
			super (Intl.__("Person Types..."), ICON);
			putValue (SHORT_DESCRIPTION, Intl.__("Edit FDS+Evac Person Types"));
		}
		public void actionPerformed (ActionEvent e)
		{
			final EltaBex pySim = (EltaBex) Application.getApp();
			final PyroMod pyMod = pySim.getMediator();

			final PersManagerDlg dlg =
				new PersManagerDlg (pySim.getMainFrame());
			// The second init argument is null. doModal's result is not checked, unlike
			// EDIT_PROPERTIES, and this action applies nothing to the model afterwards.
			dlg.init (pyMod.getPersList(), null);
			dlg.doModal();
		}
	}


        ///////////////////////////////////////////

	public static final Action EDIT_EVAC = new EditEvac();
	private static class EditEvac extends guiAction
	{
		private static final ImageIcon ICON = null;
		public EditEvac ()
		{
			super (Intl.__("Initial Positions..."), ICON);
			putValue (SHORT_DESCRIPTION, Intl.__("Edit FDS+Evac Initial Positions"));
		}
		public void actionPerformed (ActionEvent e)
		{
			final EltaBex pySim = (EltaBex) Application.getApp();
			final PyroMod pyMod = pySim.getMediator();

			final EvacManagerDlg dlg =
				new EvacManagerDlg (pySim.getMainFrame());
			// Initial positions also need the application's unit system, passed to init alongside
			// the model's evac list.
			dlg.init (pyMod.getEvacList(), pySim.getUnitSystem(),  null);
			dlg.doModal();
		}
	}
	public static final Action EDIT_EVHO = new EditEvho();
	private static class EditEvho extends guiAction
	{
		private static final ImageIcon ICON = null;
		public EditEvho ()
		{
			super (Intl.__("Evac Holes..."), ICON);
			putValue (SHORT_DESCRIPTION, Intl.__("Edit Holes in FDS+Evac Initial Positions"));
		}
		public void actionPerformed (ActionEvent e)
		{
			final EltaBex pySim = (EltaBex) Application.getApp();
			final PyroMod pyMod = pySim.getMediator();

			final EvhoManagerDlg dlg =
				new EvhoManagerDlg (pySim.getMainFrame());
			// Same pattern as EDIT_EVAC, but over the model's evho list.
			dlg.init (pyMod.getEvhoList(), pySim.getUnitSystem(),  null);
			dlg.doModal();
		}
	}

        ///////////////////////////////////////////

	public static final Action EDIT_EXIT = new EditExit();
	private static class EditExit extends guiAction
	{
		private static final ImageIcon ICON = null;
		public EditExit ()
		{
			super (Intl.__("Exits..."), ICON);
			putValue (SHORT_DESCRIPTION, Intl.__("Edit FDS+Evac Exits"));
		}
		public void actionPerformed (ActionEvent e)
		{
			final EltaBex pySim = (EltaBex) Application.getApp();
			final PyroMod pyMod = pySim.getMediator();

			final ExitManagerDlg dlg =
				new ExitManagerDlg (pySim.getMainFrame(), pySim.getUnitSystem(), pyMod.getGridManager());
			dlg.init (pyMod.getExitList(), null);
			dlg.doModal();
		}
	}

        ///////////////////////////////////////////

	public static final Action EDIT_ENTR = new EditEntr();
	private static class EditEntr extends guiAction
	{
		private static final ImageIcon ICON = null;
		public EditEntr ()
		{
			super (Intl.__("Entrances..."), ICON);
			putValue (SHORT_DESCRIPTION, Intl.__("Edit an FDS+Evac Entrance"));
		}
		public void actionPerformed (ActionEvent e)
		{
			final EltaBex pySim = (EltaBex) Application.getApp();
			final PyroMod pyMod = pySim.getMediator();

			final EntrManagerDlg dlg =
				new EntrManagerDlg (pySim.getMainFrame());
			// Entrances receive the unit system through init rather than through the constructor.
			dlg.init (pyMod.getEntrList(), pySim.getUnitSystem(),  null);
			dlg.doModal();
		}
	}

        ///////////////////////////////////////////

	public static final Action EDIT_DOOR = new EditDoor();
	private static class EditDoor extends guiAction
	{
		private static final ImageIcon ICON = null;
		public EditDoor ()
		{
			super (Intl.__("Doors..."), ICON);
			putValue (SHORT_DESCRIPTION, Intl.__("Edit an FDS+Evac Door"));
		}
		public void actionPerformed (ActionEvent e)
		{
			final EltaBex pySim = (EltaBex) Application.getApp();
			final PyroMod pyMod = pySim.getMediator();

			final DoorManagerDlg dlg =
				new DoorManagerDlg (pySim.getMainFrame(), pySim.getUnitSystem(), pyMod.getGridManager());
			dlg.init (pyMod.getDoorList(), null);
			dlg.doModal();
		}
	}

        ///////////////////////////////////////////

	public static final Action EDIT_CORR = new EditCorr();
	private static class EditCorr extends guiAction
	{
		private static final ImageIcon ICON = null;
		public EditCorr ()
		{
			super (Intl.__("Corridors..."), ICON);
			putValue (SHORT_DESCRIPTION, Intl.__("Edit an FDS+Evac Corridor"));
		}
		public void actionPerformed (ActionEvent e)
		{
			final EltaBex pySim = (EltaBex) Application.getApp();
			final PyroMod pyMod = pySim.getMediator();

			final CorrManagerDlg dlg =
				new CorrManagerDlg (pySim.getMainFrame(), pySim.getUnitSystem(), pyMod.getGridManager());
			dlg.init (pyMod.getCorrList(), null);
			dlg.doModal();
		}
	}

        ///////////////////////////////////////////

	public static final Action EDIT_EVSS = new EditEvss();
	private static class EditEvss extends guiAction
	{
		private static final ImageIcon ICON = null;
		public EditEvss ()
		{
			super (Intl.__("Incline/Stairs..."), ICON);
			putValue (SHORT_DESCRIPTION, Intl.__("Edit an FDS+Evac Incline or Stairs"));
		}
		public void actionPerformed (ActionEvent e)
		{
			final EltaBex pySim = (EltaBex) Application.getApp();
			final PyroMod pyMod = pySim.getMediator();

			final EvssManagerDlg dlg =
				new EvssManagerDlg (pySim.getMainFrame());
			// Incline/stairs editing follows the init(list, units, null) form used by the
			// initial-position dialog.
			dlg.init (pyMod.getEvssList(), pySim.getUnitSystem(),  null);
			dlg.doModal();
		}
	}

	// TASKS //////////////////////////////////////

	public static Task getDeletePersTask (PyroMod pyMod, Pers... persArray)
	{
		// The varargs overload wraps the array with Arrays.asList, a fixed-size view, and
		// delegates to the list overload.
		return getDeletePersTask (pyMod, Arrays.asList(persArray));
	}
	public static Task getDeletePersTask (PyroMod pyMod, List<? extends Pers> persList)
	{
		final EltaBex pySim = EltaBex.getApp_2();
		// Asks the application for replacements for the person types being removed, showing
		// "Person Types" as the label. The model's full list, the items to remove and a null
		// fourth argument are passed.
		final List<Pers> replacements = pySim.getReplacementsFor
			(pyMod.getPersList(), Intl.__("Person Types"), persList, null);
		// A null answer from getReplacementsFor aborts the deletion, and this method returns null.
		// Callers must check for null before running the task.
		if (replacements == null)
			return null;

		// The returned task is only built here, not executed. The caller decides when to run it,
		// for instance through the model's task manager.
		return pyMod.getPersList().taskRemoveAll (persList, replacements);
	}


        ///////////////////////////////////////////


	public static Task getDeleteEvacTask (PyroMod pyMod, Evac... evacArray)
	{
		// Same delegation as the person overload: the array becomes a list view.
		return getDeleteEvacTask (pyMod, Arrays.asList(evacArray));
	}
	public static Task getDeleteEvacTask (PyroMod pyMod, List<? extends Evac> evacList)
	{
		final EltaBex pySim = EltaBex.getApp_2();
		// Evac deletion follows the person pattern, with "EVACs" as the label shown for the
		// replacement choice.
		final List<Evac> replacements = pySim.getReplacementsFor
			(pyMod.getEvacList(), Intl.__("EVACs"), evacList, null);
		if (replacements == null)
			return null;

		return pyMod.getEvacList().taskRemoveAll (evacList, replacements);
	}
	public static Task getDeleteEntrTask (PyroMod pyMod, Entr... entrArray)
	{
		return getDeleteEntrTask (pyMod, Arrays.asList(entrArray));
	}
	public static Task getDeleteEntrTask (PyroMod pyMod, List<? extends Entr> entrList)
	{
		final EltaBex pySim = EltaBex.getApp_2();
		// "ENTRs" labels the replacement request for entrances; the model's entrance list supplies
		// the candidates.
		final List<Entr> replacements = pySim.getReplacementsFor
			(pyMod.getEntrList(), Intl.__("ENTRs"), entrList, null);
		if (replacements == null)
			return null;

		return pyMod.getEntrList().taskRemoveAll (entrList, replacements);
	}
	public static Task getDeleteEvhoTask (PyroMod pyMod, Evho... evhoArray)
	{
		return getDeleteEvhoTask (pyMod, Arrays.asList(evhoArray));
	}
	public static Task getDeleteEvhoTask (PyroMod pyMod, List<? extends Evho> evhoList)
	{
		final EltaBex pySim = EltaBex.getApp_2();
		final List<Evho> replacements = pySim.getReplacementsFor
			(pyMod.getEvhoList(), Intl.__("EVHOs"), evhoList, null);
		// A null replacement list again cancels the whole deletion, and no task is produced.
		if (replacements == null)
			return null;

		return pyMod.getEvhoList().taskRemoveAll (evhoList, replacements);
	}
	public static Task getDeleteExitTask (PyroMod pyMod, Exit... exitArray)
	{
		return getDeleteExitTask (pyMod, Arrays.asList(exitArray));
	}
	public static Task getDeleteExitTask (PyroMod pyMod, List<? extends Exit> exitList)
	{
		final EltaBex pySim = EltaBex.getApp_2();
		// Exits use the model's exit list both for the replacement lookup and for taskRemoveAll,
		// so the two always refer to the same list.
		final List<Exit> replacements = pySim.getReplacementsFor
			(pyMod.getExitList(), Intl.__("EXITs"), exitList, null);
		if (replacements == null)
			return null;

		return pyMod.getExitList().taskRemoveAll (exitList, replacements);
	}
	public static Task getDeleteCorrTask (PyroMod pyMod, Corr... corrArray)
	{
		return getDeleteCorrTask (pyMod, Arrays.asList(corrArray));
	}
	public static Task getDeleteCorrTask (PyroMod pyMod, List<? extends Corr> corrList)
	{
		final EltaBex pySim = EltaBex.getApp_2();
		// Corridor deletion asks for replacements under the "CORRs" label.
		final List<Corr> replacements = pySim.getReplacementsFor
			(pyMod.getCorrList(), Intl.__("CORRs"), corrList, null);
		if (replacements == null)
			return null;

		return pyMod.getCorrList().taskRemoveAll (corrList, replacements);
	}
	public static Task getDeleteEvssTask (PyroMod pyMod, Evss... evssArray)
	{
		return getDeleteEvssTask (pyMod, Arrays.asList(evssArray));
	}
	public static Task getDeleteEvssTask (PyroMod pyMod, List<? extends Evss> evssList)
	{
		final EltaBex pySim = EltaBex.getApp_2();
		// Incline/stairs deletion uses "EVSSs" as the label and the model's evss list.
		final List<Evss> replacements = pySim.getReplacementsFor
			(pyMod.getEvssList(), Intl.__("EVSSs"), evssList, null);
		if (replacements == null)
			return null;

		return pyMod.getEvssList().taskRemoveAll (evssList, replacements);
	}
	public static Task getDeleteDoorTask (PyroMod pyMod, Door... doorArray)
	{
		return getDeleteDoorTask (pyMod, Arrays.asList(doorArray));
	}
	public static Task getDeleteDoorTask (PyroMod pyMod, List<? extends Door> doorList)
	{
		final EltaBex pySim = EltaBex.getApp_2();
		// Door deletion mirrors the other factories: replacements come from the door list,
		// labelled "DOORs".
		final List<Door> replacements = pySim.getReplacementsFor
			(pyMod.getDoorList(), Intl.__("DOORs"), doorList, null);
		if (replacements == null)
			return null;

		// taskRemoveAll receives both the items to remove and the replacements chosen for them.
		return pyMod.getDoorList().taskRemoveAll (doorList, replacements);
	}
}
