package merlin.mv.gui;


import java.awt.GridBagConstraints;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import melvotra.geometry.Plane3d;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.units.UnitDouble;

/**
 * A plane as its normal (X/Y/Z) and its distance from the origin along the normal, refreshed on
 * the change events the caller passes in.
 */
public abstract class PlanePanel<T extends MerlinProps> extends APropEditPanel<T>
{
	private final guiDoubleField d_x = initValueField(new guiDoubleField(0));
	private final guiDoubleField d_y = initValueField(new guiDoubleField(0));
	private final guiDoubleField d_z = initValueField(new guiDoubleField(1));
	private final MerlinUDF d_dist = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));

	public PlanePanel(String title, Object... changes)
	{
		super(changes);
		GridBagUtil.add(this, new guiLabel(title), 0, 0, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		String[] lbls = { Intl.__("Normal X"), Intl.__("Normal Y"), Intl.__("Normal Z"), Intl.__("Distance") };
		javax.swing.JComponent[] flds = { d_x, d_y, d_z, d_dist };
		for (int i = 0; i < 4; i++)
		{
			GridBagUtil.add(this, new guiLabel(lbls[i] + ":"), 0, i + 1, 1, 1, 0, 0, i < 3 ? 6 : 0, 6, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
			GridBagUtil.add(this, flds[i], 1, i + 1, 1, 1, 0, 0, i < 3 ? 6 : 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}
	}

	/** Null when a field is invalid or the normal is zero. */
	public Plane3d getValue()
	{
		if (!validateData(false, false))
			return null;
		Vector3d n = new Vector3d((Double) d_x.getValue(), (Double) d_y.getValue(), (Double) d_z.getValue());
		if (n.length() == 0)
			return null;
		n.normalize();
		double d = d_dist.getValue().getValue(Geometry.LENGTH_UNIT);
		return new Plane3d(n.x, n.y, n.z, -d);
	}

	/** A null plane (none set yet) leaves the fields as they are. */
	public void setValue(Plane3d p)
	{
		if (p == null)
			return;
		Vector3d n = new Vector3d(p.x, p.y, p.z);
		double len = n.length();
		d_x.setValue(p.x / len);
		d_y.setValue(p.y / len);
		d_z.setValue(p.z / len);
		d_dist.setValue(new UnitDouble(-p.w / len, Geometry.LENGTH_UNIT));
	}
}
