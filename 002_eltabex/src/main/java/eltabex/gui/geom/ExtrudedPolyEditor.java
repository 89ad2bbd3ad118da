/*
 * Edits extruded-polygon ("Slab") geometry for a selection of geometry sources by combining a
 * NormalPanel for the extrusion vector with a PolygonEditor for the base polygon. load reads the
 * polygon and extrusion shared by the selection through two property accessors; a result that is
 * not of the expected type becomes null. save writes back through the same accessors. Each
 * accessor rebuilds the source's ExtrudedPoly from the new part and the part already stored. The
 * polygon is saved before the extrusion because a normal-direction extrusion is computed from the
 * saved polygon.
 */
package eltabex.gui.geom;

import static eltabex.Intl.__;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.vecmath.Vector3d;

import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPolygon;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.PropertyUtil;

public class ExtrudedPolyEditor extends guiPanel implements IGeomEditor<ExtrudedPoly> {

	private final NormalPanel d_normalPnl;
	private final PolygonEditor d_polyEditor;

	public ExtrudedPolyEditor() {
		super(new GridBagLayout());
		this.d_normalPnl = new NormalPanel();
		this.d_polyEditor = new PolygonEditor();
		TitleSeparator title = new TitleSeparator(__("Base Polygon"));

		int row = 0;
		GridBagUtil.add(this, d_normalPnl, 0, row, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(this, title, 0, row, 1, 1, 6, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_polyEditor, 0, ++row, 1, 1, 6, 12, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
	}

	@Override
	public String[] getFaceNames() {
		// getNumFaces returns -1 when the polygon editor has no sides, so that case yields an
		// empty array.
		int numFaces = getNumFaces();
		if (numFaces < 1) {
			return new String[0];
		}

		String[] names = new String[getNumFaces()];
		for (int m = 0; m < names.length; m++) {
			// For a triangle base this gives "Face 1" to "Face 5".
			names[m] = String.format(__("Face %d"), m + 1);
		}
		return names;
	}

	@Override
	public int getNumFaces() {
		int numSides = d_polyEditor.getNumSides();
		if (numSides == 0) return -1;
		// Each polygon side is a face, plus the two end caps; a 4-sided base gives 6 faces.
		return numSides + 2;
	}

	@Override
	public String getGeomName() {
		return __("Slab");
	}

	@Override
	public guiPanel getPanel() {
		return this;
	}
	/**
	 * Both methods cast the geometry to ExtrudedPoly. set keeps the stored polygon and swaps in
	 * the new extrusion vector.
	 */
	private final PropertyUtil.IProp<IGeomSrc, Vector3d> extrusionProp = new PropertyUtil.AProp<IGeomSrc, Vector3d>(IGeomSrc.class) {

		public Object get(IGeomSrc obj) {
			return ((ExtrudedPoly) obj.getGeom()).extrusion;
		}

		public void set(IGeomSrc obj, Vector3d prop) {
			ExtrudedPoly ep = ((ExtrudedPoly) obj.getGeom());
			obj.setGeom(new ExtrudedPoly(ep.poly, prop));
		}
	};

	/**
	 * The setter keeps the stored extrusion and swaps in the new polygon.
	 */
	private final PropertyUtil.IProp<IGeomSrc, IPolygon> polyExtractorProp = new PropertyUtil.AProp<IGeomSrc, IPolygon>(IGeomSrc.class) {

		@Override
		public Object get(IGeomSrc obj) {
			return ((ExtrudedPoly) obj.getGeom()).poly;
		}

		public void set(IGeomSrc obj, IPolygon prop) {
			ExtrudedPoly ep = ((ExtrudedPoly) obj.getGeom());
			obj.setGeom(new ExtrudedPoly(prop, ep.extrusion));
		}

		// Polygons are compared through GeomUtil.polysEqual.
		@Override
		public boolean equal(IPolygon obj1, IPolygon obj2) {
			return GeomUtil.polysEqual(obj1, obj2);
		}
	};

	public void load(Collection<? extends IGeomSrc> geoms) {
		Object poly = PropertyUtil.getProperty(polyExtractorProp, geoms);
		// A value that is not an IPolygon, such as a mixed-value marker, becomes null; NormalPanel
		// then clears both radio buttons.
		if (!(poly instanceof IPolygon)) poly = null;

		Object extrusion = PropertyUtil.getProperty(extrusionProp, geoms);
		if (!(extrusion instanceof Vector3d)) extrusion = null;

		d_normalPnl.load((IPolygon) poly, (Vector3d) extrusion);
		d_polyEditor.load((IPolygon) poly);
	}

	public void save(Collection<? extends IGeomSrc> geoms) {
		IPolygon poly = d_polyEditor.save();
		// The extrusion is derived after the polygon because normal mode scales the new polygon's
		// normal.
		Vector3d ext = d_normalPnl.save(poly);

		// A null from either editor skips that write and leaves that part of each geometry as it
		// was.
		if (poly != null) {
			PropertyUtil.setProperty(polyExtractorProp, poly, geoms);
		}

		if (ext != null) {
			PropertyUtil.setProperty(extrusionProp, ext, geoms);
		}
	}

	public boolean validateData(Collection<? extends IGeomSrc> geoms, boolean showWarn, boolean allowModify) {

		// Only the polygon editor is validated; the extrusion settings are not checked here.
		if (!d_polyEditor.validateData(geoms, showWarn, allowModify)) {
			return false;
		}
		return true;
	}
	/**
	 * Lets the user pick between a signed distance along the polygon normal and a free 3D
	 * direction vector. Neither radio button is selected when the loaded data is missing or mixed.
	 */
	private static class NormalPanel extends guiPanel {

		private final guiRadioButton d_normalRB;
		private final guiUnitDoubleField d_distFld;
		private final guiRadioButton d_dirRB;
		private final Point3DPanel d_dirPnl;

		public NormalPanel() {
			super(new GridBagLayout());

			d_normalRB = new guiRadioButton(__("Normal to Polygon"));
			d_dirRB = new guiRadioButton(__("Custom Direction") + ":");

			// The group makes the two radio buttons mutually exclusive and is not kept in a field.
			new guiButtonGroup(new AbstractButton[]{
				d_normalRB, d_dirRB
			});


			// Starts at 0.2 in the application's current length unit.
			d_distFld = new guiUnitDoubleField(
				0.2, EltaBex.getApp().getUnitSystem().getLengthUnit());
			guiLabel distLbl = new guiLabel(__("Distance"));

			d_dirPnl = new Point3DPanel(null, true);

			// Ties the distance label and field to the normal radio button, and the direction
			// panel to the custom radio button.
			LinkStatus.link(d_normalRB, new Component[]{
				distLbl, d_distFld
			});

			LinkStatus.link(d_dirRB, new Component[]{
				d_dirPnl
			});

			TitleSeparator title = new TitleSeparator(__("Extrusion Path"));

			int row = 0;
			GridBagUtil.add(this, title, 0, row, 10, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_normalRB, 0, ++row, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, distLbl, 1, row, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_distFld, 2, row, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_dirRB, 0, ++row, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_dirPnl, 1, row, 5, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}

		public void load(IPolygon poly, Vector3d extrusion) {
			// With both buttons cleared, save returns null, so the extrusion stays unchanged.
			if (extrusion == null || poly == null) {
				d_normalRB.setSelected(false);
				d_dirRB.setSelected(false);
				return;
			}

			Vector3d normal = poly.getNormal();
			Vector3d normalizedExt = Util3D.normalize(extrusion);

			// The unit-length extrusion is compared with the normal in both directions, within a
			// tolerance of 1e-6 per component.
			if (normalizedExt.epsilonEquals(normal, 1e-6)
				|| Util3D.negate(normalizedExt).epsilonEquals(normal, 1e-6)) {

				// Extrusion is normal to polygon (or reverse)
				d_normalRB.setSelected(true);

				// Find the sign of the extrusion
				double dist = extrusion.length();
				// Example: normal (0,0,1) and extrusion (0,0,-0.5) normalize to (0,0,-1), which
				// matches only when negated, so the distance becomes -0.5.
				if (!normalizedExt.epsilonEquals(normal, 1e-6)) {
					dist = -dist;
				}

				// The distance is converted from geometry units to the unit the user is shown.
				d_distFld.setValue(
					UnitDouble.from(dist, Geometry.LU,
					EltaBex.getApp().getUnitSystem().getLengthUnit()));
			} else {
				// Extrusion is in a custom direction
				d_dirRB.setSelected(true);
				d_dirPnl.load(new UnitPoint3D(extrusion, Geometry.LU));
			}
		}

		public Vector3d save(IPolygon poly) {
			// Neither mode selected means no extrusion is written.
			if (!d_normalRB.isSelected() && !d_dirRB.isSelected()) {
				return null;
			}

			if (d_dirRB.isSelected()) {
				return d_dirPnl.save().getVector3dValue(Geometry.LU);
			}

			// Normal mode needs a polygon to take its normal from.
			if (poly == null) {
				return null;
			}

			// The normal is copied and then scaled, so the polygon is not changed. A normal of
			// (0,0,1) with a distance of -0.5 gives (0,0,-0.5).
			Vector3d extrusion = new Vector3d(poly.getNormal());
			extrusion.scale(d_distFld.getValue().getValue(Geometry.LU));
			return extrusion;
		}
	}
}
