/*
 * Static helpers that keep a geometry source registered with its domain's locator and proximity
 * tracker, compute its bounding boxes, and build display geometry. domainChanging moves a source's
 * registration from one domain to another, while changed marks it dirty in both trackers so they
 * recompute on their next update. The remaining methods measure bounds, test whether per-face
 * surfaces or colors are uniform, and turn display geometry into face outlines.
 */
package eltabex.domain;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.geom.Geometry;
import eltabex.geom.PrimProps;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.PolyLine;
import melvotra.units.UnitAABox;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class GeomUtil
{
    /*-------------------------------------------------------------------------*
     * utilities that help the conversion from thunderhead geom to pyro geom
     *-------------------------------------------------------------------------*/
    public static void domainChanging(IGeomSrc geom, PyroMod newDomain) {
        // Returning early when the domain is unchanged avoids a needless remove and re-add.
        if (geom.getDomain() == newDomain) return;
        
        // A null domain means the source is not attached, so only the non-null side gets
        // registered or unregistered.
        PyroMod oldDomain = geom.getDomain();
        if (oldDomain != null) {
            GeomLocator locator = oldDomain.getGeomLocator();
            locator.remove(geom);
            oldDomain.getGeomProx().remove(geom);
        }
        if (newDomain != null) {
            GeomLocator locator = newDomain.getGeomLocator();
            locator.add(geom);
            newDomain.getGeomProx().add(geom);
        }
    }
    
    public static void changed(IGeomSrc geom, Object ... changes) {
        PyroMod domain = geom.getDomain();
        // Changes are ignored while the source has no domain or its domain is not listening.
        if (domain == null || !domain.isListening()) return;

        // A call with no change arguments counts as a full change and marks the source dirty. It
        // is skipped only when every change is selection, visibility or appearance. For example,
        // changed(g, EVT_SEL) returns here, but changed(g, EVT_SEL, x) for any other x marks g
        // dirty.
        if ( changes.length > 0 && 
             changesExclusiveTo(changes, PyroMod.EVT_SEL,
                                         PyroMod.EVT_VISIBILITY_CHANGED,
                                         PyroMod.EVT_APPEARANCE) ) 
        {
            return;
        }
        
        domain.getGeomLocator().update(geom);
        domain.getGeomProx().update(geom);
    }
    
    /**
     * Returns true only if every element of allChanges appears in changes; an empty allChanges
     * gives true, which is why the caller checks the length first.
     */
    private static boolean changesExclusiveTo(Object[] allChanges, Object ... changes) {
        for (Object change : allChanges) {
            if (!contains(changes, change)) return false;
        }
        return true;
    }
    
    /**
     * Matching calls equals on each element of objs with key as the argument.
     */
    private static boolean contains(Object[] objs, Object key) {
        for (int i=0; i<objs.length; ++i) {
            if (objs[i].equals(key)) return true;
        }
        return false;
    }
    
    public static AABox getBounds(IGeom geomObj) {
        AABox bounds = new AABox();
        geomObj.getBoundingBox(bounds);
        return bounds;
    }
    
    /**
     * Reads the bounds of the source's underlying geometry into a new box.
     */
    public static AABox getBounds(IGeomSrc geomObj) { 
        AABox bounds = new AABox();
        geomObj.getGeom().getBoundingBox(bounds);
        return bounds;
    }
    
    public static UnitAABox getUnitBounds(IGeomSrc geomObj) {
        // Tags the plain bounds with the Geometry.LU unit.
        return new UnitAABox(getBounds(geomObj), Geometry.LU);
    }
    
    public static UnitAABox getUnitBounds(IGeom geomObj) {
        return new UnitAABox(getBounds(geomObj), Geometry.LU);
    }
    
    
    /*-------------------------------------------------------------------------*
     * the surface for all faces of a hole are uniform: these methods
     * operate on arrays of surfaces and/or colors to determine if there
     * is a single surface/color or not.
     *-------------------------------------------------------------------------*/
    public static boolean isUniform(Surface[] surfs) {
        // An empty array is never uniform; surfaces are compared by identity, while colors use
        // theUtil.equal.
        if (surfs.length == 0) return false;
        
        Surface base = surfs[0];
        for (int i=1; i<surfs.length; ++i) {
            if (surfs[i] != base) return false;
        }
        return true;
    }
    public static boolean isUniform(Color[] colors) {
        if (colors.length == 0) return false;
        
        Color base = colors[0];
        for (int i=1; i<colors.length; ++i) {
            if (!theUtil.equal(base, colors[i])) return false;
        }
        return true;
    }

    /*-------------------------------------------------------------------------*
     * methods dealing with shells
     *-------------------------------------------------------------------------*/
    public static IGeomSrc.DisplayGeom convertToOutline(IGeomSrc.DisplayGeom dispGeom) {
        // Each outline is paired with an Integer that selects its entry in dispGeom.props.
        List<Pair<PolyLine, Integer>> outlines = melvotra.geometry.objs.GeomUtil.getFaceOutlines(dispGeom.geom);
        
        List<IGeom> resultGeom = new ArrayList<IGeom>(outlines.size());
        List<PrimProps> resultProps = new ArrayList<PrimProps>(outlines.size());
        
        for (int i=0; i<outlines.size(); ++i) {
            Pair<PolyLine, Integer> pair = outlines.get(i);
            
            // A single props entry applies to every outline; otherwise the pair's index picks one,
            // so with six props and v2 = 3 the outline gets props[3].
            PrimProps props = (dispGeom.props).length==1 
                ? dispGeom.props[0] 
                : dispGeom.props[pair.v2];
                
            resultGeom.add((IGeom)pair.v1);
            resultProps.add(props);
        }
        
        // The props array stays parallel to the group's outlines by index.
        GeomGroup group = new GeomGroup(resultGeom);
        return new IGeomSrc.DisplayGeom(group, resultProps.toArray(new PrimProps[resultProps.size()]));
    }
}
