package eltabex.gui.grid;

import static eltabex.Intl.__;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyListener;
import java.util.Observer;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.gui.guiUtil;

import melvotra.gui.Application;
import melvotra.gui.Comm;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitPoint3D;

/**
 * GridPanel allows the user to create the model grid. 
 * Two different panels are shown depending on whether
 * the given grid is output from Meshmaker or is a regular mesh.
 */
public class GridPanel extends CreateGridPanel {
	
	/**
	 * One creator per tab, in constructor argument order; super.getSelection() indexes straight
	 * into this array.
	 */
	private GridCreator[] d_creators;
	
	private guiDoubleField d_minX, d_minY, d_minZ, d_maxX, d_maxY, d_maxZ;

	/**
	 * Axis indices accepted by getMin and getMax.
	 */
	public static final int X = 0;
	public static final int Y = 1;
	public static final int Z = 2;

	// mediator for comm between sub-panels
	private final Comm d_comm;
	
	/**
	 * Constructor: initializes components on screen
	 * @param creators one entry per panel
	 */
	public GridPanel(Integer... creators) {
		// Creator codes are 0 for RegularGridCreator and 1 for MeshmakerGridCreatorFDS; any other
		// code trips the assertion.
		assert creators != null && creators.length > 0;
		d_comm = new Comm();
		
		d_minX = new guiDoubleField();
		d_minY = new guiDoubleField();
		d_minZ = new guiDoubleField();
		d_maxX = new guiDoubleField();
		d_maxY = new guiDoubleField();
		d_maxZ = new guiDoubleField();

		// Edits in any boundary field are reported to d_comm, the same mediator the creators
		// report to, so observers added through addObserver hear about both kinds of change.
		d_minX.getDocument().addDocumentListener(d_comm);
		d_minY.getDocument().addDocumentListener(d_comm);
		d_minZ.getDocument().addDocumentListener(d_comm);
		d_maxX.getDocument().addDocumentListener(d_comm);

		d_maxY.getDocument().addDocumentListener(d_comm);
		d_maxZ.getDocument().addDocumentListener(d_comm);

		d_creators = new GridCreator[creators.length];
		for (int i = 0; i < creators.length; i++)
			switch(creators[i]){
				case 0:
					d_creators[i] = new RegularGridCreator(this);
					break;
				case 1:
					d_creators[i] = new MeshmakerGridCreatorFDS(this);
					break;
					default: assert false; break;
			}
		
		// panels and names run parallel to d_creators, so the tab index chosen in the superclass
		// selects the matching creator.
		guiPanel[] panels = new guiPanel[creators.length];
		String[] names = new String[creators.length];
		for (int i = 0; i < creators.length; i++) {
			d_creators[i].addObserver(d_comm);
			panels[i] = d_creators[i].getPanel();
			names[i] = d_creators[i].getPanelName();
		}
		// Must run after every creator exists, because each tab's panel and name come from its
		// creator.
		super.setPanels(panels, getHeaderPanel(), names);
	}

	/**
	 * Observers attach to the mediator, not to this panel.
	 */
	public void addObserver(Observer o) {
		d_comm.addObserver(o);
	}

	public void deleteObserver(Observer o) {
		d_comm.deleteObserver(o);
	}

	/**
	 * Validates XYZ limits and then calls through to selected panel
	 */
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Checks run in order: superclass, then X, Y and Z limits, then the selected creator. Only
		// the first failure is reported. Equal min and max are rejected because that box has zero
		// extent.
		if (!super.validateData(showWarn, allowModify))
			return false;

		if ((Double)d_minX.getValue() >= (Double)d_maxX.getValue())
			return guiUtil.invalidateFld(this, showWarn, allowModify, d_minX, Intl.__("Min X must be less than Max X."));

		if ((Double)d_minY.getValue() >= (Double)d_maxY.getValue())
			return guiUtil.invalidateFld(this, showWarn, allowModify, d_minY, Intl.__("Min Y must be less than Max Y."));

		if ((Double)d_minZ.getValue() >= (Double)d_maxZ.getValue())
			return guiUtil.invalidateFld(this, showWarn, allowModify, d_minZ, Intl.__("Min Z must be less than Max Z."));

		// Creator-specific checks run only once the bounding box is valid.
		return d_creators[super.getSelection()].validateData(showWarn, allowModify);
	}

	public Grid getGrid() {
		// Field values are taken in the current length unit, and both corner points carry that
		// unit.
		Unit u = ((EltaBex) Application.getApp()).getUnitSystem().getLengthUnit();
		UnitPoint3D minPt = new UnitPoint3D((Double) d_minX.getValue(), (Double) d_minY.getValue(),
				(Double) d_minZ.getValue(), u);
		UnitPoint3D maxPt = new UnitPoint3D((Double) d_maxX.getValue(), (Double) d_maxY.getValue(),
				(Double) d_maxZ.getValue(), u);
		return d_creators[super.getSelection()].createGrid(minPt, maxPt);
	}

	/**
	 * Sets user data based on given grid
	 */
	public void setValues(Grid g) {
		if (g != null){
			// Tab 0 is used for regular grids and tab 1 otherwise. This matches the panel order
			// only when the panel is built as GridPanel(0, 1).
			if (RegularGridCreator.isGridRegular(g))
				super.setSelection(0);
			else
				super.setSelection(1);

			Unit u = ((EltaBex) Application.getApp()).getUnitSystem().getLengthUnit();
			
			d_minX.setValue(g.getMinPoint().x(u));
			d_minY.setValue(g.getMinPoint().y(u));
			d_minZ.setValue(g.getMinPoint().z(u));
			d_maxX.setValue(g.getMaxPoint().x(u));
			d_maxY.setValue(g.getMaxPoint().y(u));
			d_maxZ.setValue(g.getMaxPoint().z(u));
		} else {
			// With no grid, the regular tab is shown with a unit cube from 0 to 1 on each axis, in
			// the current length unit.
			super.setSelection(0);
			d_minX.setValue(0.0);
			d_minY.setValue(0.0);
			d_minZ.setValue(0.0);
			d_maxX.setValue(1.0);
			d_maxY.setValue(1.0);
			d_maxZ.setValue(1.0);
		}
		
		// The selected creator gets g, which may be null. The others are reset with null so no
		// data from an earlier grid remains in a hidden tab.
		d_creators[super.getSelection()].setValues(g);
		
		// clear out non-selected panels
		for(int m =0;m<d_creators.length;m++)
			if (m != super.getSelection())
				d_creators[m].setValues(null);
	}

	/**
	 * Adds a key listener to all coordinate fields
	 */
	public void addKeyListener(KeyListener kl) {
		d_minX.addKeyListener(kl);
		d_minY.addKeyListener(kl);
		d_minZ.addKeyListener(kl);
		d_maxX.addKeyListener(kl);
		d_maxY.addKeyListener(kl);
		d_maxZ.addKeyListener(kl);
	}

	/**
	 * Builds and returns panel containing min and max X, Y, and Z
	 */
	private guiPanel getHeaderPanel() {
		guiPanel panel = new guiPanel(new GridBagLayout());
		// The focus order walks each axis's min then max (minX, maxX, minY, ...), not the
		// row-by-row layout. As a policy provider, the panel applies this order to its children.
		panel.setFocusTraversalPolicy(new CoordsFocusTP());
		panel.setFocusTraversalPolicyProvider(true);

		Unit u = ((EltaBex) Application.getApp()).getUnitSystem().getLengthUnit();
		GridBagUtil.add(panel, new guiLabel(__("Mesh Boundary") + " (" + u + "):"), 0, 0, 2, 1, 0, 0, 12, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, new guiLabel(__("Min X") + ":"), 0, 1, 1, 1, 0, 18, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_minX, 1, 1, 1, 1, 0, 0, 6, 12);

		GridBagUtil.add(panel, new guiLabel(__("Min Y") + ":"), 2, 1, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_minY, 3, 1, 1, 1, 0, 0, 6, 12);

		GridBagUtil.add(panel, new guiLabel(__("Min Z") + ":"), 4, 1, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_minZ, 5, 1, 1, 1, 0, 0, 6, 0);

		GridBagUtil.add(panel, new guiLabel(__("Max X") + ":"), 0, 2, 1, 1, 0, 18, 12, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_maxX, 1, 2, 1, 1, 0, 0, 12, 12);

		GridBagUtil.add(panel, new guiLabel(__("Max Y") + ":"), 2, 2, 1, 1, 0, 0, 12, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_maxY, 3, 2, 1, 1, 0, 0, 12, 12);

		GridBagUtil.add(panel, new guiLabel(__("Max Z") + ":"), 4, 2, 1, 1, 0, 0, 12, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_maxZ, 5, 2, 1, 1, 0, 0, 12, 0);

		return panel;
	}
	
	private class CoordsFocusTP extends FocusTraversalPolicy {
		public CoordsFocusTP() { /* nothing to do */ }
		public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
			// A null return after Max Z, or before Min X, ends traversal inside this policy. Any
			// component that is not one of the six fields leads to Min X.
			if (aComponent.equals(d_minX))
				return d_maxX;
			else if (aComponent.equals(d_maxX))
				return d_minY;
			else if (aComponent.equals(d_minY))
				return d_maxY;
			else if (aComponent.equals(d_maxY))
				return d_minZ;
			else if (aComponent.equals(d_minZ))
				return d_maxZ;
			else if (aComponent.equals(d_maxZ))
				return null;
			return d_minX;
		}
		public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
			if (aComponent.equals(d_minX))
				return null;
			else if (aComponent.equals(d_maxX))
				return d_minX;
			else if (aComponent.equals(d_minY))
				return d_maxX;
			else if (aComponent.equals(d_maxY))
				return d_minY;
			else if (aComponent.equals(d_minZ))
				return d_maxY;
			else if (aComponent.equals(d_maxZ))
				return d_minZ;
			return d_minX;
		}
		public Component getDefaultComponent(Container focusCycleRoot) {
			return d_minX;
		}
		public Component getLastComponent(Container focusCycleRoot) {
			return d_maxZ;
		}
		public Component getFirstComponent(Container focusCycleRoot) {
			return d_minX;
		}
	}

	/**
	 * Returns units for X, Y, and Z coordinates
	 */
	public Unit getUnit() { 
		// The same length unit that getGrid and setValues convert with.
		return EltaBex.getApp().getUnitSystem().getLengthUnit(); 
	}
	
	/**
	 * Validates without a warning and without changing the field. null means the text is not a
	 * valid number.
	 */
	private Double tryGetVal(guiDoubleField field) {
		if (!field.validateData(false, false)) return null;
		return (Double)field.getValue();
	}
	
	/**
	 * @return min X in user units (or null if invalid, no warning will show) 
	 */
	public Double tryGetMinX() { return tryGetVal(d_minX); }

	/**
	 * @return min Y in user units (or null if invalid, no warning will show) 
	 */
	public Double tryGetMinY() { return tryGetVal(d_minY); }

	/**
	 * @return min Z in user units (or null if invalid, no warning will show) 
	 */
	public Double tryGetMinZ() { return tryGetVal(d_minZ); }

	/**
	 * @return max X in user units (or null if invalid, no warning will show) 
	 */
	public Double tryGetMaxX() { return tryGetVal(d_maxX); }

	/**
	 * @return max Y in user units (or null if invalid, no warning will show) 
	 */
	public Double tryGetMaxY() { return tryGetVal(d_maxY); }

	/**
	 * @return max Z in user units (or null if invalid, no warning will show) 
	 */
	public Double tryGetMaxZ() { return tryGetVal(d_maxZ); }
	
	public double getMin(int axis) {
		switch (axis) {
			case X: return (Double)d_minX.getValue();
			case Y: return (Double)d_minY.getValue();
			case Z: return (Double)d_minZ.getValue();
			// An unknown axis yields min = +infinity and max = -infinity, so any range built from
			// the pair is empty.
			default: return Double.POSITIVE_INFINITY;
		}
	}

	public double getMax(int axis) {
		switch (axis) {
			case X: return (Double)d_maxX.getValue();
			case Y: return (Double)d_maxY.getValue();
			case Z: return (Double)d_maxZ.getValue();
			default: return Double.NEGATIVE_INFINITY;
		}
	}

	public void giveFocus() {
		// Focus starts at Min X, the policy's first component.
		d_minX.requestFocusInWindow();
	}
}
