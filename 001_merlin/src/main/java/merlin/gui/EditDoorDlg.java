/*
 * Dialog with OK and Cancel that shows door properties for a set of composite elements. load reads
 * the shared name and width through Composite.getProperty into the fields. store writes back only
 * the fields that report a modification.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Set;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.EgressDoor;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

public class EditDoorDlg extends guiDialog
{
	public EditDoorDlg(JFrame p_frame)
	{
		super(p_frame, Intl.__("Edit Door"), BUTTON_OK | BUTTON_CANCEL);

		Container p = getDialogPane();
		p.setLayout(new BorderLayout());
		p.add(d_props, BorderLayout.CENTER);
	}

	/**
	 * Both calls forward to the inner panel, which holds all field state.
	 */
	public void load(Set<ICompElement> elems)
	{ d_props.load(elems); }
	public void store(Set<ICompElement> elems)
	{ d_props.store(elems); }

	private PropsPanel d_props = new PropsPanel();

	private static class PropsPanel extends guiPanel
	{
		public PropsPanel()
		{
			d_fldEffWid.aliasValue(null, new String[] { Intl.__("DOOR_WIDTH") });

			d_fldName.setEditable(false);
			d_fldWidth.setEditable(false);

			setLayout(new GridBagLayout());

			// Labels go in column 0 and fields in column 1 across three rows. Every row except the
			// last gets a 12-pixel bottom inset, and labels also get a 12-pixel right inset.
			int row = 0;
			GridBagUtil.add(this, d_labName, 0,row, 1,1, 0,0, 12,12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fldName, 1,row, 1,1, 0,0, 12,0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			++row;
			GridBagUtil.add(this, d_labWidth, 0,row, 1,1, 0,0, 12,12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fldWidth, 1,row, 1,1, 0,0, 12,0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			++row;
			GridBagUtil.add(this, d_labEffWid, 0,row, 1,1, 0,0, 0,12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fldEffWid, 1,row, 1,1, 0,0, 0,0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}

		public void load(Set<ICompElement> elems)
		{
			// Any value that is not a String, including null, shows as an empty name.
			Object name = Composite.getProperty(NamedMerlinObj.NAME, elems);
			d_fldName.setValue((name instanceof String) ? (String)name : "");

			Object oWid = Composite.getProperty(EgressDoor.WIDTH, elems);
			// A Double width is taken as meters; anything else, such as null, displays as 0 m.
			UnitDouble doorwid = null;
			if(oWid instanceof Double)
				doorwid = new UnitDouble((Double)oWid, SI.METER);
			else doorwid = new UnitDouble(0, SI.METER);
			d_fldWidth.setValue(doorwid);
		}
		public void store(Set<ICompElement> elems)
		{
			// Only fields reporting isModified are written, so fields the user left alone leave
			// the element properties as they were.
			if(d_fldName.isModified())
			{ Composite.setProperty(NamedMerlinObj.NAME, d_fldName.getValue(), elems); }
			if(d_fldWidth.isModified())
			{
				Composite.setProperty(EgressDoor.WIDTH, d_fldWidth.getValue(), elems);
			}
		}

		private guiLabel				d_labName = new guiLabel(Intl.__("Name:"));
		private guiTextField			d_fldName = new guiTextField();
		private guiLabel				d_labWidth = new guiLabel(Intl.__("Width:"));
		private guiUnitDoubleField		d_fldWidth = new MerlinUDF(UnitSystem.SHORT_LENGTH);
		private guiLabel				d_labEffWid = new guiLabel(Intl.__("Eff. Width:"));
		/**
		 * Built with the same short-length unit category as the width field.
		 */
		private guiUnitDoubleField		d_fldEffWid = new MerlinUDF(UnitSystem.SHORT_LENGTH);
	}
}
