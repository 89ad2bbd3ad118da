/*
 * Chooses a manipulator class from the geometry type of a single object; any other number of
 * objects, or a geometry that matches no case, yields null.
 */
package eltabex.mv.manipulators;

import java.util.Collection;

import eltabex.domain.IGeomSrc;
import eltabex.domain.geom.Vent;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.geometry.objs.WallGeom;

public class ManipUtil {
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <T extends IGeomSrc> IManipulator<T> createManipulator(final Collection<? extends T> objects,
			final Class<T> type) {
		if (objects.size() != 1) {
			return null;
		}
		final T o = objects.iterator().next();

		final IGeom geom = o.getGeom();
		// The checks run in order and the first match wins, e.g. an IPolygon that is also a
		// TransformedGeom gets PolygonManipulator.
		if (geom instanceof AABoxGeom) {
			// The raw cast is unchecked, so the concrete manipulator's type parameter is never
			// compared with T.
			return (IManipulator<T>)(IManipulator)new AABoxManipulator(o);
		} else if (geom instanceof WallGeom) {
			return (IManipulator<T>)(IManipulator)new WallManipulator(o);
		} else if (geom instanceof Vent.VentGeom) {
			return (IManipulator<T>)(IManipulator)new VentManipulator(o);
		} else if (geom instanceof IPolygon) {
			return (IManipulator<T>)(IManipulator)new PolygonManipulator(o);
		} else if (geom instanceof TransformedGeom) {
			return (IManipulator<T>)(IManipulator)new TransformedGeomManip(o);
		}
		return null;
	}
}
