package merlin.data.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.AreaUtil;
import merlin.geom.GeomUtil;
import merlin.manip.AHandle;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.SerPathIterator;
import melvotra.geometry.SerShape;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.util.theUtil;

/**
 * Planar area with inner geometry (holes and groups).
 */
public class FilledShape extends PlanarGeom<Area> implements Serializable, ISolid2D, IManipulatable {
    static final long serialVersionUID = 1L;

    /** Area in local coordinates. */
    private transient Area d_area;


    public FilledShape(Area area) {
        setData(area);
    }

    public FilledShape(AOutlinedShape shape) {
        setData(new Area(shape.getShape()));
        setLocalToWorldXform(shape.getLocalToWorldXform());
    }


    public FilledShape(Face face) {
        setGeomFromModelFace(face);
    }

    /**
     * Transforms the world point into local space. A point more than 1e-9 off the local z=0 plane
     * is outside, even when its x,y fall within the area. Holes are excluded by Area.contains.
     */
    public boolean contains(Point3d point) {
        Point3d local = Util3D.xform(getWorldToLocalXform(), point);

        // Check Z if needed (if local plane!=z=0).
        if (!theUtil.eq0(local.z, 1e-9))
            return false;

        // Check contained by Area.
        return d_area.contains(local.x, local.y);
    }

    /**
     * Replaces the area and the plane with the face's loops, projected into plane space. The area
     * is set before setPlane.
     */
    public void setGeomFromModelFace(Face face) {
        // Plane in world space.
        Plane3d plane = face.plane;
        Matrix4d worldToPlane = Util.getWorldToLocalXform(plane);

        // Even-odd winding makes an inner loop a hole whatever its direction.
        Path2D path = new Path2D.Double(Path2D.WIND_EVEN_ODD);

        // Append each edge loop as a sub-path in the 2D shape.
        for (FaceLoop loop : (List<FaceLoop>) (List) face.edgeLoops) {
            List curves = new ArrayList();
            for (EdgeUse use : (ArrayList<EdgeUse>) (ArrayList) loop.edges) {
                // Grab curve and project it to the plane.
                curves.add(use.curve().projectToPlane(plane, worldToPlane));
            }
            ShapeUtil.appendAsSubPath(path, curves);
        }
        d_area = new Area(path);

        setPlane(plane);
    }

    @Override
    public void restoreFrom(Object obj) {
        FilledShape saved = beginRestore(FilledShape.class, obj);
        if (saved == null)
            return;

        super.restoreFrom(obj);

        // Takes the saved instance's Area itself, not a copy.
        d_area = saved.d_area;
        endRestore();
    }

    /**
     * Bulk import.  Does not replace ref.
     */
    public void imprintFrom(FilledShape saved) {
        setData(saved.d_area);
        setLocalToWorldXform(saved.getLocalToWorldXform());
    }

    @Override
    public boolean equals(Object rhso) {
        if (!(rhso instanceof FilledShape))
            return false;

        return super.equals(rhso);
    }

    public IOutline2D getBoundary() {
        GeneralShape shape = new GeneralShape(d_area);
        shape.setLocalToWorldXform(getLocalToWorldXform());
        return shape;
    }

    public double getArea(double distTol) {
        // Measured in plane space, so any scaling in the local-to-plane transform is included in
        // the result.
        return AreaUtil.area(d_area, getLocalToPlaneXform(), distTol, 1e-6);
    }

    /**
     * Apply the local to plane xform and change local-to-world to plane-to-world.
     */
     public void applyXform() {
        AffineTransform local2plane = getLocalToPlaneXform();
        Matrix4d plane2world = getPlaneToWorldXform();
        d_area = d_area.createTransformedArea(local2plane);
        setLocalToWorldXform(plane2world);
     }

    public void setData(Area area) {
        d_area = area;
        changedEvt();
    }

    public Area getShape() {
        return d_area;
    }

    public Shape getPlanarShape() {
        // createTransformedArea returns a new Area, so callers may modify the result without
        // touching d_area.
        Path2D path = new Path2D.Double(d_area.createTransformedArea(getLocalToPlaneXform()));
        return new Area(path);
    }

    /**
     * @return Shape in local coordinates.
     */
    public Area getShapeAsArea() {
        return d_area;
    }

    public Area getPlanarArea() {
        // The cast holds because getPlanarShape always returns an Area.
        return (Area)getPlanarShape();
    }

    @Override
    protected void serializeGeom(ObjectOutputStream oos) throws IOException {
        // Write the local (2D) shape.
        ShapeUtil.writeShape(oos, d_area);
    }

    /**
     * NOTE: Does not set the plane!!!
     */
    @Override
    protected void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        d_area = ShapeUtil.readShape(ois);
        changedEvt();
    }

    @Override
    public Object clone() {
        return (FilledShape)super.clone();
    }

    /**
     * @return True if planar areas contain each other and were joined.
     */
    public boolean add(FilledShape child) {
        Plane3d myPlane = getPlane();
        Plane3d childPlane = child.getPlane();


        // If the planes are not equal then no union can be done.
        if (!childPlane.epsilonEquals(myPlane, 1e-6))
            return false;

        Area thisArea = (Area)getPlanarShape();
        Area childArea = (Area)child.getPlanarShape();
        Area unioned = AreaUtil.union(thisArea, childArea);

        // Area unchanged.
        if (thisArea.equals(unioned))
            return false;


        // If any of the separate areas contain each other then they were
        // never union'd.

        boolean containsThis = false;
        boolean containsChild = false;
        for (Area a : AreaUtil.separateUnconnectedAreas(unioned)) {
            if (!containsThis && a.equals(thisArea))
                containsThis = true;
            if (!containsChild && a.equals(childArea))
                containsChild = true;
        }

        // If both originals survive intact as separate pieces, the shapes do not touch and nothing
        // merged.
        if (containsThis && containsChild)
            return false;

        // Area changed.
        d_area = unioned.createTransformedArea(getPlaneToLocalXform());
        markBBDirty();
        changedEvt();
        return true;
    }

    public boolean sub(FilledShape child) {
        // Same plane rule as add. Returns true only when the subtraction changed the area.
        if (!child.getPlane().epsilonEquals(getPlane(), 1e-6))
            return false;

        Area thisArea = (Area)getPlanarShape();
        // Area.subtract works in place; the clone keeps thisArea for the change test.
        Area diff = (Area)thisArea.clone();
        diff.subtract((Area)child.getPlanarShape());

        if (!thisArea.equals(diff)) {
            d_area = diff.createTransformedArea(getPlaneToLocalXform());
            markBBDirty();
            changedEvt();
            return true;
        }
        return false;
    }

    /**
     * Clear all data.
     */
    public void clear() {
        d_area = new Area();
        markBBDirty();
        // Fires CLEARED, not CHANGED, so listeners can tell the two apart.
        changedEvt(CLEARED);
    }

    /**
     * Replace the area.
     */
    public void setArea(Area area) {
        d_area = area;
        markBBDirty();
        changedEvt(CHANGED);
    }

    /**
     * Add poly to this local plane.
     */
    public void addPoly(Point3d... points) {
        // Deep clone.
        Point3d[] local = new Point3d[points.length];
        for (int c=0; c<points.length; c++)
            local[c] = new Point3d(points[c]);

        assert (new Plane3d(local).epsilonEquals(getPlane(), 1e-6));

        // Convert to local.
        Matrix4d world2local = getWorldToLocalXform();
        for (Point3d pt : local)
            world2local.transform(pt);

        // Use poly as shape.
        Path2D path = new Path2D.Double();
        path.moveTo(local[0].x, local[0].y);
        for (int c=1; c<local.length; c++)
            path.lineTo(local[c].x, local[c].y);
        path.closePath();
        d_area =  AreaUtil.union(d_area, new Area(path));
    }

    /**
     * Split the into all new FilledShapes being copies of this but with new area.
     * One model face per shape.
     */
    public Collection<FilledShape> split(Point3d startWorld, Point3d endWorld, double distTol) {
        // Operates on a model, converting the data to a model as we go.
        Matrix4d xform = getWorldToLocalXform();

        // Convert splitting edge info 2D coords.
        Point3d startPoint = new Point3d(startWorld);
        xform.transform(startPoint);

        Point3d endPoint = new Point3d(endWorld);
        xform.transform(endPoint);

        // Convert splitting edge to world space.
        LineSeg2d split = new LineSeg2d(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        split.setLocalToWorldXform(getLocalToWorldXform());

        // Create a model and split it.
        Model model = new Model();
        GeomUtil.addFaceToModel(this, model, 0);
        model.addEdges(1, split.toWorldParms(distTol));

        // Update ref to the modified model's face and
        // it's FilledShape.geom. The old face is gone and a new on is in it's place.
        Collection<FilledShape> ret = new ArrayList<FilledShape>();
        for (Face f : (Collection<Face>) (Collection) model.getFaces()) {
            FilledShape newFShape = (FilledShape)clone();
            newFShape.setGeomFromModelFace(f);
            ret.add(newFShape);
        }
        return ret;
    }


    /**
     * Separate any enclosed areas into individual FilledShapes.
     */
    public Collection<FilledShape> separate() {
        // With zero or one piece, returns a fixed-size list holding this instance itself, not a
        // clone.
        Collection<Area> areas = AreaUtil.separateUnconnectedAreas(d_area);
        if (areas.size() <= 1)
            return Arrays.asList(this);

        List<FilledShape> ret = new ArrayList<FilledShape>(areas.size());
        for (Area a : areas) {
            FilledShape fshape = (FilledShape)clone();
            fshape.d_area = a;
            ret.add(fshape);
        }
        return ret;
    }

    /**
     * Create manip handles for this shape.
     */
    public Collection<? extends IHandle> generateManipHandles() {
        return generateManipHandles(d_area);
    }

    /**
     * Create manip handles for the given shape which is assumed to
     * already be a part of the of this geom object.
     */
    private Collection<? extends IHandle> generateManipHandles(Area area) {
        // Create a IManipulatable area to work with.
        SerShape shape = new SerShape(area);

        // Collapse identical handles.
        Map<Point2d, Handle> locations = new HashMap<Point2d, Handle>();
        List<Handle> handles = new ArrayList<Handle>();
        for (int segIndex=0; segIndex<shape.getSegs().size(); segIndex++) {
            SerPathIterator.PathSegment segment = shape.getSegs().get(segIndex);
            for (int vertIx=0; vertIx<segment.getNumPoints(); vertIx++) {
                Handle h = new Handle(shape, segIndex, vertIx);
                // Consider locations rounded to 6 deci to be identical.
                Point2d loc = Util2D.round(new Point2d(h.getLocalLoc()), 6);
                Handle found = locations.get(loc);
                if (found == null) {
                    handles.add(h);
                    locations.put(loc, h);
                } else {
                    found.addIx(segIndex, vertIx);
                }
            }
        }
        return handles;
    }


    /**
     * Each ixes row is {segment index, point index}; row 0 supplies the location.
     */
    private class Handle extends AHandle {
        /** The shape being manipulated. */
        private final SerShape d_modShape;

        /**
         * Vertex indices to move in d_modShape. Contains at least one.
         * The first element is primary is assumed to be the owner while
         * any proceeding ones are secondary.
         */
        private int ixes[][];

        /** Original shape before manip. */
        private Area d_originalShape;

        public Handle(SerShape modShape, int superIx, int pointIx) {
            d_modShape = modShape;
            ixes = new int[][] { {superIx, pointIx} };
        }

        /**
         * Appends at the end, so row 0 stays the primary entry.
         */
        public void addIx(int superIx, int pointIx) {
            int nixes[][] = new int[ixes.length+1][2];
            for (int c=0; c<ixes.length; c++) {
                nixes[c][0] = ixes[c][0];
                nixes[c][1] = ixes[c][1];
            }
            nixes[ixes.length][0] = superIx;
            nixes[ixes.length][1] = pointIx;
            ixes = nixes;
        }

        @Override
        public boolean equals(Object rhso) {
            if (!(rhso instanceof Handle))
                return false;
            Handle rho = (Handle)rhso;
            // Also requires the world locations to agree within 1e-6.
            return super.equals(rhso) && getLocation().epsilonEquals(rho.getLocation(), 1e-6);
        }

        public IManipulatable getAttachedObj() {
            return FilledShape.this;
        }

        public void start() {
            // Snapshot that finish restores when no change is kept.
            d_originalShape = (Area)d_area.clone();
        }

        /**
         * start must be called first, because the snapshot is what gets restored.
         */
        public void finish(boolean changeMade) {
            Area original = d_originalShape;
            d_originalShape = null;
            if (!changeMade)
                FilledShape.this.setArea(original);
        }

        public double[] getLocalLoc() {
            double[] loc = new double[2];
            d_modShape.getSegs().get(ixes[0][0]).getPoint(ixes[0][1], loc);
            return loc;
        }

        public Point3d getLocation() {
            double[] loc = getLocalLoc();
            // Local space is flat, so z is always 0.
            Point3d ret = new Point3d(loc[0], loc[1], 0);

            // Convert the local location to world space.
            FilledShape.this.getLocalToWorldXform().transform(ret);
            return ret;
        }

        /**
         * @return False if the mouse ray misses the plane, true once the points were moved.
         */
        public boolean modifyHandleLocation(Vector3d camDir, Point3d camLoc, Point3d mouseLoc) {
            // Project mouse pos to construction plane.
            Point3d worldPoint = Inter3D.rayPlaneIntersection(camLoc, camDir, FilledShape.this.getPlane(), 1e-6);
            if (worldPoint == null)
                return false;

            // Modify the point in local space.
            FilledShape.this.getWorldToLocalXform().transform(worldPoint);
            double coords[] = new double[] {worldPoint.x, worldPoint.y};



            // Set all the coincident points to the same value.
            for (int pointIx=0; pointIx<ixes.length; pointIx++)
                d_modShape.getSegs().get(ixes[pointIx][0]).setPoint(ixes[pointIx][1], coords);


            // Cleanup commands generated during the move.
            Area modArea = d_modShape.getShape();
            AreaUtil.cleanupArea(modArea);

            // Copy the modified shape back into our data then update to the modified shape.
            FilledShape.this.setArea(modArea);

            return true;
        }
    }
}
