/*
 * Shows the DXF import options in a dialog with two tabs, General and Entities, and each panel
 * copies values between its widgets and a Settings object. Callers fill the widgets with init
 * before showing the dialog and write them back with saveInto afterwards. Both methods forward to
 * the two panels in the same order. Wall sizes are edited as plain numbers in the settings' source
 * length unit and become UnitDouble again on save.
 */
package eltabex.dxf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

public class SettingsDlg extends guiDialog {

	public SettingsDlg(JDialog dlg) {
		super(dlg, Intl.__("DXF Import Preferences"), BUTTON_OK | BUTTON_CANCEL);
		JTabbedPane jtp = new JTabbedPane();
		jtp.addTab(Intl.__("General"), d_pGen);
		jtp.addTab(Intl.__("Entities"), d_pEnt);
		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(jtp, BorderLayout.CENTER);
	}

	public void init(Settings s) {
		d_pGen.init(s);
		d_pEnt.init(s);
	}

	public void saveInto(Settings s) {
		d_pGen.saveInto(s);
		d_pEnt.saveInto(s);
	}

	/**
	 * These are field initialisers, so both panels exist before the constructor body adds them as
	 * tabs.
	 */
	private final GeneralPanel d_pGen = new GeneralPanel();
	private final TempEntitiesPanel d_pEnt = new TempEntitiesPanel(this);

	private static class GeneralPanel extends guiPanel {
		private final guiCheckBox d_cbColors = new guiCheckBox(Intl.__("Import Colors"));
		private final guiCheckBox d_cbLayers = new guiCheckBox(Intl.__("Import Empty Layers"));
		private final guiCheckBox d_cbBgImage = new guiCheckBox(Intl.__("Import Background Image"));
		private final guiCheckBox d_cbLinesToWalls = new guiCheckBox(Intl.__("Convert Lines into Walls"));
		private final guiDoubleField d_dfWallHt;
		private final guiLabel d_lblHtUnit;
		private final guiDoubleField d_dfWallWid;
		private final guiLabel d_lblWidUnit;

		public GeneralPanel() {
			guiLabel lblWallWid = new guiLabel(Intl.__("Default Wall Width:"));
			d_dfWallWid = new guiDoubleField();
			d_lblWidUnit = new guiLabel();
			guiLabel lblWallHt = new guiLabel(Intl.__("Default Wall Height:"));
			d_dfWallHt = new guiDoubleField();
			d_lblHtUnit = new guiLabel();

			LinkStatus.link(d_cbLinesToWalls, new Component[] {
					lblWallWid, d_dfWallWid, d_lblWidUnit,
					lblWallHt, d_dfWallHt, d_lblHtUnit
			});

			setLayout(new GridBagLayout());
			int y = 0;
			GridBagUtil.add(this, d_cbColors, 0, y, 2, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0);
			y++;
			GridBagUtil.add(this, d_cbLayers, 0, y, 2, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0);
			y++;
			GridBagUtil.add(this, d_cbBgImage, 0, y, 2, 1, 0, 12, 12, 12, GridBagConstraints.NONE, 0.0, 0.0);
			y++;
			GridBagUtil.add(this, d_cbLinesToWalls, 0, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			y++;
			GridBagUtil.add(this, lblWallWid, 0, y, 1, 1, 0, 24, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_dfWallWid, 1, y, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0);
			GridBagUtil.add(this, d_lblWidUnit, 2, y, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			y++;
			GridBagUtil.add(this, lblWallHt, 0, y, 1, 1, 0, 24, 12, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_dfWallHt, 1, y, 1, 1, 0, 0, 12, 6, GridBagConstraints.NONE, 0.0, 0.0);
			GridBagUtil.add(this, d_lblHtUnit, 2, y, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			y++;
			GridBagUtil.addGlue(this);
		}

		/**
		 * Wall sizes are converted into the source length unit for display. For example, the
		 * 96-inch default height shows as 243.84 when that unit is centimetres, and both unit
		 * labels show that unit's text.
		 */
		public void init(Settings s) {
			d_cbColors.setSelected(s.getBoolVal(Settings.USE_COLORS));
			d_cbLayers.setSelected(s.getBoolVal(Settings.ADD_EMPTY_LAYERS));
			d_cbBgImage.setSelected(s.getBoolVal(Settings.ADD_BG_IMAGE));

			Unit uLen = s.getUnitVal(Settings.SRC_LENGTH_UNIT);
			d_cbLinesToWalls.setSelected(s.getBoolVal(Settings.WALL_CVT_LINES));
			UnitDouble udWid = s.getUDVal(Settings.WALL_WID);
			d_dfWallWid.setValue(udWid.getValue(uLen));
			d_lblWidUnit.setText(uLen.toString());
			UnitDouble udHt = s.getUDVal(Settings.WALL_HT);
			d_dfWallHt.setValue(udHt.getValue(uLen));
			d_lblHtUnit.setText(uLen.toString());
		}

		/**
		 * Wall sizes are saved in the source length unit, so after saving, WALL_WID and WALL_HT
		 * are expressed in that unit rather than in the inches Settings starts with.
		 */
		public void saveInto(Settings s) {
			s.set(Settings.USE_COLORS, boolFor(d_cbColors));
			s.set(Settings.ADD_EMPTY_LAYERS, boolFor(d_cbLayers));
			s.set(Settings.ADD_BG_IMAGE, boolFor(d_cbBgImage));

			s.set(Settings.WALL_CVT_LINES, boolFor(d_cbLinesToWalls));
			Unit uLen = s.getUnitVal(Settings.SRC_LENGTH_UNIT);
			s.set(Settings.WALL_WID, udFor(uLen, d_dfWallWid));
			s.set(Settings.WALL_HT, udFor(uLen, d_dfWallHt));
		}
	}

	private static UnitDouble udFor(Unit u, guiDoubleField df) {
		return new UnitDouble((Double) df.getValue(), u);
	}

	/**
	 * Returns the shared Boolean constants, so Settings.set can skip the map write by identity
	 * when the same flag is already stored.
	 */
	private static Boolean boolFor(guiCheckBox cb) {
		if(cb.isSelected()) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * Offers checkboxes for seven entity keys. ARC, CIRCLE, ELLIPSE, POINT and SPLINE get no
	 * checkbox here, so saveInto leaves their values as they were.
	 */
	private static class TempEntitiesPanel extends guiPanel {
		/**
		 * Keyed by settings key, so init and saveInto just loop over the entries. HashMap order
		 * does not matter, because each entry is read or written on its own.
		 */
		private final Map<String, guiCheckBox> d_options;

		public TempEntitiesPanel(JDialog parent) {
			setLayout(new GridBagLayout());
			d_options = new HashMap<String, guiCheckBox>();

			int row = 0;
			addOption(row ++, Settings.USE_3DFACE, Intl.__("Import 3DFACEs"));
			addOption(row ++, Settings.USE_LINE, Intl.__("Import LINEs"));
			addOption(row ++, Settings.USE_LWPOLYLINE, Intl.__("Import LWPOLYLINEs"));
			addOption(row ++, Settings.USE_POLYLINE, Intl.__("Import POLYLINEs"));
			addOption(row ++, Settings.USE_BLOCK, Intl.__("Import BLOCKs"));
			addOption(row ++, Settings.USE_SOLID, Intl.__("Import SOLIDs"));
			addOption(row ++, Settings.USE_TRACE, Intl.__("Import TRACE"));
			GridBagUtil.addGlue(this);
		}

		private void addOption(int row, String key, String desc) {
			guiCheckBox cb = new guiCheckBox(desc);
			d_options.put(key, cb);
			// Only the first row gets a top padding of 12, which gives the list a single top
			// margin.
			int top = row == 0 ? 12 : 0;
			GridBagUtil.add(this, cb, 0, row, 1, 1, top, 12, 6, 12);
		}

		public void init(Settings s) {
			for(Map.Entry<String, guiCheckBox> entry : d_options.entrySet()) {
				entry.getValue().setSelected(s.getBoolVal(entry.getKey()));
			}
		}

		public void saveInto(Settings s) {
			for(Map.Entry<String, guiCheckBox> entry : d_options.entrySet()) {
				// isSelected autoboxes to a canonical Boolean, which Settings.set also writes to
				// the preferences.
				s.set(entry.getKey(), entry.getValue().isSelected());
			}
		}
	}

	private static interface EntEditor {
		public void init(Settings s);
		public void saveInto(Settings s);
	}

	/**
	 * Binds one checkbox to one settings key, with the same init and saveInto contract as the
	 * panels above.
	 */
	private static class EditorImportOption extends guiPanel implements EntEditor {
		private final guiCheckBox cbImport;
		private final String key;

		public EditorImportOption(String importKey, String desc) {
			this.key = importKey;
			cbImport = new guiCheckBox(desc);

			setLayout(new GridBagLayout());
			GridBagUtil.add(this, cbImport, 0, 0, 1, 1, 12, 12, 6, 12);
			GridBagUtil.addGlue(this);
		}

		public void init(Settings s) {
			cbImport.setSelected(s.getBoolVal(key));
		}

		public void saveInto(Settings s) {
			s.set(key, cbImport.isSelected());
		}
	}
}
