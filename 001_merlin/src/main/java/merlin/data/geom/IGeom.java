package merlin.data.geom;

import javax.vecmath.Matrix4d;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.ITransformable;
import merlin.geom.IGeomSource;
import merlin.geom.ISnappable;

import melvotra.geometry.AABox;
import melvotra.util.Meta;

/**
 * Geometry of the model: a named, transformable, restorable element that gives search geometry.
 */
public interface IGeom extends IMerlinObj, ICompElement, IRestorable, ITransformable, ISnappable, IGeomSource
{
	public static final Matrix4d IDENTITY_XFORM = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

	public Meta getMeta();

	public void setMeta(Meta meta);

	public Matrix4d getLocalToWorldXform();

	public Matrix4d getWorldToLocalXform();

	public AABox getBoundingBox();

	public void setVisible(boolean visible);

	public void setName(String name);
}
