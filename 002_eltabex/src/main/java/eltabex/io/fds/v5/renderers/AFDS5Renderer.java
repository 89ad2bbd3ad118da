/*
 * Base for FDS5 renderers. The collection overloads of render and fillSingletonRecords loop over
 * the objects and hand each one to a single-object hook; the hooks do nothing by default, and
 * render returns false, so subclasses override only the per-object versions. The collection render
 * calls doneRendering once after the loop and reports whether any per-object call returned true.
 * The static helpers write shared values into an FDSRenderRecord under keys chosen by the caller:
 * evacuation flags, colour, XB boxes, locations and time-based values.
 */
package eltabex.io.fds.v5.renderers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.Ramp;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.TexOrigin;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Colors;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AARectangle;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

@SuppressWarnings("deprecation")
public abstract class AFDS5Renderer implements IFDS5Renderer {
	
	/**
	 * By default every object that others depend on is rendered; subclasses can narrow this.
	 */
	@Override
	public boolean shouldRenderDependendedOn(IPyroObject obj, DepSnapshot deps) {
		return true;
	}

	protected void doneRendering(IFDSRecordRenderer props) { }
	
	public void fillSingletonRecords(SingletonRecords sr, IPyroObject ... objs) {
		fillSingletonRecords(sr, Arrays.asList(objs));
	}
	
	@Override
	public void fillSingletonRecords(SingletonRecords sr, Collection<? extends IPyroObject> objs) {
		for (IPyroObject obj : objs) fillSingletonRecords(sr, obj);
	}
	
	protected void fillSingletonRecords(SingletonRecords sr, IPyroObject obj) { }
	
	public void render(IFDSRecordRenderer props, IPyroObject ... objs) {
		render(props, Arrays.asList(objs));
	}
	
	@Override
	public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
		boolean recWritten = false;
		for (IPyroObject obj : objs) {
			// The flag is set without stopping the loop, so every object is still rendered after
			// the first one that writes a record.
			if (render(props, obj)) recWritten = true;
		}
		
		// This runs once per collection, after all objects, and also when the collection is empty.
		doneRendering(props);
		
		return recWritten;
	}	
	
	protected boolean render(IFDSRecordRenderer props, IPyroObject obj) {
		return false;
	}
	
	protected static void renderEvac(FDSRenderRecord rec, String evacKey, String meshIDKey, EvacProps evac) {
		// EVACUATION_FIREONLY maps to false and EVACUATION_EVACONLY to true. Any other value leaves
		// evacKey unset.
		switch (evac.evacuation) {
			case EvacProps.EVACUATION_FIREONLY:
				rec.setValue(evacKey, false);
				break;
				
			case EvacProps.EVACUATION_EVACONLY:
				rec.setValue(evacKey, true);
				break;
				
			/* Any other value sets nothing. */
		}
		
		// MESH_ID-style keys are only written when a mesh is assigned; a null mesh leaves the key
		// unset.
		if (evac.mesh != null) rec.setValue(meshIDKey, evac.mesh.getName());		
	}
	
	protected static void renderColor(FDSRenderRecord rec, boolean isVisible, Color c, String rgbKey, String colorKey, String transparencyKey) {
		// An invisible object gets only the INVISIBLE colour name; c, rgbKey and transparencyKey
		// are ignored in this branch.
		if (!isVisible) {
			rec.setValue(colorKey, "INVISIBLE");
		} else {
			if (c != null) {
				boolean colorWritten = false;
				
				// A named colour is preferred. The RGB triplet is the fallback, used when colorKey
				// is null or FDS5Colors has no name for c.
				if (colorKey != null) {
					String colorName = FDS5Colors.getName(c);
					if (colorName != null) {
						rec.setValue(colorKey, colorName, false);
						colorWritten = true;
					}
				}
						
				if (!colorWritten && rgbKey != null) {
					FDSArray<Integer> cval = new FDSArray<>(c.getRed(), c.getGreen(), c.getBlue());
					rec.setValue(rgbKey, cval, false);
				}
				
				if (transparencyKey != null) {
					// Alpha is scaled from 0..255 to 0..1, so alpha 255 gives 1.0 and alpha 51
					// gives 0.2.
					double alpha = ((double) c.getAlpha()) / 255.0;
					rec.setValue(transparencyKey, alpha, false);
				}
			}
		}
	}
	
	protected static void renderAABox(FDSRenderRecord rec, String xbKey, AABox box) {
		renderXB(rec, xbKey, box.getMin(), box.getMax());
	}
		
	protected static void renderAABox(FDSRenderRecord rec, String xbKey, UnitAABox box) {
		renderXB(rec, xbKey, box.getMin(), box.getMax());
	}	
	
	protected static void renderXB(FDSRenderRecord rec, String key, Point3d min, Point3d max) {
		// Values are interleaved per axis (min x, max x, min y, max y, min z, max z), not the
		// whole min point followed by the max point.
		FDSArray<UnitDouble> vals = new FDSArray<>(lv(min.x), lv(max.x),
				lv(min.y), lv(max.y),
				lv(min.z), lv(max.z));
		rec.setValue(key, vals);
	}
	
	private static UnitDouble lv(double v) {
		// Raw doubles are tagged with Geometry.LU, so both renderXB overloads emit unit-carrying
		// values.
		return new UnitDouble(v, Geometry.LU);
	}
	
	protected static void renderXB(FDSRenderRecord rec, String key, UnitPoint3D min, UnitPoint3D max) {
		FDSArray<UnitDouble> vals = new FDSArray<>(min.xu(), max.xu(),
				min.yu(), max.yu(),
				min.zu(), max.zu());
		rec.setValue(key, vals);
	}	
	
	protected static void renderTextureOrigin(FDSRenderRecord rec, String key, FDSObject obj, TexOrigin to) {
		UnitPoint3D loc = to.getWorld(obj);
		// The key is skipped when the world location equals TexOrigin.DEF_LOC; any other location
		// is written with force set to true.
		if (!loc.equals(TexOrigin.DEF_LOC)) renderLoc(rec, key, loc, true);		
	}	
	
	protected static void renderLoc(FDSRenderRecord rec, String key, UnitPoint3D p) {
		renderLoc(rec, key, p, true);
	}
	
	protected static void renderLoc(FDSRenderRecord rec, String key, UnitPoint3D p, boolean force) {
		FDSArray<UnitDouble> vals = new FDSArray<>(p.xu(), p.yu(), p.zu());
		rec.setValue(key, vals, force);
	}
	
	protected static void renderTVal(FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps,
			String baseRampName, 
			TimeBasedValue val, String valKey, String rampKey, String tauKey,
			boolean overrideIfDefault) {
		
		rec.setValue(valKey, val.val, overrideIfDefault);
		renderTimeFunc(rec, nameMap, ramps, baseRampName, val.func, rampKey, tauKey);
	}
	
	protected static void renderTimeFunc(FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps,
			String baseRampName,
			TimeFunction func, String rampKey, String tauKey) {
		
		// The function's type picks the key. TanH writes its value under tauKey, TSquared writes
		// its time negated under tauKey (100 s becomes -100 s), and any other function is treated
		// as a Custom ramp.
		if (func instanceof TimeFunction.TanH) {
			if (tauKey != null) rec.setValue(tauKey, func.val, false);
		} else if (func instanceof TimeFunction.TSquared) {
			UnitDouble time = ((TimeFunction.TSquared) func).val;
			rec.setValue(tauKey, time.negate(), false);
		} else {
			assert rampKey != null;
			assert func instanceof TimeFunction.Custom;
			
			Ramp r = (Ramp) func.val;
			
			// The ramp gets an ID from nameMap and is stored in ramps under that ID, and the
			// record refers to it only by that ID.
			String rName = RampRenderer.createID(nameMap, baseRampName, rampKey);
			ramps.put(rName, r);
			rec.setValue(rampKey, rName, false);
		}
	}
	
	protected static void renderAARectangle(FDSRenderRecord rec, String xbKey, AARectangle rect) {
		// The rectangle is written as its axis-aligned bounding box.
		AABox bb = rect.getBoundingBox(new AABox());
		renderAABox(rec, xbKey, bb);
	}
}
