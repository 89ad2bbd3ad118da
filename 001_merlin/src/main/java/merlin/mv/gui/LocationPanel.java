/*
 * Reusable X/Y/Z editor for a 3D point in length units, laid out as three rows of label and field.
 * The change keys passed to the constructor go to APropEditPanel. Subclasses, such as those in
 * FloorExtractor3DPanel and HandleManipPanel, supply updateFromProps and updateToProps bodies that
 * bridge to their props through setValue and getValue.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class LocationPanel<T extends MerlinProps>
	extends APropEditPanel<T>
{
	private final guiUnitDoubleField d_x = initValueField(new MerlinUDF(UnitSystem.LENGTH));
	private final guiUnitDoubleField d_y = initValueField(new MerlinUDF(UnitSystem.LENGTH));
	private final guiUnitDoubleField d_z = initValueField(new MerlinUDF(UnitSystem.LENGTH));

	public LocationPanel(Object... changes)
	{
		// Uses localized X, Y and Z labels.
		this(Intl.__("X"), Intl.__("Y"), Intl.__("Z"), changes);
	}

	public LocationPanel(String xLbl, String yLbl, String zLbl, Object... changes)
	{
		super(changes);

		// ins is passed for the X and Y rows, while the Z row passes 0 in the same position.
		int ins = 6;

		GridBagUtil.add(this, new guiLabel(xLbl + ":"), 0, 0, 1, 1, 0, 0, ins, 6, GridBagConstraints.NONE, 0, 0,
			GridBagConstraints.WEST);
		GridBagUtil.add(this, d_x, 1, 0, 1, 1, 0, 0, ins, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

		GridBagUtil.add(this, new guiLabel(yLbl + ":"), 0, 1, 1, 1, 0, 0, ins, 6, GridBagConstraints.NONE, 0, 0,
			GridBagConstraints.WEST);
		GridBagUtil.add(this, d_y, 1, 1, 1, 1, 0, 0, ins, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

		GridBagUtil.add(this, new guiLabel(zLbl + ":"), 0, 2, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0,
			GridBagConstraints.WEST);
		GridBagUtil.add(this, d_z, 1, 2, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
	}

	public UnitPoint3D getValue()
	{
		// Returns null when any field fails validation, so callers must handle a null point.
		if (!validateData(false, false)) return null;

		UnitDouble x = d_x.getValue();
		UnitDouble y = d_y.getValue();
		UnitDouble z = d_z.getValue();

		return new UnitPoint3D(x, y, z);
	}

	public void setValue(UnitPoint3D pt)
	{
		// A null point shows the origin, 0, 0, 0 in metres.
		if (pt == null)
			pt = new UnitPoint3D(0, 0, 0, SI.METER);

		d_x.setValue(pt.xu());
		d_y.setValue(pt.yu());
		d_z.setValue(pt.zu());
	}
}
