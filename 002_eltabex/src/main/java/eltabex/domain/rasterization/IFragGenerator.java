package eltabex.domain.rasterization;

import eltabex.domain.geom.FDSObject;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.IGeom;

/**
 * Makes the block fragments of a rasterized object: the new objects keep the properties of the
 * object they were cut from.
 * @param <T> type of the fragments
 */
public interface IFragGenerator<T extends FDSObject> {
	/**
	 * @return <code>geom</code> as the fragments need it (e.g. moved off the mesh faces)
	 */
	public IGeom transformGeom(IGeom geom);

	/**
	 * @return a new object with the geometry <code>geom</code> and one face property per face
	 *         (or one for all)
	 */
	public T generateFrag(IGeom geom, FaceProps[] faceProps);

	public PrimProps generateDisplayProps(FaceProps fprops);
}
