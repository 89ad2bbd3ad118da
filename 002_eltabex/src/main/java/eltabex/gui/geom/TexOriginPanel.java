/*
 * Edits a texture origin as a point plus a three-state "Relative to object" check box. load fills
 * both controls from a TexOrigin, or clears the point and shows the box as mixed when given null.
 * save builds a TexOrigin only when both the point and a definite check state are present, and
 * returns null otherwise. The constructor lays out the controls through addToPanel, which returns
 * the last row it filled.
 */
package eltabex.gui.geom;

import static eltabex.Intl.__;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import eltabex.EltaBex;
import eltabex.domain.geom.TexOrigin;

import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.units.UnitPoint3D;

public class TexOriginPanel extends guiPanel
{
	private final Point3DPanel d_loc;
	private final guiMultiStateCheckBox d_objRelativeCB;
	
	public TexOriginPanel()
	{
		setLayout(new GridBagLayout());
		d_loc = new Point3DPanel(null, true);
		d_objRelativeCB = new guiMultiStateCheckBox(__("Relative to object"));
		
		addToPanel(this,0);
		
	}
	
	public int addToPanel(guiPanel panel, int beginRow)
	{
		int row = beginRow;
		
		EltaBex.getApp().getUnitSystem();
		
		TitleSeparator title = new TitleSeparator(__("Texture Origin"));
		GridBagUtil.add(panel,title,0,row,10,1,0,0,6,0,GridBagConstraints.HORIZONTAL,1,0,GridBagConstraints.WEST);
		
		GridBagUtil.add(panel,d_objRelativeCB,0,++row,1,1,0,12,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		
		GridBagUtil.add(panel,d_loc,0,++row,1,1,0,12,0,0,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		
		// Returns the row of the point panel, the last row used, so a caller can continue at row +
		// 1. For example, beginRow 0 puts the title at 0, the check box at 1 and the point at 2,
		// and returns 2.
		return row;
	}
	
	public void load(TexOrigin origin)
	{
		if(origin != null)
		{
			d_loc.load(origin.getLocal());
			d_objRelativeCB.setSelected(origin.isRelativeToObj());
		}
		else
		{
			// With no origin, the point is loaded with null and the check box is left
			// undetermined, so neither control claims a value.
			d_loc.load(null);
			// mixed state
			d_objRelativeCB.setState(guiMultiStateCheckBox.UNDETERMINED);
		}
	}
	
	public UnitPoint3D getTexOrigin()
	{
		return d_loc.save();
	}
	
	/**
	 * Maps check box states: UNCHECKED is false, CHECKED is true, and UNDETERMINED (mixed) is null.
	 * Any other state fails the assertion and also yields null.
	 */
	public Boolean isRelativeToObj()
	{
		Boolean res = null;
		
		switch(d_objRelativeCB.getState())
		{
		case guiMultiStateCheckBox.UNCHECKED:
			res = false;
			break;
		case guiMultiStateCheckBox.CHECKED:
			res = true;
			break;
		case guiMultiStateCheckBox.UNDETERMINED:
			res = null;
			break;
		default:
			assert false;
			res = null;
		}
		
		return res;
	}
	
	public TexOrigin save()
	{		
		UnitPoint3D loc = getTexOrigin();
		Boolean relative = isRelativeToObj();
		
		// A null point or a mixed check box leaves no single origin to build, so null is returned
		// instead of a partial TexOrigin.
		if(loc != null && relative != null)
		{
			return new TexOrigin(loc,relative);
		}
		else
		{
			return null;
		}
	}
}
