/*
 * Streams a geometry source's display form to a native scene object, and pushes selection and
 * visibility changes to it. writeNativeData fetches the current draw props and asks the source for
 * display geometry plus per-primitive props. It then writes the flags, a texture origin, primitive
 * counts and a sequence of typed primitive records ending in GT_END. writeGeom walks the geometry
 * recursively and threads a props index through the walk, so each primitive consumes its props
 * entry in order.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.geom.Geometry;
import eltabex.geom.PrimProps;
import eltabex.mv.PyroDrawProps;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.geometry.objs.Triangle;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.ISceneObject;

public class GeomDisplay extends ISceneObject implements IObjectDisplay<IGeomSrc>
{
    //view dispatches...
    private static final int method_setSelected = 0;
    private static final int method_setVisible = 1;
    /**
     * Record type codes written into the native stream; GT_END ends the primitive sequence, and
     * GT_LINESEG is written only as a mesh's primitive type.
     */
    private static final int GT_END = 0;
    private static final int GT_POINT = 1;
    private static final int GT_LINE_STRIP = 2;
    private static final int GT_LINESEG = 3;
    private static final int GT_TRIANGLE = 4;
    private static final int GT_QUAD = 5;
    private static final int GT_POLYGON = 6;
    private static final int GT_MESH = 7;
    /**
     * The source's display geometry is fetched again on every write, so a change to the source
     * needs only update() to mark this object dirty.
     */
    private final IGeomSrc d_geom;
    private boolean d_visible = true;
    private boolean d_selected = false;

    public GeomDisplay(IGeomSrc geom, boolean visible, boolean selected)
    {
        d_geom = geom;
        d_visible = visible;
        d_selected = selected;
        // Called last, so the source and both flags are assigned before the native peer is
        // registered.
        nativeConstructed(GeomDisplay.class);
    }

    /**
     * Stream order is fixed: visible, selected, the three-float texture origin, a four-int count
     * header, the primitive records, then GT_END.
     */
    public void writeNativeData(final INativeStream writer)
    {
        writer.writeBoolean(d_visible);
        writer.writeBoolean(d_selected);

        // Display geometry depends on the model view's current draw props, so each rewrite
        // reflects the draw settings in force at that moment.
        PyroDrawProps drawProps = EltaBex.getApp().getModelView().getCurrentDrawProps();
        IGeomSrc.DisplayProps dispProps = drawProps.toDisplayProps();
        IGeomSrc.DisplayGeom dg = d_geom.getDisplayGeom(dispProps);
        IGeom geom = dg.geom;
        PrimProps[] props = dg.props;

        // The texture origin is resolved against the source's own geometry when it has one, else
        // against the display geometry. With no props, or no origin on the first props entry, the
        // world origin is written.
        IGeom texOriginSrc = d_geom.getGeom() != null ? d_geom.getGeom() : geom;
        Point3d texOrigin = props.length > 0 && props[0].d_texOrigin != null ?
                props[0].d_texOrigin.getWorld(texOriginSrc).getValue(Geometry.LU) :
                GeomConstants.PNT3D_ORIGIN;

        writer.writeFloats(new float[]{ (float) texOrigin.x,
                                        (float) texOrigin.y,
                                        (float) texOrigin.z });


        // A null display geometry still writes the header, as four zeros, followed directly by the
        // GT_END marker.
        if (geom == null)
            writer.writeInts(new int[]{ 0, 0, 0, 0 });
        else
        {
            final int numFaces = geom.getNumPrims(1);
            final int numLines = geom.getNumPrims(2);
            final int numPoints = geom.getNumPrims(4);
            // props holds either one entry shared by every primitive, or one per face, line and
            // point; for example, 2 faces and 3 lines need either 1 or 5 entries.
            assert props.length == 1 ||
                   props.length == numFaces + numLines + numPoints;
            writer.writeInts(new int[]{ numFaces, numFaces, numLines, numPoints });
            
            // face culling is only turned on for AABoxGeom
            writeGeom(writer, geom, props, 0, false);
        }

        writer.writeInt(GT_END);
    }

    private int writeGeom(INativeStream writer,
                           IGeom geom,
                           PrimProps[] props,
                           int propsix,
                           boolean cullface)
    {
        // Branches are tested in order and the first match wins, so a PolyLine that is not
        // continuous falls past its branch to the later checks. Returns the props index after this
        // geometry, so a caller writing several sub-geometries keeps consuming entries in
        // sequence.
        if (geom instanceof Point)
            writePoint(writer, (Point) geom, nextProps(props, propsix++));
        else if (geom instanceof LineSeg)
            writeLineSeg(writer, (LineSeg) geom, nextProps(props, propsix++));
        else if (geom instanceof PolyLine && ((PolyLine) geom).continuous)
            writeContinuousPolyLine(writer,
                                    (PolyLine) geom,
                                    nextProps(props, propsix++));
        else if (geom instanceof Triangle)
        {
            writeTriangle(writer,
                           (Triangle) geom,
                           nextProps(props, propsix++),
                           cullface);
        }
        else if (geom instanceof Quad)
        {
            writeQuad(writer,
                       (Quad) geom,
                       nextProps(props, propsix++),
                       cullface);
        }
        else if (geom instanceof IPolygon)
        {
            writePolygon(writer,
                          (IPolygon) geom,
                          nextProps(props, propsix++),
                          cullface);
        }
        else if (geom instanceof Mesh)
            propsix = writeMesh(writer, (Mesh) geom, props, propsix, cullface);
        else if (geom.canExplode())
        {
            // Once set for an axis-aligned box, cullface is passed down the recursion, so it stays
            // true for every primitive nested under that box.
            if (isAABox(geom))
                cullface = true;
            Collection<IGeom> subGeom = geom.explode(new ArrayList<IGeom>(), null, propsix);
            for (IGeom sg : subGeom)
                propsix = writeGeom(writer, sg, props, propsix, cullface);
        }
        else
        {
            //no direct visual representation: skip past its props
            propsix += geom.getNumPrims(7);
        }
        return propsix;
    }

    /**
     * Looks through any number of TransformedGeom wrappers, so a transformed box still turns on
     * face culling.
     */
    private static boolean isAABox(IGeom geom)
    {
        if (geom instanceof AABoxGeom)
            return true;
        if (geom instanceof TransformedGeom)
            return isAABox(((TransformedGeom) geom).geom);
        return false;
    }

    /**
     * With a single entry, every primitive shares props[0] and propsix is ignored; otherwise
     * propsix must lie within the array.
     */
    private PrimProps nextProps(PrimProps[] props, int propsix)
    {
        if (props.length == 1)
            return props[0];
        return props[propsix];
    }

    private void writePoint(INativeStream writer, Point point, PrimProps meta)
    {
        beginGeom(writer, point, GT_POINT, meta, false);
        write(writer, point.loc);
    }

    private void writeLineSeg(INativeStream writer, LineSeg line, PrimProps meta)
    {
        // A segment is sent as a two-vertex line strip and shares the strip layout: type,
        // material, count, points.
        beginGeom(writer, line, GT_LINE_STRIP, meta, false);
        writer.writeInt(2);
        write(writer, line.p1, line.p2);
    }

    private void writeContinuousPolyLine(INativeStream writer,
                                          PolyLine pl,
                                          PrimProps meta)
    {
        assert pl.continuous;
        beginGeom(writer, pl, GT_LINE_STRIP, meta, false);
        writer.writeInt(pl.verts.length);
        write(writer, pl.verts);
    }

    private void writeTriangle(INativeStream writer,
                                Triangle tri,
                                PrimProps meta,
                                boolean cullface)
    {
        // Triangles and quads have a fixed vertex count, so no count is written before their
        // points, unlike strips and polygons.
        beginGeom(writer, tri, GT_TRIANGLE, meta, cullface);
        write(writer, tri.p1, tri.p2, tri.p3);
    }

    private void writeQuad(INativeStream writer,
                            Quad quad,
                            PrimProps meta,
                            boolean cullface)
    {
        beginGeom(writer, quad, GT_QUAD, meta, cullface);
        write(writer, quad.p1, quad.p2, quad.p3, quad.p4);
    }
    
    private void writePolygon(INativeStream writer,
                               IPolygon poly,
                               PrimProps meta,
                               boolean cullface)
    {
        beginGeom(writer, poly, GT_POLYGON, meta, cullface);
        // The vertex count comes first because polygons vary in size.
        writer.writeInt(poly.getNumPoints());
        for (int m = 0; m < poly.getNumPoints(); m++)
        {
            final Point3d p = poly.getPoint(m);
            write(writer, p);
        }
    }

    /**
     * A mesh writes GT_MESH and its primitive code itself instead of calling beginGeom. These are
     * followed by a material count, the materials, the vertices and an index array. Returns propix
     * advanced by the materials consumed; it is unchanged when one shared material is used.
     */
    private int writeMesh(INativeStream writer,
                           Mesh mesh,
                           PrimProps[] meta,
                           int propix,
                           boolean cullface)
    {
        writer.writeInt(GT_MESH);
        //mesh primitive type -> native primitive code
        switch (mesh.primtype)
        {
        case Mesh.PT_POINTS:
            writer.writeInt(GT_POINT);
            break;
        case Mesh.PT_LINESEGS:
            writer.writeInt(GT_LINESEG);
            break;
        case Mesh.PT_TRIANGLES:
            writer.writeInt(GT_TRIANGLE);
            break;
        case Mesh.PT_QUADS:
            writer.writeInt(GT_QUAD);
            break;
        default:
            assert false;
        }

        // For example, if getNumPrims(7) reports 10 and props are per primitive, 10 material
        // blocks are taken from meta[propix] onward; with one shared entry, a single block comes
        // from meta[0].
        int numMeta = meta.length == 1 ? 1 : mesh.getNumPrims(7);
        writer.writeInt(numMeta);
        //either one material per primitive or a single shared one
        if (meta.length != 1)
        {
            for (int m = 0; m < numMeta; m++)
                writeMeta(writer, meta[propix++], cullface);
        }
        else
            writeMeta(writer, meta[0], cullface);

        final Point3d[] vertices = mesh.vertices;
        writer.writeInt(vertices.length);
        write(writer, vertices);

        int[] ixes = mesh.indices;
        writer.writeInt(ixes.length);
        writer.writeInts(ixes);

        return propix;
    }

    private void beginGeom(INativeStream writer,
                            IGeom geom,
                            int type,
                            PrimProps meta,
                            boolean cullface)
    {
        writer.writeInt(type);
        writeMeta(writer, meta, cullface);
    }

    /**
     * Material block layout: the surface's display object (null when the props have no surface),
     * then a has-color flag. Four color components follow only when a color is set, then line
     * width and point size, then the cull flag.
     */
    private void writeMeta(INativeStream writer, PrimProps props, boolean cullface)
    {
        SurfaceDisplayManager surfMgr =
                EltaBex.getApp().get3DView().getDisplayManager().d_materialDispMan;
        final Surface primSurf = props.d_surf;
        SurfaceDisplay md = primSurf != null ? surfMgr.getDisplay(primSurf) : null;
        writer.write(md);
        final Color primColor = props.d_color;
        writer.writeBoolean(primColor != null);
        if (primColor != null)
            writer.writeFloats(primColor.getComponents(new float[4]));
        writer.writeFloats(new float[] { props.d_lineWidth, props.d_pointSize });
        writer.writeBoolean(cullface);
    }

    private void write(INativeStream writer, Color color)
    {
        float[] comps = new float[4];
        color.getComponents(comps);
        writer.writeFloats(new float[]{ comps[0], comps[1], comps[2], comps[3] });
    }

    private void write(INativeStream writer, Point3d... points)
    {
        for (Point3d t : points)
            write(writer, t);
    }

    /**
     * Coordinates are narrowed from double to float for the stream.
     */
    private void write(INativeStream writer, Point3d t)
    {
        writer.writeFloats(new float[]{(float) t.x, (float) t.y, (float) t.z });
    }

    public Class resolveNativeClass()
    {
        return GeomDisplay.class;
    }

    public IGeomSrc getObject()
    {
        return d_geom;
    }

    public Object getSelectionObject()
    {
        return d_geom;
    }

    /**
     * Stores the flag and at once invokes the native setVisible method, without a full data
     * rewrite.
     */
    public void setVisible(boolean visible)
    {
        d_visible = visible;
        Native.manager.execMethod(GeomDisplay.class, this, method_setVisible, new Object[]{ visible });
    }

    public void setSelected(boolean selected)
    {
        d_selected = selected;
        Native.manager.execMethod(GeomDisplay.class, this, method_setSelected, new Object[]{ selected });
    }

    public boolean isVisible()
    {
        return d_visible;
    }

    public boolean isSelected()
    {
        return d_selected;
    }

    /**
     * Only records the flag; the native object sees it on the next writeNativeData, after update()
     * marks it dirty, which is how GeomDisplayMgr.updateDisplay uses it.
     */
    public void updateVisibility(boolean visible)
    {
        d_visible = visible;
    }

    public void updateSelection(boolean selected)
    {
        d_selected = selected;
    }

    /**
     * Marks the native object dirty, so all data is rewritten and display geometry and draw props
     * are fetched again.
     */
    public void update()
    {
        markNativeDirty();
    }
}
