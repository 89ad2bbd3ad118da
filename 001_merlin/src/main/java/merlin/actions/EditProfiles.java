/*
 * Opens the modal profile manager. editProfile builds a fresh ProfilesDlg and gives it the profile
 * composite wrapped in CompositeManager, sorted by name while ignoring case, plus an optional
 * profile to preselect. EditProps reaches editProfile through this class's UI_HOOK instance.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.OccProfile;
import merlin.gui.ManagerDlg;
import merlin.gui.ProfilesDlg;

/***************************************************************/

public class EditProfiles extends AMerlinOp implements MerlinOp {

	/**
	 * EditProps gets this instance back through getMerOp and casts it, so the hook must keep
	 * wrapping an EditProfiles.
	 */
	public static final UIHook UI_HOOK = new UIHook(new EditProfiles(), Intl.__("Edit &Profiles..."));

	/***************************************************************/

	public EditProfiles() {}

	/***************************************************************/

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// launch the dialog
		editProfile(app, data, null);
	}

	/***************************************************************/

	/**
	 * Opens the Profiles dialog, with an optional current selection.
	 * 
	 * @param app MerlinApp
	 * @param data MerlinData
	 * @param activeProfile -the profile to show selected in the dialog when it opens - can be null.
	 */
	public void editProfile(MerlinApp app, MerlinData data, OccProfile activeProfile) {
		ProfilesDlg dlg = new ProfilesDlg(app.getMainFrame(), app.getUnitSystem());
		// Sorts by the name property while ignoring case, so "alpha" comes before "Beta".
		Comparator<OccProfile> profComparator = new Comparator<OccProfile>() {
			public int compare(OccProfile p1, OccProfile p2) {
				return ((String) p1.getProperty(OccProfile.PROP_NAME)).compareToIgnoreCase((String) p2.getProperty(OccProfile.PROP_NAME));
			}
		};

		dlg.init(data, new CompositeManager(data.profiles, profComparator), activeProfile);
		dlg.doModal();
	}

	/***************************************************************/

	public class CompositeManager implements ManagerDlg.IManager<OccProfile> {
		private Composite d_objs;
		private Comparator d_cmp;

		public CompositeManager(Composite objs, Comparator<OccProfile> cmp) {
			d_objs = objs;
			d_cmp = cmp;
		}

		public String describe(OccProfile obj) {
			return obj.getName();
		}

		@Override
		public Collection getSorted() {
			// Sorts a new list on every call, so the composite's own member order is never
			// changed.
			ArrayList arr = new ArrayList(d_objs.getMembers());
			Collections.sort(arr, d_cmp);
			return arr;
		}

		@Override
		public int size() {
			return d_objs.getMembers().size();
		}
	}
}
