package eltabex.legacy_2006_2.melvotra.rasterization;

import javax.vecmath.Point3i;

/** The raster cells an object covers, and what fills them. */
public interface IRasterization<T> {
	public Iterable<Point3i> getCells();

	public IFragGenerator<? extends T> getFragGenerator();
}
