package melvotra.gui.colorscheme;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/**
 * A menu with one item for each colour scheme of a ColorMgr; choosing one makes it current. A
 * last item edits the colours of the current scheme.
 */
public class ColorMgrMenu extends JMenu {

	private final ColorMgr d_mgr;

	public ColorMgrMenu(String text, ColorMgr mgr) {
		super(text.replace("&", ""));
		int amp = text.indexOf('&');
		if (amp >= 0 && amp + 1 < text.length())
			setMnemonic(Character.toUpperCase(text.charAt(amp + 1)));
		d_mgr = mgr;
		addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				rebuild();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		rebuild();
	}

	private void rebuild() {
		removeAll();
		ButtonGroup group = new ButtonGroup();
		for (final ColorScheme s : d_mgr.getSchemes()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(s.getName(), s == d_mgr.getCurrentColorScheme());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					d_mgr.setCurrentColorScheme(s);
				}
			});
			group.add(item);
			add(item);
		}
		addSeparator();
		JMenuItem edit = new JMenuItem(Intl.__("Edit Colors") + "...");
		edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editColors();
			}
		});
		edit.setEnabled(d_mgr.getCurrentColorScheme() != null);
		add(edit);
	}

	/** Lets the user change the colours of the current scheme, one button a colour. */
	private void editColors() {
		ColorScheme scheme = d_mgr.getCurrentColorScheme();
		guiDialog dlg = new guiDialog(JOptionPane.getFrameForComponent(this), scheme.getName(),
				guiDialog.BUTTON_OK | guiDialog.BUTTON_CANCEL);
		guiPanel pane = dlg.getDialogPane();
		pane.setLayout(new GridBagLayout());
		Map<String, ColorButton> buttons = new LinkedHashMap<String, ColorButton>();
		int row = 0;
		for (String key : scheme.getKeys()) {
			ColorButton b = new ColorButton();
			b.setColor(scheme.getColor(key));
			buttons.put(key, b);
			GridBagUtil.add(pane, new guiLabel(key), 0, row, 1, 1, 0, 0, 4, 12);
			GridBagUtil.add(pane, b, 1, row++, 1, 1, 0, 0, 4, 0);
		}
		if (dlg.doModal() != guiDialog.BUTTON_OK)
			return;
		for (Map.Entry<String, ColorButton> e : buttons.entrySet())
			scheme.setColor(e.getKey(), e.getValue().getColor());
		d_mgr.fireColorChanged();
	}
}
