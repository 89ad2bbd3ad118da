/*
 * Runs the Properties command for the current selection. update enables it for exactly one
 * background image, or for a selection made only of profiles and profile containers. run sends
 * images to editBGImage and profiles to EditProfiles. editBGImage edits a clone in BGImageDlg and,
 * on OK, writes it back into the real image under the write lock as one undo step. editDoor and
 * editGeneric edit doors and general elements through dialogs, writing under the write lock.
 */
package merlin.actions;

import static merlin.Intl.__;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.CompElementUtil;
import merlin.data.Composite;
import merlin.data.EgressDoor;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccProfile;
import merlin.data.OccProfileComp;
import merlin.data.image.BGImage;
import merlin.gui.BGImageDlg;
import merlin.gui.EditDoorDlg;

import melvotra.gui.guiDialog;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/***************************************************************/

public class EditProps extends AMerlinOp implements IEventObserver {

	/**
	 * The constructor is private, so this hook holds the only instance.
	 */
	public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.__("Properties..."));

	/***************************************************************/

	private EditProps() {
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	/***************************************************************/

	public void update(Events changes) {
		MerlinData data = MerlinApp.getApp().getData();

		// allow if a single image, or only profiles, are selected
		MerlinSelectionModel selection = data.selection;
		// && binds tighter than ||, so this reads as (only images and exactly one) or (only
		// profiles and profile containers).
		boolean bOn = selection.isExclusive(BGImage.class) && selection.getSelectionCount() == 1
				|| selection.isExclusive(OccProfile.class,OccProfileComp.class);

		setEnabled(bOn);
	}

	/***************************************************************/

	public void run(MerlinApp app, MerlinData data) {
		MerlinSelectionModel selection = data.selection;
		// Images are checked first. The single-image limit rests on update having disabled the
		// action otherwise; if several images are selected, editBGImage takes the first.
		if (selection.isExclusive(BGImage.class))
			editBGImage(app, data);
		else if (selection.isExclusive(OccProfile.class,OccProfileComp.class))
			editProfiles(app,data);
	}

	/***************************************************************/
	
	private static void editProfiles(MerlinApp app, MerlinData data) {
		// When only the profile container is selected this set is empty, and the dialog opens with
		// no profile preselected.
		Set<OccProfile> selectedProfiles = data.selection.getSelected(OccProfile.class);
		
		OccProfile activeProfile = null;
		
		if (!selectedProfiles.isEmpty()) {
			activeProfile = selectedProfiles.iterator().next();
		}
		
		// Reuses the shared EditProfiles instance instead of building a new one.
		EditProfiles helper = (EditProfiles)EditProfiles.UI_HOOK.getMerOp();
		helper.editProfile(app,data,activeProfile);
	}

	/***************************************************************/

	/**
	 * Allow interactive editing of the settings for the selected background image
	 */
	private static void editBGImage(MerlinApp app, MerlinData data) {
		Set<BGImage> selectedImages = data.selection.getSelected(BGImage.class);

		//Safety check
		if (selectedImages.isEmpty())
			return;

		BGImage iptImage = selectedImages.iterator().next();

		// launch the image dialog
		IntermediateGraphicsXfer igx = new IntermediateGraphicsXfer();
		try {
		// The finally block releases igx even if building or running the dialog throws.
		BGImageDlg dlg = new BGImageDlg(app.getMainFrame(), app.getModelView().getRenderComp(), app.getColorManager(), igx);
		dlg.setImage( (BGImage) iptImage.clone() );//Set a clone so we don't affect the real object

		// interactively set the image
		if (dlg.doModal() == BGImageDlg.BUTTON_OK) {

			// A null image from the dialog leaves the real image untouched even after OK.
			BGImage dlgImg = dlg.getImage();
			if (dlgImg != null) {
				data.beginWrite();
				try {
					// The snapshot and the imprint sit inside one Undo.begin/end pair, so undo
					// restores the old settings in a single step.
					Undo.begin(__("Edit Image"));
					Undo.insertUndoEntry_restore(data, iptImage);//Before imprinting new data

					// Copies the edited settings into the existing object, so other references to
					// iptImage see the change.
					iptImage.imprint(dlgImg);

					Undo.end(data);//Undo end
				} finally {
					data.endWrite();
				}
			}
		}
		} finally {
			igx.release();
		}
	}

	/***************************************************************/

	private static EditDoorDlg dlgEditDoor = null;

	/** Open a door dialog */
	private static void editDoor(MerlinApp app, MerlinData data) {
		MerlinSelectionModel selection = data.selection;
		assert selection.isExclusive(EgressDoor.class);

		Set<ICompElement> doors = selection.getSelected(ICompElement.class);

		// The dialog is cached statically and rebuilt only when the main frame has changed.
		if (dlgEditDoor == null || dlgEditDoor.getOwner() != app.getMainFrame()) {
			dlgEditDoor = new EditDoorDlg(app.getMainFrame());
		}

		dlgEditDoor.load(doors);
		if (dlgEditDoor.doModal() == EditDoorDlg.BUTTON_OK) {
			data.beginWrite();
			// The same set that filled the dialog receives the values, and the write lock covers
			// only the store.
			dlgEditDoor.store(doors);
			data.endWrite();
		}
	}

	/***************************************************************/

	private static void editGeneric(MerlinApp app, MerlinData data) {
		MerlinSelectionModel selection = data.selection;

		Set<ICompElement> objs = selection.getSelected(ICompElement.class);

		// Gathers the selected elements into a temporary composite so CompElementUtil can build
		// one editor map that covers all of them.
		Composite comp = new CompositeThatsNotSoHeavyHanded();
		for (ICompElement obj : objs)
			comp.add(obj);

		final Map editorMap = CompElementUtil.getEditorMap(comp);

		CompElementUtil.loadValues(comp, editorMap);

		if (CompElementUtil.getEditorDialog(app.getMainFrame(), new ArrayList<>(editorMap.values())).doModal() == guiDialog.BUTTON_OK) {
			data.beginWrite();
			CompElementUtil.saveData(comp, editorMap);
			data.endWrite();
		}
	}

	/***************************************************************/

	/** Composite used only to group the selection; adding members does not add children */
	private static class CompositeThatsNotSoHeavyHanded extends Composite {

		public CompositeThatsNotSoHeavyHanded() {
			super(__("#selection#"));
		}

		protected <T extends IMerlinObj> void addChildren(T... o) {

		}

		protected <T extends IMerlinObj> void addChildren(Collection<T> c) {

		}
	}
}
