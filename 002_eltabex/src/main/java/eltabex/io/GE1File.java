/*
 * Writes every object in the model's object manager as a flat text list of faces. writeFile
 * gathers each object's display geometry with one property entry per face, explodes the geometries
 * into polygons in the same order, and numbers the distinct surface and color pairs of those
 * properties as appearances. The file holds an [APPEARANCE] section and then a [FACES] section
 * whose rows refer to appearances by number. Polygons with more than four points are triangulated
 * before writing so that the face count printed first matches the rows that follow.
 */
package eltabex.io;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.texture.TextureInfo;
import eltabex.geom.PrimProps;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.Triangle;
import melvotra.util.theTimer;

public class GE1File
{
	public static boolean writeFile(String filename, PyroMod mod) throws IOException
	{
		System.out.println("Writing GE1 File...");
		theTimer timer = new theTimer();
		//List containing the cached geometries that we'll write
		List<IGeom> geoms = new ArrayList<IGeom>();

		List<PrimProps> allProps = new ArrayList<PrimProps>();
		
		//For each of the FDS objects.
		for(IGeomSrc obj : mod.getFDSObjectManager())
		{
			IGeomSrc.DisplayGeom dispGeom = obj.getDisplayGeom(null);
			
			// In the following, we expand the properties for obstructions to
			// pair with the faces in the obstruction.
			if(dispGeom.props.length == 1)
			{
				// Repeated numFaces times so that allProps stays aligned index for index with
				// polys; getAppearances and writePrims read both lists with the same index.
				int numFaces = dispGeom.geom.getNumPrims(7);
				
				for(int m = 0; m < numFaces; m++)
				{
					allProps.add(dispGeom.props[0]);
				}
			}
			else
			{
				allProps.addAll(Arrays.asList(dispGeom.props));
			}
			
			geoms.add(dispGeom.geom);
		}
		
		List<IPolygon> polys = GeomUtil.explodeToTypes(geoms, new Class[]{IPolygon.class});
		// From here on the polygon and property lists are read in step by index.
		assert(polys.size() == allProps.size());
		
		System.out.println(String.format("   %d faces", polys.size()));
		// Appearances are numbered 0, 1, 2 and so on in order of first use.
		Map<Appearance, Integer> appMap = getAppearances(allProps, polys);
		System.out.println(String.format("   %d appearances", appMap.size()));
		
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
		try {
		
		//First write the appearances.
		writeAppearances(writer, appMap);
		
		//Compute a triangulation for N-gon polygons so that we know how many faces
		//there are going to be.
				
		int numTriangulatedPolys = 0;
		int numTriangulatedTris =0 ;
		// Keyed by reference, so each polygon object keeps its own triangulation.
		Map<IPolygon, Mesh> triangulations = new IdentityHashMap<IPolygon, Mesh>();
		int numPolys = 0;
		
		for(IPolygon poly : polys) {
			if(poly == null) {continue;}
			numPolys++;
			// Triangles and quads are written as they are; larger polygons are split now so their
			// triangles can be counted, and a null mesh counts as zero triangles.
			if(poly.getNumPoints() > 4) {
				Mesh mesh = poly.triangulate(null, 0.0);
				triangulations.put(poly, mesh);
				if(mesh != null) {
					numTriangulatedTris += (mesh.indices.length / 3);
				}
				numTriangulatedPolys++;
			}
		}
		
		writer.println("[FACES]");
		// Example: 3 triangles, 2 quads and one hexagon split into 4 triangles give numPolys 6 and
		// numTriangulatedPolys 1, so 6 - 1 + 4 = 9 faces.
		writer.println((numPolys - numTriangulatedPolys) + numTriangulatedTris);
		
		SIUS.getInstance().getLengthUnit();
		writePrims(writer, polys, allProps, appMap, triangulations);
		
		} finally {
			writer.close();
		}
		
		System.out.println("GE1 Written in " + (timer.curr() * 1000.0) + " ms");
		
		return true;
	}

	/**
	 * Inverts the map into an array indexed by appearance number so rows come out in number order.
	 * Each appearance writes its description line, then a row of index, RGB components from 0 to
	 * 1, texture width and height in the SI length unit, and alpha only when it is below 1, then a
	 * line with the texture id.
	 */
	private static void writeAppearances(PrintWriter writer, Map<Appearance, Integer> appMap) {
		Unit lu = SIUS.getInstance().getLengthUnit();
		Appearance appArr[] = new Appearance[appMap.size()];
		
		for(Appearance c : appMap.keySet())
		{
			appArr[appMap.get(c)] = c;
		}
		
		writer.println("[APPEARANCE]");
		writer.println(appArr.length);
		
		float color4f[] = new float[4];
		
		for(int i=0; i<appArr.length; ++i)
		{
			Appearance app = appArr[i];
			Surface surf = app.d_surf;
			Color c = app.d_color;
			
			writer.println(app.toString());
			TextureInfo texinfo = null;
			
			if(surf != null)
			{
				texinfo = surf.getTextureInfo();
			}
			
			// Compute the texture width and height in the SI length unit.
			double width = 0.0;
			double height = 0.0;
			String texname = "";
			
			// Without a surface texture the row carries zero width and height and the texture line
			// is empty.
			if(texinfo != null)
			{
				width = texinfo.getWidth().getValue(lu);
				height = texinfo.getHeight().getValue(lu);
				texname = texinfo.getTexID();
			}
			
			c.getComponents(color4f);
			
			if(color4f[3] < 1.0f)
			{
				// Locale.US keeps the decimal separator a period whatever the default locale is.
				writer.printf(Locale.US, "%d %f %f %f %f %f %f\n", i, color4f[0], color4f[1], color4f[2], width, height, color4f[3]);
			}
			else
			{
				writer.printf(Locale.US, "%d %f %f %f %f %f\n", i, color4f[0], color4f[1], color4f[2], width, height);
			}
			
			writer.println(texname);
		}
	}
	
	/**
	 * Walks polys and props in step, skipping null polygons just as the face count did. Every face
	 * becomes one row of four points followed by its appearance number, and a triangle repeats its
	 * third point as the fourth.
	 */
	private static void writePrims(PrintWriter writer, List<IPolygon> polys, List<PrimProps> props, Map<Appearance, Integer> appearances,
		Map<IPolygon, Mesh> triangulations) {
		for(int m = 0; m < polys.size(); ++m)
		{
			IPolygon poly = polys.get(m);
			
			if(poly == null) {continue;}
			PrimProps prop = props.get(m);
			
			Appearance a = new Appearance(prop.d_surf, getColor(prop));
			
			// getAppearances built an equal key from the same property, so the lookup finds its
			// number.
			Integer ix = appearances.get(a);
			assert (ix != null);
			
			if (triangulations.containsKey(poly)) {
				Mesh triangulation = triangulations.get(poly);
				
				if(triangulation != null) {
					// indices holds three vertex indices per triangle.
					for (int n = 0; n < triangulation.indices.length;) {
						Point3d p1 = triangulation.vertices[triangulation.indices[n++]];
						Point3d p2 = triangulation.vertices[triangulation.indices[n++]];
						Point3d p3 = triangulation.vertices[triangulation.indices[n++]];
						
						writeQuad(writer, ix, p1, p2, p3, p3);
					}
				}
			} else if (poly instanceof Triangle) {
				Triangle tri = (Triangle)poly;
				writeQuad(writer, ix, tri.p1, tri.p2, tri.p3, tri.p3);
			} else if (poly instanceof Quad) {
				Quad quad = (Quad)poly;
				writeQuad(writer, ix, quad.p1, quad.p2, quad.p3, quad.p4);
			}
		}
	}
	
	private static void writeQuad(PrintWriter writer, int appearance, Point3d p1, Point3d p2, Point3d p3, Point3d p4){
		writePoint(writer, p1);
		writePoint(writer, p2);
		writePoint(writer, p3);
		writePoint(writer, p4);
		writer.println(appearance);
	}
	
	/**
	 * Each coordinate is narrowed to float and followed by a space, so a face row is twelve
	 * numbers and then the appearance number.
	 */
	private static void writePoint(PrintWriter writer, Point3d p){
		writer.print((float)p.x);
		writer.print(" ");
		
		writer.print((float)p.y);
		writer.print(" ");
		
		writer.print((float)p.z);
		writer.print(" ");
	}
	
	/**
	 * Null polygons are skipped and get no number; each new pair takes the current map size, so
	 * numbers run 0, 1, 2 without gaps.
	 */
	private static Map<Appearance, Integer> getAppearances(List<PrimProps> props, List<? extends IGeom> geoms) {
		HashMap<Appearance, Integer> appearances = new HashMap<Appearance, Integer>();
		
		for(int m = 0; m < geoms.size(); ++m)
		{
			if(geoms.get(m) == null) {continue;}
			PrimProps prop = props.get(m);
			Appearance a = new Appearance(prop.d_surf, getColor(prop));
			
			if(appearances.get(a) == null) {
				appearances.put(a, appearances.size());
			}
		}
		
		return appearances;
	}
	
	/**
	 * An explicit color takes precedence over the surface's color; the result is null when neither
	 * is set.
	 */
	private static Color getColor(PrimProps props) {
		if (props.d_color != null) {
			return props.d_color;
		} else if (props.d_surf != null) {
			return props.d_surf.getColor();
		}
		return null;
	}
	
	/**
	 * Deduplication key: two appearances are equal when their surfaces are equal and their colors
	 * are equal, with null matching only null. The hash adds the two codes, using 0 for null, so
	 * equal appearances hash alike.
	 */
	private static class Appearance {
		public final Surface d_surf;
		public final Color d_color;
		
		public Appearance(Surface surf, Color color) {
			d_surf = surf;
			d_color = color;
		}
		
		public int hashCode() {
			int surfcode = d_surf != null ? d_surf.hashCode() : 0;
			int colorcode = d_color != null ? d_color.hashCode() : 0;
			
			return surfcode + colorcode;
		}
		
		public boolean equals(Object o) {
			if(o == null) {return false;}
			if(!(o instanceof Appearance)){return false;}
			
			Appearance ao = (Appearance)o;
			
			boolean surfEquals = (d_surf != null && ao.d_surf != null && d_surf.equals(ao.d_surf))
								|| (d_surf == null && ao.d_surf == null);
			boolean colorEquals = (d_color != null && ao.d_color != null && d_color.equals(ao.d_color))
								|| (d_color == null && ao.d_color == null);
			
			if(surfEquals && colorEquals) {return true;}
			return false;
		}
		
		public String toString()
		{
			String surfStr = d_surf != null ? d_surf.getName() : "";
			String colorStr = d_color != null ? String.format("r=%d,g=%d,b=%d,a=%d", d_color.getRed(), d_color.getGreen(), d_color.getBlue(), d_color.getAlpha()) : "";
			
			return String.format("Appearance[%s,%s]", surfStr, colorStr);
		}
	}
}
