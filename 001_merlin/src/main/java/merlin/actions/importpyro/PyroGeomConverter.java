/*
 * Converts geometry read through the teltaria interfaces into Merlin scene objects. Grid sources
 * become boxes and are merged into one face model. Non-floor boundaries and open-vent faces are
 * removed, and each grid's remaining faces become triangle meshes. Other sources are walked as a
 * group tree and turned into boxes, polygons and meshes by toGeomObjs, which recurses through
 * composite and transformed geometry. One instance shares an identity cache of points across
 * calls, and a one-element int array carries a running color index through the recursion so each
 * primitive takes its color slot in order.
 */
package merlin.actions.importpyro;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4f;
import javax.vecmath.Tuple4f;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.geom.ConvexPoly;
import merlin.data.geom.FaceProp;
import merlin.data.geom.FilledShape;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.data.geom.ISolid2D;
import merlin.data.geom.Mesh;
import merlin.geom.GeomUtil;

import teltaria.IPyroGeom;
import teltaria.IPyroGeomSrc;
import teltaria.IPyroSurface;
import teltaria.PyroPoint3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.util.IObjectFilter;
import melvotra.util.Meta;

public class PyroGeomConverter
{
    /**
     * The map is keyed by object identity. The same PyroPoint3d object always maps to the same
     * Point3d, while two different objects with equal coordinates get separate Point3d instances.
     * Entries stay for the converter's lifetime.
     */
    private final Map<PyroPoint3d, Point3d> d_pointMap = new IdentityHashMap<PyroPoint3d, Point3d>();

    /**
     * Converts on the first lookup and caches the result, so later calls with the same source
     * point return the cached instance.
     */
    private Point3d getPoint(PyroPoint3d pt)
    {
        Point3d result = d_pointMap.get(pt);
        if(result == null)
        {
            result = convert(pt);
            d_pointMap.put(pt, result);
        }
        return result;
    }

    private Point3d[] getPoints(PyroPoint3d[] pts)
    {
        Point3d[] result = new Point3d[pts.length];
        for(int i=0; i < result.length; ++i)
        {
            result[i] = getPoint(pts[i]);
        }
        return result;
    }

    /**
     * The bounding box corners are converted directly, without going through the point cache.
     */
    private static AABox getBounds(IPyroGeom geom)
    {
        PyroPoint3d[] bb = geom.getBoundingBox();
        return new AABox(convert(bb[0]), convert(bb[1]));
    }

    private static Point3d convert(PyroPoint3d pt)
    {
        return new Point3d(pt.x, pt.y, pt.z);
    }

    /**
     * Of these codes, toGeomObjs converts 1 to 5; any other code reaches its default branch, which
     * only advances the color index.
     */
    public static int[] getSupportedPyroGeomTypes()
    {
        return new int[]{4, 1, 3, 7, 5, 6, 2};
    }

    /**
     * Position i in gridObjs must stay aligned with grids, because faces are later fetched with
     * Util.getGridFaces(model, i) and matched back to grids.get(i).
     */
    public List<ICompElement> convertGrids(List<IPyroGeomSrc> grids, List<IPyroGeomSrc> openVents, GeomMeta geomMeta)
    {
        List result = new ArrayList(grids.size());

        ArrayList gridObjs = new ArrayList(grids.size());
        for(Iterator iter = grids.iterator(); iter.hasNext();)
        {
            IPyroGeomSrc src = (IPyroGeomSrc)iter.next();
            IPyroGeom geom = src.getGeom();
            assert(geom.getType() == 4);
            PyroPoint3d[] corners = geom.getCorners();
            Point3d minPt = getPoint(corners[0]);
            Point3d maxPt = getPoint(corners[1]);
            gridObjs.add(new AABox(minPt, maxPt));
        }

        // The order of steps matters: the boxes are merged into one model, non-floor boundaries
        // are deleted, and then open-vent faces are cut from what remains.
        Model model = Util.mergeGrids(gridObjs);
        Util.deleteNonFloorBoundaries(model);
        subtractOpenVents(model, openVents);

        List results = new ArrayList(grids.size());

        for(int i=0; i < gridObjs.size(); ++i)
        {
            List faces = Util.getGridFaces(model, i);
            // A grid whose faces were all removed produces no composite.
            if(faces.isEmpty())
            {
                continue;
            }

            IPyroGeomSrc src = grids.get(i);
            Composite grid = new Composite(src.getName());

            Meta meta = getGridMeta(src, geomMeta);

            // iFace advances only for faces that triangulate, so mesh names stay consecutive even
            // when a face yields no triangulation.
            int iFace = 1;
            for(Iterator iterFaces = faces.iterator(); iterFaces.hasNext();)
            {
                Face face = (Face)iterFaces.next();
                Triangulation tri = face.triangulate(0);
                if(tri != null)
                {
                    Mesh mesh = new Mesh(tri.verts, tri.tris, Mesh.POLYTYPE_TRIANGLES);
                    mesh.setName(String.format(Intl.__("%s face %d"), src.getName(), Integer.valueOf(iFace++)));
                    mesh.setMeta(meta);
                    grid.add(mesh);
                }
            }
            // A grid whose faces all failed to triangulate is dropped rather than added empty.
            if(!grid.isEmpty())
            {
                results.add(grid);
            }
        }

        return results;
    }
   
    /**
     * Vent geometry is converted with a null GeomMeta, so no metadata is set. Only ISolid2D
     * results are added to the model, each tagged with face group Integer.MAX_VALUE. Every face in
     * that group is then deleted from the model.
     */
    private void subtractOpenVents(Model model, List<IPyroGeomSrc> openVents)
    {
        // Add the open vent objects to be specially "subtracted" from the model
        for(Iterator iterVents = openVents.iterator(); iterVents.hasNext();)
        {
            IPyroGeomSrc ventSrc = (IPyroGeomSrc)iterVents.next();
            for(Iterator iterGeoms = toGeomObjs(ventSrc, null).iterator(); iterGeoms.hasNext();)
            {
                IGeom geom = (IGeom)iterGeoms.next();
                if(geom instanceof ISolid2D)
                {
                    GeomUtil.addFaceToModel((ISolid2D)geom, model, Integer.MAX_VALUE);
                }
            }
        }

        // Now perform the subtraction of face group Integer.MAX_VALUE
        for(Iterator iterDelFaces = ((Collection)model.getGroup(Integer.MAX_VALUE, true, false, false).faces).iterator(); iterDelFaces.hasNext();)
        {
            Face face = (Face)iterDelFaces.next();
            model.deleteFace(face, true, true);
        }
    }

    private static Meta getGridMeta(IPyroGeomSrc src, GeomMeta geomMeta)
    {
        // The grid's appearance comes only from the first surface's color.
        IPyroSurface[] surfaces = src.getSurfaces();
        assert(surfaces != null && surfaces.length > 0);
        return geomMeta.get(true, surfaces[0].getColor());
    }

    /**
     * Flattens the source tree: group nodes are never returned themselves, their children are
     * searched recursively, and a leaf is kept when shouldFilter returns false.
     */
    public static List<IPyroGeomSrc> filterObjs(Collection<IPyroGeomSrc> pyroObjs, IObjectFilter<IPyroGeomSrc> filter)
    {
        List result = new ArrayList();
        filterObjs(pyroObjs, filter, result);
        return result;
    }

    private static void filterObjs(Collection<IPyroGeomSrc> pyroObjs, IObjectFilter<IPyroGeomSrc> filter, List<IPyroGeomSrc> result)
    {
        for(Iterator iter = pyroObjs.iterator(); iter.hasNext();)
        {
            IPyroGeomSrc src = (IPyroGeomSrc)iter.next();
            if(src.getType() == IPyroGeomSrc.TYPE_GROUP)
            {
                filterObjs(src.getChildren(), filter, result);
            }
            else if(!filter.shouldFilter(src))
            {
                result.add(src);
            }
        }
    }

    /**
     * Keeps only non-group sources of TYPE_MESH.
     */
    public static List<IPyroGeomSrc> getGrids(Collection<IPyroGeomSrc> pyroObjs)
    {
        return filterObjs(pyroObjs, new IObjectFilter<IPyroGeomSrc>()
        {
            public boolean shouldFilter(IPyroGeomSrc src)
            {
                return src.getType() != IPyroGeomSrc.TYPE_MESH;
            }
        });
    }

    /**
     * Keeps only sources that isOpenVent accepts.
     */
    public static List<IPyroGeomSrc> getOpenVents(Collection<IPyroGeomSrc> pyroObjs)
    {
        return filterObjs(pyroObjs, new IObjectFilter<IPyroGeomSrc>()
        {
            public boolean shouldFilter(IPyroGeomSrc src)
            {
                return !isOpenVent(src);
            }
        });
    }
    
    /**
     * Keeps only non-group sources of TYPE_OBSTRUCTION.
     */
    public static List<IPyroGeomSrc> getObstructions(Collection<IPyroGeomSrc> pyroObjs)
    {
        return filterObjs(pyroObjs, new IObjectFilter<IPyroGeomSrc>()
        {
            public boolean shouldFilter(IPyroGeomSrc src)
            {
                return src.getType() != IPyroGeomSrc.TYPE_OBSTRUCTION;
            }
        });
    }

    public static boolean isHole(IPyroGeomSrc src)
    {
        return src.getType() == IPyroGeomSrc.TYPE_HOLE;
    }

    /**
     * The check needs TYPE_VENT and a first surface named exactly "OPEN", compared case-sensitively.
     * A null or empty surface array yields false.
     */
    public static boolean isOpenVent(IPyroGeomSrc src)
    {
        if(src.getType() != IPyroGeomSrc.TYPE_VENT)
        {
            return false;
        }
        IPyroSurface[] surfaces = src.getSurfaces();
        if(surfaces == null || surfaces.length == 0)
        {
            return false;
        }
        String surfaceName = surfaces[0].getName();
        return surfaceName.equals(OPEN_NAME);
    }
    private static final String OPEN_NAME = "OPEN";

    /**
     * Mirrors the source group tree as nested GeomComposites. Only obstructions and vents that are
     * not open vents are converted; every other leaf type is skipped here. A source that yields
     * one object is added directly, and one that yields several is wrapped in a composite named
     * after the source.
     */
    public ICompElement convertObjects(String baseName, Collection<IPyroGeomSrc> pyroObjs, GeomMeta geomMeta)
    {
        GeomComposite compObj = new GeomComposite(baseName);
        for(Iterator iter = pyroObjs.iterator(); iter.hasNext();)
        {
            IPyroGeomSrc src = (IPyroGeomSrc)iter.next();
            if(src.getType() == IPyroGeomSrc.TYPE_GROUP)
            {
                compObj.add(convertObjects(src.getName(), src.getChildren(), geomMeta));
            }
            else if(src.getType() == IPyroGeomSrc.TYPE_OBSTRUCTION ||
                    (src.getType() == IPyroGeomSrc.TYPE_VENT && !isOpenVent(src)))
            {   
                List srcObjs = toGeomObjs(src, geomMeta);
                if(srcObjs.isEmpty())
                {
                    continue;
                }
                else if(srcObjs.size() == 1)
                {
                    compObj.add((ICompElement)srcObjs.get(0));
                }
                else
                {
                    GeomComposite srcComp = new GeomComposite(src.getName());
                    srcComp.addAll(srcObjs);
                    compObj.add(srcComp);
                }
            }
        }
        return compObj;
    }

    /**
     * Explicit colors win, then surface colors, then white. An index past the end clamps to the
     * last entry; for example, with three colors, index 5 reads colors[2]. If the chosen color
     * entry is null, the surfaces are consulted next.
     */
    private static Color getColor(Color[] colors, IPyroSurface[] surfaces, int index)
    {
        if(colors != null && colors.length > 0)
        {
            Color result = colors[Math.min(colors.length-1, index)];
            if(result != null)
            {
                return result;
            }
        }

        if(surfaces != null && surfaces.length > 0)
        {
            IPyroSurface surface = surfaces[Math.min(surfaces.length-1, index)];
            if(surface != null)
            {
                return surface.getColor();
            }
        }

        return Color.WHITE;
    }

    private static Meta getMeta(GeomMeta geomMeta, Color[] colors, IPyroSurface[] surfaces, int index)
    {
        return geomMeta.get(true, getColor(colors, surfaces, index));
    }

    /**
     * Color.getComponents fills red, green, blue and alpha as floats from 0 to 1.
     */
    private static Tuple4f toTuple(Color color)
    {
        float[] rgba = new float[4];
        color.getComponents(rgba);
        return new Point4f(rgba);
    }

    /**
     * A box takes six color slots, in order: min x, max x, min y, max y, min z and max z. The
     * counter moves by 6 even when geomMeta is null so later primitives keep their slots. Example:
     * a box starting at slot 2 uses slots 2 to 7, and the next primitive starts at 8.
     */
    private List<IGeom> convertAABox(IPyroGeom geom, Color[] colors, IPyroSurface[] surfaces, int[] currentColor, GeomMeta geomMeta)
    {
        PyroPoint3d[] corners = geom.getCorners();
        Point3d minPt = getPoint(corners[0]);
        Point3d maxPt = getPoint(corners[1]);
        merlin.data.geom.AABox result = new merlin.data.geom.AABox(minPt, maxPt);
        
        int i = currentColor[0];
        if(geomMeta != null)
        {
            Meta meta = geomMeta.getDefault();
            meta = meta.set(merlin.data.geom.AABox.COLOR_MINX, toTuple(getColor(colors, surfaces, i+0)));
            meta = meta.set(merlin.data.geom.AABox.COLOR_MAXX, toTuple(getColor(colors, surfaces, i+1)));
            meta = meta.set(merlin.data.geom.AABox.COLOR_MINY, toTuple(getColor(colors, surfaces, i+2)));
            meta = meta.set(merlin.data.geom.AABox.COLOR_MAXY, toTuple(getColor(colors, surfaces, i+3)));
            meta = meta.set(merlin.data.geom.AABox.COLOR_MINZ, toTuple(getColor(colors, surfaces, i+4)));
            meta = meta.set(merlin.data.geom.AABox.COLOR_MAXZ, toTuple(getColor(colors, surfaces, i+5)));
            result.setMeta(meta);
        }
        currentColor[0] += 6;
        return Arrays.asList(new IGeom[]{result});
    }

    private List<IGeom> convertPolygon(IPyroGeom geom, Color[] colors, IPyroSurface[] surfaces, int[] currentColor, GeomMeta geomMeta)
    {
        PyroPoint3d[][] _loops = geom.getLoops();
        // An empty or degenerate outer loop still uses up its one color slot so the primitives
        // after it keep their slots.
        if(_loops.length == 0)
        {
            ++currentColor[0];
            return Collections.EMPTY_LIST;
        }
        if(_loops[0].length < 3)
        {
            ++currentColor[0];
            return Collections.EMPTY_LIST;
        }

        Point3d[][] loops = new Point3d[_loops.length][];
        for(int i=0; i < _loops.length; ++i)
        {
            loops[i] = getPoints(_loops[i]);
        }

        ISolid2D result;
        
        // A single triangle, or a single quad that is convex within 1.0e-6, becomes a ConvexPoly.
        // Anything else, including any polygon with inner loops, becomes a FilledShape.
        if(loops.length == 1 && (loops[0].length == 3 ||
                (loops[0].length == 4 && Util3D.isConvex(1.0e-6, loops[0]))))
        {
            result = new ConvexPoly(loops[0]);
        }
        else
        {   // Create a FilledShape.
            Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(loops[0]));
            // When no plane can be derived from the outer loop, a fixed default plane is used so
            // that a shape is still built.
            if(plane == null)
            {
                plane = new Plane3d(0, 0, 1, 0);
            }
            Matrix4d worldToLocal = melvotra.geometry.Util.getWorldToLocalXform(plane);
            Path2D.Double path = ShapeUtil.toPolygon(worldToLocal, loops[0]);
            // Inner loops with fewer than three points are skipped. The rest are appended to the
            // same path, so the Area's fill follows the path's winding rule.
            for(int i=1; i < loops.length; ++i)
            {
                if(loops[i].length >= 3)
                {
                    path.append(ShapeUtil.toPolygon(worldToLocal, loops[i]), false);
                }
            }
            result = new FilledShape(new Area(path));
            ((FilledShape)result).setPlane(plane);
        }

        if(geomMeta != null)
        {
            result.setMeta(getMeta(geomMeta, colors, surfaces, currentColor[0]));
        }

        ++currentColor[0];
        return Arrays.asList(new IGeom[]{result});
    }

    /**
     * The base geometry is converted with the same name and shared color counter, then each result
     * is post-transformed by a copy of this node's transform.
     */
    private List<IGeom> convertTransformedGeom(String name, IPyroGeom geom, Color[] colors, IPyroSurface[] surfaces, int[] currentColor, GeomMeta geomMeta)
    {
        IPyroGeom baseGeom = geom.getBaseGeom();
        List geomList = toGeomObjs(name, baseGeom, colors, surfaces, currentColor, geomMeta);
        Matrix4d xform = new Matrix4d(geom.getTransform());
        for(Iterator iter = geomList.iterator(); iter.hasNext();)
        {
            ((IGeom)iter.next()).postXform(xform);
        }
        return geomList;
    }

    /**
     * Children are converted in order with the shared counter, so color slots are handed out
     * depth-first across the whole tree.
     */
    private List<IGeom> convertComposite(String name, IPyroGeom geom, Color[] colors, IPyroSurface[] surfaces, int[] currentColor, GeomMeta geomMeta)
    {
        List results = new ArrayList(geom.getChildren().size());
        for(Iterator iter = geom.getChildren().iterator(); iter.hasNext();)
        {
            IPyroGeom child = (IPyroGeom)iter.next();
            List subResults = toGeomObjs(name, child, colors, surfaces, currentColor, geomMeta);
            results.addAll(subResults);
        }
        return results;
    }

    /**
     * A null or empty array counts as all the same.
     */
    private static boolean areAllSame(Color[] colors)
    {
        if(colors == null || colors.length == 0)
        {
            return true;
        }
        Color first = colors[0];
        for(int i=1; i < colors.length; ++i)
        {
            if(!colors[i].equals(first))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Subtype 3 becomes triangles and subtype 4 becomes quads; any other subtype yields nothing
     * but still advances the counter by numPrims. Each primitive has its own color slot. Example:
     * numPrims 3, counter 4 and five colors give slots 4, 5 and 6, which clamp to colors[4] three
     * times, so all are the same and one shared meta is used.
     */
    private List<IGeom> convertMesh(IPyroGeom geom, Color[] colors, IPyroSurface[] surfaces, int[] currentColor, GeomMeta geomMeta)
    {
        int numPrims = geom.getNumPrims();
        Point3d[] verts = getPoints(geom.getVerts());
        int[] indices = geom.getIndices();

        int wallType;
        switch(geom.getSubType())
        {
            case 3:
                wallType = Mesh.POLYTYPE_TRIANGLES;
                break;
            case 4:
                wallType = Mesh.POLYTYPE_QUADS;
                break;
            default:
                currentColor[0] += numPrims;
                return Collections.EMPTY_LIST;
        }

        Mesh result = new Mesh(verts, indices, (byte)wallType);

        if(geomMeta != null)
        {
            if(numPrims == 1)
            {
                result.setMeta(getMeta(geomMeta, colors, surfaces, currentColor[0]));
            }
            else
            {
                Color[] primColors = new Color[numPrims];
                for(int i=0; i < primColors.length; ++i)
                {
                    primColors[i] = getColor(colors, surfaces, currentColor[0]+i);
                }
                if(areAllSame(primColors))
                {
                    result.setMeta(getMeta(geomMeta, colors, surfaces, currentColor[0]));
                }
                else
                {
                    // When the primitive colors differ, per-face FaceProps are stored on the first
                    // face set and the mesh gets the default meta.
                    FaceProp[] faceProps = new FaceProp[primColors.length];
                    for(int i=0; i < primColors.length; ++i)
                    {
                        faceProps[i] = new FaceProp(primColors[i]);
                    }
                    result.getFaceSets()[0].d_faceProps = faceProps;
                    result.setMeta(geomMeta.getDefault());
                }
            }
        }

        currentColor[0] += numPrims;
        return Arrays.asList(new IGeom[]{result});
    }

    /**
     * Dispatches on the geometry type code, and every object returned is given the source name and
     * made visible. Unknown types add nothing but still advance the counter by getNumPrims so that
     * later primitives keep their slots.
     */
    private List<IGeom> toGeomObjs(String name, IPyroGeom geom, Color[] colors, IPyroSurface[] surfaces, int[] currentColor, GeomMeta geomMeta)
    {
        List geomObjs = Collections.EMPTY_LIST;
        switch(geom.getType())
        {
            case 1:
                geomObjs = convertComposite(name, geom, colors, surfaces, currentColor, geomMeta);
                break;
            case 2:
                geomObjs = convertTransformedGeom(name, geom, colors, surfaces, currentColor, geomMeta);
                break;
            case 3:
                geomObjs = convertMesh(geom, colors, surfaces, currentColor, geomMeta);
                break;
            case 4:
                geomObjs = convertAABox(geom, colors, surfaces, currentColor, geomMeta);
                break;
            case 5:
                geomObjs = convertPolygon(geom, colors, surfaces, currentColor, geomMeta);
                break;
            default:
                currentColor[0] += geom.getNumPrims();
                break;
        }
        for(Iterator iter = geomObjs.iterator(); iter.hasNext();)
        {
            IGeom obj = (IGeom)iter.next();
            obj.setName(name);
            obj.setVisible(true);
        }
        return geomObjs;
    }

    /**
     * Each top-level source starts its color counter at zero.
     */
    private List<IGeom> toGeomObjs(IPyroGeomSrc src, GeomMeta geomMeta)
    {
        return toGeomObjs(src.getName(), src.getGeom(), src.getColors(), src.getSurfaces(), new int[]{0}, geomMeta);
    }
}
