/*
 * Dialog that collects a rotation for the selected geometry: a base point in the current length
 * unit, one of the X/Y/Z axes and an angle, and turns them into a RotateTask when taskTransform is
 * called. The constructor builds the controls and layout, installs a custom focus order, then
 * reads the selection's allowed rotations before the parent's init. Those cached per-axis freedoms
 * drive updateControls. It enables the base-point fields and swaps between a free angle field and
 * a combo of quarter-turn angles, so the angle read later depends on which widget is visible.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.tasks.RotateTask;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.GeomUtil;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.IDOG;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class RotateDialog extends TransformDialog
{

	// Controls
	//
	private final guiDoubleField d_bx, d_by, d_bz; // base point to rotate about
	/**
	 * Kept in one ButtonGroup, so selecting one clears the others; Z starts selected and
	 * updateSelection may move the selection.
	 */
	private final guiRadioButton d_ax, d_ay, d_az; // axis to rotate about
	private final JButton d_centerButton;
	/**
	 * Shares a grid cell with d_angle; only one of the two is visible at a time, and
	 * getRotateAngle reads whichever is.
	 */
	private final guiComboBox<UnitDouble> d_angleCB; // predefined angles to rotate through
	private final guiDoubleField d_angle; // manual rotation angle

	/**
	 * Taken from the unit system when the dialog is built; the base fields, setBase and the
	 * base-point title all use it.
	 */
	private final Unit d_lengthUnit;
	private final Unit d_angleUnit;

	private JButton d_okButton;

	// Cached variables
	//
	private int d_allowedRotX;
	/**
	 * Rotation freedom per axis from the selection's DOG: 0 disables that axis, 1 limits the angle
	 * to the combo's multiples of 90 degrees, and any other value takes the free-angle branch that
	 * asserts 2.
	 */
	private int d_allowedRotY;
	private int d_allowedRotZ;

	public RotateDialog(PyroMod mediator, Collection<? extends IGeomSrc> objs)
	{
		super(Intl.__("Rotate Objects"), mediator, objs, true, true);

		// init unit system
		//
		UnitSystem currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
		d_lengthUnit = currentUS.getLengthUnit();
		d_angleUnit = currentUS.getAngleUnit();

		// init listeners
		//
		ActionListener ctrlUpdateListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Each axis click re-runs updateControls so the base fields and the angle widget
				// follow the newly selected axis.
				updateControls();
			}
		};

		// init fields
		//
		d_bx = new guiDoubleField(0.);
		d_by = new guiDoubleField(0.);
		d_bz = new guiDoubleField(0.);
		// The parent supplies this button; keeping a reference lets the focus policy route Tab
		// through it.
		d_centerButton = getCenterForBaseButton();
		d_okButton = super.getButton(BUTTON_OK);
		d_angle = new guiDoubleField(0.0);

		// Config.
		//
		int numCols = 8;
		d_bx.setColumns(numCols);
		d_by.setColumns(numCols);
		d_bz.setColumns(numCols);
		d_angle.setColumns(numCols);

		// Init. axis selection
		//
		d_ax = new guiRadioButton("X");
		d_ay = new guiRadioButton("Y");
		d_az = new guiRadioButton("Z", true);
		d_ax.addActionListener(ctrlUpdateListener);
		d_ay.addActionListener(ctrlUpdateListener);
		d_az.addActionListener(ctrlUpdateListener);
		ButtonGroup axisGroup = new ButtonGroup();
		axisGroup.add(d_ax);
		axisGroup.add(d_ay);
		axisGroup.add(d_az);

		// Init. pre-defined angles
		//
		Unit deg = NonSI.DEGREE_ANGLE;
		// Fixed in degrees whatever the angle unit is: seven entries from -270 to 270 in steps of
		// 90.
		UnitDouble[] d_90Angles = {new UnitDouble(-270., deg), new UnitDouble(-180., deg),
				new UnitDouble(-90., deg), new UnitDouble(0., deg), new UnitDouble(90., deg),
				new UnitDouble(180., deg), new UnitDouble(270., deg)};
		d_angleCB = new guiComboBox<UnitDouble>(d_90Angles);
		// Starts hidden so the free field shows until a selected axis with freedom 1 swaps the
		// two.
		d_angleCB.setVisible(false);
		// Matching sizes keep the layout steady when the two widgets swap in the same cell.
		d_angle.setPreferredSize(d_angleCB.getPreferredSize());

		// init Labels
		//
		guiLabel bxLab = new guiLabel("X:");
		guiLabel byLab = new guiLabel("Y:");
		guiLabel bzLab = new guiLabel("Z:");
		TitleSeparator bTS = new TitleSeparator(
				Intl.__("Base Point") + " (" + d_lengthUnit + "):");
		TitleSeparator rotTS = new TitleSeparator(Intl.__("Rotation") + ":");
		guiLabel axisLab = new guiLabel(Intl.__("Axis") + ": ");
		guiLabel angleLab = new guiLabel(Intl.__("Angle") + " (" + d_angleUnit + "):");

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
		GridBagUtil.add(basePanel, d_centerButton, 2, row, 1, 1, 0, 6, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(basePanel, bzLab, 0, row, 1, 1, 0, 12, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(basePanel, d_bz, 1, row, 1, 1, 0, 0, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		// init axis panel
		//
		guiPanel axisPanel = new guiPanel(new GridBagLayout());
		row = 0;
		GridBagUtil.add(axisPanel, axisLab, 0, row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(axisPanel, d_ax, 1, row, 1, 1, 0, 0, 0, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(axisPanel, d_ay, 2, row, 1, 1, 0, 0, 0, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(axisPanel, d_az, 3, row, 1, 1, 0, 0, 0, 12,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		// init angle panel
		//
		guiPanel anglePanel = new guiPanel(new GridBagLayout());
		row = 0;
		GridBagUtil.add(anglePanel, angleLab, 0, row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(anglePanel, d_angle, 1, row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		// Same cell as d_angle; visibility decides which one the user sees.
		GridBagUtil.add(anglePanel, d_angleCB, 1, row, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		// init rot. panel
		//
		guiPanel rotPanel = new guiPanel(new GridBagLayout());
		row = 0;
		GridBagUtil.add(rotPanel, rotTS, 0, row, 6, 1, 0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(rotPanel, axisPanel, 0, row, 1, 1, 0, 12, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(rotPanel, anglePanel, 0, row, 1, 1, 0, 12, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		// Add all panels to the dialog.
		//
		guiPanel dlgPane = super.getDialogPane();
		dlgPane.setLayout(new GridBagLayout());
		row = 0;
		GridBagUtil.add(dlgPane, getModePanel(), 0, row, 1, 1, 0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(dlgPane, rotPanel, 0, row, 1, 1, 0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(dlgPane, basePanel, 0, row, 1, 1, 0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

		// Customize focus-traversal-policy
		CustomFocusTraversalPolicy newPolicy = new CustomFocusTraversalPolicy(
				getFocusTraversalPolicy());
		// The previous policy is wrapped before being replaced, so components not rerouted keep
		// their earlier order.
		setFocusTraversalPolicy(newPolicy);

		// 1st. update vars associated with the selection
		updateSelection(objs);

		// 2nd. init
		super.init();
	}

	protected String getTaskDesc()
	{
		return getMode() == RotateTask.MODE_COPY ? Intl.__("Copy/Rotate Objects")
				: Intl.__("Rotate Objects");
	}

	private UnitPoint3D getBasePoint()
	{
		// Each field value is cast to Double, so the fields must hold Double values; the point is
		// tagged with d_lengthUnit, the unit the fields display.
		return new UnitPoint3D(((Double)d_bx.getValue()).doubleValue(),
				((Double)d_by.getValue()).doubleValue(), ((Double)d_bz.getValue()).doubleValue(),
				d_lengthUnit);
	}

	private UnitDouble getRotateAngle()
	{
		// The visible widget is the one updateControls chose for the selected axis; a typed value
		// is tagged with d_angleUnit, while combo items are always in degrees.
		if (d_angle.isVisible())
		{
			return new UnitDouble((Double)d_angle.getValue(), d_angleUnit);
		}
		else
		{
			return (UnitDouble)d_angleCB.getSelectedItem();
		}
	}

	private Vector3d getRotateAxis()
	{
		// Z is returned whenever neither X nor Y is selected, which matches the default Z
		// selection.
		if (d_ax.isSelected())
		{
			return GeomConstants.VEC3D_XPOS;
		}
		else if (d_ay.isSelected())
		{
			return GeomConstants.VEC3D_YPOS;
		}
		else
		{
			return GeomConstants.VEC3D_ZPOS;
		}
	}

	private void updateSelection(Collection<? extends IGeomSrc> selObjects)
	{
		// update control enablement
		IDOG dog = GeomUtil.getDOG(selObjects);
		// Indices 0, 1 and 2 stand for X, Y and Z, matching the fields they fill.
		d_allowedRotX = dog.getAllowedRotation(0);
		d_allowedRotY = dog.getAllowedRotation(1);
		d_allowedRotZ = dog.getAllowedRotation(2);

		// enable all
		d_ax.setEnabled(true);
		d_ay.setEnabled(true);
		d_az.setEnabled(true);

		// disable axes about which no rotation is allowed
		if (d_allowedRotX == 0)
		{
			d_ax.setEnabled(false);
		}
		if (d_allowedRotY == 0)
		{
			d_ay.setEnabled(false);
		}
		if (d_allowedRotZ == 0)
		{
			d_az.setEnabled(false);
		}

		// move the default Z selection to an allowed axis
		if (d_az.isSelected() && !d_az.isEnabled())
		{
			if (d_ax.isEnabled())
			{
				d_ax.setSelected(true);
			}
			else if (d_ay.isEnabled())
			{
				d_ay.setSelected(true);
			}
		}

		// Runs even when nothing moved, so the base fields and the angle widget match the freshly
		// cached freedoms.
		updateControls();
	}

	private void updateControls()
	{
		// Only the selected axis's call reaches the angle logic; the two others return early after
		// enabling their base field.
		updateControls(d_ax, d_bx, d_allowedRotX);
		updateControls(d_ay, d_by, d_allowedRotY);
		updateControls(d_az, d_bz, d_allowedRotZ);
	}

	private void updateControls(guiRadioButton btn, guiDoubleField baseFld, int freedom)
	{
		// if this axis's radioButton is not selected
		if (!btn.isSelected())
		{
			// the basefield is enabled
			baseFld.setEnabled(true);
			return;
		}

		// else the basefield is disabled
		baseFld.setEnabled(false);

		// Rounding happens only on the switch from field to combo; if the combo is already shown,
		// its selection is kept.
		if (freedom == 1) // 90_180_270 !
		{
			if (!d_angleCB.isVisible()) // if the predefined-angle combo box is NOT visible
			{
				// Read before d_angle is hidden, because getRotateAngle takes the field value only
				// while the field is visible.
				UnitDouble angle = getRotateAngle();
				// round the UnitDouble angle to the nearest 90 multiple 
				// (ex. 220 rounds to 180)
				angle = theUtil.roundAngle(angle, new UnitDouble(90., NonSI.DEGREE_ANGLE),
						NonSI.DEGREE_ANGLE);
				d_angleCB.setSelectedItem(angle);
				d_angle.setVisible(false);
				d_angleCB.setVisible(true);
			}
		}
		else
		{
			// Any freedom other than 0 or 1 lands here; with assertions off, a value such as 3
			// also shows the free field.
			assert (freedom == 2);
			if (!d_angle.isVisible())
			{
				// Converts the combo's degree value into the display unit; for example, with
				// radians as the angle unit, 180 degrees shows as about 3.1416.
				d_angle.setValue(
						((UnitDouble)d_angleCB.getSelectedItem()).getValue(d_angleUnit));
				d_angleCB.setVisible(false);
				d_angle.setVisible(true);
			}
		}
	}

	protected void setBase(UnitPoint3D base)
	{
		// Converts the point into d_lengthUnit so the fields match the unit in the base-point
		// title.
		d_bx.setValue(base.x(d_lengthUnit));
		d_by.setValue(base.y(d_lengthUnit));
		d_bz.setValue(base.z(d_lengthUnit));
	}

	/**
	 * Fixes the Tab order Y, Z, centre button, OK and its reverse; every other component, and the
	 * first component, come from the policy that was in place before. getLastComponent and
	 * getDefaultComponent are not overridden and keep the container-order behaviour.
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
		// Reads the controls at call time, so the task uses the axis, angle and base point shown
		// when it is built.
		return new RotateTask(getMediator(), objs, getMode(), getNumCopies(), getBasePoint(),
				getRotateAxis(), getRotateAngle());
	}
}
