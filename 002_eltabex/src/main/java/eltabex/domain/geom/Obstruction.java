/*
 * Obstruction is a domain object: face-only geometry with surfaces, colors, a texture origin and
 * an optional bulk density, all of which it turns into display geometry and rasterization
 * properties. Surfaces are held either as one surface shared by every face or as one surface per
 * face, and getDisplayProps, FragGen and subtractHoles all index them with that same rule. When
 * hole cutting applies, nearby IHole geometry is subtracted from each flattened piece of the
 * obstruction with boolean operations, and the resulting polygons carry the props of the faces
 * they came from. Setters skip unchanged values and otherwise fire changedEvt. Surface replacement
 * runs as an undoable task that remembers which face slots it overwrote.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.ObstFragGenerator;
import eltabex.geom.Geometry;
import eltabex.geom.PrimProps;
import eltabex.util.LWArray;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.BooleanOp;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.IObjectFilter;
import melvotra.util.Pair;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Obstruction extends AFDSObject implements IObstruction {
    static final long serialVersionUID = 1L;

    private static final int DEF_FLAGS = 0x8000005C;

    private IGeom         d_geom;
    /**
     * Read back through getSurfaces, which builds a Surface[] on every call; its length is 1 (one
     * surface for all faces) or the face count, as setSurfaces asserts.
     */
    private Object        d_surfaces; // lightweight array of surfaces
    private TexOrigin     d_texOrigin;
    private UnitDouble    d_bulkDensity;

    /**
     Construct an obstruction with default flags.
     @param name description for the obst
     @param geom physical extents of the obstruction
     @param surfaces array of surfaces associated with the obstruction
     */
    public Obstruction(String name, IGeom geom, Surface[] surfaces)
    {
        super(name);
        // Geometry is optimized against the shared point pool on every assignment, here and in
        // setGeom.
        d_geom      = geom.optimize(Geometry.P3D_POOL);
        d_surfaces  = LWArray.newArray(surfaces);
        d_texOrigin = TexOrigin.defaultWorld();
        d_bulkDensity = null;
        // Options go through setOptions, so only bits inside ALL_OPTIONS end up set.
        setOptions(DEF_OPTIONS, true);
    }

    public Object clone()
    {
        Obstruction clone = (Obstruction)super.clone();
        Surface[]   surfs = getSurfaces();

        // The clone gets a surface container built from this object's surfaces instead of sharing
        // the field value with the original.
        clone.d_surfaces = LWArray.newArray(surfs);

        return(clone);
    }

    public UnitDouble getBulkDensity()
    {
        return(d_bulkDensity);
    }

    public void setBulkDensity(UnitDouble dens)
    {
        // A null density means none is set, which is the constructor's default; the change event
        // fires only when the value actually differs.
        if (theUtil.equal(dens, d_bulkDensity))
            return;

        d_bulkDensity = dens;
        changedEvt();
    }

    /**
     * Masking with ALL_OPTIONS keeps option calls from touching any other flag bits the superclass
     * stores in the same flag word.
     */
    private static int filterOptions(int options)
    {
        return(options & ALL_OPTIONS);
    }

    public void setOptions(int options, boolean set)
    {
        setFlags(filterOptions(options), set);
    }

    public boolean getOptions(int options)
    {
        return(testFlags(filterOptions(options)));
    }

    public int getSetOptions()
    {
        // The superclass returns every set flag, so the result is masked down to option bits only.
        return(filterOptions(super.getSetFlags()));
    }

    public TexOrigin getTextureOrigin()
    {
        return(d_texOrigin);
    }

    public void setTextureOrigin(TexOrigin origin)
    {
        if (d_texOrigin.equals(origin))
            return;

        d_texOrigin = origin;

        changedEvt();
    }

    public int getNumFaces()
    {
        return(LWArray.size(d_surfaces));
    }

    public IFDSObjProps getFragGenerator()
    {
        return(new FragGen());
    }

    /**
     * Adapter that hands each face's surface and color, and the thicken option, to the rasterizer.
     */
    private class FragGen implements IFDSObjProps {
        public FragGen()
        {}

        public IFragGenerator getFragGenerator()
        {
            return(new ObstFragGenerator(Obstruction.this));
        }

        public FaceProps getFace(int ix)
        {
            Surface[] surfs = Obstruction.this.getSurfaces();
            // With a single surface every face index maps to it; otherwise ix selects that face's
            // own surface.
            Surface   surf  = (surfs.length > 1) ? surfs[ix] : surfs[0];

            Color[]   cols  = Obstruction.this.getColors();
            Color     col   = (cols.length == 1) ? cols[0] : cols[ix];

            return(new FaceProps(surf, col));
        }

        public boolean thickenEnabled()
        {
            return(Obstruction.this.getOptions(OPTION_THICKEN));
        }
    }

    public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps)
    {
        IGeomSrc.DisplayGeom dispGeom = constructBaseGeom(drawProps);

        // Outline conversion runs after hole cutting, so outlines follow the cut shape.
        if (getOptions(OPTION_OUTLINE))
            dispGeom = GeomUtil.convertToOutline(dispGeom);

        return(dispGeom);
    }

    private IGeomSrc.DisplayGeom constructBaseGeom(IGeomSrc.DisplayProps drawProps)
    {
        PyroMod domain = getDomain();

        // holes are only cut when the option is set and the display properties allow it
        if ( (domain == null)
          || !getOptions(OPTION_PERMIT_HOLE)
          || ( drawProps != null
            && !drawProps.cutHoles))
            return(new IGeomSrc.DisplayGeom(d_geom, getDisplayProps()));

        // Candidate holes come only from the domain's proximity lookup; if nothing is near, the
        // uncut geometry is returned.
        Collection<? extends IGeomSrc> nearGeom = domain.getGeomProx().getNearObjs(this);
        if (nearGeom.isEmpty())
            return(new IGeomSrc.DisplayGeom(d_geom, getDisplayProps()));

        Map<PrimProps, Integer>  propToSurf   = new HashMap<PrimProps, Integer>();

        PrimProps[]   obstProps = getDisplayProps();
        List<IGeom>   obstGeoms = melvotra.geometry.objs.GeomUtil.flatten(d_geom);

        PrimProps   holeProps;

        // Hole faces reuse the obstruction's only prop when there is one; with per-face props they
        // instead get the domain's INERT surface, with null texture origin and color.
        if (obstProps.length == 1)
        {
            holeProps = obstProps[0];
        }
        else
        {
            Surface surf = domain.getSurfaceMgr().get("INERT");
            holeProps = new PrimProps(surf, null, null);
        }

        List<IGeom>   holeGeoms = new ArrayList<IGeom>(nearGeom.size());

        // Only IHole objects contribute; their geometry is flattened and appended to holeGeoms.
        for (IGeomSrc geom : nearGeom)
        {
            if (geom instanceof IHole)
                melvotra.geometry.objs.GeomUtil.flatten(geom.getGeom(), holeGeoms);
        }

        IGeomSrc.DisplayGeom dispGeom = subtractHoles(obstGeoms, obstProps, holeGeoms, holeProps);
        if (dispGeom == null)
            dispGeom = new IGeomSrc.DisplayGeom(d_geom, getDisplayProps());

        return(dispGeom);
    }

    /**
     * Walks groups recursively and converts each leaf into its own model. propOffset advances by
     * each child's face count, so every leaf indexes its own run of props. The pair's flag is true
     * for non-shell geometry.
     */
    private static void toModels(IGeom geom, Map<PrimProps,Integer> propToSurf,
                                 PrimProps[] props, int propOffset,
                                 List<Pair<Model,Boolean>> models)
    {
        if (geom instanceof GeomGroup)
        {
           GeomGroup             group    = (GeomGroup)geom;

            for (IGeom child : group.children)
            {
                toModels(child, propToSurf, props, propOffset, models);

                // Example: group children with 6 and 4 faces; the first starts at offset 0, the
                // second at offset 6.
                propOffset += child.getNumPrims(1);
            }

            return;
        }

        Model   model = toModel(geom, propToSurf, props, propOffset);

        models.add(new Pair<Model,Boolean>(model, !geom.isShell()));
     }

    /**
     * Adds each polygon as a face tagged with an integer id. Ids are handed out in order of first
     * appearance within the given map, so calls that share a map, as the obstruction and its holes
     * do, share one id space. Example: props A, B, A get ids 0, 1, 0.
     */
    private static Model toModel(IGeom geom, Map<PrimProps, Integer> propToSurf,
                                 PrimProps[] props, int propOffset)
    {
         Model model = new Model();

        List<IPolygon> polys = melvotra.geometry.objs.GeomUtil.explodeToType(geom, IPolygon.class);

        for (int i = 0; i < polys.size(); ++i)
        {
            IPolygon poly = polys.get(i);

            // Assumes explodeToType yields polygons in the same order as the faces that props are
            // indexed by.
            PrimProps prop  = (props.length == 1) ? props[0] : props[propOffset + i];
            Integer id = propToSurf.get(prop);

            if (id == null)
            {
                id = propToSurf.size();
                propToSurf.put(prop, id);
            }

            Point3d[]  polyPoints = melvotra.geometry.objs.GeomUtil.getVerts(poly);

            // The face plane is built from the polygon normal and its first vertex.
            model.addPolygonFace(id, new Plane3d(poly.getNormal(), polyPoints[0]), polyPoints);
        }

        return(model);
    }

    /**
     * Cuts each flattened piece separately, with propOffset tracking where that piece's per-face
     * props start. The result is one group plus one prop per output face.
     */
    private static IGeomSrc.DisplayGeom subtractHoles(List<IGeom>   obstGeoms,
                                                      PrimProps[]   obstProps,
                                                      List<IGeom>   holeGeoms,
                                                      PrimProps     holeProps)
    {
        List<PrimProps>  resultProps = new ArrayList<PrimProps>();
        List<IGeom>   resultGeoms = new ArrayList<IGeom>();

        int propOffset = 0;

        for (IGeom obstGeom : obstGeoms)
        {
            subtractHoles(obstGeom, holeGeoms, obstProps, propOffset, holeProps, resultGeoms, resultProps);

            propOffset += obstGeom.getNumPrims(1);
        }

        IGeom result = new GeomGroup(resultGeoms);

        return(new IGeomSrc.DisplayGeom(result, resultProps.toArray(new PrimProps[resultProps.size()])));
    }

    // result geom is formed from polygons.
    private static void subtractHoles(IGeom           obstGeom, List<IGeom> holeGeoms,
                                      PrimProps[]     obstProps,
                                      int             obstPropOffset,
                                      PrimProps       holeProps,
                                      List<IGeom>     resultGeoms,
                                      List<PrimProps> resultProps)
    {
        // Per-piece map; after the boolean ops, face group ids are turned back into props through
        // it.
        Map<PrimProps, Integer>  propToSurf   = new HashMap<PrimProps, Integer>();

        boolean modified = false;

        Model model = null;
        AABox obstbb = obstGeom.getBoundingBox(new AABox());

        for (IGeom holeGeom : holeGeoms)
        {
            // Holes whose bounding-box containment result is 2 are skipped without building any
            // model.
            int   containement = obstbb.contains(holeGeom.getBoundingBox(new AABox()));

            if (containement == 2)
                continue;

            // The obstruction model is built lazily, so a piece whose holes are all skipped is
            // never converted.
            if (model == null)
                model = toModel(obstGeom, propToSurf, obstProps, obstPropOffset);

            // Counted as solid only if it is not a shell and has at least four faces, the fewest a
            // closed polyhedron can have.
            boolean obstSolid = !obstGeom.isShell() && (model.getFaces().size() >= 4);

            Model holeModel   = toModel(holeGeom, propToSurf, new PrimProps[] { holeProps }, 0);

            boolean holeSolid = !holeGeom.isShell() && (holeModel.getFaces().size() >= 4);

            Model mod = BooleanOp.subtract(model,     obstSolid,
                                           holeModel, holeSolid);

            // Only a new, non-null model is accepted; the bounding box is refreshed so later holes
            // are tested against the cut result.
            if ((mod != model) && (mod != null))
            {
                model    = mod;
                obstbb   = model.getBoundingBox();
                modified  = true;
            }
        }

        if (modified)
        {
            assert model != null;

            // Inverts the map into an id-indexed array so each face's group id can look up its
            // props.
            PrimProps[] props = new PrimProps[propToSurf.size()];

            for (Map.Entry<PrimProps,Integer> entry : propToSurf.entrySet())
                props[entry.getValue()] = entry.getKey();

            for (Face face : model.getFaces())
            {
                List<Point3d> verts = new ArrayList<Point3d>();

                // Loops are appended one after another, each closed by repeating its first vertex.
                for (FaceLoop loop : face.edgeLoops)
                {
                    for (EdgeUse eu : loop.edges)
                        verts.add(eu.v1().loc);

                    if (!loop.edges.isEmpty())
                        verts.add(loop.edges.get(0).v1().loc);
                }

                // Faces that collect fewer than three points produce no polygon.
                if (verts.size() < 3)
                    continue;

                // Only the face's first group id decides its props.
                int      groupId = face.groups[0];

                PrimProps prop    = props[groupId];

                resultProps.add(prop);

                resultGeoms.add(melvotra.geometry.objs.GeomUtil.newPoly(verts.toArray(new Point3d[verts.size()])));
            }
        }
        else
        {
            // An uncut piece is kept as it is, and its props are expanded to one per face, whether
            // shared or taken from the offset.
            resultGeoms.add(obstGeom);

            int numFaces = obstGeom.getNumPrims(1);

            if (obstProps.length == 1)
            {
                for (int i = 0; i < numFaces; ++i)
                    resultProps.add(obstProps[0]);
            }
            else
            {
                for (int i = 0; i < numFaces; ++i)
                    resultProps.add(obstProps[i + obstPropOffset]);
            }
        }
    }

    public IGeom getGeom()
    {
        return(d_geom);
    }

    public void setGeom(IGeom geom)
    {
        if (d_geom == geom)
            return;

        // With assertions enabled, enforces the face-only requirement before the geometry is
        // optimized and stored.
        assert geom.getNumPrims(6) == 0 : "Geometry assigned to an obstruction should contain only faces.";

        d_geom = geom.optimize(Geometry.P3D_POOL);

        changedEvt();
    }

    public void setSurfaces(Surface[] surfaces)
    {
        // Keeps the rule that surfaces are either one shared entry or one per face of the current
        // geometry.
        assert (surfaces.length == 1) ||
               (surfaces.length == d_geom.getNumPrims(1));

        d_surfaces = LWArray.newArray(surfaces);

        changedEvt();
    }

    public Surface[] getSurfaces()
    {
        return(LWArray.toArray(d_surfaces, Surface.class));
    }

    /**
     * Returns a single prop when surfaces and colors each have one entry. Otherwise it returns the
     * larger count, repeating any length-1 array. Example: 1 surface and 6 colors give 6 props
     * that all use that surface.
     */
    public PrimProps[] getDisplayProps()
    {
        int  numFaces = d_geom.getNumPrims(1);

        Surface[] surfs = getSurfaces();
        Color[]   cols  = getColors();

        if ( surfs.length == 1
          && cols.length == 1)
            return(new PrimProps[] { new PrimProps(surfs[0], getTextureOrigin(), cols[0]) } );

        int       numProps = Math.max(surfs.length, cols.length);
        PrimProps[] props    = new PrimProps[numProps];

        for (int i = 0; i < numProps; ++i)
        {
            Surface surf = (surfs.length == 1) ? surfs[0] : surfs[i];
            Color   col  = (cols.length  == 1) ? cols [0] : cols [i];

            props[i] = new PrimProps(surf, getTextureOrigin(), col);
        }

        return(props);
    }

    /**
     * Shared filter that flags surfaces named OPEN or MIRROR; both the instance and static getters
     * return it.
     */
    private static final IObjectFilter<Surface> s_surfFilter
    = new IObjectFilter<Surface>() {
        public boolean shouldFilter(Surface surf)
        {
            return(surf.getName().equals("OPEN")
                || surf.getName().equals("MIRROR"));
        }
    };

    public IObjectFilter<Surface> getSurfFilter()
    {
        return(s_surfFilter);
    }

    /**
     Obtains a surface filter for obstruction instances.

     @return a Surface filter for obstruction instances
     */
    public static IObjectFilter<Surface> getSurfaceFilter()
    {
        return(s_surfFilter);
    }

    public boolean takeDepSnapshot(DepSnapshot deps)
    {
        boolean result = super.takeDepSnapshot(deps);

        Surface[] surfs = getSurfaces();

        // Records a dependency on every current surface; the result is true if either the
        // superclass or this add reports true.
        result |= deps.add(this, Arrays.asList(surfs));

        return(result);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T          old,
                                                                  Set<T>     objs)
    {
        // A surface may only be replaced by another Surface; other kinds of dependency are handled
        // by the superclass.
        if (old instanceof Surface)
            Util.removeAllNotOfType(objs, Surface.class, true);
        else
            super.removeInvalidReplacements(old, objs);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        if (!(old instanceof Surface))
            return(super.taskReplaceDep(old, replacement));

        // The task stores which indices held the old surface, so undo puts it back only in those
        // slots.
        return(new AUndoableTask() {
           private int[] d_ixes = null;
           public void undo()
           {
               setCurrentSurface((Surface)old);

               d_ixes = null;
           }

           public void run()
           {
               // Indices are found by identity on the first run; undo clears them, so the next run
               // scans again.
               if (d_ixes == null)
               {
                   ArrayList<Integer> ixes = new ArrayList<Integer>();
                   Surface[]          surfs = getSurfaces();

                   for (int i = 0; i < surfs.length; ++i)
                     if (surfs[i] == old)
                       ixes.add(i);

                   d_ixes = theUtil.toIntArray(ixes);
               }

               setCurrentSurface((Surface)replacement);
           }

           // Writes surf into each remembered slot of a copied array, then setSurfaces fires the
           // change event.
           private void setCurrentSurface(Surface surf)
           {
               Surface[] surfs    = getSurfaces();
               Surface[] newSurfs = surfs.clone();

               for (int i = 0; i < d_ixes.length; ++i)
                 newSurfs[d_ixes[i]] = surf;

               setSurfaces(newSurfs);
           }
        });
    }
}
