/*
 * Keeps a "Profiles" composite that is never left empty. A profile named "Default" is added on
 * construction, and again whenever restoring from another composite leaves it empty.
 */
package merlin.data;

import merlin.Intl;

/**
 * A Composite for holding OccProfiles.
 */
public class OccProfileComp extends Composite<OccProfile> {
	static final long serialVersionUID = 1;

	public OccProfileComp() {
		super(Intl.__("Profiles"));
		addDefault();
	}
	
	public void addDefault() {
		ICompElement def = new OccProfile();
		def.setProperty(OccProfile.PROP_NAME, Intl.__("Default"));
		add(def);
	}
	
	public void restoreFrom(OccProfileComp other) {
		super.restoreFrom(other);
		if (isEmpty())
			addDefault();
	}
}
