/*
 * Exports the model's background images and scene geometry to a text .tri file for display.
 * writeVis holds the model's read lock, collects images from the floors and geometry from the
 * scene, and writes a [bgimages] section followed by [colors], [verts] and [triangles]; run
 * reports an error when writeVis returns false. Each geometry is reduced to planar faces, and each
 * face is triangulated in its local 2D frame and mapped to world 3D. Distinct colours and points
 * get short letter names from itoa, and triangle lines refer to them by those names. Points are
 * merged by Point3d equality, so only exactly equal coordinates share a vertex name.
 */
package merlin.actions;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.data.geom.IOutline2D;
import merlin.data.geom.ISolid2D;
import merlin.data.geom.ISolid3D;
import merlin.data.geom.Mesh;
import merlin.data.image.BGImage;
import merlin.gui.guiUtil;

import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.IParametric2D;
import melvotra.util.Meta;

public class WriteVis extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new WriteVis(), Intl.__("Save 3D &TRI file...,-,Write TRI file"));
	
	/* [bgimages]
	 * One line per background image: the quoted file name followed by the
	 * 16 elements of its local-to-world matrix, row by row.  Image files
	 * missing from the output directory are saved there.
	 */
	private static boolean writeBGImages(File merlinFn, PrintWriter out, Collection<BGImage> bgimages) throws IOException {
		out.println("[bgimages]");

		// Write file, create if necessary...
		File parentDir = merlinFn.getParentFile();
		// An image file is saved only if that base name is not already present in the output
		// directory; an existing file is reused as is, and images with the same base name from
		// different folders map to one file.
		for (BGImage i : bgimages) {
			String baseFn = new File(i.getFilename()).getName();
			File serializedFile = new File(parentDir, baseFn);
			if (!serializedFile.exists()) {
				System.out.printf("Saving image %s...", baseFn);
				i.getImage().save(serializedFile.getAbsolutePath());
				System.out.println("Done");
			}
			Matrix4d xform = i.getLocalToWorldXform();
			// Serialize xform as a 4x4 matrix, row by row
			out.print("\"" + baseFn + "\" ");
			// Writes 16 values, each followed by a space; an identity transform starts "1.0 0.0
			// 0.0 0.0 0.0 1.0 ...".
			for (int r = 0; r < 4; ++r)
				for (int c = 0; c < 4; ++c) {
					double d = xform.getElement(r, c);
					out.print(d + " ");
				}
			out.println();
		}
		out.println();
		
		return true;
	}
	
	/** Serialize all triangles contributed by provided geometry to a tri file.
	 *  Colors and vertices are named with base-52 letter codes (see itoa).
	 *  <pre>
	 * [colors]
	 * name,r,g,b,a
	 * [verts]
	 * name,x,y,z
	 * [triangles]
	 * vert1,vert2,vert3,color
	 * </pre>
	 */
	private static boolean writeTris(PrintWriter out, Collection<IGeom> geoms) throws IOException {
		List<DispTriangle> tris = new ArrayList<DispTriangle>();
		for (IGeom g : geoms) {
			getTris(g, tris);
		}
		// With no triangles, none of the colour, vertex or triangle sections are written.
		if (tris.isEmpty()) {
			return false;
		}
		Set<Color> colors = getColors(tris);
		Set<Point3d> verts = getVerts(tris);
		
		// Hashtable rejects null keys, so a face whose meta has no COLOR makes put throw; writeVis
		// catches that and returns false.
		Map<Color, String> colorNames = new Hashtable<Color, String>();
		int i = 0;
		for (Color c : colors) {
			colorNames.put(c, itoa(i));
			++i;
		}		
		Map<Tuple3d, String> vertNames = new Hashtable<Tuple3d, String>();
		i = 0;
		for (Point3d v : verts) {
			vertNames.put(v, itoa(i));
			++i;
		}		
		
		// [colors]: List named colors.
		out.println("[colors]");		
		// getComponents fills the normalized components plus alpha, e.g. opaque red gives
		// 1.0,0.0,0.0,1.0.
		float[] comps = new float[4];		
		for (Color c : colorNames.keySet()) {
			out.print(colorNames.get(c));
			out.print(",");
			c.getComponents(comps);
			out.print(comps[0]);
			out.print(",");
			out.print(comps[1]);
			out.print(",");
			out.print(comps[2]);
			out.print(",");
			out.println(comps[3]);
		}
				
		// [verts]
		out.println("[verts]");
		// Entries come out in hash-table order, not name order; readers must match vertices by
		// name.
		for (Tuple3d v : vertNames.keySet()) {
			out.print(vertNames.get(v));
			out.print(",");
			out.print(v.x);
			out.print(",");
			out.print(v.y);
			out.print(",");
			out.println(v.z);
		}
		
		// [triangles]: triangles drawing defs
		writeTris(out, tris, vertNames, colorNames);
		return true;
	}
	
	/** Triangulates the faces of a geometry and adds the resulting 3D triangles to tris */
	private static void getTris(IGeom g, List<DispTriangle> tris) {
		// Geometry of any other type leaves this list empty and contributes no triangles.
		Collection<ISolid2D> s2ds = Collections.emptyList();
		if (g instanceof ISolid2D) {
			ISolid2D s2d = (ISolid2D)g;
			s2ds = Arrays.asList(new ISolid2D[] { s2d });
		} else if (g instanceof Mesh) {
			Mesh m = (Mesh)g;
			s2ds = new ArrayList<ISolid2D>();
			m.getFaces((List<ISolid2D>)s2ds, 0.0);
		} else if (g instanceof ISolid3D) {
			ISolid3D s3d = (ISolid3D)g;
			s2ds = new ArrayList<ISolid2D>(s3d.getFaces(0.0));
		}
		if (s2ds.isEmpty()) {
			return;
		}
		
		for (ISolid2D s2 : s2ds) {
			IOutline2D boundary = s2.getBoundary();
			Matrix4d m = boundary.getLocalToWorldXform();
			
			// Triangulate boundary
			MeshBuilder mb = new MeshBuilder(1e-6);
			// Each boundary piece contributes one edge, from its start (parameter 0) to its end
			// (parameter 1).
			for (IParametric2D pseg : boundary.toLocalParms(0.1)) {
				mb.addEdge(pseg.get(0.0), pseg.get(1.0));
			}
			melvotra.delaunay.Mesh m2 = mb.build();
			// A face that fails to triangulate is skipped without error.
			if (!m2.triangulateEvenOdd(0)) {
				continue;
			}
			
			Meta meta = s2.getMeta();
			
			TriangulatorInfo out = m2.getOutput();
			Point3d[] pts3 = new Point3d[out.points.length];
			for (int i = 0; i < out.points.length; ++i) {
				Point2d p2 = out.points[i];
				pts3[i] = xform(m, p2);
			}
			// triangles is a flat index array with three entries per triangle; e.g. [0,1,2,0,2,3]
			// gives two triangles that share an edge.
			for (int i = 0; i < out.triangles.length; i += 3) {
				Point3d pt1 = pts3[out.triangles[i + 0]];
				Point3d pt2 = pts3[out.triangles[i + 1]];
				Point3d pt3 = pts3[out.triangles[i + 2]];
				// All triangles of one face share its meta, and therefore its colour.
				DispTriangle t = new DispTriangle(meta, pt1, pt2, pt3);
				tris.add(t);
			}
		}
	}
	
	private static Point3d xform(Matrix4d m, Point2d p) {
		// The local 2D point is lifted to z=0 before the face's transform is applied.
		Point3d pp = new Point3d(p.x, p.y, 0.0);
		m.transform(pp);
		return pp;
	}
	
	public static boolean writeVis(MerlinData m, File file) {
		m.beginRead();
		try {
			Collection<BGImage> bgImages = m.floors.getDeepMembers(BGImage.class);
			Collection<IGeom> geoms = m.sceneGeom.getDeepMembers(IGeom.class);
			// With nothing to export, no file is created, and run then reports a file error.
			if (bgImages.isEmpty() && geoms.isEmpty()) {
				return false;
			}
			
			PrintWriter out = null;      // declare a file output object
			try {
				out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file)));
				if (!bgImages.isEmpty()) {
					writeBGImages(file, out, bgImages);
				}
				if (!geoms.isEmpty()) {
					writeTris(out, geoms);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			} finally {
				if (out != null) {
					out.close();
				}
			}
		} finally {
			m.endRead();
		}
		
		return true;
	}


	@Override
	public void run(MerlinApp app, MerlinData m) {
		// Get output file
		File file = guiUtil.getSaveFile(app.getActiveFrame(), "LastDir.Open", m.getNewFilename("tri"), "tri", Intl.__("Egress Geom Files"));
		if (file == null) {
			return;
		}
		if(!writeVis(m, file)) {
			app.error(Intl.__("File Error"), String.format(Intl.__("Could not write file: %s"), file.getAbsolutePath()));
		}
	}
		
	/**
	 * Each line names three vertices and a colour, looked up in the maps built from the same
	 * triangles, so every lookup finds a name.
	 */
	private static void writeTris(PrintWriter out, Collection<DispTriangle> tris, Map<Tuple3d, String> vertNames, Map<Color, String> colorNames) {
		out.println("[triangles]");
		for (DispTriangle t : tris) {
			out.print(vertNames.get(t.p1));
			out.print(",");
			out.print(vertNames.get(t.p2));
			out.print(",");
			out.print(vertNames.get(t.p3));
			out.print(",");
			out.println(colorNames.get(t.meta.get(GeomMeta.COLOR)));
		}
	}
	
	private static Set<Color> getColors(Collection<DispTriangle> tris) {
		Set<Color> colors = new HashSet<Color>();
		for (DispTriangle t : tris) {
			colors.add((Color) t.meta.get(GeomMeta.COLOR));
		}
		return colors;
	}
	
	private static Set<Point3d> getVerts(Collection<DispTriangle> tris) {
		Set<Point3d> verts = new HashSet<Point3d>();
		for (DispTriangle t : tris) {
			verts.add(t.p1);
			verts.add(t.p2);
			verts.add(t.p3);
		}
		return verts;
	}
		
	/**
	 * Builds the base-52 digits with the most significant first; e.g. 0→"a", 25→"z", 26→"A",
	 * 51→"Z", 52→"ba", 53→"bb". No name has a leading zero digit, so names are unique.
	 */
	public static String itoa(int i) {
		// Convert to 52-base
		List<Integer> l = new ArrayList<Integer>();
		do {
			int a = i % 52;
			i /= 52;
			// Inserting at the front reverses the order of the remainders, putting the highest
			// digit first.
			l.add(0, a);
		} while (i > 0);
		
		StringBuffer s = new StringBuffer();
		for (Integer j : l) {
			s.append(charFor(j));
		}
		return s.toString();
	}
	
	private static char charFor(int i) {
		// Digits 0 to 25 map to lowercase letters and 26 to 51 to uppercase letters.
		if (i < 26) {
			return (char)((int)'a' + i);
		} else if (i < 52) {
			return (char)((int)'A' + (i -26));
		} else {
			assert false;
			return '?';
		}
	}

	/** Triangle built from display geometry */
	private static class DispTriangle {
		public final Meta meta;
		public final Point3d p1, p2, p3;
		public DispTriangle(Meta meta, Point3d p1, Point3d p2, Point3d p3) {
			this.meta = meta;
			this.p1 = p1;
			this.p2 = p2;
			this.p3 = p3;
		}
	}
}
