/*
 * Draws simulated occupants as disc glyphs, each placed at the occupant's location, scaled by its
 * radius and turned to its facing direction. The glyphs come from GL display lists that are
 * compiled once per outline/body colour pair and cached in static fields. For a selected agent the
 * opaque pass also draws its path from the current seek point, the seek curve and a seek marker.
 * The translucent pass draws a look-frustum box and whisker lines, then clears the whisker points.
 * Reads of the occupant's debug values are made inside its dbgProps lock, and all of this needs a
 * current GL context.
 */
package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.geom.Bounds3D;
import melvotra.geometry.Box3d;
import inferno.geom.LineSeg3d;
import melvotra.geometry.Quad3d;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class RendOccAgent implements IRenderer<OccAgent>
{
	/**
	 * Each face is sent as four consecutive vertices inside one GL_QUADS block.
	 */
	private void renderBox(Box3d box)
	{
		glBegin(GL11.GL_QUADS);
		for (Quad3d quad : box.getFaces())
			for (int i = 0; i < 4; i++) 
	    	{
	    		Point3d pt = quad.getPoint(i);
	    		glVertex3d(pt.x, pt.y, pt.z);
	    	}
	    glEnd();
	}
	
	/**
	 * Steps 10 degrees at a time, giving 36 points in the XY plane from 0 to 350 degrees;
	 * LINE_LOOP joins the last point back to the first.
	 */
	private static void renderCircle(double r, int num)
	{
        GL11.glBegin(GL11.GL_LINE_LOOP);
        double degToRad = 2*Math.PI/360d;
        final int inc = 360/num;
        for (int angle = 0; angle < 360; angle+=10)
            GL11.glVertex2d(r*Math.cos(angle*degToRad), r*Math.sin(angle*degToRad));
        GL11.glEnd();
    }
	
	/**
	 * Fan around the origin; the extra vertex at 360 degrees repeats the 0-degree point so the
	 * last wedge closes.
	 */
	private static void renderDisc(double r, int num)
	{
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        double degToRad = 2*Math.PI/360d;
        final int inc = 360/num;
        GL11.glVertex2d(0, 0);
        for (int angle = 0; angle < 360; angle+=10)
            GL11.glVertex2d(r*Math.cos(angle*degToRad), r*Math.sin(angle*degToRad));
        // Close the perimeter
        int angle = 360;
        GL11.glVertex2d(r*Math.cos(angle*degToRad), r*Math.sin(angle*degToRad));
        GL11.glEnd();
    }
	
	/**
	 * Ring between radii r1 and r2, drawn as a strip that alternates inner and outer points every
	 * 10 degrees; the closing pair at 360 degrees seals the gap.
	 */
	private static void renderDisc2(double r1, double r2, int num)
	{
        GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
        double degToRad = 2*Math.PI/360d;
        final int inc = 360/num;
        GL11.glVertex2d(0, 0);
        for (int angle = 0; angle < 360; angle+=10) {
            GL11.glVertex2d(r1*Math.cos(angle*degToRad), r1*Math.sin(angle*degToRad));
            GL11.glVertex2d(r2*Math.cos(angle*degToRad), r2*Math.sin(angle*degToRad));
        }
        // Close the perimeter
        int angle = 360;
        GL11.glVertex2d(r1*Math.cos(angle*degToRad), r1*Math.sin(angle*degToRad));
        GL11.glVertex2d(r2*Math.cos(angle*degToRad), r2*Math.sin(angle*degToRad));
        GL11.glEnd();
    }
	
	private static Color3f toColor3f(Color3b c)
	{
		return new Color3f(theUtil.toCCf(c.x), theUtil.toCCf(c.y), theUtil.toCCf(c.z));
	}

	/**
	 * Lookups match on the Pair key's equality. glIsList rebuilds an entry whose list id is no
	 * longer valid in the current context. The compiled glyph is a body disc of radius 0.5, circle
	 * outlines at radii 0.5 and 1, and a line from the centre to (1,0,0). Because the glyph is
	 * drawn after the facing rotation, that line points where the agent faces.
	 */
	private static Integer getAgentList(Color3f outlineColor, Color3f bodyColor)
	{
		Pair<Color3f, Color3f> p = new Pair<Color3f, Color3f>(outlineColor, bodyColor);
		Integer idx = s_colorAgentListMap.get(p);
		if (idx != null && glIsList(idx))
			return idx;
		
		// The new id is stored before compiling, so the map already holds it once the list exists.
		idx = glGenLists(1);
		s_colorAgentListMap.put(p, idx);
		GL11.glNewList(idx, GL11.GL_COMPILE);

			// Body fill
			GL11.glColor3f(bodyColor.x, bodyColor.y, bodyColor.z);
			renderDisc(0.5, 36);
			
			// Outline - head
			GL11.glColor3f(outlineColor.x, outlineColor.y, outlineColor.z);
			renderCircle(0.5, 36);
			
			// Outline - body
			renderCircle(1, 36);
			
			GL11.glColor3f(outlineColor.x, outlineColor.y, outlineColor.z);
			glBegin(GL_LINES);
				GL11.glVertex3d(0, 0, 0);
				GL11.glVertex3d(1, 0, 0);
			glEnd();
 
		GL11.glEndList();
		return idx;
	}
	
	/**
	 * One ring list shared by every agent; -1 means it has not been built yet.
	 */
	private static int getBangList()
	{
		if (s_bangList != -1 && glIsList(s_bangList))
			return s_bangList;
		
		s_bangList = glGenLists(1);
		GL11.glNewList(s_bangList, GL11.GL_COMPILE);
			final Color3f bangColor = new Color3f(1, 0.8f, 0.8f);
			GL11.glColor3f(bangColor.x, bangColor.y, bangColor.z);
			renderDisc2(0.5, 1, 36);
		GL11.glEndList();
		return s_bangList;
	}
	
	public void renderOpaque(KB kb, OccAgent agent) throws Exception
	{
		// Nothing is drawn while the KB's props report isNull.
		if (kb.getProps().isNull())
			return;
	
		double radius = agent.getOcc().radius;
		Point3d pos = agent.getOcc().loc;
		// Lifts the glyph slightly above the surface the occupant stands on.
		double posAdj = 0.05;
		Color3f bodyColor = toColor3f(agent.getOcc().visColor);
		Color3f outlineColor = new Color3f(0, 0, 0.53f);

		glPushMatrix();
			// Facing angle measured from +X about +Z, converted from radians to degrees for
			// glRotatef; for example π/2 gives 90 degrees.
			final double a = Util3D.angle0To2PI(
				new Vector3d(1, 0, 0), agent.getDirFacing(), new Vector3d(0, 0, 1));
			// The identity load replaces whatever modelview was current inside this push. The
			// vertices then take rotate, then scale by radius, then translate, so the unit glyph
			// is turned before being sized and moved to pos.
			glLoadIdentity();
			glTranslated(pos.x, pos.y, pos.z + posAdj);
			glScaled(radius, radius, radius);
			GL11.glRotatef((float) (a*180/Math.PI), 0, 0, 1);
			
			// The light-red collision ring is drawn before the body so the body covers its inner
			// part.
			if (kb.getProps().isDbgDefined(agent.getOcc(), "geom_collide") && kb.getProps().getDbgBool(agent.getOcc(), "geom_collide"))
				GL11.glCallList(getBangList());
			// Colour overrides are applied in order and later ones win: green for closestocc, blue
			// for navtype 1, yellow when selected.
			if (kb.getProps().isDbgDefined(agent.getOcc(), "closestocc") && kb.getProps().getDbgBool(agent.getOcc(), "closestocc")) {	
				bodyColor = new Color3f(0, 1, 0);
			}
			if (kb.getProps().getDbgInt(agent.getOcc(), "navtype", 0) == 1)
			{
				bodyColor = new Color3f(0, 0, 1);
			}
			if (agent.isSelected()) {
				bodyColor = new Color3f(1, 1, 0);
			}
			
			Integer glListAgent = getAgentList(outlineColor, bodyColor);
			GL11.glCallList(glListAgent);
			
		glPopMatrix();
		
		synchronized (agent.getOcc().dbgProps)
		{
		if (agent.isSelected())
		{
			final Point3d ptSeek = kb.getProps().getDbgP3D(
				agent.getOcc(), "pt_seek");
			
			glColor3d(0.9, 0.2, 0.2);
			Path path = agent.getPath();
			if (path != null)
			{
				// The path is drawn from the waypoint whose seek point equals pt_seek. With no
				// match startIdx stays -1 and no path is drawn, while a null pt_seek starts at
				// index 0. For example, with 4 points matched at index 2, a dot is drawn at point
				// 2 and a line from 2 to 3.
				IPathSeek[] pass = new IPathSeek[path.getPoints().size()];
				path.getPoints().toArray(pass);
				int startIdx = -1;
				for (int i = 0; i < pass.length; i++)
					if (pass[i].getSeekPt().p.equals(ptSeek)) {
						startIdx = i;
						break;
					}
				if (ptSeek == null)
					startIdx = 0;
				
				if (startIdx != -1) {
					GL11.glColor3d(0.9, 0.2, 0.2);
					point(pass[startIdx].getSeekPt().p);
					for (int i = startIdx; i < pass.length-1; i++)
						{ lineTo(pass[i].getSeekPt().p, pass[i+1].getSeekPt().p);
						  point(pass[i+1].getSeekPt().p);
						}
				}
			}
			
			if (ptSeek != null)
			{
				GL11.glColor3d(0.2, 0.8, 0.2);
				// Pushing the line attributes lets the width of 3 be undone by the pop below.
				GL11.glPushAttrib(GL11.GL_LINE_BIT);
					GL11.glLineWidth(3);
					
					final IParametric3D param = agent.getSeekCurve();
					// A straight segment is drawn directly; any other curve is sampled as chords.
					if (param instanceof LineSeg3D)
					{
						LineSeg3D seg3d = (LineSeg3D) param;
						lineTo(seg3d.p1, seg3d.p2);
					}
					else
					{
						// Samples t = i/15; each chord runs to the next sample, so the last ends
						// at t = 1.
						int num = 15;
						for (int i = 0; i < num; i++)
						{
							final Point3d pi = param.get(((double) i)/num);
							lineSeg(pi, Util3D.vector(pi, param.get(((double) i+1)/num)));
						}
					}
					
					// Seek pt
					glPushMatrix();
						// Drawn under the current matrix, not the identity used for the glyph, as
						// a circle of one fifth of the agent's radius.
						glTranslated(ptSeek.x, ptSeek.y, ptSeek.z + posAdj);
						renderCircle(radius*0.2, 16);
					glPopMatrix();
					
				GL11.glPopAttrib();
			}
		}
		}
	}
	
	public void renderTranslucent(KB kb, OccAgent agent)
	{
		Box3d box;
        synchronized (agent.getOcc().dbgProps)
		{
		// The frustum box is drawn grey at half alpha.
		if ((box = (Box3d) agent.getOcc().dbgProps.get("Sep_Look_Frustum")) != null) {
			GL11.glColor4f(0.4f, 0.4f, 0.4f, 0.5f);
			renderBox(box);
		}
		
		Occupant occ = agent.getOcc();
		// Only the origin is tested; the left, right and ahead points are read on the assumption
		// that they were set along with it. The lines form origin→left→ahead and
		// origin→right→ahead.
		if (kb.getProps().getDbgP3D(occ, "ptWiskOrigin") != null)
		{
			GL11.glColor4d(1, 1, 1, 0.5);
			lineTo(kb.getProps().getDbgP3D(occ, "ptWiskOrigin"),
				kb.getProps().getDbgP3D(occ, "ptWiskLeft"));
			lineTo(kb.getProps().getDbgP3D(occ, "ptWiskLeft"),
				kb.getProps().getDbgP3D(occ, "ptWiskAhead"));
			
			GL11.glColor4d(1, 1, 1, 0.5);
			lineTo(kb.getProps().getDbgP3D(occ, "ptWiskOrigin"),
				kb.getProps().getDbgP3D(occ, "ptWiskRight"));
			lineTo(kb.getProps().getDbgP3D(occ, "ptWiskRight"),
				kb.getProps().getDbgP3D(occ, "ptWiskAhead"));
			
			// Clear the debug info for next time
			kb.getProps().setDbg(occ, "ptWiskOrigin", null);
			kb.getProps().setDbg(occ, "ptWiskAhead", null);
			kb.getProps().setDbg(occ, "ptWiskLeft", null);
			kb.getProps().setDbg(occ, "ptWiskRight", null);
		}
		}
	}
	
	/**
	 * Reads keys touchingtris0, touchingtris1 and so on, stopping at the first missing index, and
	 * draws each triangle in red, raised 0.1.
	 */
	private void rendTouchingTris(OccAgent agent)
	{
        synchronized (agent.getOcc().dbgProps)
        {
		for (int i = 0; ; i++)
		{
			Tri t = (Tri) agent.getOcc().dbgProps.get("touchingtris" + i);
			if (t == null)
				break;
			
			triangle(t, 0.1, 1, 0, 0);
		}
	}
	}
	
	/**
	 * Normal is fixed at +Z and every vertex is raised by adj.
	 */
	private void triangle(Tri t, double adj, float r, float g, float b)
	{
		Point3d a = t.v[0].p, bb = t.v[1].p, c = t.v[2].p;
		glNormal3f(0f, 0f, 1.0f);
		glColor3f(r, g, b);
		glBegin(GL_TRIANGLES);
		glVertex3d(a.x, a.y, a.z+adj);
		glVertex3d(bb.x, bb.y, bb.z+adj);
		glVertex3d(c.x, c.y, c.z+adj);
		glEnd();
	}
	
	/**
	 * A force equal to the agent's maximum draws 2 units long; for example, with a maximum of 50,
	 * a force of length 25 draws 1 unit from the agent's position.
	 */
	private void force(KB kb, OccAgent agent, Vector3d v)
	{
		if (v == null)
			return;
		// Scale the force relative to the agent's maximum force
		Vector3d v2 = new Vector3d(v);
		v2.scale(2.0 / agent.getMaxForce(kb));
		lineSeg(agent.getPos(), v2);
	}
	
	/**
	 * The 0.01 lift here and in the line helpers keeps overlays just above the surfaces they mark.
	 */
	private void point(Point3d p)
	{
		double adj = 0.01;
		glBegin(GL_POINTS);
		glVertex3d(p.x, p.y, p.z + adj);
		glEnd();
	}
	
	private void lineTo(Point3d p1, Point3d p2)
	{
		double adj = 0.01;
		glBegin(GL_LINES);
		glVertex3d(p1.x, p1.y, p1.z + adj);
		glVertex3d(p2.x, p2.y, p2.z + adj);
		glEnd();
	}
	
	/**
	 * Draws from p to p + v.
	 */
	private void lineSeg(Point3d p, Vector3d v)
	{
		Point3d p2 = new Point3d(p);
		p2.add(v);
		double adj = 0.01;
		glBegin(GL_LINES);
		glVertex3d(p.x, p.y, p.z + adj);
		glVertex3d(p2.x, p2.y, p2.z + adj);
		glEnd();
	}
	
	private void lineSeg(LineSeg3d seg)
	{
		Point3d p1 = seg.getP1(), p2 = seg.getP2();
		double adj = 0.01;
		glBegin(GL_LINES);
		glVertex3d(p1.x, p1.y, p1.z + adj);
		glVertex3d(p2.x, p2.y, p2.z + adj);
		glEnd();
	}
	
	/**
	 * One quad per hull face, lit with that face's plane normal.
	 */
	private void convexHull(ConvexHull hull)
	{
        GL11.glBegin(GL11.GL_QUADS);
            for (melvotra.geometry.Quad3d quad : hull.getFaces())
            {
                Point3d p1 = quad.getPoint(0), p2 = quad.getPoint(1), p3 = quad.getPoint(2), p4 = quad.getPoint(3);
                Vector3d n = quad.getPlane().getNormal();
                GL11.glNormal3d(n.x, n.y, n.z);
                GL11.glVertex3d(p1.x, p1.y, p1.z);
                GL11.glVertex3d(p2.x, p2.y, p2.z);
                GL11.glVertex3d(p3.x, p3.y, p3.z);
                GL11.glVertex3d(p4.x, p4.y, p4.z);
            }
        GL11.glEnd();
	}

	/**
	 * Cube of side 2×radius around the location; for example loc (1,2,0) with radius 0.3 gives
	 * (0.7,1.7,-0.3) to (1.3,2.3,0.3).
	 */
	public Bounds3D getBounds(OccAgent agent)
	{
		double rad = agent.getOcc().radius;
		Point3d p = agent.getOcc().loc;
		Point3d p1 = new Point3d(p.x - rad, p.y - rad, p.z - rad);
		Point3d p2 = new Point3d(p.x + rad, p.y + rad, p.z + rad);
		return new Bounds3D(p1, p2);
	}
	
	/**
	 * Entries are only added or overwritten in this class, one per distinct outline/body colour
	 * pair.
	 */
	private static Map<Pair<Color3f, Color3f>, Integer> s_colorAgentListMap =
		new HashMap<Pair<Color3f, Color3f>, Integer>();
	private static int s_bangList = -1;
}
