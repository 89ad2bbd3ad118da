package teltaria;

import java.awt.Color;
import java.util.Collection;

public interface IPyroGeomSrc {
	/**
	 * Type codes 0 to 5; the default supported-type list in PyroLoadOptions covers 0 to 7.
	 */
	static final int TYPE_UNKNOWN = 0;
	static final int TYPE_GROUP = 1;
	static final int TYPE_VENT = 2;
	static final int TYPE_OBSTRUCTION = 3;
	static final int TYPE_HOLE = 4;
	static final int TYPE_MESH = 5;

	int getType();
	String getName();
	Collection<IPyroGeomSrc> getChildren();
	IPyroGeom getGeom();
	IPyroSurface[] getSurfaces();
	Color[] getColors();
}
