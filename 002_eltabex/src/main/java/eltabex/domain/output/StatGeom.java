/*
 * Supplies a geometry that stands for the whole extent of a Grid. GridGeom holds only the grid and
 * reads the grid's bounding box each time it is asked. Exploding it yields a single axis-aligned
 * box, so the geometry follows the grid's current extent.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.domain.Grid;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IGeom;
import melvotra.util.HashPool;

public class StatGeom
{
	/** A geometry covering the bounding box of a grid. */
	public static class GridGeom implements IGeom, Serializable
	{
		static final long serialVersionUID = 1L;
		public final Grid grid;
		public GridGeom(final Grid grid)
		{
			this.grid = grid;
		}

		public int hashCode()
		{
			return grid.hashCode();
		}

		public boolean equals(Object obj)
		{
			if(obj == this)
				return true;
			if(!(obj instanceof GridGeom))
				return false;
			GridGeom gg = (GridGeom)obj;
			return gg.grid.equals(grid);
		}

		@Override
		public boolean canExplode()
		{
			return true;
		}
		@Override
		public Collection<IGeom> explode(final Collection<IGeom> prims, final Matrix4d parentXform, final double errorTol)
		{
			// Appends one AABoxGeom built from the grid's current bounding box and returns the
			// same collection it was given; the transform and tolerance are not used.
			prims.add(new AABoxGeom(grid.getGeom().getBoundingBox(new AABox())));
			return prims;
		}
		@Override
		public AABox getBoundingBox(final AABox aabb)
		{
			return grid.getGeom().getBoundingBox(new AABox());
		}
		@Override
		public int getNumPrims(final int types)
		{
			if((types & 1) != 0)
				return 6;
			return 0;
		}
		@Override
		public boolean isShell()
		{
			return Boolean.FALSE;
		}
		@Override
		public IGeom optimize(final HashPool<Point3d> pool) {
				// Returns itself unchanged; there is no stored geometry to pool or transform, only
				// the grid reference.
				return this;
		}

		@Override
		public IDOG getDOG() {
			return IDOG.NONE;
		}
		@Override
		public IGeom transform(final Matrix4d xform) {
			return this;
		}
		@Override
		public boolean isAxisAlignedBlock(final Matrix4d parentXform)
		{
			return true;
		}
	}
}
