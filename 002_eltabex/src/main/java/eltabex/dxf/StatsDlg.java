/*
 * Displays the supported and then the unsupported entity maps as rows of key and value labels, in
 * a dialog with only an OK button. Calling run shows it modally.
 */
package eltabex.dxf;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.util.Map;

import javax.swing.JFrame;

import eltabex.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;

public class StatsDlg extends guiDialog implements Runnable {

	public StatsDlg(JFrame owner, Map supported, Map unsupported) {
		super(owner, Intl.__("DXF File Info"), BUTTON_OK);
		getDialogPane().setLayout(new GridBagLayout());
		int r = addMap(supported, 0, Intl.__("Supported Entities:"), 0);
		addMap(unsupported, r, Intl.__("Unsupported Entities:"), 6);
	}

	/**
	 * Returns the next free row, so the second list starts below the first. Rows follow the map's
	 * own iteration order.
	 */
	private int addMap(Map m, int r, String title, int topPad) {
		Container c = getDialogPane();
		GridBagUtil.add(c, new guiLabel(title), 0, r, 2, 1, topPad, 0, 6, 0);
		r ++;

		for(Object key: m.keySet()) {
			GridBagUtil.add(c, new guiLabel(key.toString() + ":"), 0, r, 1, 1, 0, 18, 6, 12);
			GridBagUtil.add(c, new guiLabel(m.get(key).toString()), 1, r, 1, 1, 0, 0, 6, 0);
			r ++;
		}

		return r;
	}

	public void run() {
		doModal();
	}

}
