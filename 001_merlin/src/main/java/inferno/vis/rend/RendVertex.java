/*
 * Draws each mesh vertex as a 4-pixel point whose grey level pulses, with bounds shrunk to the
 * point itself.
 */
package inferno.vis.rend;

import inferno.data2.Vertex;
import inferno.geom.Bounds3D;
import inferno.sim.KB;

import org.lwjgl.opengl.GL11;

public class RendVertex implements IRenderer<Vertex>
{
	private double sinArg = 0;
	
	public Bounds3D getBounds(Vertex v)
	{
		return new Bounds3D(v.p, v.p);
	}
	
	public void renderOpaque(KB kb, Vertex v) throws Exception
	{
		// Pulsing grey level
		double c = Math.abs(Math.sin(sinArg));
		// The phase belongs to the renderer instance and advances once per vertex drawn, so the
		// pulse speed grows with the number of vertices.
		sinArg += 0.0005;
		GL11.glColor3d(c, c, c);
		GL11.glPointSize(4);
		GL11.glBegin(GL11.GL_POINTS);
		
		GL11.glVertex3d(v.p.x, v.p.y, v.p.z);
		GL11.glEnd();
	}

	public void renderTranslucent(KB kb, Vertex o) throws Exception
	{
	}
}
