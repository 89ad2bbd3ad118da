/*
 * Edits a TransformedGeom through location, rotation axis, rotation angle and scale controls, plus
 * an embedded editor for the wrapped geometry. Each source is wrapped in a DummyGeom that
 * collapses its TransformedGeom and holds the inner geometry and matrix separately. The base
 * editor reads and writes that inner geometry, and the xformProp property carries the matrix. load
 * decomposes the matrix shared by the sources into offset, axis-angle rotation and per-axis scale.
 * save rebuilds a matrix from the fields and writes each transformed inner geometry back to its
 * source. New dummies are built on every load, save and validateData call, so no wrapper state is
 * kept between calls.
 */
package eltabex.gui.geom;

import static eltabex.Intl.__;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IDomainObject;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.PropertyUtil;
import melvotra.util.theUtil;

public class TransformedGeomEditor extends guiPanel implements IGeomEditor<TransformedGeom>
{
	/**
	 * Wraps one source; only the geometry and transform accessors do real work, and the other
	 * interface methods return null or false or do nothing.
	 */
	static private class DummyGeom implements IGeomSrc
	{
		private IGeomSrc d_src;
		private Matrix4d d_xform;
		private IGeom d_geom;
		
		public DummyGeom(IGeomSrc src)
		{
			// The source must hold a TransformedGeom; any other geometry fails this cast with a
			// ClassCastException.
			TransformedGeom g = (TransformedGeom)src.getGeom();
			g = TransformedGeom.collapse(g);
			
			d_geom = g.geom;
			d_xform = g.xform;
	
			d_src = src;
		}
		
		public Matrix4d getTransform()
		{
			return d_xform;
		}
		
		public void applyTransform(Matrix4d xform)
		{
			// A null matrix keeps this source's own collapsed matrix, so the inner geometry is
			// rewrapped with its existing transform.
			if(xform == null)
				xform = d_xform;
			
			// The write reaches the real source only here; setGeom on the dummy changes only the
			// held inner geometry, which the base editor sets before this runs.
			d_src.setGeom(d_geom.transform(xform));
		}
		
		public IGeom getGeom() { return d_geom; }
		public void setGeom(IGeom geom) { d_geom = geom; }
		
		// other stuff is not used by the TransformedGeomEditor, so don't bother to implement
		
		public DisplayGeom getDisplayGeom(DisplayProps drawProps) { return null; }

		public Object clone() { return null; }

		public boolean isVisible() { return false; }
		public void setVisible(boolean visible) {}
		public boolean changedEvt(Object... changes) { return false; }
		public boolean changedEvt(IDomainObject<PyroMod> src,
				Object... changes) { return false; }
		public boolean changedEvt(Collection<?> src, Object... changes) { return false; }

		public boolean invokesMixFrac() { return false; }
		public boolean isEnabled() { return false; }
		public boolean isMixFracOnly() { return false; }

		public void setEnabled(boolean enabled) {}

		public PyroMod getDomain() { return null; }

		public void setDomain(PyroMod owner) {}
	}
	
	private final Point3DPanel d_rotAxisPnl;
	private final guiUnitDoubleField d_rotAngleFld;
	private final Point3DPanel d_offsetPnl;
	private final Point3DPanel d_scalePnl;
	
	private final IGeomEditor d_baseEditor;
	
	public TransformedGeomEditor(Collection<? extends IGeomSrc> geoms)
	{
		super(new GridBagLayout());
		
		// wrap each geom and create an editor for the underlying geometry
		final Collection<? extends IGeomSrc> dummies = constructDummies(geoms);
		// The base editor works on the dummies, so it sees the untransformed inner geometry. It
		// may be null, and then the properties section is left out and the face queries return
		// empty results.
		d_baseEditor = GeomGuiUtil.newEditor(dummies);
		
		// construct GUI controls
		d_offsetPnl = new Point3DPanel(__("Location")+":", true);
		// Axis and scale are unitless ratios, unlike the location, which is in length units.
		d_rotAxisPnl = new Point3DPanel(__("Rotation Axis")+":", true, UnitSystem.UNITLESS);
		guiLabel angleLbl = new guiLabel(__("Rotation Angle")+":");
		d_rotAngleFld = GeomGuiUtil.newField(0.0, 29);
		d_scalePnl = new Point3DPanel(__("Scale")+":", true, UnitSystem.UNITLESS);
		
		// add controls to this panel
		// ---------------------------
		int row = 0;
		d_offsetPnl.addToPanel(this, 0, row);
		d_rotAxisPnl.addToPanel(this, 0, ++row);
		++row;		
		GridBagUtil.add(this, angleLbl, 0, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_rotAngleFld, 2, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		d_scalePnl.addToPanel(this, 0, ++row);
		
		if(d_baseEditor != null)
		{
			final TitleSeparator dummiesLbl = new TitleSeparator(String.format(__("%s Properties"),d_baseEditor.getGeomName()));
			++row;		
			GridBagUtil.add(this, dummiesLbl, 0, row, 10, 1, 12, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_baseEditor.getPanel(), 0, ++row, 10, 10, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
		}
		
		GridBagUtil.addGlue(this);
	}
	
	private static Collection<DummyGeom> constructDummies(Collection<? extends IGeomSrc> objs)
	{
		final List<DummyGeom> dummies = new ArrayList<DummyGeom>();
		
		for(IGeomSrc src : objs)
			dummies.add(new DummyGeom(src));
		
		return dummies;
	}
	
	public String[] getFaceNames()
	{
		return d_baseEditor != null ? d_baseEditor.getFaceNames() : new String[] {};
	}
	
	public int getNumFaces()
	{
		return d_baseEditor != null ? d_baseEditor.getNumFaces() : 0;
	}
	
	public String getGeomName()
	{
		return __("Transformation");
	}

	public guiPanel getPanel()
	{
		return this;
	}
	
	public boolean validateData(Collection<? extends IGeomSrc> geoms, boolean showWarn, boolean allowModify)
	{
		// validate the rotation axis
		final UnitPoint3D axis = d_rotAxisPnl.save();
		// Only an all-zero axis is rejected here; an empty axis passes and later makes save()
		// return null.
		if(axis != null && axis.x() == 0 && axis.y() == 0 && axis.z() == 0)
		{
			if(showWarn)
				JOptionPane.showMessageDialog(getParent(), __("The rotation axis must have non-zero length."),__("Invalid Rotation Axis"),JOptionPane.ERROR_MESSAGE);
			
			return false;
		}
		
		// validate the scale
		final UnitPoint3D scale = d_scalePnl.save();
		// A zero factor would flatten the geometry along that axis, so each factor must be
		// non-zero; for example, scale (1, 0, 2) is rejected.
		if(scale != null && (scale.x() == 0 || scale.y() == 0 || scale.z() == 0))
		{
			if(showWarn)
				JOptionPane.showMessageDialog(getParent(), __("The scale must be non-zero in every dimension."),__("Invalid Scale"),JOptionPane.ERROR_MESSAGE);
			
			return false;
		}
		
		// validate the wrapped geometry
		if(d_baseEditor != null && !d_baseEditor.validateData(constructDummies(geoms), showWarn, allowModify))
			return false;
		
		return true;
	}	
	
	/**
	 * A null matrix clears every field; load(Collection) passes null when the shared property is
	 * not a Matrix4d.
	 */
	private void load(Matrix4d xform)
	{
		if(xform == null)
		{
			d_rotAngleFld.setValue(null);
			d_rotAxisPnl.load(null);
			d_offsetPnl.load(null);
			d_scalePnl.load(null);
			return;
		}
		
		// decompose transformation matrix into a rotation, a scale
		// and an offset
		// ------------------------------------------------------------
		// get the rotation matrix
		final AxisAngle4d aa = GeomUtil.getRotation(xform);
		if(aa != null)
		{
			// load rotation params
			d_rotAngleFld.setValue(new UnitDouble(aa.angle,SI.RADIAN));
			final Vector3d axis = new Vector3d(aa.x,aa.y,aa.z);
			// The axis is normalized, so the panel always shows a unit-length axis whatever length
			// the rotation carried.
			axis.normalize();
			d_rotAxisPnl.load(new UnitPoint3D(axis.x, axis.y, axis.z,Unit.ONE));
		}
		else
		{
			d_rotAngleFld.setValue(null);
			d_rotAxisPnl.load(null);
		}
		
		// load offset params
		d_offsetPnl.load(new UnitPoint3D(xform.m03,xform.m13,xform.m23,Geometry.LU));
		
		// extract and load scale params
		UnitPoint3D scale = null;
		// Scale is extracted only when a rotation was found; otherwise the scale panel is cleared.
		if(aa != null)
		{
			// construct a pure rotation matrix with the same rotation
			// as xform; dividing the entries of xform's top 3x3 part
			// by the matching entries of this matrix recovers the
			// scale factors of each column
			final Matrix4d tempXform = new Matrix4d();
			tempXform.setIdentity();
			tempXform.setRotation(aa);
						
			// get scale factors
			double sx1 = tempXform.m00 == 0 ? 0 : (xform.m00 / tempXform.m00);
			double sx2 = tempXform.m10 == 0 ? 0 : (xform.m10 / tempXform.m10);
			double sx3 = tempXform.m20 == 0 ? 0 : (xform.m20 / tempXform.m20);
			double sy1 = tempXform.m01 == 0 ? 0 : (xform.m01 / tempXform.m01);
			double sy2 = tempXform.m11 == 0 ? 0 : (xform.m11 / tempXform.m11);
			double sy3 = tempXform.m21 == 0 ? 0 : (xform.m21 / tempXform.m21);
			double sz1 = tempXform.m02 == 0 ? 0 : (xform.m02 / tempXform.m02);
			double sz2 = tempXform.m12 == 0 ? 0 : (xform.m12 / tempXform.m12);
			double sz3 = tempXform.m22 == 0 ? 0 : (xform.m22 / tempXform.m22);
			
			// select correct value for scale
			final double sx = getScale(sx1,sx2,sx3);
			final double sy = getScale(sy1,sy2,sy3);
			final double sz = getScale(sz1,sz2,sz3);
			// NaN means the entries of a column disagree, so the matrix does not fit one rotation
			// times a per-axis scale and the scale panel is cleared rather than shown wrong.
			if(!Double.isNaN(sx) && !Double.isNaN(sy) && !Double.isNaN(sz))
				scale = new UnitPoint3D(sx, sy, sz, Unit.ONE);
		}
		d_scalePnl.load(scale);
	}
	
	/**
	 * Combines the three estimates for one column, treating 0 as unknown. All zero gives 0, and a
	 * single non-zero value is returned as is. Two or three non-zero values must agree under
	 * theUtil.eq with tolerance 1e-5, or the result is NaN. For example, (0, 2.0, 0) gives 2.0,
	 * (2.0, 0, 2.0) gives 2.0 and (2.0, 3.0, 0) gives NaN.
	 */
	private static double getScale(double s1, double s2, double s3)
	{
		if(s1 == 0 && s2 == 0 && s3 == 0)
			return 0;
		
		if(s1 == 0 && s2 == 0) return s3;
		if(s1 == 0 && s3 == 0) return s2;
		if(s2 == 0 && s3 == 0) return s1;
		
		if(s1 == 0) return theUtil.eq(s2, s3, 1e-5) ? s2 : Double.NaN;
		if(s2 == 0) return theUtil.eq(s1, s3, 1e-5) ? s1 : Double.NaN;
		if(s3 == 0) return theUtil.eq(s1, s2, 1e-5) ? s1 : Double.NaN;
		
		return theUtil.eq(s1, s2, 1e-5) && theUtil.eq(s1, s3, 1e-5) ? s1 :  Double.NaN;
	}
	
	/**
	 * Builds the rotation, sets the offset column, then multiplies each column of the 3x3 part by
	 * its axis factor, which matches the per-column division in load(Matrix4d). For example, angle
	 * 0 and scale (2, 3, 4) give the diagonal 2, 3, 4. Any empty field gives null.
	 */
	private Matrix4d save()
	{
		final UnitPoint3D axis = d_rotAxisPnl.save();
		final UnitDouble angle = d_rotAngleFld.getValue();
		final UnitPoint3D offset = d_offsetPnl.save();
		final UnitPoint3D scale = d_scalePnl.save();
		
		if(axis != null &&
		   angle != null &&
		   offset != null &&
		   scale != null)
		{
			Matrix4d xform = new Matrix4d();
			xform.setIdentity();
			xform.setRotation(new AxisAngle4d(axis.x(),axis.y(),axis.z(),angle.getValue(SI.RADIAN)));
			xform.m03 = offset.x(Geometry.LU);
			xform.m13 = offset.y(Geometry.LU);
			xform.m23 = offset.z(Geometry.LU);
			xform.m00 *= scale.x();
			xform.m10 *= scale.x();
			xform.m20 *= scale.x();
			xform.m01 *= scale.y();
			xform.m11 *= scale.y();
			xform.m21 *= scale.y();
			xform.m02 *= scale.z();
			xform.m12 *= scale.z();
			xform.m22 *= scale.z();
			return xform;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Lets PropertyUtil read and write the matrix on each dummy; set goes through applyTransform,
	 * which writes into the real source.
	 */
	private final PropertyUtil.IProp<DummyGeom,Matrix4d> xformProp = new PropertyUtil.AProp<DummyGeom,Matrix4d>(DummyGeom.class)
	{
		@Override
		public Object get(DummyGeom obj) { return obj.getTransform(); }
		@Override
		public void set(DummyGeom obj, Matrix4d prop) { obj.applyTransform(prop); }
	};
	
	public void load(Collection<? extends IGeomSrc> geoms)
	{
		final Collection<? extends DummyGeom> dummies = constructDummies(geoms);
		
		// Anything other than a Matrix4d is treated as no common value, and the transform fields
		// are cleared.
		Object transform = PropertyUtil.getProperty(xformProp, dummies);
		if(!(transform instanceof Matrix4d))
			transform = null;
		
		load((Matrix4d)transform);
		
		if(d_baseEditor != null)
			d_baseEditor.load(dummies);
	}
	
	public void save(Collection<? extends IGeomSrc> geoms)
	{
		final Collection<? extends DummyGeom> dummies = constructDummies(geoms);
		
		Matrix4d xform = save();
		
		// The base editor saves first, so each dummy holds the edited inner geometry before the
		// matrix property is set and its setter writes the result into the real source.
		if(d_baseEditor != null)
			d_baseEditor.save(dummies);
				
		PropertyUtil.setProperty(xformProp, xform, dummies);
	}
}
