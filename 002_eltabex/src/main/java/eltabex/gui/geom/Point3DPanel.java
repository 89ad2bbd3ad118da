/*
 * Shows a 3-D point as three unit-aware X, Y and Z fields with an optional leading label. load()
 * spreads a UnitPoint3D across the fields and save() rebuilds one only when all three hold values.
 * The constructor lays the fields out on this panel through addToPanel, which can also place them
 * on another panel's grid.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class Point3DPanel extends guiPanel {

	private final guiLabel d_locLabel;
	private final guiUnitDoubleField d_xLoc;
	private final guiUnitDoubleField d_yLoc;
	private final guiUnitDoubleField d_zLoc;

	public Point3DPanel(String label) {
		this(label, false);
	}

	public Point3DPanel(String label, boolean emptyAllowed) {
		this(label, emptyAllowed, 0);
	}

	/**
	 * unitType is passed unchanged to the current unit system's getUnit. The shorter constructors
	 * pass 0.
	 */
	public Point3DPanel(String label, boolean emptyAllowed, int unitType) {
		this.setLayout(new GridBagLayout());
		
		d_locLabel = (label != null) ? new guiLabel(label) : null;
		
		d_xLoc = newField(0, unitType);
		d_yLoc = newField(0, unitType);
		d_zLoc = newField(0, unitType);
		// This overrides the true that newField sets, so fields are required unless the caller
		// asks otherwise.
		d_xLoc.setEmptyAllowed(emptyAllowed);
		d_yLoc.setEmptyAllowed(emptyAllowed);
		d_zLoc.setEmptyAllowed(emptyAllowed);
		
		addToPanel(this, 0, 0);
	}

	private static guiUnitDoubleField newField(double initVal, int unitType) {
		final UnitSystem currentUS = EltaBex.getApp_2().getUnitSystem();
		Unit lu = currentUS.getUnit(unitType);
		guiUnitDoubleField fld = new guiUnitDoubleField(initVal, lu);
		fld.setEmptyAllowed(true);
		fld.setColumns(8);
		return fld;
	}

	/**
	 * Fills one row, one component per column, from beginCol. That spans seven columns with a
	 * label and six without. Adding these same components to another panel moves them out of this
	 * one, because a Swing component has one parent.
	 */
	public void addToPanel(guiPanel panel, final int beginCol,
			final int beginRow) {
		final guiLabel xLocLab = new guiLabel(Intl.__("X") + ":");
		final guiLabel yLocLab = new guiLabel(Intl.__("Y") + ":");
		final guiLabel zLocLab = new guiLabel(Intl.__("Z") + ":");
		
		int row = beginRow;
		int col = beginCol;
		if (d_locLabel != null) {
			GridBagUtil.add(panel, d_locLabel, col++, row, 1, 1,
					0, 0, 6, 12, 
					GridBagConstraints.NONE, 0, 0,
					GridBagConstraints.WEST);
		}
		
		GridBagUtil.add(panel, xLocLab, col++, row, 1, 1,
				0, 0, 3, 12, 
				GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_xLoc, col++, row, 1, 1,
				0, 0, 6, 12, 
				GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		
		GridBagUtil.add(panel, yLocLab, col++, row, 1, 1,
				0, 0, 3, 12, 
				GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_yLoc, col++, row, 1, 1,
				0, 0, 6, 12, 
				GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		
		GridBagUtil.add(panel, zLocLab, col++, row, 1, 1,
				0, 0, 3, 12, 
				GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_zLoc, col++, row, 1, 1,
				0, 0, 6, 0, 
				GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
	}

	public void load(UnitPoint3D fpl) {
		// A null point blanks all three fields.
		if (fpl == null) {
			d_xLoc.setValue(null);
			d_yLoc.setValue(null);
			d_zLoc.setValue(null);
		} else {
			d_xLoc.setValue(fpl.xu());
			d_yLoc.setValue(fpl.yu());
			d_zLoc.setValue(fpl.zu());
		}
	}

	public UnitDouble x() {
		return d_xLoc.getValue();
	}

	public UnitDouble y() {
		return d_yLoc.getValue();
	}

	public UnitDouble z() {
		return d_zLoc.getValue();
	}

	public void setX(UnitDouble x) {
		d_xLoc.setValue(x);
	}

	public void setY(UnitDouble y) {
		d_yLoc.setValue(y);
	}

	public void setZ(UnitDouble z) {
		d_zLoc.setValue(z);
	}

	public UnitPoint3D save() {
		// One blank coordinate makes the whole point null. A partial point is never returned.
		if (d_xLoc.isEmpty() || d_yLoc.isEmpty() || d_zLoc.isEmpty()) {
			return null;
		} else {
			return new UnitPoint3D(d_xLoc.getValue(), 
					d_yLoc.getValue(), 
					d_zLoc.getValue());
		}
	}
}
