/*
 * Presents one grid or FDS object to the teltaria side. The constructor computes the display
 * geometry once from the store's display props. Colors, surfaces and geometry are all read from
 * that one snapshot, so getColors and getSurfaces return arrays of equal length whose indices
 * match. Composites expose their included members as new wrappers, and other objects report no
 * children.
 */
package eltabex.io.extloader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;

import teltaria.IPyroGeom;
import teltaria.IPyroGeomSrc;
import teltaria.IPyroSurface;

import eltabex.domain.Grid;
import eltabex.domain.IGeomSrc;
import eltabex.domain.INamed;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;

public class GeomSrcWrapper implements IPyroGeomSrc {
	private final DataStore d_store;
	private final IGeomSrc d_geom;
	
	/**
	 * Computed only at construction, so later changes to the store's load options do not alter an
	 * existing wrapper.
	 */
	private final IGeomSrc.DisplayGeom d_dispGeom;
	
	public GeomSrcWrapper(DataStore store, IGeomSrc geom) {
		d_store = store;
		d_geom = geom;
		
		d_dispGeom = geom.getDisplayGeom(d_store.getDisplayProps());
	}

	@Override
	public int getType() {
		// The first matching test wins, so an object that is both a Vent and an IObstruction
		// reports 2. An object matching none of the tests reports 0.
		if (d_geom instanceof Vent) {
			return 2;
		} else if (d_geom instanceof IObstruction) {
			return 3;
		} else if (d_geom instanceof IHole) {
			return 4;
		} else if (d_geom instanceof Grid) {
			return 5;
		} else if (d_geom instanceof FDSComposite) {
			return 1;
		}
		
		return 0;
	}

	@Override
	public String getName() {
		// Sources that are not named report an empty string instead of null.
		return d_geom instanceof INamed ? ((INamed) d_geom).getName() : "";
	}

	@Override
	public Collection<IPyroGeomSrc> getChildren() {
		if (d_geom instanceof FDSComposite) {
			final FDSComposite group = (FDSComposite) d_geom;
			final ArrayList<IPyroGeomSrc> children = new ArrayList<IPyroGeomSrc>(group.getMembers().size());
			
			// Members are filtered with the same enabled rule the store applies at the top level.
			for (FDSObject obj : group.getMembers()) {
				if (!d_store.include(obj)) {
					continue;
				}
				
				children.add(new GeomSrcWrapper(d_store, obj));
			}
			
			return children;
		}
		
		// Non-composites return null rather than an empty collection.
		return null;
	}

	@Override
	public Color[] getColors() {
		final Color[] colors = new Color[d_dispGeom.props.length];
		for (int i=0; i<d_dispGeom.props.length; i++) {
			colors[i] = d_dispGeom.props[i].d_color;
		}
		
		return colors;
	}

	@Override
	public IPyroSurface[] getSurfaces() {
		final IPyroSurface[] surfs = new IPyroSurface[d_dispGeom.props.length];
		for (int i=0; i<d_dispGeom.props.length; i++) {
			final Surface surf = d_dispGeom.props[i].d_surf;
			// A slot with no surface stays null. Every other slot uses the store's cached
			// SurfWrapper, so the same Surface always yields the same wrapper.
			surfs[i] = surf == null ? null : d_store.getSurface(surf);
		}
		
		return surfs;
	}

	@Override
	public IPyroGeom getGeom() {
		// Goes through the store's cache, so repeated calls return the same IPyroGeom.
		return d_store.getGeom(d_dispGeom.geom);
	}

}
