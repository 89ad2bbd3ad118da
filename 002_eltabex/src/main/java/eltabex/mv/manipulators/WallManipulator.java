/*
 * Lets the user reshape a wall made of two 2D end points, a bottom and top height, and a signed
 * thickness. The constructor builds five fixed handles: one for each end point, one each for top
 * and bottom, and one for thickness. Each handle finds its anchor by exploding the WallGeom into
 * its six polygons and picking faces by index through getFaces. Every successful drag replaces the
 * object's geometry with a new WallGeom that copies the unchanged fields, and returns true only
 * when something changed.
 */
package eltabex.mv.manipulators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.WallGeom;

/**
 * Manipulator class for walls.
 */
public class WallManipulator extends AbstractManipulator<IGeomSrc,PyroMod> {
    /**
     * Selector for WallPointHandle: START reads geom.a and END reads geom.b.
     */
    private static final int POINT_START = 0;
    private static final int POINT_END   = 1;
    
    /**
     * Selector for WallHeightHandle. TOP is 0, which is also the default value of an int field.
     */
    private static final int WALL_HEIGHT_TOP = 0;
    private static final int WALL_HEIGHT_BOTTOM = 1;
    
    private Collection<IHandle<IGeomSrc>> d_handles;

    public WallManipulator(IGeomSrc baseWall) {
        super(baseWall, IGeomSrc.class);
        assert baseWall.getGeom() instanceof WallGeom;

        // The handle set never changes after construction, so getHandles returns this same
        // collection on every call.
        d_handles = new ArrayList<IHandle<IGeomSrc>>(5);
        d_handles.add(new WallPointHandle(POINT_START));
        d_handles.add(new WallPointHandle(POINT_END));
        d_handles.add(new WallHeightHandle(WALL_HEIGHT_TOP));
        d_handles.add(new WallHeightHandle(WALL_HEIGHT_BOTTOM));
        d_handles.add(new WallThicknessHandle());
    }

    public IGeomSrc getRepresentativeObject() {
        return getRepresentativeObjects().iterator().next();
    }

    @Override
    public Collection<IHandle<IGeomSrc>> getHandles() {
        return d_handles;
    }
    

    /////////
    // Wall Handles
    /////////
    private class WallPointHandle extends AbstractHandle<IGeomSrc> {

        private int d_point;
        private Collection<IHandleGrip<IGeomSrc>> d_alignedAxisGrips;
        private Collection<IHandleGrip<IGeomSrc>> d_allDirectionGrips;
        private CompositeHandleGrip<IGeomSrc> d_compositeGrip;

        public WallPointHandle(int point) {
            super(WallManipulator.this);
            
            d_point = point;
            d_alignedAxisGrips = new ArrayList<IHandleGrip<IGeomSrc>>();
            // End points move freely in the xy plane through these two axis grips; the z
            // coordinate of a drag is ignored by modifyHandleLocation.
            d_alignedAxisGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, s_x, 1));
            d_alignedAxisGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, s_y, 1));

            // Adds an extra grip constrained to the end face's normal, offered only when the wall
            // is not an axis-aligned block.
            d_allDirectionGrips = new ArrayList<IHandleGrip<IGeomSrc>>();
            d_allDirectionGrips.addAll(d_alignedAxisGrips);
            d_allDirectionGrips.add(new PointFaceExtrusionGrip());

            // The composite grip always combines only the x and y grips, even when the extrusion
            // grip is offered.
            d_compositeGrip = new CompositeHandleGrip<IGeomSrc>(this, d_alignedAxisGrips);
        }

        @Override
        public Collection<IHandleGrip<IGeomSrc>> getGrips() {
            IGeomSrc obj = getRepresentativeObject();
            
            Collection<IHandleGrip<IGeomSrc>> gripsGroup;
            // isAxisAlignedBlock decides whether the face-normal grip is worth offering; for an
            // axis-aligned wall that direction already matches x or y.
            if (!obj.getGeom().isAxisAlignedBlock(null)) {
                gripsGroup = d_allDirectionGrips;
            } else {
                gripsGroup = d_alignedAxisGrips;
            }
            
            // A new list is returned on each call, so callers can change it without affecting the
            // stored grip groups.
            Collection<IHandleGrip<IGeomSrc>> grips = new ArrayList<IHandleGrip<IGeomSrc>>();
            grips.addAll(gripsGroup);
            grips.add(d_compositeGrip);
            
            return grips;
        }

        public int getWhichPoint() {
            return d_point;
        }

        public Point2d getPoint() {
            IGeomSrc obj = getRepresentativeObject();
            WallGeom geom = (WallGeom) obj.getGeom();

            return d_point == POINT_START ? geom.a : geom.b;
        }

        @Override
        public Collection<Vector3d> getAttachedFaceNormals() {
            int index0 = 0;
            // Face 0 is shared by both end points; face 2 goes with the start point and face 3
            // with the end point. The same indices are used by PointFaceExtrusionGrip.
            int index1 = getWhichPoint() == POINT_START ? 2 : 3;
            
            IPolygon[] faces = getFaces(getRepresentativeObject(), index0, index1);
            
            return Arrays.asList( faces[0].getNormal(), faces[1].getNormal() );
        }

        @Override
        public Point3d getLocation() {
            Unit u = Geometry.LU;
            IGeomSrc obj = getRepresentativeObject();
            WallGeom geom = (WallGeom) obj.getGeom();

            Point2d location2d = getWhichPoint() == POINT_START ? geom.a : geom.b;
            // The handle sits at the end point, halfway between bottom and top.
            Point3d location3d = new Point3d(location2d.x, location2d.y, (geom.bottom + geom.top) * 0.5);

            return location3d;
        }

        @Override
        public boolean modifyHandleLocation(Vector3d viewingDir,
                Point3d newLocation) {
            
            IGeomSrc obj = getRepresentativeObject();
            WallGeom geom = (WallGeom) obj.getGeom();

            //Skip if the point doesn't move or would coincide with the opposite point
            Point2d newLocationU = new Point2d(newLocation.x, newLocation.y);
            // Refusing a location equal to the other end point keeps the wall from collapsing to
            // zero length. Refusing the current point reports a no-op drag as false.
            if (d_point == POINT_START) {
                if (newLocationU.equals(geom.a) || newLocationU.equals(geom.b)) {
                    return false;
                }
                // Only the dragged end point is replaced; the other point, both heights and the
                // thickness are copied over.
                obj.setGeom(new WallGeom(newLocationU, geom.b, geom.bottom, geom.top, geom.thickness));
                return true;
            } else {
                if (newLocationU.equals(geom.b) || newLocationU.equals(geom.a)) {
                    return false;
                }
                obj.setGeom(new WallGeom(geom.a, newLocationU, geom.bottom, geom.top, geom.thickness));
                return true;
            }
        }

        /**
         * The direction passed is null; movement is instead limited by getConstrainingDirections,
         * which reads the end face's current normal on each call.
         */
        private class PointFaceExtrusionGrip extends DirectionalHandleGrip<IGeomSrc> {
            public PointFaceExtrusionGrip() {
                super(WallPointHandle.this, null, 1);
            }

            @Override
            public Collection<Vector3d> getConstrainingDirections() {
                IGeomSrc obj = getRepresentativeObject();
                
                int index1 = getWhichPoint() == POINT_START ? 2 : 3;
                byte index2 = (byte) index1;
                
                IPolygon face = WallManipulator.getFaces(getRepresentativeObject(), index2)[0];
                return Arrays.asList( face.getNormal() );
            }
        }
    }
    
    /**
     * Unit vectors for the x and y directions used by the end-point grips.
     */
    private static final Vector3d s_x = new Vector3d(1,0,0);
    private static final Vector3d s_y = new Vector3d(0,1,0);
    private static final Vector3d s_zp = new Vector3d(0,0,1);
    private static final Vector3d s_zn = new Vector3d(0,0,-1);

    
    /**
     * Picks polygons by index from the exploded wall, in the order the indices are given. The
     * assert expects exactly six faces, and an index outside the list makes List.get throw.
     */
    private static IPolygon[] getFaces(IGeomSrc obj, int ... ixes) {
        WallGeom geom = (WallGeom) obj.getGeom();

        List<IPolygon> faces = GeomUtil.explodeToType(geom, IPolygon.class);
        assert faces.size() == 6;
        
        IPolygon[] resultFaces = new IPolygon[ixes.length];
        for(int i=0;i < ixes.length; i++) {
            resultFaces[i] = faces.get(ixes[i]);            
        }
        return resultFaces;
    }
    
    ////////
    // WallFaceExtrusionHandle
    ////////
    
    private abstract class WallFaceExtrusionHandle extends AbstractHandle<IGeomSrc> {
        /**
         * Fixed at construction: the face grip plus a composite grip that wraps it.
         */
        private Collection<IHandleGrip<IGeomSrc>> d_grips;

        public WallFaceExtrusionHandle() {
            super(WallManipulator.this);
            
            Collection<IHandleGrip<IGeomSrc>> directionGrips = new ArrayList<IHandleGrip<IGeomSrc>>(1);
            // getFaceGrip is called while the superclass constructor runs, before subclass fields
            // are set, so an override must not read them. For example, d_topOrBottom would still
            // read as 0, which is WALL_HEIGHT_TOP.
            directionGrips.add(getFaceGrip());

            d_grips = new ArrayList<IHandleGrip<IGeomSrc>>();
            d_grips.addAll(directionGrips);
            d_grips.add(new CompositeHandleGrip<IGeomSrc>(this, directionGrips));            
        }

        @Override
        public Collection<IHandleGrip<IGeomSrc>> getGrips() {
            return d_grips;
        }
        
        protected abstract byte getFaceIndex();
        protected abstract IHandleGrip<IGeomSrc> getFaceGrip();

        
        @Override
        public Collection<Vector3d> getAttachedFaceNormals() {
            // The normal is copied, so callers get their own vector instead of the polygon's.
            IPolygon face = getFace(getFaceIndex());
            return Arrays.asList( new Vector3d(face.getNormal()) );
        }

        @Override
        public Point3d getLocation() {
            return getCenterOfFace(getFaceIndex());
        }
        
        /**
         * Centre of the face's bounding box; used as the handle location and as the fixed end of
         * the thickness measurement.
         */
        protected Point3d getCenterOfFace(byte faceIndex) {
            IPolygon face = getFace(faceIndex);
            AABox bb = face.getBoundingBox(new AABox());
            
            return Util3D.getMidPoint(bb.getMin(), bb.getMax());
        }

        protected IPolygon getFace(byte faceIndex) {
            return WallManipulator.getFaces(getRepresentativeObject(), faceIndex)[0];
        }
    }
    
    private class WallThicknessHandle extends WallFaceExtrusionHandle {

        private boolean d_negativeNormal = false;

        private WallThicknessHandle() {
            super();
        }
        
        @Override
        protected byte getFaceIndex() {
            // The thickness handle sits on face 1 and measures from the centre of face 0.
            return 1;
        }
        
        @Override
        protected IHandleGrip<IGeomSrc> getFaceGrip() {
            return new ExtrudeFaceGrip<IGeomSrc>(this, 1);
        }

        @Override
        public boolean modifyHandleLocation(Vector3d viewingDir,
                Point3d newLocation) {

            IGeomSrc obj = getRepresentativeObject();

            //Thickness is measured from the center of the opposite face
            Point3d abLoc = getCenterOfFace((byte) 0);
            // Thickness is the full distance from the face-0 centre to the drag point, so any
            // offset along the wall or in z also adds to it.
            Vector3d thicknessVec = new Vector3d();
            thicknessVec.sub(newLocation, abLoc);
            
            WallGeom geom = (WallGeom) obj.getGeom();
            
            double thickness = thicknessVec.length();
            
            //Figure out newThickness sign
            Point2d pointA = geom.a;
            Point2d pointB = geom.b;
            
            // Both end points are lifted to the drag's z, so abVec lies flat and the cross
            // product's z gives the side of the wall axis the drag is on.
            Point3d a3d = new Point3d(pointA.x, pointA.y, newLocation.z);
            Point3d b3d = new Point3d(pointB.x, pointB.y, newLocation.z);
            
            Vector3d abVec = new Vector3d();
            abVec.sub(b3d, a3d);
            
            //Use this guy to get orientation of thicknessVec relative to abVec
            Vector3d abXthickness = new Vector3d();
            abXthickness.cross(abVec, thicknessVec);
            
            // Example: a = (0,0) and b = (1,0) give abVec (1,0,0). A drag to y = +0.3 gives cross
            // z = 0.3, so the thickness stays positive; a drag to y = -0.3 gives -0.3, so the
            // thickness becomes negative.
            if (abXthickness.z < 0) {
                //Negative thickness
                thickness = -thickness;
            } 
            
            // An exact match with the stored signed thickness is reported as no change.
            if (thickness == geom.thickness) {
                return false;
            }
            
            // The end points and heights are copied over; only the signed thickness is replaced.
            obj.setGeom(new WallGeom(geom.a, geom.b, geom.bottom, geom.top, thickness));
            return true;
        }
    }


    private class WallHeightHandle extends WallFaceExtrusionHandle {

        private int d_topOrBottom;
        
        public WallHeightHandle(int topOrBottom) {
            super();
            d_topOrBottom = topOrBottom;
        }
        
        @Override
        protected byte getFaceIndex() {
            // The top handle uses face 5 and the bottom handle uses face 4.
            return d_topOrBottom == WALL_HEIGHT_TOP ? (byte) 5 : (byte) 4;
        }
        
        @Override
        protected IHandleGrip<IGeomSrc> getFaceGrip() {
            return new ExtrudeFaceGrip<IGeomSrc>(this, 1);
        }

        @Override
        public boolean modifyHandleLocation(Vector3d viewingDir,
                Point3d newLocation) {
            
            Unit u = Geometry.LU;
            IGeomSrc obj = getRepresentativeObject();
            
            WallGeom geom = (WallGeom) obj.getGeom();
            
            //Make sure size isn't < 0
            double newTop = geom.top;
            double newBottom = geom.bottom;
            
            if (d_topOrBottom == WALL_HEIGHT_TOP) {
                // The early return compares the raw drag z with the current top, before any
                // clamping.
                if (newLocation.z == geom.top)
                    return false;

                // The top is clamped so that it cannot go below the bottom. Example: bottom 0 and
                // top 3, dragged to z = -1, gives top 0, which is zero height.
                double newZ = newLocation.z > geom.bottom
                        ? newLocation.z
                        : geom.bottom;
                newTop = newZ;
            } else {
                if (newLocation.z == geom.bottom)
                    return false;
                
                // The bottom is clamped so that it cannot rise above the top; equal values are
                // allowed, as for the top.
                double newZ = newLocation.z < geom.top
                        ? newLocation.z
                        : geom.top;
                newBottom = newZ;
            }

            // Only one of newTop and newBottom differs from the stored values; the end points and
            // thickness are copied over.
            obj.setGeom(new WallGeom(geom.a, geom.b, newBottom, newTop, geom.thickness));
            return true;
        }
        
    }
    
}
