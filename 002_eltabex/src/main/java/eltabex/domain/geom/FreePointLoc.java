/*
 * Places and orients a point object in space, with location, a direction vector and a rotation
 * about that direction. By default the object sits at the origin facing -Z with zero degrees of
 * rotation. The class can turn itself into a transform matrix, report its bounds, and produce a
 * transformed copy.
 */
package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class FreePointLoc implements Serializable
{
	static final long serialVersionUID = 1; 
	
	public FreePointLoc()
	{
		this(Geometry.UP3D_ZERO);
	}
	
	public FreePointLoc(UnitPoint3D location)
	{
		this(location, new Vector3d(0.0, 0.0, -1.0));
	}
	
	public FreePointLoc(UnitPoint3D location, Vector3d orientation)
	{
		this(location, orientation, new UnitDouble(0.0, NonSI.DEGREE_ANGLE));
	}
	
	public FreePointLoc(UnitPoint3D location, Vector3d orientation, UnitDouble rotation)
	{
		d_location = location;
		d_orientation = orientation;
		d_rotation = rotation;
	}
	
	private static final Vector3d s_baseRotVec = new Vector3d(0,0,-1);
	
	/**
	 * Builds the matrix as translation times rotation, so points are rotated first and then moved
	 * to the location. The rotation turns -Z onto the orientation. For an orientation of (0,0,1),
	 * the cross product is zero, so the X axis is used with an angle of π, which flips the
	 * direction. d_rotation is not part of the matrix.
	 */
	public Matrix4d toTransform()
	{
		Matrix4d xform = new Matrix4d();
		xform.setIdentity();
		xform.setTranslation(d_location.getVector3dValue(Geometry.LU));
		// An orientation exactly equal to -Z needs no rotation, and the identity-plus-translation
		// matrix is returned.
		if (!s_baseRotVec.equals(d_orientation))
		{
			Vector3d axis = Util3D.cross(s_baseRotVec, d_orientation);
			// Parallel or opposite directions also give a zero cross product; any axis perpendicular to -Z serves.
			if (axis.lengthSquared() == 0)
				axis = new Vector3d(1, 0, 0);
			double angle = s_baseRotVec.angle(d_orientation);
			xform.mul(Util.rotMat(axis.x, axis.y, axis.z, angle));
		}
		return xform;

			
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FreePointLoc))
			return false;
		FreePointLoc loc = (FreePointLoc)obj;
		if (d_location.equals(loc.d_location)
				&& d_orientation.equals(loc.d_orientation)
				&& d_rotation.equals(loc.d_rotation))
			return true;
		return false;
	}
	
	public int hashCode()
	{
		// Sums the hashes of the same three fields that equals compares, so equal locations hash
		// alike.
		return 16851725 + d_location.hashCode() + d_orientation.hashCode() + d_rotation.hashCode();
	}
	
	public void getBounds(AABox bb, Unit u)
	{
		// A location is a single point, so it only widens the box to include that point.
		bb.add(d_location.getValue(u));
	}
	
	public UnitAABox getBounds()
	{
		AABox box = new AABox();
		getBounds(box, Geometry.LU);
		return new UnitAABox(box, Geometry.LU);
	}
	
	/**
	 * The orientation is normalized after transforming because a scaling matrix would change its
	 * length. The rotation value is carried over unchanged.
	 */
	public FreePointLoc transform(Matrix4d xform)
	{
		UnitPoint3D newLoc = Geometry.xform(xform, d_location);
		Vector3d newOrient = Util3D.xform(xform, d_orientation);
		newOrient.normalize();
		return new FreePointLoc(newLoc, newOrient, d_rotation);
	}
	
	public final UnitPoint3D d_location;
	public final Vector3d d_orientation;
	public final UnitDouble d_rotation; // rotation about orientation axis
}
