/*
 * Swing panel for editing an axis-aligned box through six length fields, with the X, Y and Z
 * minimums in one row and the maximums in the row below. It moves values between those fields and
 * boxes in two ways. load(AABoxGeom) and save() handle a single box. The Collection overloads
 * handle a group of geometry sources through GeomGuiUtil, which uses AABoxProp to flatten each box
 * into six numbers in the order minX, minY, minZ, maxX, maxY, maxZ. validateData checks the
 * min/max pair of each axis in turn, and a custom focus policy makes Tab walk min then max for
 * each axis.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Lets users edit box geometry objects.
 */
public class AABoxGeomEditor extends guiPanel implements IGeomEditor<AABoxGeom> {
	/**
	 * The names alternate min and max per axis, the same order the focus policy walks, not the
	 * min-then-max layout of AABoxProp.
	 */
	public static final String[] FACE_NAMES = new String[] {
		Intl.__("Min X"), Intl.__("Max X"), Intl.__("Min Y"),
		Intl.__("Max Y"), Intl.__("Min Z"), Intl.__("Max Z") };
	

	private final guiUnitDoubleField d_minX;
	private final guiUnitDoubleField d_minY;
	private final guiUnitDoubleField d_minZ;
	private final guiUnitDoubleField d_maxX;
	private final guiUnitDoubleField d_maxY;
	private final guiUnitDoubleField d_maxZ;
	/**
	 * Passed unchanged to GeomGuiUtil.validateMinMax as its flag for whether a min may equal its
	 * max.
	 */
	private final boolean d_equalAllowed;


	public AABoxGeomEditor(boolean emptyAllowed, boolean equalAllowed) {
		setLayout(new GridBagLayout());

		d_equalAllowed = equalAllowed;

		final guiLabel x1Lab = new guiLabel(Intl.__("Min X") + ":");
		final guiLabel y1Lab = new guiLabel(Intl.__("Min Y") + ":");
		final guiLabel z1Lab = new guiLabel(Intl.__("Min Z") + ":");
		final guiLabel x2Lab = new guiLabel(Intl.__("Max X") + ":");
		final guiLabel y2Lab = new guiLabel(Intl.__("Max Y") + ":");
		final guiLabel z2Lab = new guiLabel(Intl.__("Max Z") + ":");
		final int cols = 8;

		// The defaults, 0 m for the mins and 1 m for the maxes, are converted by newField into the
		// current length unit, so a new editor shows a unit box.
		d_minX = newField(emptyAllowed, 0.0, SI.METER);
		d_minY = newField(emptyAllowed, 0.0, SI.METER);
		d_minZ = newField(emptyAllowed, 0.0, SI.METER);
		d_maxX = newField(emptyAllowed, 1.0, SI.METER);
		d_maxY = newField(emptyAllowed, 1.0, SI.METER);
		d_maxZ = newField(emptyAllowed, 1.0, SI.METER);

		// The first two numbers are column and row: each label sits just left of its field, row 0
		// holds the mins and row 1 the maxes.
		GridBagUtil.add(this, x1Lab, 0, 0, 1, 1, 0, 0, 6, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_minX, 1, 0, 1, 1, 0, 0, 6, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, y1Lab, 2, 0, 1, 1, 0, 0, 6, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_minY, 3, 0, 1, 1, 0, 0, 6, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, z1Lab, 4, 0, 1, 1, 0, 0, 6, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_minZ, 5, 0, 1, 1, 0, 0, 6, 0,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, x2Lab, 0, 1, 1, 1, 0, 0, 0, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_maxX, 1, 1, 1, 1, 0, 0, 0, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, y2Lab, 2, 1, 1, 1, 0, 0, 0, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_maxY, 3, 1, 1, 1, 0, 0, 0, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, z2Lab, 4, 1, 1, 1, 0, 0, 0, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_maxZ, 5, 1, 1, 1, 0, 0, 0, 0,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.addGlue(this);
		setFocusTraversalPolicy(new BoxTraversalPolicy());
		// Making the panel a policy provider lets BoxTraversalPolicy govern Tab order among its
		// children even though the panel is not a focus cycle root.
		setFocusTraversalPolicyProvider(true);
	}

	
	public String[] getFaceNames() {
		return FACE_NAMES;
	}

	
	public int getNumFaces() {
		return 6;
	}

	
	/**
	 * A new array is built on each call, ordered X, Y, Z; getMaxFields follows the same order.
	 */
	public guiUnitDoubleField[] getMinFields() {
		return new guiUnitDoubleField[] { d_minX, d_minY, d_minZ };
	}

	
	public guiUnitDoubleField[] getMaxFields() {
		return new guiUnitDoubleField[] { d_maxX, d_maxY, d_maxZ };
	}

	
	private static guiUnitDoubleField newField(boolean emptyAllowed,
			double initVal, Unit<?> srcUnit) {
		// The unit system is read from the running application, which must be an EltaBex;
		// otherwise the cast throws ClassCastException.
		final UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
		final Unit<?> lenU = d_currentUS.getLengthUnit();
		final guiUnitDoubleField fld = new guiUnitDoubleField(
				UnitDouble.convert(initVal, srcUnit, lenU), lenU);
		fld.setColumns(8);
		fld.setEmptyAllowed(emptyAllowed);
		return fld;
	}

	
	public String getGeomName() {
		return Intl.__("Box");
	}

	
	public guiPanel getPanel() {
		return this;
	}

	
	public void load(Collection<? extends IGeomSrc> geoms) {
		// The six values come back in AABoxProp's layout: indices 0–2 are the mins and 3–5 the
		// maxes.
		UnitDouble[] props = GeomGuiUtil.getDataVals(geoms, new AABoxProp(), 6);
		d_minX.setValue(props[0]);
		d_minY.setValue(props[1]);
		d_minZ.setValue(props[2]);
		d_maxX.setValue(props[3]);
		d_maxY.setValue(props[4]);
		d_maxZ.setValue(props[5]);
	}

	
	public void save(Collection<? extends IGeomSrc> geoms) {
		// This array must keep the order that AABoxProp.constructGeom reads, with the three mins
		// first and then the three maxes.
		UnitDouble[] vals = new UnitDouble[] { d_minX.getValue(),
				d_minY.getValue(), d_minZ.getValue(),
				d_maxX.getValue(), d_maxY.getValue(),
				d_maxZ.getValue() };
		GeomGuiUtil.setDataVals(geoms, new AABoxProp(), vals);
	}

	
	public void load(final AABoxGeom aab) {
		// A null box clears all six fields.
		if (aab == null) {
			d_minX.setValue(null);
			d_minY.setValue(null);
			d_minZ.setValue(null);
			d_maxX.setValue(null);
			d_maxY.setValue(null);
			d_maxZ.setValue(null);
		} else {
			// The coordinates are tagged with Geometry.LU, the same unit that save() converts back
			// to.
			final Unit<?> lu = Geometry.LU;
			d_minX.setValue(new UnitDouble(aab.min.x, lu));
			d_minY.setValue(new UnitDouble(aab.min.y, lu));
			d_minZ.setValue(new UnitDouble(aab.min.z, lu));
			d_maxX.setValue(new UnitDouble(aab.max.x, lu));
			d_maxY.setValue(new UnitDouble(aab.max.y, lu));
			d_maxZ.setValue(new UnitDouble(aab.max.z, lu));
		}
	}

	
	public AABoxGeom save() {
		// If any field is empty, no box is built, so a partially filled box is never returned.
		if (d_minX.isEmpty() || d_minY.isEmpty() || d_minZ.isEmpty()
				|| d_maxX.isEmpty() || d_maxY.isEmpty() || d_maxZ.isEmpty())
			return null;

		UnitPoint3D p1 = new UnitPoint3D(d_minX.getValue(),
				d_minY.getValue(), d_minZ.getValue());
		UnitPoint3D p2 = new UnitPoint3D(d_maxX.getValue(),
				d_maxY.getValue(), d_maxZ.getValue());
		// A swizzle of 0 is passed here, whereas AABoxProp.constructGeom keeps the swizzle of the
		// previous box.
		return new AABoxGeom(p1.getPoint3dValue(Geometry.LU), p2
				.getPoint3dValue(Geometry.LU), 0);
	}

	
	public boolean validateData(Collection<? extends IGeomSrc> geoms,
			boolean showWarn, boolean allowModify) {
		// The axes are checked in X, Y, Z order and the first failure stops the check. The index
		// pairs point into the six-value layout, for example Y uses 1 for its min and 4 for its
		// max.
		if (!validate(geoms, d_minX, d_maxX, 0, 3, Intl.__("X"), showWarn,
				allowModify))
			return false;
		if (!validate(geoms, d_minY, d_maxY, 1, 4, Intl.__("Y"), showWarn,
				allowModify))
			return false;
		if (!validate(geoms, d_minZ, d_maxZ, 2, 5, Intl.__("Z"), showWarn,
				allowModify))
			return false;
		return true;
	}

	
	private boolean validate(Collection<? extends IGeomSrc> geoms,
			guiUnitDoubleField min, guiUnitDoubleField max, int minix,
			int maxix, String dim, boolean showWarn, boolean allowModify) {
		// With dim "Y" this builds the labels "Min Y" and "Max Y".
		String minLbl = String.format(Intl.__("Min %s"), dim);
		String maxLbl = String.format(Intl.__("Max %s"), dim);

		return GeomGuiUtil.validateMinMax(getParent(), min, max, minLbl,
				maxLbl, d_equalAllowed, new AABoxProp(), minix, maxix, geoms,
				showWarn, allowModify);
	}

	
	private static class AABoxProp extends GeomGuiUtil.AGeomProp<AABoxGeom> {
		public AABoxProp() {
		}

		
		protected AABoxGeom constructGeom(AABoxGeom prev, double[] data) {
			// data[0..2] become the min corner and data[3..5] the max corner. prev must not be
			// null, because its swizzle is carried over.
			return new AABoxGeom(new Point3d(data[0], data[1], data[2]),
					new Point3d(data[3], data[4], data[5]), prev.swizzle);
		}

		
		protected double[] saveData(AABoxGeom geom) {
			return new double[] { geom.min.x, geom.min.y, geom.min.z,
					geom.max.x, geom.max.y, geom.max.z };
		}
	}
	
	
	private class BoxTraversalPolicy extends FocusTraversalPolicy {
		public Component getComponentAfter(Container aContainer,
				Component aComponent) {
			// Forward order is minX, maxX, minY, maxY, minZ, maxZ, ending with null after maxZ.
			// Any other component leads to minX.
			if (aComponent.equals(d_minX))
				return d_maxX;
			if (aComponent.equals(d_maxX))
				return d_minY;
			if (aComponent.equals(d_minY))
				return d_maxY;
			if (aComponent.equals(d_maxY))
				return d_minZ;
			if (aComponent.equals(d_minZ))
				return d_maxZ;
			if (aComponent.equals(d_maxZ))
				return null;

			return d_minX;
		}

		
		public Component getComponentBefore(Container aContainer,
				Component aComponent) {
			// This mirrors getComponentAfter: nothing comes before minX, and an unknown component
			// maps to minX.
			if (aComponent.equals(d_minX))
				return null;
			if (aComponent.equals(d_maxX))
				return d_minX;
			if (aComponent.equals(d_minY))
				return d_maxX;
			if (aComponent.equals(d_maxY))
				return d_minY;
			if (aComponent.equals(d_minZ))
				return d_maxY;
			if (aComponent.equals(d_maxZ))
				return d_minZ;

			return d_minX;
		}

		
		public Component getDefaultComponent(Container aContainer) {
			return d_minX;
		}

		
		public Component getFirstComponent(Container aContainer) {
			return d_minX;
		}

		
		public Component getLastComponent(Container aContainer) {
			return d_maxZ;
		}
	}
}
