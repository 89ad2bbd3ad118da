/*
 * Replaces the current model with an empty one after offering to save. Rendering is paused, the
 * unit system is chosen from preferences, and the model is reset under the write lock before the
 * view is reset and rendering resumes.
 */
package merlin.actions;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

public class New extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/New16.gif");
	public static final UIHook UI_HOOK = new UIHook(new New(), Intl.__("&New,N,New Model,Create a new model"), ICON);

	public void run(MerlinApp app, MerlinData md) {
		if (!app.promptSaveIfModified()) {
			return;
		}
		app.getModelView().getRenderComp().pauseRender();
		String usProp = app.getPreference("KEY_UNITSYSTEM_PROP");
		// A missing or unmatched preference falls back to SI.
		if((usProp != null)&&(usProp.equals(EnglishUS.getInstance().getSystemName()))) {
			app.getData().setUnitSystem(EnglishUS.getInstance());
		} else {
			app.getData().setUnitSystem(SIUS.getInstance());
		}
		md.beginWrite();
		try {
			Undo.insertEntry_breakChain(md);
			md.reset();
		} finally {
			md.endWrite();
		}
		app.getModelView().reset();
		app.getModelView().getRenderComp().resumeRender(true);
	}
}
