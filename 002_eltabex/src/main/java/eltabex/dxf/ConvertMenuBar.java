package eltabex.dxf;

import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import eltabex.Intl;

import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiMenu;

/**
 * The menu bar for ConvertDlg.
 * 
 * This menu only allows editing preferences.
 */
public class ConvertMenuBar extends JMenuBar {

  /**
   * The menu bar holds one Edit menu with a single Preferences item.
   */
  public ConvertMenuBar(JDialog parent, Settings prefs) {

	JMenu mSettings = new guiMenu(Intl.__("Edit"));

	mSettings.add(new EditPrefs(parent, prefs));
	add(mSettings);
  }

  private static class EditPrefs extends guiAction {

	private final Settings d_prefs;
	private final JDialog d_parent;

	public EditPrefs(JDialog parent, Settings prefs) {

	  super(Intl.__("Preferences") + "...");
	  d_prefs = prefs;
	  d_parent = parent;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	  SettingsDlg dlg = new SettingsDlg(d_parent);
	  dlg.init(d_prefs);
	  // Settings change only when the dialog returns BUTTON_OK. Observers are notified after the values
	  // are saved.
	  if (dlg.doModal() == guiDialog.BUTTON_OK) {
		dlg.saveInto(d_prefs);
		d_prefs.notifyObservers();
	  }
	}
  }
}
