/*
 * Renders a Grid through a native renderable: its bounds and grid-line positions, a triangulated
 * surface and boundary edges, plus visibility flags, colors and the active camera. setData turns
 * faces and edges into a shared vertex array with triangle and line index arrays. Most setters
 * store a value and mark the object dirty so that writeNativeData resends everything, while
 * setVisible and setSelected call native methods directly.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.geom.Util;
import eltabex.mv.PyroDrawProps;

import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.gui.Application;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.util.theUtil;

public class GridDisplay extends IRenderable implements IObjectDisplay<Grid>
{
    //view dispatches...
    private static final int method_setSelected = 0;
    private static final int method_setVisible = 1;
	//shared empty arrays for when there is no data
    private static final Point3d[] s_emptyP3dArr = new Point3d[0];
    private static final int[] s_emptyIntArr = new int[0];
	
    private final Grid d_grid;
    /**
     * Written first in every data stream; only the constructor assigns it.
     */
    private PyroDrawProps d_drawProps;
    private SurfaceDisplay d_boundaryDisp;
    private boolean d_outlineVis;
    private boolean d_meshVis;
    /**
     * Not set by the constructor, so the boundary starts hidden while the mesh and outline start
     * visible.
     */
    private boolean d_boundaryVis;
    /**
     * Fallback colors from the color manager, used only when the grid has no color of its own.
     */
    private Color d_outlineColor;
    private Color d_meshColor;
    private Camera d_activeCamera;
    private boolean d_selected = false;

    /**
     * Built by setData: the vertices, triangle indices into d_verts, and boundary edge indices in
     * pairs.
     */
    private Point3d[] d_verts;
    private int[] d_tris;
    private int[] d_boundaryLines;

    public GridDisplay(Grid g,
                        SurfaceDisplay boundaryDisp,
                        PyroDrawProps drawProps)
    {
        d_grid = g;
        d_boundaryDisp = boundaryDisp;
        d_meshVis = true;
        d_outlineVis = true;
        // Empty arrays rather than null let writeNativeData write zero counts before any setData
        // call.
        d_verts = s_emptyP3dArr;
        d_tris = d_boundaryLines = s_emptyIntArr;
        d_drawProps = drawProps;
        // Colors are loaded before nativeConstructed, so the fallback colors are non-null from the
        // start.
        updateColors();
        nativeConstructed(GridDisplay.class);
    }

    public void writeNativeData(final INativeStream writer)
    {
        // Stream order: draw props, selection, min and max bounds as doubles, and the x, y and z
        // line positions, each preceded by its count. Then come the boundary display, the float
        // vertices, the triangle and boundary indices with their counts, three visibility flags,
        // two colors and the camera.
        writer.write(d_drawProps);
        writer.writeBoolean(d_selected);

        final Unit lu = Geometry.LU;

        Point3d min = d_grid.getMinPoint().getPoint3dValue(lu);
        Point3d max = d_grid.getMaxPoint().getPoint3dValue(lu);

        writer.writeDoubles(new double[]{ min.x, min.y, min.z });
        writer.writeDoubles(new double[]{ max.x, max.y, max.z });
        
        double[] xlines = Util.convertArray(d_grid.getXLinePositions(), lu);
        double[] ylines = Util.convertArray(d_grid.getYLinePositions(), lu);
        double[] zlines = Util.convertArray(d_grid.getZLinePositions(), lu);

        writer.writeInt(xlines.length);
        writer.writeDoubles(xlines);
        writer.writeInt(ylines.length);
        writer.writeDoubles(ylines);
        writer.writeInt(zlines.length);
        writer.writeDoubles(zlines);

        writer.write(d_boundaryDisp);
        
        writer.writeInt(d_verts.length);
        for (int m = 0; m < d_verts.length; m++)
            writeAsP3f(writer, d_verts[m]);
        writer.writeInt(d_tris.length);
        writer.writeInts(d_tris);
        writer.writeInt(d_boundaryLines.length);
        writer.writeInts(d_boundaryLines);

        // Flag order here is boundary, outline, mesh, which differs from both setVisible's
        // argument order and getVisibility's result order.
        writer.writeBooleans(new boolean[]{ d_boundaryVis,
                                            d_outlineVis,
                                            d_meshVis });

        Color gridColor = d_grid.getColor();
        // A grid color, when present, overrides both the outline and the mesh color.
        Color outlineColor = gridColor != null ? gridColor : d_outlineColor;
        Color meshColor = gridColor != null ? gridColor : d_meshColor;
        
        writer.writeFloats(outlineColor.getComponents(new float[4]));
        writer.writeFloats(meshColor.getComponents(new float[4]));

        writer.write(d_activeCamera);
    }

    private static void writeAsP3f(INativeStream stream, Point3d p)
    {
        stream.writeFloats(new float[]{ (float) p.x, (float) p.y, (float) p.z });
    }

    public Class resolveNativeClass()
    {
        return GridDisplay.class;
    }

    public void update()
    {
        markNativeDirty();
    }

    public void updateColors()
    {
        EltaBexColors colors =
                ((EltaBex) Application.getApp()).getColorManager();
        d_outlineColor = colors.getColor(EltaBexColors.BOUNDARY_LINE_COLOR);
        d_meshColor = colors.getColor(EltaBexColors.SNAP_TO_GRID_COLOR);
        markNativeDirty();
    }

    /**
     * Replaces all geometry: the arrays are reset first, so input that yields no vertices or no
     * indices leaves empty arrays and clears what was drawn.
     */
    public void setData(Collection<Face> faces,
                         Collection<Edge> boundaryEdges)
    {
        d_verts = s_emptyP3dArr;
        d_tris = d_boundaryLines = s_emptyIntArr;

        // The same map is passed to triangulate and the edge loop, so a point met in both can
        // share one index. Point3d compares by coordinates, so equal points from different faces
        // or edges merge.
        Map<Point3d, Integer> pointIxMap = new LinkedHashMap<Point3d, Integer>();

        if (!faces.isEmpty() || !boundaryEdges.isEmpty())
        {
            List<Integer> resultTris = new ArrayList<Integer>();
            for (Face face : faces)
                face.triangulate(0.0, pointIxMap, resultTris);
            
            ArrayList<Integer> resultEdges = new ArrayList<Integer>(boundaryEdges.size());
            for (Edge edge : boundaryEdges)
            {
                // Example with no faces and edges A-B and B-C: A gets index 0, B 1 and C 2, giving
                // d_verts [A, B, C] and boundary lines [0, 1, 1, 2].
                Integer i1 = getIx(pointIxMap, edge.v1.loc);
                Integer i2 = getIx(pointIxMap, edge.v2.loc);
                resultEdges.add(i1);
                resultEdges.add(i2);
            }
            
            if (!pointIxMap.isEmpty() && (!resultTris.isEmpty() || !resultEdges.isEmpty()))
            {
                d_verts = pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]);
                d_tris = theUtil.toIntArray(resultTris);
                d_boundaryLines = theUtil.toIntArray(resultEdges);
            }
        }
        
        markNativeDirty();
    }
    
    /**
     * A new point takes the current map size as its index, so indices run 0, 1, 2 in insertion
     * order and match the LinkedHashMap keySet order used to build d_verts.
     */
    private static Integer getIx(Map<Point3d, Integer> map, Point3d p)
    {
        Integer ix = map.get(p);
        if (ix == null)
        {
            ix = map.size();
            map.put(p, ix);
        }
        return ix;
    }
    
    public void updateActiveCamera(Camera c)
    {
        d_activeCamera = c;
        markNativeDirty();
    }

    public void updateOutlineVisible(boolean vis)
    {
        d_outlineVis = vis;
        markNativeDirty();
    }

    public void updateMeshVisible(boolean vis)
    {
        d_meshVis = vis;
        markNativeDirty();
    }

    public void updateBoundaryVisible(boolean vis)
    {
        d_boundaryVis = vis;
        markNativeDirty();
    }

    public void updateSelected(boolean selected)
    {
        d_selected = selected;
        markNativeDirty();
    }

    /**
     * Order is mesh, boundary, outline.
     */
    public boolean[] getVisibility()
    {
        return new boolean[]{d_meshVis,
                             d_boundaryVis,
                             d_outlineVis };
    }

    /**
     * Stores all three flags and passes them to the native setVisible in outline, boundary, mesh
     * order, without marking the object dirty.
     */
    public void setVisible(boolean outline,
                            boolean boundary,
                            boolean mesh)
    {
        d_outlineVis = outline;
        d_meshVis = mesh;
        d_boundaryVis = boundary;
        Native.manager.execMethod(GridDisplay.class,
                                   this,
                                   method_setVisible,
                                   new Object[]{d_outlineVis,
                                                d_boundaryVis,
                                                d_meshVis });
    }

    /**
     * Unlike updateSelected, which marks the object dirty for a full rewrite, this sends only the
     * flag through a native call.
     */
    public void setSelected(boolean selected)
    {
        d_selected = selected;
        Native.manager.execMethod(GridDisplay.class,
                                   this,
                                   method_setSelected,
                                   new Object[]{ d_selected });
    }

    public void updateBoundarySurface(SurfaceDisplay display)
    {
        d_boundaryDisp = display;
        markNativeDirty();
    }

    public Grid getObject()
    {
        return d_grid;
    }

    public Object getSelectionObject()
    {
        return d_grid;
    }
}
