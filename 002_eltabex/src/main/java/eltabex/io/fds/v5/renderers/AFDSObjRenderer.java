package eltabex.io.fds.v5.renderers;

import java.util.ArrayList;
import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.io.fds.IFDSRecordRenderer;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.util.Pair;

/** A simple base-class for renderers that process FDSObject instances.  This class takes a supplied rasterization 
 *  and the user's desired object merge settings into account.
 *  
 *  Calling this classes render() method will perform the rasterization and merging of IPyroObjects.  Subclasses
 *  may then process the resulting IGeom, FaceProps block pairs, and generate output records.  This should help maintain
 *  a clean interface between record generation and special object-processing rules.
 */
public abstract class AFDSObjRenderer<T extends FDSObject> extends AFDS5Renderer {
	private final FDSRasterization		d_raster;
	
	public AFDSObjRenderer(FDSRasterization raster) {
		d_raster = raster;
	}
	
	@Override
	public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
		// With mergeIdentical set, all objects are rasterized together as one batch; otherwise
		// each object is rasterized on its own.
		RasterizationOptions options = d_raster.getRastOptions();
		if (options.mergeIdentical) return renderMerged(props, objs);
		return super.render(props, objs);
	}	

	protected abstract boolean renderBlock(IFDSRecordRenderer props, T obj);
	protected abstract boolean renderBlock(IFDSRecordRenderer props, AABoxGeom geom, T obj, FaceProps[] faceProps);
	
	private boolean renderMerged(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
		boolean modified = false;
		
		ArrayList<T> toRast = new ArrayList<>();
		for (IPyroObject obj : objs) {
			@SuppressWarnings("unchecked")
			T fdsobj = (T) obj;
			/* Result unused; called for its side effect on the object's geometry. */
			fdsobj.getGeom();
			
			// Objects that need no rasterization are written directly. The rest are collected for
			// one batch rasterization.
			if (!d_raster.shouldRasterize(fdsobj)) modified |= renderBlock(props, fdsobj);
			else toRast.add(fdsobj);
		}
		
		FDSObjectRasterization[] rasts = d_raster.rasterize(toRast);
		
		for (FDSObjectRasterization rast : rasts) {
			@SuppressWarnings("unchecked")
			T src = (T) rast.sources.get(0);
			for (Pair<IGeom, FaceProps[]> pair : rast.geoms) {
				// The non-short-circuit |= makes every block render even after an earlier one has
				// written.
				modified |= renderBlock(props, toBlock(pair.v1), src, pair.v2);
			}
		}
		
		return modified;
	}
	
	@Override
	protected boolean render(IFDSRecordRenderer props, IPyroObject obj) {
		@SuppressWarnings("unchecked")
		T fdsobj = (T) obj;
		/* Result unused; called for its side effect on the object's geometry. */
		fdsobj.getGeom();
		
		if (!d_raster.shouldRasterize(fdsobj)) return renderBlock(props, fdsobj);
		
		boolean modified = false;
		
		FDSObjectRasterization rast = d_raster.rasterize(fdsobj);
		for (Pair<IGeom, FaceProps[]> pair : rast.geoms) {		
			modified |= renderBlock(props, toBlock(pair.v1), fdsobj, pair.v2);
		}
		
		return modified;
	}
	
	/**
	 * Geometry that is not an axis-aligned box is exported as its bounding box.
	 */
	protected static AABoxGeom toBlock(IGeom geom) {
		if (geom instanceof AABoxGeom) return (AABoxGeom) geom;
		
		AABox bb = geom.getBoundingBox(new AABox());
		
		return new AABoxGeom(bb.getMin(), bb.getMax(), 0);
	}	
}
