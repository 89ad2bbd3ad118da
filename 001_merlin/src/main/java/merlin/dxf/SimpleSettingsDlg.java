/*
 * A dialog that asks for the DXF length unit, chosen from a fixed list or entered as a custom
 * amount of a unit. It shows the model's width, depth and height converted into the application's
 * length unit, refreshing on every selection change and on each key release in the custom field.
 * getSettings returns a copy of the given settings with the chosen unit, leaving the original
 * untouched.
 */
package merlin.dxf;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;

public class SimpleSettingsDlg extends guiDialog
	{
	private final guiComboBox<Unit> d_unitsCB;
	private final Settings d_settings;
	private final guiLabel d_widthLbl;
	private final guiLabel d_heightLbl;
	private final guiLabel d_depthLbl;
	private final guiUnitDoubleField d_customUnitFld;
	private final AABox d_modelBounds;

	/**
	 * A marker entry in the list, recognised by identity rather than by value.
	 */
	private static final Unit CUSTOM_UNIT = Unit.ONE.alternate(Intl.__("Custom"));

	public SimpleSettingsDlg(JFrame parent, Settings settings, AABox modelBounds)
		{
		super(parent, Intl.__("DXF Units"), BUTTON_OK | BUTTON_CANCEL);
		d_settings = settings;
		d_modelBounds = modelBounds;
		d_unitsCB = getLengthUnitCB();
		// The custom amount starts at one metre and is limited to values above zero.
		d_customUnitFld = new guiUnitDoubleField(1.0, DoubleVR.above(0.0, false), SI.METER);
		guiLabel prompt = new guiLabel(Intl.__("Please specify the dxf's units."));
		guiLabel lbl = new guiLabel(Intl.__("1 model unit = "));
		final guiPanel customPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		customPnl.add(lbl);
		customPnl.add(d_customUnitFld);
		d_widthLbl = new guiLabel();
		d_heightLbl = new guiLabel();
		d_depthLbl = new guiLabel();
		d_unitsCB.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
					{
					// The custom entry is visible only while the Custom marker is selected.
					customPnl.setVisible(d_unitsCB.getSelectedItem() == CUSTOM_UNIT);
					updateBoundsLbl();
					}
			});
		d_customUnitFld.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyReleased(KeyEvent e)
					{
					updateBoundsLbl();
					}
			});
		guiPanel pnl = getDialogPane();
		pnl.setLayout(new GridBagLayout());
		int jj = 0;
		// Rows run prompt, unit list with the custom entry beside it, then width, depth and
		// height; the pre-increment starts them at row 1.
		GridBagUtil.add(pnl, prompt, 0, ++jj, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
		GridBagUtil.add(pnl, d_unitsCB, 0, ++jj, 1, 1, 0, 12, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
		GridBagUtil.add(pnl, customPnl, 1, jj, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
		GridBagUtil.add(pnl, d_widthLbl, 0, ++jj, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
		GridBagUtil.add(pnl, d_depthLbl, 0, ++jj, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
		GridBagUtil.add(pnl, d_heightLbl, 0, ++jj, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
		GridBagUtil.addGlue(pnl);
		loadSettings();
		// size the dialog with the custom panel shown, then hide it
		customPnl.setVisible(true);
		pack();
		customPnl.setVisible(d_unitsCB.getSelectedItem() == CUSTOM_UNIT);
		}

	private void loadSettings()
		{
		Unit u = d_settings.getUnitVal(Settings.SRC_LENGTH_UNIT);
		// A stored unit outside the list selects Custom, but the custom field keeps its one metre
		// default instead of the stored unit's size.
		if (d_unitsCB.contains(u) == false)
			{
			u = CUSTOM_UNIT;
			}
		d_unitsCB.setSelectedItem(u);
		updateBoundsLbl();
		}

	/**
	 * For example, 250 in centimetres shown in metres formats as 2.5 followed by the unit name.
	 */
	private static String toString(double w, Unit in, Unit out)
		{
		return Global.format(UnitDouble.convert(w, in, out)) + " " + out.toString();
		}

	private void updateBoundsLbl()
		{
		Unit in = getSourceLengthUnit();
		Unit out = MerlinApp.getApp().getUnitSystem().getLength();
		String width;
		String depth;
		String height;
		// Null comes from a custom entry that fails validation, so all three sizes show a question
		// mark.
		if (in == null)
			{
			width = depth = height = "? " + out.toString();
			}
		else
			{
			// The bounds are read in model units; x gives the width, y the depth and z the height.
			Point3d min = d_modelBounds.getMin();
			Point3d max = d_modelBounds.getMax();
			width = toString(max.x - min.x, in, out);
			depth = toString(max.y - min.y, in, out);
			height = toString(max.z - min.z, in, out);
			}
		d_widthLbl.setText(String.format(Intl.__("Model Width:  %s"), width));
		d_depthLbl.setText(String.format(Intl.__("Model Depth:  %s"), depth));
		d_heightLbl.setText(String.format(Intl.__("Model Height: %s"), height));
		}

	private static guiComboBox<Unit> getLengthUnitCB()
		{
		Unit units[] = { SI.MILLI(SI.METER), SI.CENTI(SI.METER), SI.DECI(SI.METER), SI.METER, SI.HECTO(SI.METER),
				SI.KILO(SI.METER), NonSI.INCH, NonSI.FOOT, NonSI.YARD, CUSTOM_UNIT };
		guiComboBox<Unit> cb = new guiComboBox<Unit>(units);
		// Index 1 is centimetres, matching the default source unit in Settings.
		cb.setSelectedIndex(1);
		cb.setEditable(false);
		return cb;
		}

	private Unit getSourceLengthUnit()
		{
		Unit u = (Unit) d_unitsCB.getSelectedItem();
		if (u == CUSTOM_UNIT)
			{
			if (d_customUnitFld.validateData(false, false) == false)
				{
				return null;
				}
			UnitDouble ud = d_customUnitFld.getValue();
			// The custom unit is the field's unit scaled by its number, so 2.5 with inches becomes
			// a unit of 2.5 inches named Custom.
			u = ud.getUnit().multiply(ud.getValueNoUnit()).alias(Intl.__("Custom"));
			}
		return u;
		}

	public Settings getSettings()
		{
		// Works on a clone so that cancelling leaves the caller's settings unchanged.
		Settings s = (Settings) d_settings.clone();
		s.set(Settings.SRC_LENGTH_UNIT, getSourceLengthUnit());
		return s;
		}
	}
