package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.geom.FreePointLoc;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Panel editing a free point location: a location, an orientation vector and a rotation in
 * degrees.
 */
public class FreePointLocPanel extends guiPanel {
	/** 
	 * Represents the current unit system 
	 */
	private UnitSystem d_currentUS;
	
	/**
	 * The location of the particle.
	 */
	private Point3DPanel d_locPanel;
	
	/**
	 * The rotation of the particle.
	 */
	private guiConstUnitDoubleField d_rotation;
	
	/**
	 * The x-component of the orientation.
	 */
	private guiDoubleField d_xOrien;

	/**
	 * The y-component of the orientation.
	 */
	private guiDoubleField d_yOrien;
	
	/**
	 * The z-component of the orientation.
	 */
	private guiDoubleField d_zOrien;
	
	/**
	 * Constructor for a free point location panel.
	 */
	public FreePointLocPanel() {
		// get the current unit system
		d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

		// set the layout manager
		setLayout(new GridBagLayout());
		// Location uses row 0, orientation row 1 and rotation row 2.
		int row = 0;
		
		// create the orientation panel
		guiLabel orientationLab = new guiLabel(Intl.__("Orientation"));
		guiLabel rotationLab = new guiLabel(Intl.__("Rotation") + ":");
		// Rotation is fixed to degrees. The unit label text comes from the field's own unit so the
		// two always match.
		d_rotation = new guiConstUnitDoubleField(NonSI.DEGREE_ANGLE);
		guiLabel rotationUnitLab = new guiLabel(d_rotation.getUnit().toString());
		d_locPanel = new Point3DPanel(Intl.__("Location"));
		guiLabel xOrienLab = new guiLabel(Intl.__("X") + ":");
		guiLabel yOrienLab = new guiLabel(Intl.__("Y") + ":");
		guiLabel zOrienLab = new guiLabel(Intl.__("Z") + ":");
		d_xOrien = new guiDoubleField();
		d_yOrien = new guiDoubleField();
		d_zOrien = new guiDoubleField();
		
		// add the location controls
		d_locPanel.addToPanel(this, 0, row++);
		
		// add the orientation panel
		GridBagUtil.add(this, orientationLab, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		// Orientation labels and fields alternate across columns 1 to 6, with column 0 holding the
		// "Orientation" label.
		GridBagUtil.add(this, xOrienLab, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_xOrien, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, yOrienLab, 3, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_yOrien, 4, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, zOrienLab, 5, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		// The last column gets no right pad (0 rather than 12).
		GridBagUtil.add(this, d_zOrien, 6, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
		// add the rotation controls
		GridBagUtil.add(this, rotationLab, 0, row, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		// The rotation field sits in column 2, under the X field, with its unit label in column 3.
		GridBagUtil.add(this, d_rotation, 2, row, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, rotationUnitLab, 3, row, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
		// Starts from a default FreePointLoc so every field has a value before the first real
		// load.
		load(new FreePointLoc());
	}
	
	/**
	 * Loads the free point location panel with the data stored in the location.
	 * @param fpl Location to be loaded to the panel.
	 */
	public void load(FreePointLoc fpl) {
		// fpl and its orientation must be non-null. Only their component values are copied into
		// the fields.
		d_locPanel.load(fpl.d_location);
		d_xOrien.setValue(fpl.d_orientation.x);
		d_yOrien.setValue(fpl.d_orientation.y);
		d_zOrien.setValue(fpl.d_orientation.z);
		d_rotation.setValue(fpl.d_rotation);
	}
	
	/**
	 * Returns a free point loc object.
	 */
	public FreePointLoc getFreePointLoc() {
		UnitPoint3D p3d = d_locPanel.save();
		// Each orientation field value is read as a Double and copied into a new Vector3d.
		Vector3d v3d = new Vector3d(((Double)d_xOrien.getValue()).doubleValue(), ((Double)d_yOrien.getValue()).doubleValue(), ((Double)d_zOrien.getValue()).doubleValue());
		// A new FreePointLoc is built on each call from the current field values.
		return new FreePointLoc(p3d, v3d, (UnitDouble)d_rotation.getValue());
	}
}
