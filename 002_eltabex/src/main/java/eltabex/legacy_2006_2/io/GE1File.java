package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.TextureInfo;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Primitive;

/**
 * Provides writing functionality to output a EltaBex model to
 * a Smokeview geometry GE1 file.
 *
 */
public class GE1File
{
    /**
     * Holder for a material and its appearance index.
     *
     */
    private static class GE1Appearance
    {
        /** the material */
        private final Material d_mat;

        /** the appearance index */
        private int d_index;

        /**
         * Constructor.
         *
         * @param mat the material
         */
        public GE1Appearance(Material mat)
        {   assert mat != null;
            // d_index stays 0 until writeFile numbers the appearances.
            d_mat = mat;
        }
    }

    /**
     * Writes the model to the file with the specified filename.
     *
     * @param filename the full absolute path to a filename to save the GE1 file to
     * @param mod the EltaBex model to write out
     *
     * @return true if the geometry was written to the file, false it nothing was written out
     * @throws IOException if couldn't write to the file
     */
    public static boolean writeFile(String filename, PyroMod mod)
        throws IOException
    {   // Gather the obstruction geometry to write out.
        Geometry g = new Geometry();
        // Only obstruction geometry is written to the GE1 file.
        mod.getObstructions().getGeometry(g);

        // Collect the materials used by the obstructions
        Map<Material,GE1Appearance> mats = collectFaceMats(mod, g);
        // When no face has a material, the file is not opened, so no file is created and an
        // existing file is left unchanged.
        if (mats.isEmpty())
            return false; // nothing to write

        // Grab the materials and index them
        GE1Appearance[] appearances =
            mats.values().toArray(new GE1Appearance[mats.size()]);
        // The array holds the same objects as the map values, so indexes set here are the ones
        // writePrims finds through the map. Indexes run from 0 to n-1 in the map's iteration
        // order.
        for (int m=0; m < appearances.length; m++)
            appearances[m].d_index = m;

        // Write out the lines of the file
        PrintWriter writer =
            new PrintWriter(new BufferedWriter(new FileWriter(filename)));
        // The appearance section must come before the faces, whose lines refer to appearance
        // indexes.
        try {
            writeAppearances(writer, appearances);
            writeFaces(writer, g, mats);
        } finally {
            // Closing flushes the buffered output. PrintWriter reports write failures only through
            // checkError, so the declared IOException comes only from opening the file.
            writer.close();
        }
        return true;
    }

    /**
     * Gathers the unique materials that will need to be added to the GE1 file.
     *
     * @param mod the model to get material information from
     * @param g the geometry to collect material information from
     * @return the mapping of Material to GE1Appearance
     */
    private static Map<Material,GE1Appearance> collectFaceMats(PyroMod mod, Geometry g)
    {   // Collect the unique materials of the quads and triangles
        // The model's material count is only a sizing hint. Entries are added per distinct face
        // material.
        Map<Material,GE1Appearance> mats = new HashMap<Material,GE1Appearance>(mod.getMaterials().size());
        collectPrimMats(g.getQuads(), mats);
        collectPrimMats(g.getTriangles(), mats);
        return mats;
    }

    /**
     * Collects the materials used by the specified primitives.
     *
     * @param prims the primitives to get materials out of
     * @param matAppMap the mapping of Material to GE1Appearance
     */
    private static void collectPrimMats(Collection<? extends Primitive> prims,
                                        Map<Material,GE1Appearance> matAppMap)
    {   for (Primitive p : prims)
        {   p.getProps();
            Material mat = p.getProps().getMaterial();
            // Faces without a material get no appearance, and writePrims skips them too.
            if (mat == null)
                continue;

            // Add the material appearance to the mapping of Materials,
            // replacing any earlier entry for the same material
            GE1Appearance app = new GE1Appearance(mat);
            matAppMap.put(mat, app);
        }
    }

    /**
     * Writes the appearance info to the specified writer.
     *
     * @param writer the writer to write to
     * @param appearances the materials to write out with indexes
     */
    private static void writeAppearances(PrintWriter writer, GE1Appearance[] appearances)
    {   // Define formatting variables
        // Texture width and height are written in the FDS length unit.
        final Unit lu = FdsSISystem.getInstance().getLengthUnit();
        writer.println("[APPEARANCE]");
        writer.println(appearances.length);
        // This buffer is reused for every material. getComponents fills RGBA values in the range 0
        // to 1, and only RGB are written.
        float[] color = new float[4];
        for (GE1Appearance appearance : appearances)
        {   Material mat = appearance.d_mat;
            writer.println(mat.getName());

            // Write the line for the material.
            Color c = mat.getColor();
            TextureInfo texinfo = mat.getTextureInfo();
            double width, height;
            String texname;
            // Without texture info, width and height are written as 0 and the texture line is
            // empty.
            if (texinfo != null)
            {   width = texinfo.getWidth().getValue(lu);
                height = texinfo.getHeight().getValue(lu);
                texname = texinfo.getTexID();
            }
            else
            {   width = 0.0;
                height = 0.0;
                texname = "";
            }
            c.getComponents(color);
            // The line holds the index, red, green, blue, width and height. For an opaque red
            // untextured material at index 0, this gives "0 1.000000 0.000000 0.000000 0.000000
            // 0.000000".
            writer.printf(Locale.ROOT, "%d %f %f %f %f %f\n", appearance.d_index,
                            color[0], color[1], color[2], width, height);
            writer.println(texname);
        }
    }

    /**
     * Writes the face geomtry info to the specified writer.
     *
     * @param writer the writer to write to
     * @param g the geometry to write out
     * @param appearances the materials mapped to appearance indexes
     */
    private static void writeFaces(PrintWriter writer, Geometry g, Map<Material,GE1Appearance> appearances)
    {   // The length unit is looked up, but coordinates are written unconverted
        FdsSISystem.getInstance().getLengthUnit();

        // Write out the header and geometry info
        writer.println("[FACES]");
        writer.println(countMatPrims(g.getQuads()) + countMatPrims(g.getTriangles()));
        // Quads are written with 4 points and triangles with 3. Both are padded to four vertices
        // per face.
        writePrims(writer, g.getQuads(), appearances, 4);
        writePrims(writer, g.getTriangles(), appearances, 3);
    }

    /**
     * Counts the primitives that have a material and so are written out.
     *
     * @param prims the primitives to count
     * @return the number of primitives with a material
     */
    private static int countMatPrims(Collection<? extends Primitive> prims)
    {   int n = 0;
        for (Primitive p : prims)
            if (p.getProps().getMaterial() != null)
                n++;
        return n;
    }

    /**
     * Writes the primitives out to the writer.
     *
     * @param writer the writer to write lines to
     * @param prims a collection of primitives to write out
     * @param appearances the materials mapped to appearance indexes
     * @param numPoints the number of points each primitive has
     */
    private static void writePrims(PrintWriter writer,
                                   Collection<? extends Primitive> prims,
                                   Map<Material,GE1Appearance> appearances,
                                   int numPoints)
    {   final int numWriteLast = 4 - numPoints + 1;
        // numWriteLast is 5 minus numPoints: 1 for a quad and 2 for a triangle. A quad writes its
        // first 3 points and then its last once; a triangle writes 2 and then its last twice. A
        // primitive with more than four points writes nothing.
        if (numWriteLast <= 0)
            return;

        // Now write out all the primitives
        final int lastIx = numPoints - 1;
        for (Primitive prim : prims)
        {   Material mat = prim.getProps().getMaterial();
            if (mat == null)
                continue;

            // Write out the primitive's face info
            Point3d[] points = prim.getPoints();
            // This is checked only when assertions are enabled. A shorter array throws
            // ArrayIndexOutOfBoundsException below.
            assert points.length == numPoints;
            for (int m=0; m < lastIx; m++)
            {   Point3d p = points[m];
                writer.printf(Locale.ROOT, "%f %f %f ", p.x, p.y, p.z);
            }

            // Repeat the last point as needed so that every face
            // is written with four vertices
            Point3d last = points[lastIx];
            for (int m=0; m < numWriteLast; m++)
                writer.printf(Locale.ROOT, "%f %f %f ", last.x, last.y, last.z);

            // Write out the appearance index of the color
            GE1Appearance app = appearances.get(mat);
            // Every material that reaches this point was collected from the same geometry by
            // collectFaceMats, so the lookup finds it.
            assert app != null;
            writer.println(app.d_index);
        }
    }
}
