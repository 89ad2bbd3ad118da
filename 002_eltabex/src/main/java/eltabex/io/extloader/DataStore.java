/*
 * Loads a model from an EltaBex or FDS file into one PyroMod and exposes its grids and
 * obstructions as IPyroGeomSrc wrappers. One of the read methods must run first, because it stores
 * the load options that getDisplayProps, include and the GeomWrapper constructor read. Geometry
 * and surfaces are cached by object identity and points by coordinate equality, so equal
 * coordinates share one PyroPoint3d. GeomSrcWrapper objects are not cached: each getGeomObjs call
 * builds new ones.
 */
package eltabex.io.extloader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import teltaria.IPyroDataStore;
import teltaria.IPyroGeom;
import teltaria.IPyroGeomSrc;
import teltaria.IPyroSurface;
import teltaria.PyroLoadOptions;
import teltaria.PyroPoint3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.io.fds.FDS;

import melvotra.geometry.objs.IGeom;

/**
 * Adapts a loaded PyroMod to the teltaria interfaces. Wrappers and points are cached, so asking
 * twice for the same source object returns the same wrapper.
 */
public class DataStore implements IPyroDataStore {
	private final PyroMod d_model = new PyroMod(true);
	
	/**
	 * Identity maps mean that two distinct but equal IGeom or Surface objects get separate
	 * wrappers, while the same instance always maps back to its first wrapper.
	 */
	private final Map<IGeom, IPyroGeom> d_geomMap = new IdentityHashMap<IGeom, IPyroGeom>();
	private final Map<Surface, IPyroSurface> d_surfMap = new IdentityHashMap<Surface, IPyroSurface>();
	/**
	 * Keyed by Point3d value equality, so two separate Point3d(1,2,3) instances resolve to the
	 * same PyroPoint3d.
	 */
	private final Map<Point3d, PyroPoint3d> d_pMap = new HashMap<Point3d, PyroPoint3d>();
	
	private PyroLoadOptions d_loadOptions;

	@Override
	public String getEltaBexRevision() {
		return "2009.1.0924";
	}

	@Override
	public void readEltaBex(String filename, PyroLoadOptions options) throws Exception {
		// The geometry-search setting follows the cut-holes option and is applied before the model
		// is loaded.
		d_model.updateGeomSearchesEnabled(options.cutHoles());
		d_loadOptions = options;
		
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(filename));
			
			final eltabex.io.EltaBexObjectInputStream ois = new eltabex.io.EltaBexObjectInputStream(is);
			// When the current reader accepts the file's version, the model is read directly.
			// Otherwise the file is reopened so that a fresh stream starts at the first byte. It
			// is then parsed by the legacy reader and converted with fromLegacy.
			if (ois.canOpenVersion()) {
				d_model.openModel(ois, true);
			} else {
				is.close();
				is = new BufferedInputStream(new FileInputStream(filename));
				
				final eltabex.legacy_2006_2.EltaBexObjectInputStream legOIS = new eltabex.legacy_2006_2.EltaBexObjectInputStream(is);
				final eltabex.legacy_2006_2.PyroMod data = new eltabex.legacy_2006_2.PyroMod();
				data.openModel(legOIS, true);
				
				d_model.fromLegacy(null, data, true);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes whichever stream is current, which in the legacy branch is the reopened one.
			if (is != null) {
				is.close();
			}
		}
	}

	@Override
	public void readFDS(String filename, PyroLoadOptions options) throws Exception {
		d_model.updateGeomSearchesEnabled(options.cutHoles());
		d_loadOptions = options;
		
		// The classification picks the reader. V5 files are read directly, V4 files go through the
		// legacy model and are then converted, and anything else is rejected with a localized
		// message.
		final int ver = FDS.classify(filename);
		if (ver == FDS.V5) {
			d_model.readFDS5File(filename, true);
		} else if (ver == FDS.V4) {
			final eltabex.legacy_2006_2.PyroMod oldMod = new eltabex.legacy_2006_2.PyroMod();
			oldMod.readFDSFile(filename);
			d_model.fromLegacy(null, oldMod, true);
		} else {
			throw new Exception(Intl.__("Unable to determine FDS file type."));
		}
	}
	
	public PyroMod getModel() {
		return d_model;
	}
	
	public IGeomSrc.DisplayProps getDisplayProps() {
		// Valid only after readEltaBex or readFDS, since d_loadOptions is null until one of them
		// runs.
		return new IGeomSrc.DisplayProps(d_loadOptions.cutHoles());
	}
	
	public IPyroSurface getSurface(Surface surf) {
		IPyroSurface psurf = d_surfMap.get(surf);
		if (psurf == null) {
			psurf = new SurfWrapper(this, surf);
			d_surfMap.put(surf, psurf);
		}
		
		return psurf;
	}
	
	public IPyroGeom getGeom(IGeom geom) {
		IPyroGeom pgeom = d_geomMap.get(geom);
		if (pgeom == null) {
			pgeom = new GeomWrapper(this, geom);
			d_geomMap.put(geom, pgeom);
		}
		
		return pgeom;
	}
	
	/**
	 * The PyroPoint3d copies the coordinates at the first lookup, and later lookups of an equal
	 * point return that same object.
	 */
	public PyroPoint3d getPoint(Point3d p) {
		PyroPoint3d pp = d_pMap.get(p);
		if (pp == null) {
			pp = new PyroPoint3d(p.x, p.y, p.z);
			d_pMap.put(p, pp);
		}
		return pp;
	}
	
	/**
	 * The result has the same length and order as the input, and each entry goes through the point
	 * cache.
	 */
	public PyroPoint3d[] getPoints(Point3d ... points) {
		PyroPoint3d[] ppoints = new PyroPoint3d[points.length];
		for (int i=0; i<points.length; i++) {
			ppoints[i] = getPoint(points[i]);
		}
		return ppoints;
	}
	
	public PyroLoadOptions getLoadOptions() {
		return d_loadOptions;
	}
	
	/**
	 * Counts the model's obstruction-list entries that match the given type. Vents and holes are
	 * counted from this same list.
	 */
	private int count(Class<? extends FDSObject> type) {
		return d_model.getObstructions().toCollection(type, true).size();
	}
	
	public void printSummary(PrintStream out) {
		out.println("Num Grids: " + d_model.getGridManager().size());
		out.println("Num Vents: " + count(Vent.class));
		out.println("Num Obstructions: " + count(IObstruction.class));
		out.println("Num Holes: " + count(IHole.class));
	}
	
	/**
	 * Enabled objects always pass, and disabled ones pass only when the load options ask for them.
	 */
	public boolean include(IPyroObject obj) {
		return obj.isEnabled() || d_loadOptions.includeDisabled();
	}

	@Override
	public Collection<IPyroGeomSrc> getGeomObjs() {
		// The capacity of grids plus obstructions is an upper bound, since disabled objects may be
		// skipped.
		final List<IPyroGeomSrc> objs = new ArrayList<IPyroGeomSrc>(d_model.getGridManager().size() + d_model.getObstructions().size());
		
		// Grids are added before obstructions, so the returned list keeps that order.
		for (Grid grid : d_model.getGridManager()) {
			if (!include(grid)) {
				continue;
			}

			objs.add(new GeomSrcWrapper(this, grid));
		}
		
		for (FDSObject obj : d_model.getObstructions()) {
			if (!include(obj)) {
				continue;
			}
			
			objs.add(new GeomSrcWrapper(this, obj));
		}
		
		return objs;
	}

}
