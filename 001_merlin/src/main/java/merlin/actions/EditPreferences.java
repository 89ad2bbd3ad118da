package merlin.actions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/**
 * Edits the program preferences; OK stores them and applies the display settings.
 */
public class EditPreferences extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new EditPreferences(), Intl.__("&Preferences..."), null, false, false);

	private static final String[][] BOOL_PREFS = {
		{ "AnnotateFloorNames", "Annotate floor names" },
		{ "ModelView.useVertexBuffers", "Use vertex buffers" },
		{ "ModelView.useHardwareSkinning", "Use hardware skinning" } };

	private static final String[][] TEXT_PREFS = {
		{ "LicenseDir", "License folder:" },
		{ "LicenseServer", "License server (port@host):" } };

	public void run(MerlinApp app, MerlinData data)
	{
		guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.__("Preferences"), guiDialog.BUTTON_OK | guiDialog.BUTTON_CANCEL);
		guiPanel p = dlg.getDialogPane();
		p.setLayout(new GridBagLayout());
		guiCheckBox[] boxes = new guiCheckBox[BOOL_PREFS.length];
		for (int i = 0; i < boxes.length; i++)
		{
			boxes[i] = new guiCheckBox(Intl.__(BOOL_PREFS[i][1]), app.getBooleanPreference(BOOL_PREFS[i][0]));
			GridBagUtil.add(p, boxes[i], 0, i, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}
		guiTextField[] fields = new guiTextField[TEXT_PREFS.length];
		for (int i = 0; i < fields.length; i++)
		{
			fields[i] = new guiTextField(app.getPreference(TEXT_PREFS[i][0]));
			fields[i].setColumns(30);
			GridBagUtil.add(p, new guiLabel(Intl.__(TEXT_PREFS[i][1])), 0, boxes.length + i, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);
			GridBagUtil.add(p, fields[i], 1, boxes.length + i, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST);
		}
		if (dlg.doModal() != guiDialog.BUTTON_OK)
			return;
		for (int i = 0; i < boxes.length; i++)
			app.setBooleanPreference(BOOL_PREFS[i][0], boxes[i].isSelected());
		for (int i = 0; i < fields.length; i++)
			app.setPreference(TEXT_PREFS[i][0], fields[i].getText().trim());
		app.applyPrefs();
	}
}
