/*
 * The older vent, stored as a quad with a normal and fire-spread settings. It is turned into a
 * newer vent on the axis-aligned rectangle that bounds the quad, with the first face surface and
 * the shared properties.
 */
package eltabex.legacy.v31.domain.geom;

import javax.vecmath.Vector3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FireSpread;
import eltabex.legacy.v31.geom.Quad;

import melvotra.geometry.AABox;

public class Vent extends AbstractFDSObject {
	static final long serialVersionUID = 1L;

	private Quad d_quad;

	private Vector3d d_normal = null;

	private FireSpread d_fireSpread;

	public static class VentFace extends AbstractFace {
		static final long serialVersionUID = 1L;

		private Vent d_vent;
	}

	public eltabex.domain.geom.FDSObject convert() {
		// Only the bounding box of the quad is kept, and the rectangle is built from that box's
		// min and max corners.
		AABox bounds = new AABox();
		d_quad.getBoundingBox(bounds);

		melvotra.geometry.objs.AARectangle rect = melvotra.geometry.objs.AARectangle
				.construct(bounds.getMin(), bounds.getMax());
		
		Surface[] surfs = convertSurfs();

		// Only the first surface is used. When convertSurfs finds all faces alike it returns a
		// single surface, and otherwise the surfaces after the first are dropped.
		eltabex.domain.geom.Vent vent = new eltabex.domain.geom.Vent(d_name, surfs[0], rect);
		vent.setNormal(d_normal);
		vent.setFireSpread(d_fireSpread);
		convertProps(vent, 0);
		
		return vent;
	}
}
