/*
 * Dialog that collects a scale for the selected geometry: a base point in the current length unit
 * and one factor per axis, turned into a ScaleTask by taskTransform. The constructor builds the
 * fields and panels, installs a custom focus order and then calls the parent's init. No control
 * depends on the selection, so every field stays enabled. Values are read straight from the fields
 * when the task is built.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JButton;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.tasks.ScaleTask;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;
import melvotra.util.Task;

public class ScaleDialog extends TransformDialog
{
	// Controls
	//
	private final guiDoubleField d_bx, d_by, d_bz; // the base point about which to scale
	/**
	 * Kept so the focus policy can route Tab from the Z field to it and on to OK.
	 */
	private final JButton d_centerButton; // button to center base point on obj centroid(s)
	private final guiDoubleField d_sx, d_sy, d_sz; // scaling factors in X, Y, Z

	/**
	 * Used by the base fields, setBase and the base-point title, so all three show the same unit.
	 */
	private final Unit d_lu; // length unit

	private JButton d_okButton;

	public ScaleDialog(PyroMod mediator, Collection<? extends IGeomSrc> objs)
	{
		super(Intl.__("Scale Objects"), mediator, objs, true, true);

		// init unit system
		//
		UnitSystem currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
		d_lu = currentUS.getLengthUnit();

		// init
		//
		d_bx = new guiDoubleField(0.);
		d_by = new guiDoubleField(0.);
		d_bz = new guiDoubleField(0.);
		d_centerButton = getCenterForBaseButton();
		d_okButton = super.getButton(BUTTON_OK);
		// The range rules out negative factors; each factor starts at 1, so an untouched dialog
		// leaves sizes unchanged.
		DoubleVR scaleRange = DoubleVR.above(0., false);
		d_sx = new guiDoubleField(1., scaleRange);
		d_sy = new guiDoubleField(1., scaleRange);
		d_sz = new guiDoubleField(1., scaleRange);

		// config
		int numCols = 6;
		d_bx.setColumns(numCols);
		d_by.setColumns(numCols);
		d_bz.setColumns(numCols);
		d_sx.setColumns(numCols);
		d_sy.setColumns(numCols);
		d_sz.setColumns(numCols);

		// init label
		//
		guiLabel bxLab = new guiLabel("X:");
		guiLabel byLab = new guiLabel("Y:");
		guiLabel bzLab = new guiLabel("Z:");
		guiLabel sxLab = new guiLabel("X:");
		guiLabel syLab = new guiLabel("Y:");
		guiLabel szLab = new guiLabel("Z:");
		// Shows the length unit, so the base coordinates are read in the unit the user sees.
		TitleSeparator bTS = new TitleSeparator(Intl.__("Base Point") + " (" + d_lu + ")");
		TitleSeparator sTS = new TitleSeparator(Intl.__("Scale"));

		// init base panel
		//
		guiPanel basePanel = new guiPanel(new GridBagLayout());
		int row = 0;
		GridBagUtil.add(basePanel, bTS, 0, row, 6, 1, 0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(basePanel, bxLab, 0, row, 1, 1, 0, 12, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(basePanel, d_bx, 1, row, 1, 1, 0, 0, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(basePanel, byLab, 0, row, 1, 1, 0, 12, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(basePanel, d_by, 1, row, 1, 1, 0, 0, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(basePanel, getCenterForBaseButton(), 2, row, 1, 1, 0,
				6, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(basePanel, bzLab, 0, row, 1, 1, 0, 12, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(basePanel, d_bz, 1, row, 1, 1, 0, 0, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		// init. scale panel
		//
		guiPanel scalePanel = new guiPanel(new GridBagLayout());
		row = 0;
		row++;
		GridBagUtil.add(scalePanel, sTS, 0, row, 6, 1, 0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(scalePanel, sxLab, 0, row, 1, 1, 0, 12, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(scalePanel, d_sx, 1, row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(scalePanel, syLab, 2, row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(scalePanel, d_sy, 3, row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(scalePanel, szLab, 4, row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(scalePanel, d_sz, 5, row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		// Add all panels to the dialog.
		//
		guiPanel dlgPane = super.getDialogPane();
		dlgPane.setLayout(new GridBagLayout());
		row = 0;
		// Rows from top to bottom: mode panel, scale factors, base point, each stretched across
		// the width.
		GridBagUtil.add(dlgPane, getModePanel(), 0, row, 1, 1, 0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(dlgPane, scalePanel, 0, row, 1, 1, 0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(dlgPane, basePanel, 0, row, 1, 1, 0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

		// init focus-traversal policy
		//
		CustomFocusTraversalPolicy newPolicy = new CustomFocusTraversalPolicy(
				getFocusTraversalPolicy());
		setFocusTraversalPolicy(newPolicy);

		// Complete the initialization.
		//
		super.init();
	}

	protected String getTaskDesc()
	{
		return getMode() == ScaleTask.MODE_COPY ? Intl.__("Copy/Scale Objects")
				: Intl.__("Scale Objects");
	}

	private UnitPoint3D getBasePoint()
	{
		// The fields must hold Double values; the point is tagged with d_lu, the unit the fields
		// display.
		return new UnitPoint3D(((Double)d_bx.getValue()).doubleValue(),
				((Double)d_by.getValue()).doubleValue(), ((Double)d_bz.getValue()).doubleValue(),
				d_lu);
	}

	private Tuple3d getScale()
	{
		// Vector3d serves only as a holder of the three factors; for example, fields 2, 1 and 0.5
		// give the tuple (2, 1, 0.5).
		return new Vector3d(((Double)d_sx.getValue()).doubleValue(),
				((Double)d_sy.getValue()).doubleValue(), ((Double)d_sz.getValue()).doubleValue());
	}

	protected void setBase(UnitPoint3D base)
	{
		// Converts into d_lu so the fields agree with the title's unit.
		d_bx.setValue(base.x(d_lu));
		d_by.setValue(base.y(d_lu));
		d_bz.setValue(base.z(d_lu));
	}

	/**
	 * Fixes the Tab order Y, Z, centre button, OK and its reverse; other components, and the first
	 * component, come from the previous policy.
	 */
	private class CustomFocusTraversalPolicy extends ContainerOrderFocusTraversalPolicy
	{
		private final FocusTraversalPolicy oldPolicy;

		public CustomFocusTraversalPolicy(FocusTraversalPolicy old)
		{
			oldPolicy = old;
		}

		public Component getComponentAfter(Container c1, Component c2)
		{
			// Matching uses equals on the stored component references, so only these three
			// components are rerouted.
			if (c2.equals(d_by))
			{
				return d_bz;
			}
			else if (c2.equals(d_bz))
			{
				return d_centerButton;
			}
			else if (c2.equals(d_centerButton))
			{
				return d_okButton;
			}
			else
			{
				return oldPolicy.getComponentAfter(c1, c2);
			}
		}

		public Component getComponentBefore(Container c1, Component c2)
		{
			if (c2.equals(d_okButton))
			{
				return d_centerButton;
			}
			else if (c2.equals(d_centerButton))
			{
				return d_bz;
			}
			else if (c2.equals(d_bz))
			{
				return d_by;
			}
			else
			{
				return oldPolicy.getComponentBefore(c1, c2);
			}
		}

		public Component getFirstComponent(Container c)
		{
			return oldPolicy.getFirstComponent(c);
		}
	}

	protected Task taskTransform(Collection<? extends IGeomSrc> objs)
	{
		// Read at call time, so the task gets the values showing when it is built, together with
		// the current mode and copy count.
		UnitPoint3D basePoint = getBasePoint();
		Tuple3d scale = getScale();
		return new ScaleTask(getMediator(), objs, getMode(), getNumCopies(), basePoint, scale);
	}
}
