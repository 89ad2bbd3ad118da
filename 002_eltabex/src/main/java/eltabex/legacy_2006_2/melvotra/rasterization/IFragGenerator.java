package eltabex.legacy_2006_2.melvotra.rasterization;

import javax.vecmath.Point3d;

/** Makes the fragment (e.g. a block) that fills a box of raster cells. */
public interface IFragGenerator<T> {
	/** Whether the cells of both generators may be filled by one fragment. */
	public boolean canMerge(IFragGenerator<?> other);

	/** The fragment filling the box from min to max. */
	public T generate(Point3d min, Point3d max);
}
