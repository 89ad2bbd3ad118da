package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Tuple3d;

import melvotra.io.nativexfer.INativeStream;

/**
 * Draws points, lines and triangles collected between resetData and finalizeData. A primitive
 * added without a color takes the actor's vertex, edge or face color at the time it is written.
 * <p>
 * Data: visible, line width and point size (doubles), stipple pattern, then the points, the lines
 * and the triangles, each as a count followed per primitive by its corner coordinates (doubles)
 * and its RGBA color (floats).
 */
public class GenericActor extends IRenderable
{
    private static class Prim
    {
        final double[] d_coords;
        final Color d_color;

        Prim(Color color, Tuple3d... corners)
        {
            d_color = color;
            d_coords = new double[3 * corners.length];
            for (int i = 0; i < corners.length; i++)
            {
                d_coords[3 * i] = corners[i].x;
                d_coords[3 * i + 1] = corners[i].y;
                d_coords[3 * i + 2] = corners[i].z;
            }
        }
    }

    private final List<Prim> d_points = new ArrayList<Prim>();
    private final List<Prim> d_lines = new ArrayList<Prim>();
    private final List<Prim> d_triangles = new ArrayList<Prim>();
    private Color d_vertexColor = Color.BLACK;
    private Color d_edgeColor = Color.BLACK;
    private Color d_faceColor = Color.BLACK;
    private double d_lineWidth = 1;
    private double d_pointSize = 1;
    private int d_stipplePattern = 0xffff;
    private boolean d_visible = true;

    public GenericActor()
    {
        nativeConstructed(GenericActor.class);
    }

    public Class resolveNativeClass()
    {
        return GenericActor.class;
    }

    public void writeNativeData(INativeStream writer)
    {
        writer.writeBoolean(d_visible);
        writer.writeDoubles(d_lineWidth, d_pointSize);
        writer.writeInt(d_stipplePattern);
        write(writer, d_points, d_vertexColor);
        write(writer, d_lines, d_edgeColor);
        write(writer, d_triangles, d_faceColor);
    }

    private static void write(INativeStream writer, List<Prim> prims, Color defaultColor)
    {
        writer.writeInt(prims.size());
        for (Prim p : prims)
        {
            writer.writeDoubles(p.d_coords);
            writer.writeFloats((p.d_color != null ? p.d_color : defaultColor).getComponents(new float[4]));
        }
    }

    public void resetData()
    {
        d_points.clear();
        d_lines.clear();
        d_triangles.clear();
    }

    /**
     * Sends what was added since resetData.
     */
    public void finalizeData()
    {
        markNativeDirty();
    }

    public void addPoint(Tuple3d p)
    {
        addPoint(p, null);
    }

    public void addPoint(Tuple3d p, Color color)
    {
        d_points.add(new Prim(color, p));
    }

    public void addLine(Tuple3d p1, Tuple3d p2)
    {
        addLine(p1, p2, null);
    }

    public void addLine(Tuple3d p1, Tuple3d p2, Color color)
    {
        d_lines.add(new Prim(color, p1, p2));
    }

    public void addTriangle(Tuple3d p1, Tuple3d p2, Tuple3d p3)
    {
        d_triangles.add(new Prim(null, p1, p2, p3));
    }

    /**
     * Vertex, edge and face color at once.
     */
    public void setColor(Color color)
    {
        d_vertexColor = color;
        d_edgeColor = color;
        d_faceColor = color;
        markNativeDirty();
    }

    public void setVertexColor(Color color)
    {
        d_vertexColor = color;
        markNativeDirty();
    }

    public void setEdgeColor(Color color)
    {
        d_edgeColor = color;
        markNativeDirty();
    }

    public void setFaceColor(Color color)
    {
        d_faceColor = color;
        markNativeDirty();
    }

    public void setLineWidth(double width)
    {
        d_lineWidth = width;
        markNativeDirty();
    }

    public void setPointSize(double size)
    {
        d_pointSize = size;
        markNativeDirty();
    }

    /**
     * 16-bit pattern as in glLineStipple; 0xffff draws solid lines.
     */
    public void setLineStipplePattern(int pattern)
    {
        d_stipplePattern = pattern;
        markNativeDirty();
    }

    public void setVisible(boolean visible)
    {
        d_visible = visible;
        markNativeDirty();
    }

    public boolean isVisible()
    {
        return d_visible;
    }
}
