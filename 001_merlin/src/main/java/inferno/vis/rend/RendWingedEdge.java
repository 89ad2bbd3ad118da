/*
 * Draws mesh edges as GL lines. Boundary edges are drawn 4 pixels wide in a stair or room colour,
 * chosen by whether either adjoining triangle is stair terrain. Interior edges are drawn 1 pixel
 * wide in grey. Bounds span the edge's two end points.
 */
package inferno.vis.rend;

import inferno.data2.WingedEdge;
import inferno.geom.Bounds3D;
import inferno.sim.KB;

import javax.vecmath.Color3f;

import org.lwjgl.opengl.GL11;

public class RendWingedEdge implements IRenderer<WingedEdge>
{
	private static final Color3f bColorRoom = new Color3f(0.8f, 0.6f, 0);
	private static final Color3f bColorStair = new Color3f(0.8f, 0.6f, 0);
	private static final Color3f iColor = new Color3f(0.7f, 0.7f, 0.7f);
	private static final float bwidth = 4f, iwidth = 1f;
	
	public void renderOpaque(KB kb, WingedEdge w)
	{
		float width;
		Color3f c;
		
		if (w.isBoundary())
		{
			width = bwidth;
			// Either side may be null on a boundary, so each side is null-checked before its
			// terrain is read.
			if ((w.t1 != null && w.t1.terrain.isStair()) ||
			    (w.t2 != null && w.t2.terrain.isStair()))
				 c = bColorStair;
			else
				 c = bColorRoom;
		}
		else
		{
			width = iwidth;
			c = iColor;
		}
		
		// Pushing the line attributes restores the previous width after this edge.
		GL11.glPushAttrib(GL11.GL_LINE_BIT);
		GL11.glLineWidth(width);
		GL11.glColor3d(c.x, c.y, c.z);
		GL11.glBegin(GL11.GL_LINES);
			GL11.glVertex3d(w.base.n1.p.x, w.base.n1.p.y, w.base.n1.p.z);
			GL11.glVertex3d(w.base.n2.p.x, w.base.n2.p.y, w.base.n2.p.z);
		GL11.glEnd();
		GL11.glPopAttrib();
	}
	
	public void renderTranslucent(KB kb, WingedEdge w)
	{
	}
	
	public Bounds3D getBounds(WingedEdge w)
	{
		return new Bounds3D(w.base.n1.p, w.base.n2.p);
	}
}
