package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;

import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.util.Pair;

/** Holds the rasterized geometry made from cutting a list of FDSObjects.
  */
public class FDSObjectRasterization {
    //==================================
    //  DATA
    //==================================

    /** A generator of fragments made from this cut face. */
    public final IFragGenerator fragGen;
    /** The list of FDSObjects that were cut to make this rasterization. */
    public final List<FDSObject> sources;
    /** The actual rasterized geometry. */
    public final Pair<IGeom,FaceProps[]>[] geoms;

    //==================================
    //  CONSTRUCTOR
    //==================================

    public FDSObjectRasterization(IFragGenerator f_fragGen,
                                  List<FDSObject> f_sources,
                                  Pair<IGeom,FaceProps[]>[] f_geoms) {
        fragGen = f_fragGen;
        sources = f_sources;
        // Each geometry is transformed by fragGen once, here. Later fragment calls use the stored
        // result.
        geoms = new Pair[f_geoms.length];
        for (int ii=0; ii<f_geoms.length; ii++) {
            IGeom g = f_geoms[ii].v1;
            IGeom g2 = f_fragGen.transformGeom(g);
            // If the transform returns the same object, the original pair is kept. Otherwise a new
            // pair holds the transformed geometry with the same face properties.
            geoms[ii] = (g==g2) ? f_geoms[ii] : new Pair(g2,f_geoms[ii].v2);
        }
    }

    /** Generates one or more fragment FDSObjects.
      * If \param f_asComposite is true, all geometry is combined into a single fragment.
      * If \param f_asComposite is false, a fragment is generated per geometry;
      * if there is exactly one, it is returned as is, otherwise they are
      * grouped into an FDSComposite named after the first source object.
      * This method returns null if generation results in no fragment objects.
      */
    public FDSObject getFrags(boolean f_asComposite) {
        if (!f_asComposite) {
            Collection<FDSObject> c = getFragsAsCollection();
            if (c.isEmpty()) return null;
            if (c.size()==1) return c.iterator().next();
            // This needs at least one source, because the composite is named after the first one.
            FDSComposite ans = new FDSComposite(sources.get(0).getName());
            // The returned task only takes effect when run.
            ans.taskAddAll(c).run();
            return ans;
        }
        else return getFragsAsComposite();
    }

    public Collection<FDSObject> getFragsAsCollection() {
        List<FDSObject> ans = new ArrayList<FDSObject>(geoms.length);
        for (Pair<IGeom,FaceProps[]> g : geoms) {
            FDSObject frag = fragGen.generateFrag(g.v1,g.v2);
            ans.add(frag);
        }
        // Fragments are renamed only when there are several, so a lone fragment keeps its
        // generated name. For example, "Wall" becomes "Wall [Segment]".
        if (ans.size()>1) {
            for (FDSObject obj : ans) {
                obj.taskSetName(String.format(
                    Intl.__("%s [Segment]"),obj.getName())).run();
            }
        }
        return ans;
    }

    public FDSObject getFragsAsComposite() { 
        // get prim count.
        int primct = 0;
        for (Pair<IGeom,FaceProps[]> g : geoms) { primct+=g.v1.getNumPrims(1); }
        // When no geometry has any faces, the result is null rather than an empty fragment.
        if (primct==0) return null;

        // split into separate lists
        List<IGeom> allGeom = new ArrayList<IGeom>(geoms.length);
        // This holds one FaceProps per face, counted by getNumPrims(1) over all geometries.
        FaceProps[] allProps = new FaceProps[primct];
        int faceix = 0;

        for (Pair<IGeom,FaceProps[]> g : geoms) {
            allGeom.add(g.v1);
            int nf = g.v1.getNumPrims(1);
            // A one-element props array applies to every face of its geometry. A longer array is
            // read per face and needs at least nf entries. For example, with 3 faces and props
            // [a], then 2 faces and props [b0,b1], allProps becomes [a,a,a,b0,b1].
            if (g.v2.length==1) {
                for (int ii=0; ii<nf; ii++) {
                    allProps[faceix++] = g.v2[0];
                }
            }
            else {
                for (int ii=0; ii<nf; ii++) {
                    allProps[faceix++] = g.v2[ii];
                }
            }
        }
        // A single geometry is passed through as is, without a group wrapper.
        IGeom groupGeom = allGeom.size()==1 ? allGeom.get(0) 
                                            : new GeomGroup(allGeom);

        // build composite
        return fragGen.generateFrag(groupGeom, allProps);
    }
}
