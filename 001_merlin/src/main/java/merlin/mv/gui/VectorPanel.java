package merlin.mv.gui;


import java.awt.GridBagConstraints;
import javax.vecmath.Vector3d;

import merlin.gui.APropEditPanel;
import merlin.util.MerlinProps;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;

/**
 * Three X/Y/Z fields holding a direction, refreshed on the change events the caller passes in.
 */
public abstract class VectorPanel<T extends MerlinProps> extends APropEditPanel<T>
{
	private final guiDoubleField d_x = initValueField(new guiDoubleField(0));
	private final guiDoubleField d_y = initValueField(new guiDoubleField(0));
	private final guiDoubleField d_z = initValueField(new guiDoubleField(0));

	public VectorPanel(String xLbl, String yLbl, String zLbl, Object... changes)
	{
		super(changes);
		String[] lbls = { xLbl, yLbl, zLbl };
		guiDoubleField[] flds = { d_x, d_y, d_z };
		for (int i = 0; i < 3; i++)
		{
			GridBagUtil.add(this, new guiLabel(lbls[i] + ":"), 0, i, 1, 1, 0, 0, i < 2 ? 6 : 0, 6, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
			GridBagUtil.add(this, flds[i], 1, i, 1, 1, 0, 0, i < 2 ? 6 : 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}
	}

	/** Null when a field does not hold a number. */
	public Vector3d getValue()
	{
		if (!validateData(false, false))
			return null;
		return new Vector3d((Double) d_x.getValue(), (Double) d_y.getValue(), (Double) d_z.getValue());
	}

	public void setValue(Vector3d v)
	{
		d_x.setValue(v.x);
		d_y.setValue(v.y);
		d_z.setValue(v.z);
	}
}
