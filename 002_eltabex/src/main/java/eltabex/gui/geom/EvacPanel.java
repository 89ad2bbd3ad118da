/*
 * Shows and edits the evacuation mode and evacuation mesh of a selection of FDSObjects through two
 * combo boxes. load fills each box with its options: the three evacuation constants, or the grid
 * manager's grids after a leading null entry. It then selects the value the selection shares, or a
 * MULTIPLE placeholder when the values differ. save writes back in one of three ways: nothing when
 * both boxes show MULTIPLE, a per-object rebuild when only one does, or a single EvacProps applied
 * to all objects when neither does. The two static property objects serve only for reading through
 * FDSComposite.getProperty; their setters throw, so every write goes through setEvac or evacProp.
 */
package eltabex.gui.geom;

import static eltabex.Intl.__;
import static eltabex.domain.geom.FDSComposite.AObjectProp;
import static eltabex.domain.geom.FDSComposite.IObjectProp;
import static eltabex.domain.geom.FDSComposite.NON_UNIFORM;
import static eltabex.domain.geom.FDSComposite.evacProp;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

public class EvacPanel extends guiPanel {

	public EvacPanel() {
		guiLabel lblEvacuation = new guiLabel(__("Use In:"));
		lblEvacuation.setToolTipText("EVACUATION");
		d_cbEvacuation = new guiComboBox();
		d_cbEvacuation.setRenderer(new CbRendererEvacuation());

		guiLabel lblMeshId = new guiLabel("Mesh:");
		lblMeshId.setToolTipText("MESH_ID");
		d_cbMeshId = new guiComboBox();
		d_cbMeshId.setRenderer(new CbRendererMeshId());

		setLayout(new GridBagLayout());
		int r = 0;
		GridBagUtil.add(this, lblEvacuation, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_cbEvacuation, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		r++;
		GridBagUtil.add(this, lblMeshId, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_cbMeshId, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.addGlue(this);
	}

	private static final List<Integer> evacuationOpts = Arrays.asList(EvacProps.EVACUATION_FIREANDEVAC, EvacProps.EVACUATION_EVACONLY, EvacProps.EVACUATION_FIREONLY);
	/**
	 * Sentinel compared by identity. It is inserted as the first option only when the selection's
	 * values differ, and both renderers show it as "<multiple>".
	 */
	private static final Object MULTIPLE = new Object();
	private guiComboBox d_cbEvacuation;
	private guiComboBox d_cbMeshId;

	public void load(PyroMod domain, Collection<? extends FDSObject> objs) {

		// A new Vector is built on every load because cbInit may insert MULTIPLE into it; the list
		// from Arrays.asList is fixed-size and could not take the insertion.
		Vector vEvacuation = new Vector(evacuationOpts);
		Vector vMeshId = new Vector(domain.getGridManager().toCollection());
		// The null first entry stands for the default mesh, which CbRendererMeshId shows as
		// "Default".
		vMeshId.add(0, null); // Default

		// The result is either the shared value or NON_UNIFORM, which cbInit turns into the
		// MULTIPLE entry.
		Object evacuation = FDSComposite.getProperty(evacPropEvacuation, objs);
		Object meshId = FDSComposite.getProperty(evacPropMeshId, objs);

		cbInit(d_cbEvacuation, vEvacuation, evacuation);
		cbInit(d_cbMeshId, vMeshId, meshId);
	}

	/**
	 * Mutates options when the value is mixed, so callers must pass a list they own.
	 */
	private void cbInit(guiComboBox cb, Vector options, Object val) {
		if (val == NON_UNIFORM) {
			options.add(0, MULTIPLE);
			val = MULTIPLE;
		}
		cb.setModel(new DefaultComboBoxModel(options));
		cb.setSelectedItem(val);
	}

	public void save(PyroMod domain, Collection<? extends FDSObject> objs) {

		Object evacuationObj = d_cbEvacuation.getSelectedItem();
		Object meshIdObj = d_cbMeshId.getSelectedItem();

		// Both fields are mixed, so nothing the user could have chosen applies to every object.
		if (evacuationObj == MULTIPLE && meshIdObj == MULTIPLE) {
			return;
		}

		// Exactly one field is mixed, so each object keeps its own value for that field and takes
		// the chosen value for the other.
		if (evacuationObj == MULTIPLE || meshIdObj == MULTIPLE) {
			for (FDSObject obj : objs) {
				EvacProps evac = obj.getEvac();

				Integer evacuation =
					evacuationObj == MULTIPLE ?
					evac.evacuation :
					(Integer) evacuationObj;
				Grid meshId =
					meshIdObj == MULTIPLE ?
					evac.mesh :
					(Grid) meshIdObj;
				// A new EvacProps is obtained through EvacProps.get and replaces the object's evac
				// properties as a whole.
				EvacProps newProps = EvacProps.get(evacuation, meshId);
				obj.setEvac(newProps);
			}
			return;
		}

		// Both boxes hold concrete values, so a single EvacProps is built and applied to every
		// object.
		EvacProps newProps = EvacProps.get(
			(Integer) evacuationObj,
			(Grid) meshIdObj);
		FDSComposite.setProperty(evacProp, newProps, objs);
	}
	private class CbRendererEvacuation extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (value == MULTIPLE) {
				this.setText(__("<multiple>"));
			} else {
				// The value is unboxed to an int; any other int leaves the text that the
				// superclass call set from the value.
				switch ((Integer) value) {
					case EvacProps.EVACUATION_FIREANDEVAC:
						this.setText(__("Default"));
						break;
					case EvacProps.EVACUATION_FIREONLY:
						this.setText(__("Fire Only"));
						break;
					case EvacProps.EVACUATION_EVACONLY:
						this.setText(__("Evac Only"));
						break;
				}
			}
			return this;
		}
	}

	private class CbRendererMeshId extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (value == MULTIPLE) {
				this.setText(__("<multiple>"));
			} else {
				if (value != null) {
					this.setText(((Grid) value).getName());
				} else {
					this.setText(__("Default"));
				}
			}
			return this;
		}
	}
	/**
	 * Read-only accessor for the evacuation field; set throws, so updates must replace the whole
	 * EvacProps.
	 */
	public static final IObjectProp<FDSObject, Integer> evacPropEvacuation = new AObjectProp<FDSObject, Integer>(FDSObject.class) {

		public void set(FDSObject obj, Integer prop) {
			throw new UnsupportedOperationException(
				__("Use the direct setter to avoid cluttering the EvacProps pool."));
		}

		public Integer get(FDSObject obj) {
			return obj.getEvac().evacuation;
		}
	};

	/**
	 * Read-only accessor for the mesh, or null for the default mesh; set throws like the one
	 * above.
	 */
	public static final IObjectProp<FDSObject, Grid> evacPropMeshId = new AObjectProp<FDSObject, Grid>(FDSObject.class) {

		public void set(FDSObject obj, Grid prop) {
			throw new UnsupportedOperationException(
				__("Use the direct setter to avoid cluttering the EvacProps pool."));
		}

		public Grid get(FDSObject obj) {
			return obj.getEvac().mesh;
		}
	};
}
