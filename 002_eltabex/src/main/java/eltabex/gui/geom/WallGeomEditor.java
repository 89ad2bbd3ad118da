/*
 * Provides the Swing editor panel for a wall geometry: two plan points A and B, a bottom and top
 * Z, and a thickness, each in its own unit-aware length field. load reads seven values out of the
 * selected geometry sources, and save writes the field values back through the same WallProp
 * adapter. WallProp fixes the order of those seven values (A.x, A.y, B.x, B.y, bottom, top,
 * thickness), and validateData relies on that order. A private focus policy makes Tab move through
 * the fields in that same order, instead of following the layout.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JLabel;
import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;

import melvotra.geometry.objs.WallGeom;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

public class WallGeomEditor extends guiPanel implements IGeomEditor<WallGeom>{

	/**
	 * Labels for the six faces, the four sides first, then bottom and top; getNumFaces reports the
	 * length of this array.
	 */
	public final static String[] FACE_NAMES = {
		Intl.__("Side 1"), Intl.__("Side 2"), Intl.__("Side 3"), Intl.__("Side 4"), Intl.__("Bottom"), Intl.__("Top")
	};
	
	
	private final guiUnitDoubleField d_ptAX, d_ptAY, d_ptBX, d_ptBY, d_bottomZ, d_topZ, d_thickness;

	/**
	 * Builds the seven fields with default values in metres and lays them out in five rows, the
	 * labels in column 0 and the inputs in column 1. The two point rows put their x and y fields
	 * into a left-aligned FlowLayout panel spanning five columns.
	 */
	public WallGeomEditor () {
		super(new GridBagLayout());
		// Setting the policy alone is not enough: the panel must also be marked as a policy
		// provider, or the custom order is not used.
		setFocusTraversalPolicy(new CoordsFocusTP());
		setFocusTraversalPolicyProvider(true);
		int numcolumns = 8;
		d_ptAX = newField(0, SI.METER);
		d_ptAY = newField(0, SI.METER);
		d_ptBX = newField(2, SI.METER);
		d_ptBY = newField(0, SI.METER);
		d_bottomZ = newField(0, SI.METER);
		d_topZ = newField(3, SI.METER);
		d_thickness = newField(.2, SI.METER);
		
		
		guiLabel ptALbl = new guiLabel(Intl.__("Point A") + ":");
		guiPanel pointAPanel = new guiPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		pointAPanel.add(new JLabel("x:"));
		pointAPanel.add(d_ptAX);
		pointAPanel.add(new JLabel("y:"));
		pointAPanel.add(d_ptAY);
		
		guiLabel ptBLbl = new guiLabel(Intl.__("Point B") + ":");
		guiPanel pointBPanel = new guiPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		pointBPanel.add(new JLabel("x:"));
		pointBPanel.add(d_ptBX);
		pointBPanel.add(new JLabel("y:"));
		pointBPanel.add(d_ptBY);

		guiLabel bottomLbl = new guiLabel(Intl.__("Bottom Z") + ":");
		guiLabel topLbl = new guiLabel(Intl.__("Top Z") + ":");
		guiLabel thicknessLbl = new guiLabel(Intl.__("Thickness") + ":");

		// coordRow is pre-incremented on each label line and reused by the input beside it, so the
		// rows run from 1 to 5.
		int coordRow=0;
		GridBagUtil.add(this, ptALbl,        0, ++coordRow, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, pointAPanel,   1,   coordRow, 5, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, ptBLbl,        0, ++coordRow, 1, 1, 0, 0,12, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, pointBPanel,   1,   coordRow, 5, 1, 0, 0,12, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, bottomLbl,     0, ++coordRow, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_bottomZ,     1,   coordRow, 1, 1, 0, 6, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, topLbl,        0, ++coordRow, 1, 1, 0, 0,12, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_topZ,        1,   coordRow, 1, 1, 0, 6,12, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, thicknessLbl,  0, ++coordRow, 1, 1, 0, 0, 0,12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_thickness,   1,   coordRow, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.addGlue(this);
	}
	
	/**
	 * The default is given in src units and converted into the application's current length unit,
	 * so the field shows it in the unit the user works in; for example, 0.2 in metres becomes 0.2
	 * m expressed in that unit.
	 */
	private static guiUnitDoubleField newField(double initVal, Unit src) {
		Unit u = EltaBex.getApp_2().getUnitSystem().getLengthUnit();
		guiUnitDoubleField fld = new guiUnitDoubleField(UnitDouble.convert(initVal, src, u), u);
		fld.setColumns(8);
		fld.setEmptyAllowed(true);
		return fld;
	}
	
	@Override
	public String getGeomName() {
		return Intl.__("Wall");
	}

	@Override
	public guiPanel getPanel() {
		return this;
	}

	@Override
	public String[] getFaceNames() {
		return FACE_NAMES;
	}

	@Override
	public int getNumFaces() {
		return FACE_NAMES.length;
	}

	@Override
	public boolean validateData(Collection<? extends IGeomSrc> geoms, boolean showWarn, boolean allowModify) {
		// data indices 4 and 5 are the bottom and top Z values
		if (! GeomGuiUtil.validateMinMax(getParent(), d_bottomZ, d_topZ, Intl.__("Bottom Z"), Intl.__("Top Z"), true,
			new WallProp(), 4, 5, geoms, showWarn, allowModify)) return false;
		return true;
	}

	@Override
	public void load(Collection<? extends IGeomSrc> geoms) {
		// The seven values come back in saveData order, which is why vals[0] through vals[6] map
		// to A.x through thickness.
		UnitDouble[] vals = GeomGuiUtil.getDataVals(geoms, new WallProp(), 7);
		d_ptAX.setValue(vals[0]);
		d_ptAY.setValue(vals[1]);
		d_ptBX.setValue(vals[2]);
		d_ptBY.setValue(vals[3]);
		d_bottomZ.setValue(vals[4]);
		d_topZ.setValue(vals[5]);
		d_thickness.setValue(vals[6]);
	}

	@Override
	public void save(Collection<? extends IGeomSrc> geoms) {
		// The arguments must keep the order that WallProp.constructGeom expects, data[0] to
		// data[6].
		GeomGuiUtil.setDataVals(geoms, new WallProp(), 
			d_ptAX.getValue(), d_ptAY.getValue(), 
			d_ptBX.getValue(), d_ptBY.getValue(), 
			d_bottomZ.getValue(), d_topZ.getValue(),
			d_thickness.getValue());
	}

	/**
	 * Converts between a WallGeom and a flat double array, in both directions. constructGeom
	 * ignores oldGeom and builds a new wall from the array alone.
	 */
	private static class WallProp extends GeomGuiUtil.AGeomProp<WallGeom> {
		public WallProp (){}
		
		@Override
		protected WallGeom constructGeom(WallGeom oldGeom, double[] data) {
			return new WallGeom(new Point2d(data[0], data[1]), new Point2d(data[2], data[3]), data[4], data[5], data[6]);
		}
		@Override
		protected double[] saveData(WallGeom geom) {
			return new double[] {geom.a.x, geom.a.y, geom.b.x, geom.b.y, geom.bottom, geom.top, geom.thickness};
		}
	}
	
	/**
	 * Tab order is A.x, A.y, B.x, B.y, bottom, top, thickness.
	 */
	private class CoordsFocusTP extends FocusTraversalPolicy {

		public CoordsFocusTP(){}
		
		@Override
		public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
			if (aComponent.equals(d_ptAX)) return d_ptAY;
			if (aComponent.equals(d_ptAY)) return d_ptBX;
			if (aComponent.equals(d_ptBX)) return d_ptBY;
			if (aComponent.equals(d_ptBY)) return d_bottomZ;
			if (aComponent.equals(d_bottomZ)) return d_topZ;
			if (aComponent.equals(d_topZ)) return d_thickness;
			return null;
		}
		
		@Override
		public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
			if (aComponent.equals(d_ptAX)) return null;
			if (aComponent.equals(d_ptAY)) return d_ptAX;
			if (aComponent.equals(d_ptBX)) return d_ptAY;
			if (aComponent.equals(d_ptBY)) return d_ptBX;
			if (aComponent.equals(d_bottomZ)) return d_ptBY;
			if (aComponent.equals(d_topZ)) return d_bottomZ;
			if (aComponent.equals(d_thickness)) return d_topZ;
			return null;
		}
		
		@Override
		public Component getDefaultComponent(Container focusCycleRoot) {
			return d_ptAX;
		}

		@Override
		public Component getLastComponent(Container focusCycleRoot) {
			return d_thickness;
		}
		
		@Override
		public Component getFirstComponent(Container focusCycleRoot) {
			return d_ptAX;
		}
	}

}
