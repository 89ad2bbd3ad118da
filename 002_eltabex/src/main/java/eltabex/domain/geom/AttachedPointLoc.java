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

/**
 * Represents an attached point location.
 * Specifically: the attached point is a point, a face normal and a rotation.
 */
public class AttachedPointLoc implements Serializable
{
	static final long serialVersionUID=1;
	
	public final UnitPoint3D d_location;
	public final Vector3d d_faceNormal;
	public final UnitDouble d_rotation;
	
	public AttachedPointLoc()
	{
		// Defaults: the origin, a normal of (0,0,-1), and a rotation of 0 degrees.
		this(Geometry.UP3D_ZERO);
	}
	
	public AttachedPointLoc(UnitPoint3D location)
	{
		this(location,new Vector3d(0,0,-1));
	}
	
	public AttachedPointLoc(UnitPoint3D location,Vector3d faceNormal)
	{
		this(location,faceNormal,new UnitDouble(0,NonSI.DEGREE_ANGLE));
	}
	
	public AttachedPointLoc(UnitPoint3D location,Vector3d faceNormal,UnitDouble rotation)
	{
		d_location=location;
		d_faceNormal=faceNormal;
		d_rotation=rotation;
	}
	
	/**
	 * Matches the default normal, so a default location gives a pure translation.
	 */
	private static final Vector3d s_baseRotVec=new Vector3d(0,0,-1);
	
	public Matrix4d toTransform()
	{
		Matrix4d xform=new Matrix4d();
		xform.setIdentity();
		xform.setTranslation(d_location.getVector3dValue(Geometry.LU));
		// Skipped when the normal already points along the base vector, because the cross product
		// would then be zero.
		if(!s_baseRotVec.equals(d_faceNormal))
		{
			final Vector3d axis=Util3D.cross(s_baseRotVec,d_faceNormal);
			// Parallel or opposite normals give a zero cross product, so any perpendicular axis is used.
			if(axis.lengthSquared()==0) axis.set(1,0,0);
			// The angle is in radians. A normal of (1,0,0) gives π/2.
			final double angle=s_baseRotVec.angle(d_faceNormal);
			// Right-multiplied, so points are rotated about the origin first and then translated.
			xform.mul(Util.rotMat(axis.x,axis.y,axis.z,angle));
		}
		return xform;
	}
	
	public FreePointLoc toFreePoint()
	{
		return new FreePointLoc(d_location,d_faceNormal,d_rotation);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof AttachedPointLoc)) return false;
		AttachedPointLoc loc=(AttachedPointLoc)obj;
		// Exact component equality, with no tolerance.
		return d_location.equals(loc.d_location) &&
			   d_faceNormal.equals(loc.d_faceNormal) &&
			   d_rotation.equals(loc.d_rotation);
	}
	@Override
	public int hashCode()
	{
		// A sum of the field hashes, so it stays consistent with equals.
		int hc=596934774;
		hc+=d_location.hashCode();
		hc+=d_faceNormal.hashCode();
		hc+=d_rotation.hashCode();
		return hc;
	}
	
	/**
	 * Adds the location of an AttachedPointLoc to the AABox
	 * 
	 * @param  bb            The AABox to which the location is added.
	 * @param  u             The unit of the output value.
	 */
	public void getBounds(AABox bb,Unit u)
	{
		// Adds one point, so on its own this gives a zero-size box.
		bb.add(d_location.getValue(u));
	}
	
	/**
	 * Finds the smallest possible axis-aligned bounding box around an AttachedPointLoc and returns the box as a UnitAABox.
	 * 
	 * @return               UnitAABox
	 */
	public UnitAABox getBounds()
	{
		final AABox bb=new AABox();
		getBounds(bb,Geometry.LU);
		return new UnitAABox(bb,Geometry.LU);
	}
	
	/**
	 * Transforms an AttachedPointLoc using a Matrix4d
	 * 
	 * @param  xform         You want to apply this transformation Matrix4d to an AttachedPointLoc
	 * @return               AttachedPointLoc (transformed AttachedPointLoc, transformed by xform Matrix4d)
	 */
	public AttachedPointLoc transform(Matrix4d xform)
	{
		final UnitPoint3D newLoc=Geometry.xform(xform,d_location);
		Vector3d newNormal=Util3D.xform(xform,d_faceNormal);
		// Renormalised because a scaling transform would otherwise change the normal's length.
		newNormal.normalize();
		// The rotation is carried over unchanged.
		return new AttachedPointLoc(newLoc,newNormal,d_rotation);
	}
}
