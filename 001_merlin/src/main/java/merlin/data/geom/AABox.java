/*
 * Wraps a local-space melvotra box together with a precomputed center and the transform,
 * visibility and meta data inherited from AGeom. From the box's min and max it derives eight
 * corners in a fixed order, then the six faces and twelve edges built from those indices, all
 * mapped through the local-to-world transform. Faces become convex polygons for display, coloured
 * per face from optional meta entries. The nested search class answers closest-point queries
 * against the corners captured when it is built. cut splits the box into grid cells against a
 * second box.
 */
package merlin.data.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector3d;

import merlin.geom.IGeomSource;
import merlin.geom.SearchGeom;
import merlin.geom.SearchGeomCollector;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.util.Meta;

/**
 * Axis-aligned box in 3D.
 *  
 */
public class AABox extends AGeom implements Serializable, ISolid3D {

    static final long serialVersionUID = 1;

    /**
     * 4f tuple.
     */
    public static final Integer COLOR_MINX = 100;

    /**
     * 4f tuple.
     */
    public static final Integer COLOR_MAXX = 101;

    /**
     * 4f tuple.
     */
    public static final Integer COLOR_MINY = 102;

    /**
     * 4f tuple.
     */
    public static final Integer COLOR_MAXY = 103;

    /**
     * 4f tuple.
     */
    public static final Integer COLOR_MINZ = 104;

    /**
     * 4f tuple.
     */
    public static final Integer COLOR_MAXZ = 105;

    /**
     * Index i here matches face i from faces(): front is the min-x face, back max-x, top min-y,
     * bot max-y, left min-z and right max-z, so the key order must stay in step with the face
     * order.
     */
    private static final Serializable[] s_colorKeys = { COLOR_MINX,
            COLOR_MAXX, COLOR_MINY, COLOR_MAXY, COLOR_MINZ, COLOR_MAXZ, };

    /**
     * Untransformed box in local coordinates; getMin, getMax, contains, innerPt and intersects all
     * read it without applying the transform.
     */
    public melvotra.geometry.AABox d_box;

    /**
     * Set once in the constructor and deep-copied by clone and restoreFrom; cut uses each cell's
     * center to decide whether to keep it.
     */
    public Point3d center;

    /**
     * Center is min + (max - min) / 2; for min (0,0,0) and max (2,4,6) this gives (1,2,3).
     */
    public AABox(Point3d min, Point3d max) {
        d_box = new melvotra.geometry.AABox(min, max);
        center = new Point3d(max);
        center.sub(min);
        center.scale(0.5f);
        center.add(min);
    }

    /**
     * Implementation.
     */
    public void restoreFrom(Object in) {
        // Objects of any other type are ignored without an error.
        if (!(in instanceof AABox)) {
            return;
        }
        AABox that = (AABox) in;
        // super.restoreFrom also fires changedEvt, so both change events are raised between
        // pauseUpdates and resumeUpdates.
        pauseUpdates();
        super.restoreFrom(in);
        // Both the box and the center are cloned, so this box shares no mutable points with the
        // source.
        d_box = (melvotra.geometry.AABox) that.d_box.clone();
        this.center = (Point3d) that.center.clone();
        changedEvt();
        resumeUpdates();
    }

    /**
     * Bounding box for this box.
     * 
     * @return bounding box
     */
    public melvotra.geometry.AABox getBoundingBox() {
        // Without a transform this is a copy of the local box; otherwise the box enclosing the
        // eight world-space corners, which under rotation is larger than the box itself.
        if (isIdentityXform()) {
            return new melvotra.geometry.AABox(d_box);
        } else {
            return new melvotra.geometry.AABox(getVerts());
        }
    }

    public Point3d getMin() {
        return d_box.getMin();
    }

    public Point3d getMax() {
        return d_box.getMax();
    }

    /**
     * super.clone copies fields shallowly, so the box and center are replaced with copies here.
     */
    public Object clone() {
        AABox ret = (AABox) super.clone();
        ret.d_box = (melvotra.geometry.AABox) this.d_box.clone();
        ret.center = (Point3d) this.center.clone();
        return ret;
    }

    /**
     * Implementation.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof AABox)) {
            return false;
        }
        AABox that = (AABox) obj;
        // center is not compared because it is derived from d_box; super.equals adds the name,
        // transform and meta checks.
        return (this == obj) || (super.equals(obj) && this.d_box.equals(that.d_box));
    }

    /**
     * Uses only the box and meta, both of which equals compares, so equal boxes hash alike.
     */
    public int hashCode() {
        Meta meta = getMeta();
        return this.d_box.hashCode() + (meta != null ? meta.hashCode() : 0);
    }
    public boolean contains(Point3d point) {
        return d_box.contains(point);
    }
    public boolean innerPt(Point3d point) {
        return d_box.innerPt(point);
    }
    public boolean intersects(AABox aabox) {
        return d_box.intersects(aabox.d_box);
    }
    
    /**
     * This will always split into 1 to 27 boxes.  Some may be overlapping and 
     * all will be the size of a single "grid cell".
     * So consider the original box as:
     *  +--------+   
     *  |        |    
     *  |        |   
     *  |        |  
     *  |        |   
     *  +--------+   
     * 
     * And the box to cut as the middle: 
     * 
     *  +--------+   
     *  |        |    
     *  +--+  +--+   
     *  |  |  |  |  
     *  |  |  |  |   
     *  +--+  +--+   
     *  |        |
     *  +--------+   
     *     
     * The final collection of boxes will contain:
     *  +--+  +--+   
     *  |  |  |  |  
     *  |  |  |  |   
     *  +--+  +--+   
     * 
     * All pieces that are within the cutting box will be omitted.
     * @param aabox
     * @return list of boxes that intersect this one and are outside aabox
     */
    public List<AABox> cut(final AABox aabox){
        // Sorting the four coordinates per axis gives three intervals per axis and 27 cells.
        // Example on x: this box 0..10 and aabox 4..6 sort to [0,4,6,10], giving cells 0-4, 4-6
        // and 6-10; if y and z match, only the middle cell has its center inside aabox, so 26
        // cells come back. With no overlap, such as aabox 12..14, the list [0,10,12,14] keeps only
        // cells whose centers fall inside this box.
        List<AABox> boxes = new ArrayList<AABox>();
        Point3d bmin = aabox.getMin();
        Point3d bmax = aabox.getMax();
        Point3d min = getMin();
        Point3d max = getMax();
        
        // Gather sorted values of all boundaries
        double[] x = new double[]{min.x,max.x,bmin.x,bmax.x};
        double[] y = new double[]{min.y,max.y,bmin.y,bmax.y};
        double[] z = new double[]{min.z,max.z,bmin.z,bmax.z};
        Arrays.sort(x);
        Arrays.sort(y);
        Arrays.sort(z);
        // Get a box for each possible space
        int count = 0;
        // Three intervals per axis fill exactly 27 slots, including zero-thickness cells when two
        // coordinates coincide.
        AABox[] possibleBoxes = new AABox[27];
        for(int i=0; i<x.length-1; i++){
            for(int j=0; j<y.length-1; j++){
                for(int k=0; k<z.length-1; k++){
                    AABox box = new AABox(
                            new Point3d(x[i],y[j],z[k]),
                            new Point3d(x[i+1],y[j+1],z[k+1])
                            );
                    possibleBoxes[count++] = box;
                }
            }
        }
        // A cell is kept when its center passes innerPt on this box and is not contained in the
        // cutting box.
        for(AABox box : possibleBoxes){
            if(innerPt(box.center) && !aabox.contains(box.center)){
                boxes.add(box);
            }
        }
        return boxes;
    }
    

    /**
     * Corners come from the local min and max, so they follow any later change to the transform.
     */
    public Point3d[] getVerts() {
        return getVerts(getMin(), getMax(), getLocalToWorldXform());
    }

    /**
     * Fixed corner order: 0 min, 1 +x, 2 +x+z, 3 +z, 4 +y, 5 +x+y, 6 max, 7 +y+z; the faces and
     * the search edge list index into it. New points are created, so transforming them in place
     * leaves min and max untouched.
     */
    public static Point3d[] getVerts(Point3d min, Point3d max, Matrix4d xform) {
        Point3d[] ret = new Point3d[] { new Point3d(min),
                new Point3d(max.x, min.y, min.z), new Point3d(max.x, min.y, max.z),
                new Point3d(min.x, min.y, max.z), new Point3d(min.x, max.y, min.z),
                new Point3d(max.x, max.y, min.z), new Point3d(max),
                new Point3d(min.x, max.y, max.z) };
        if (xform != null && !xform.equals(IDENTITY_XFORM)) {
            for (Point3d vert : ret) {
                xform.transform(vert);
            }
        }
        return ret;
    }
    public static List<Point3d[]> faces(Point3d min, Point3d max, Matrix4d xform) {
        return faces(getVerts(min, max, xform));
    }

    /**
     * Each face lists four corners that share one coordinate; for example front 0,3,7,4 all have x
     * equal to min.x.
     */
    private static List<Point3d[]> faces(Point3d[] verts) {
        Point3d[] front = new Point3d[] { verts[0], verts[3], verts[7], verts[4], };
        Point3d[] back = new Point3d[] { verts[2], verts[1], verts[5], verts[6], };
        Point3d[] top = new Point3d[] { verts[0], verts[1], verts[2], verts[3], };
        Point3d[] bot = new Point3d[] { verts[4], verts[7], verts[6], verts[5], };
        Point3d[] left = new Point3d[] { verts[0], verts[4], verts[5], verts[1], };
        Point3d[] right = new Point3d[] { verts[3], verts[2], verts[6], verts[7], };
        List<Point3d[]> ret = new ArrayList<Point3d[]>(6);
        ret.add(front);
        ret.add(back);
        ret.add(top);
        ret.add(bot);
        ret.add(left);
        ret.add(right);
        return ret;
    }

    /**
     * Returns the shared static array, not a copy.
     */
    public static Serializable[] colorKeys() {
        return s_colorKeys;
    }
    
    /**
     * World-space faces, in the same order as s_colorKeys.
     */
    public List<Point3d[]> faces() {
        return faces(d_box.getMin(), d_box.getMax(), getLocalToWorldXform());
    }

    public String toString() {
        return "Box[min=" + d_box.getMin() + ",max=" + d_box.getMax() + "]";
    }
    
    /**
     * axis is the face index; an RGBA Tuple4f stored under that face's key overrides the base
     * colour. For example, (1,0,0,1) under COLOR_MINY turns the top face red. The meta's pool,
     * cast to GeomMeta, supplies the face meta for that visibility and colour.
     */
    private static Meta getFaceMeta(int axis, Meta meta, Color base, boolean visible) {
        Tuple4f rgba = (Tuple4f) meta.get(s_colorKeys[axis]);
        base = (rgba != null ? new Color(rgba.x, rgba.y, rgba.z, rgba.w) : base);
        return ((GeomMeta) meta.getPool()).get(visible, base);
    }
    
    /**
     * Implementation.
     */
    public void getDisplayGeometry(GeomCollector collector) {
        // Visibility is read from the meta's VISIBLE entry here, whereas getFaces uses
        // isVisible().
        List<Point3d[]> faces = faces();
        Meta parent = getMeta();
        boolean visible = (Boolean) parent.get(GeomMeta.VISIBLE);
        Color base = (Color) parent.get(GeomMeta.COLOR);
        for (int i = 0; i < faces.size(); ++i) {
            Point3d[] verts = faces.get(i);
            ConvexPoly convexPoly = new ConvexPoly(verts);
            convexPoly.setMeta(getFaceMeta(i, parent, base, visible));
            collector.add(convexPoly);
        }
    }

    /**
     * Builds the same six world-space polygons as the display path and returns them as solids.
     */
    public Collection<? extends ISolid2D> getFaces(double tol) {
        List<ConvexPoly> ret = new ArrayList<ConvexPoly>(6);
        Meta parent = getMeta();
        Color base = (Color) parent.get(GeomMeta.COLOR);
        List<Point3d[]> faces = faces();
        for (int i = 0; i < faces.size(); ++i) {
            ConvexPoly face = new ConvexPoly(faces.get(i));
            face.setMeta(getFaceMeta(i, parent, base, isVisible()));
            ret.add(face);
        }
        return ret;
    }

    /** Implementation: geometry solver info. */
    public void getSearchGeom(IGeomSource src,
            SearchGeomCollector collector, long relatedIds) {
        // XXX Not using relatedIds
        collector.add(new Search(this));
    }

    /**
     * Corners are captured in world space when the search object is built, while getBounds asks
     * the source box each time it is called.
     */
    private static class Search extends merlin.geom.AGeom {

        private final Point3d[] d_verts;

        public Search(AABox src) {
            super(src);
            d_verts = src.getVerts();
        }

        private AABox box() {
            return (AABox) getSource();
        }

        /** Implementation: the search type code selects which points are gathered. */
        public void getClosestPoints(Collection<Point3d> results, int type,
                Point3d start, Point3d end, Vector3d target, RTree.IRTreeTest test) {
            // FACE adds face hits, FACE_EDGE adds edge hits and FACE_VERTEX adds all eight corners.
            // Other codes add nothing.
            switch (type) {
            case SearchGeom.FACE:
                getFaceIsects(results, start, end, target);
                break;
            case SearchGeom.FACE_EDGE:
                getEdgeIsects(results, start, end, target);
                break;
            case SearchGeom.FACE_VERTEX:
                getFaceIsects(results);
                break;
            default:
                break;
            }
        }

        /** Implementation: get vertex intersections. */
        private void getFaceIsects(Collection<Point3d> results) {
            Point3d[] verts = d_verts;
            results.addAll(Arrays.asList(verts));
        }

        /** Implementation: get edge intersections. */
        private void getEdgeIsects(Collection<Point3d> results, Point3d start,
                Point3d end, Vector3d target) {
            // Twelve edges: the ring 0-1-2-3 at min y, the ring 4-5-6-7 at max y, and four edges
            // joining them. out is scratch space shared by all calls.
            Point3d[] verts = d_verts;
            Point3d out = new Point3d();
            edgeIsect(results, start, target, out, verts[0], verts[1]);
            edgeIsect(results, start, target, out, verts[1], verts[2]);
            edgeIsect(results, start, target, out, verts[2], verts[3]);
            edgeIsect(results, start, target, out, verts[3], verts[0]);
            //
            edgeIsect(results, start, target, out, verts[4], verts[5]);
            edgeIsect(results, start, target, out, verts[5], verts[6]);
            edgeIsect(results, start, target, out, verts[6], verts[7]);
            edgeIsect(results, start, target, out, verts[7], verts[4]);
            //
            edgeIsect(results, start, target, out, verts[0], verts[4]);
            edgeIsect(results, start, target, out, verts[1], verts[5]);
            edgeIsect(results, start, target, out, verts[2], verts[6]);
            edgeIsect(results, start, target, out, verts[3], verts[7]);
        }

        private void edgeIsect(Collection<Point3d> results, Point3d start,
                Vector3d target, Point3d out, Point3d a, Point3d b) {
            // Each hit is copied before it is added, so later calls that overwrite out leave
            // earlier results unchanged.
            if (Inter3D.lineLineSegProximity(null, out, start, target, a, b)) {
                results.add(new Point3d(out));
            }
        }

        /** Implementation: get face intersections. */
        private void getFaceIsects(Collection<Point3d> results, Point3d start,
                Point3d end, Vector3d target) {
            Point3d[] verts = d_verts;
            List<Point3d[]> faces = AABox.faces(verts);
            Point3d out = new Point3d();
            for (Point3d[] face : faces) {
                faceIsect(results, start, target, out, face);
            }
        }

        private void faceIsect(Collection<Point3d> results, Point3d start,
                Vector3d target, Point3d out, Point3d... face) {
            // The face plane comes from its first three corners, and 1e-6 is passed as the
            // tolerance for the polygon test.
            if (Inter3D.linePolyIntersection(out, start, target, new Plane3d(
                    new Point3d[] { face[0], face[1], face[2] }), 1e-6, face)) {
                results.add(new Point3d(out));
            }
        }

        /** Implementation. */
        public void getExtensions(Collection<SearchGeom> extensions) {
        }

        /** Implementation. */
        public melvotra.geometry.AABox getBounds() {
            // Reads the source box live, so it reflects its current transform.
            return box().getBoundingBox();
        }
    }
}
