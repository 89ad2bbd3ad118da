/*
 * Draws navigation-mesh triangles as flat-coloured GL triangles. Terrain type 1 is coloured by the
 * occupant density of the triangle's node, mapped through six levels from white to deep orange.
 * Terrain type 2 gets a fixed tan colour. The translucent pass draws nothing, and bounds are the
 * box around the three vertices.
 */
package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.geom.Bounds3D;
import inferno.sim.KB;

import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

public class RendMeshTri implements IRenderer<Tri>
{
    /**
     * Indexed by getLoS: level 0 (white) for the lowest density up to level 5 (deep orange) for
     * the highest.
     */
    private static Point3d[] losColors = {
            new Point3d(1, 1, 1),
            new Point3d(1, 1, 0.517),
            new Point3d(1, 1, 0.129),
            new Point3d(1, 0.808, 0),
            new Point3d(1, 0.549, 0),
            new Point3d(1, 0.259, 0)
    };

    /**
     * Density is occupants per unit area; for example 2.0 is above 1.538 but not above 3.588, so
     * it returns level 3, colour (1, 0.808, 0).
     */
    private int getLoS(double density)
    {
        if (density <= 0.828) return 0;
        else if (density <= 1.076) return 1;
        else if (density <= 1.538) return 2;
        else if (density <= 3.588) return 3;
        else if (density <= 5.382) return 4;
        else return 5;
    }

    /**
     * Static so other code can draw a triangle in any colour; kb is not read. Vertex order v[0],
     * v[1], v[2] sets the winding.
     */
    public static void render(KB kb, Tri t, Point3d c)
    {
        Point3d a = t.v[0].p, b = t.v[1].p, cc = t.v[2].p;
        GL11.glColor3d(c.x, c.y, c.z);
        GL11.glBegin(GL11.GL_TRIANGLES);
        GL11.glVertex3d(a.x, a.y, a.z);
        GL11.glVertex3d(b.x, b.y, b.z);
        GL11.glVertex3d(cc.x, cc.y, cc.z);
        GL11.glEnd();
    }

    public void renderOpaque(KB kb, Tri t)
    {
        Point3d a = t.v[0].p, b = t.v[1].p, c = t.v[2].p;

        Point3d col = null;
        switch(t.terrain.type) {
            case 1: {
                // Colour by occupant density
                ANode n = t.node;
                // For example 3 occupants on a node of area 4 gives 0.75, which is level 0, white.
                double density = n.getNumOccupants() / n.getArea();
                col = losColors[getLoS(density)];
                break;
            }
            case 2:
                col = new Point3d(0.9, 0.7, 0.6);
                break;

        }

        render(kb, t, col);
    }

    public void renderTranslucent(KB kb, Tri t)
    {
    }

    public Bounds3D getBounds(Tri t)
    {
        // The returned box gets freshly built corner points, so it shares no Point3d objects with
        // the box from getBounds2.
        Bounds3D b = getBounds2(t);
        return new Bounds3D(
                new Point3d(b.min.x, b.min.y, b.min.z),
                new Point3d(b.max.x, b.max.y, b.max.z));
    }

    public Bounds3D getBounds2(Tri t)
    {
        Point3d a = t.v[0].p;
        Point3d b = t.v[1].p;
        Point3d c = t.v[2].p;
        return new Bounds3D(a, b).expandTo(c);
    }
}
