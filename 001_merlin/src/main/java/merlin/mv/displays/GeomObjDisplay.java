/*
 * Wraps one geometry object in the GeomDisplay writer, so the native stream carries that single
 * geom, colored and sized by the geom's own meta.
 */
package merlin.mv.displays;

import java.util.Arrays;
import java.util.Collection;

import merlin.data.MerlinData;
import merlin.data.geom.IGeom;

import melvotra.util.Meta;

/**
 * A class that displays a single IGeom. See GeomDisplay for details.
 */
public class GeomObjDisplay extends GeomDisplay {
	private final IGeom d_geom;

	public GeomObjDisplay(IGeom g) {
		d_geom = g;
		nativeConstructed(resolveNativeClass());
	}

	@Override
	protected Collection<? extends IGeom> getGeom(MerlinData data) {
		// GeomDisplay writes this list's size as the geom count, which here is always one.
		return Arrays.asList(d_geom);
	}

	@Override
	public Object getSelectionObj() {
		return d_geom;
	}

	@Override
	protected Meta getMeta(MerlinData data, IGeom g) {
		return g.getMeta();
	}

}
