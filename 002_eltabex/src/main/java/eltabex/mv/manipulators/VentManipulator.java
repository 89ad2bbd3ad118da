/*
 * Supplies the drag handles that reshape a vent through its axis-aligned bounding box. getHandles
 * asks getAffectedEdges which axes have a nonzero extent. It pairs edge bits from different axes
 * into VentEdgeHandle objects; each one moves one edge or corner of the box and writes back a new
 * AARectangle. That list is cached until the axis mask changes. One VentNormalHandle, built in the
 * constructor and appended to every list, sits offset along the vent's normal and sets or clears
 * that normal when dragged. Handles look up the first representative object on each call, so their
 * locations follow its current geometry.
 */
package eltabex.mv.manipulators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPolygon;

public class VentManipulator extends AbstractManipulator<IGeomSrc,PyroMod> {

    /**
     * Handles that do not depend on the box shape; they are appended after the edge handles each
     * time the list is rebuilt, so the same instances are reused.
     */
    private Collection<IHandle<IGeomSrc>> d_staticHandles;
    /**
     * Cache keyed by d_lastAffectedEdges; the null test makes the first call build the list even
     * though the stored mask starts at 0.
     */
    private Collection<IHandle<IGeomSrc>> d_cachedHandles = null;
    private int d_lastAffectedEdges = 0;
    
    public VentManipulator(IGeomSrc baseVent) {
        super(baseVent, IGeomSrc.class);
        
        d_staticHandles = new ArrayList<>();
        d_staticHandles.add(new VentNormalHandle());
    }

    /**
     * Takes the first of the representative objects; Iterator.next throws NoSuchElementException
     * when there are none.
     */
    public IGeomSrc getRepresentativeObject() {
        return getRepresentativeObjects().iterator().next();
    }

    @Override
    public Collection<IHandle<IGeomSrc>> getHandles() {
        int affectedEdges = getAffectedEdges();
        // Reuse the previous list while the set of axes with extent is unchanged, so callers keep
        // the same handle instances between calls.
        if (d_cachedHandles != null && d_lastAffectedEdges == affectedEdges) {
            return d_cachedHandles;
        }
        d_cachedHandles = new ArrayList<>();
        
        // Pairs each edge with every later edge on a different axis. EDGES keeps each axis's POS
        // and NEG bits adjacent, so an even i skips its own NEG partner at i+1 and an odd i starts
        // at the next axis. Example: a vent flat in z gives mask X|Y, which yields X_POS|Y_POS,
        // X_POS|Y_NEG, X_NEG|Y_POS and X_NEG|Y_NEG: four corner handles. A box with extent on all
        // three axes gives twelve two-edge handles.
        for(int i=0; i < EDGES.length; i++) {
            if ((affectedEdges & EDGES[i]) > 0) {
                for(int j = (i % 2 == 0 ? i + 2 : i + 1); j < EDGES.length; j++) {
                    if ((affectedEdges & EDGES[j]) > 0) {
                        d_cachedHandles.add(new VentEdgeHandle(EDGES[i] | EDGES[j]));
                    }
                }
            }
        }
        
        //Add the static handle
        d_cachedHandles.addAll(d_staticHandles);
        
        d_lastAffectedEdges = affectedEdges;
        return d_cachedHandles;
    }

    /**
     * Returns a bitmask of the box sides that can be dragged. Each axis whose min equals its max
     * loses both of its bits, because moving either side of a zero-width axis would have nothing
     * to stretch.
     */
    protected int getAffectedEdges() {
        int affectedEdges = ALL_EDGES; //Assume everything affected
        
        //Eliminate edges whose coordinates are equal
        IGeomSrc obj = getRepresentativeObject();
        AABox bb = obj.getGeom().getBoundingBox(new AABox());
        Point3d min = bb.getMin();
        Point3d max = bb.getMax();

        // Example: a vent lying in a z plane has min.z == max.z, so Z is cleared and the mask
        // becomes X|Y (0xF).
        if (min.x == max.x) {
            affectedEdges = affectedEdges & ~X;
        }
        if (min.y == max.y) {
            affectedEdges = affectedEdges & ~Y;
        }
        if (min.z == max.z) {
            affectedEdges = affectedEdges & ~Z;
        }
        return affectedEdges;
    }
    
    ////////
    // VentNormalHandle Impl
    ////////
    private class VentNormalHandle extends AbstractHandle<IGeomSrc> {

        /**
         * Created once per handle; its direction is refreshed from the geometry on each getGrips
         * call, not fixed at construction.
         */
        private DirectionalHandleGrip<IGeomSrc> d_normalGrip = null;
        
        public VentNormalHandle() {
            super(VentManipulator.this);
            
            d_normalGrip = new VentNormalGrip();
        }
        
        @Override
        public Collection<IHandleGrip<IGeomSrc>> getGrips() {
            // Re-aim the grip before returning it, because the polygon normal changes when the
            // vent geometry is replaced.
            d_normalGrip.setDirection(getNormal());
            
            List<IHandleGrip<IGeomSrc>> grips = new ArrayList<IHandleGrip<IGeomSrc>>();
            grips.add(d_normalGrip);
            return grips;
        }

        @Override
        public Collection<Vector3d> getAttachedFaceNormals() {
            // Both orientations are reported, so the handle counts as attached to either side of
            // the flat vent.
            Vector3d normal = getNormal();
            Vector3d negNormal = Util3D.negate(normal);
            return Arrays.asList(normal, negNormal);
        }
        
        /**
         * Uses the normal of the first polygon that the vent geometry explodes into. The assert
         * documents that the geometry must yield at least one polygon; otherwise get(0) throws.
         */
        private Vector3d getNormal() {
            IGeomSrc obj = getRepresentativeObject();
            Vent.VentGeom geom = (Vent.VentGeom) obj.getGeom();

            List<IPolygon> polys = GeomUtil.explodeToType(geom, IPolygon.class);
            assert polys.size() > 0;
            return polys.get(0).getNormal();
        }
        
        /**
         * Centre of the bounding box. It is the anchor for both getLocation and the drag distance
         * in modifyHandleLocation.
         */
        protected Point3d getMidPoint() {
            Unit u = Geometry.LU;
            
            IGeomSrc obj = getRepresentativeObject();

            AABox bb = obj.getGeom().getBoundingBox(new AABox());
            Point3d min = bb.getMin();
            Point3d max = bb.getMax();

            return Util3D.getMidPoint(min, max);
        }
        
        @Override
        public Point3d getLocation() {
            Unit u = Geometry.LU;
            IGeomSrc obj = getRepresentativeObject();
            Vent.VentGeom vg = (Vent.VentGeom) obj.getGeom();
            AABox bounds = vg.getBoundingBox(new AABox());

            Point3d mid = this.getMidPoint();
            
            // With no normal set, the handle stays at the box centre. Otherwise it is pushed out
            // along the normal by the distance Vent.getNormalDistFromCenter gives for these
            // bounds.
            Vector3d normalU = vg.normal;
            if (normalU != null) {
                //Using normal - offset the position along it
                Vector3d normal = new Vector3d(normalU);
                normal.scale(Vent.getNormalDistFromCenter(bounds));
                mid.add(normal);
            }
            
            return mid;
        }

        @Override
        public boolean modifyHandleLocation(Vector3d viewingDir, Point3d newLocation) {
            Unit u = Geometry.LU;
            IGeomSrc obj = getRepresentativeObject();
            Vent vent = (Vent) obj;
            Vent.VentGeom vg = (Vent.VentGeom) obj.getGeom();
            AABox bounds = vg.getBoundingBox(new AABox());
            Vector3d oldNormal = vent.getNormal();
            
            assert obj instanceof Vent;
            
            Vector3d normal = new Vector3d();
            // The drag is measured as the vector from the box centre to the requested location;
            // its length decides between clearing and re-aiming the normal.
            normal.sub(newLocation, getMidPoint());
            
            double newNormalDist = normal.length();
            // The threshold is half the display offset, so dropping the handle less than halfway
            // back towards the centre removes the normal. Example: an offset of 2 gives a
            // threshold of 1, and a drag to 0.8 from the centre clears it.
            double minNormalDist = Vent.getNormalDistFromCenter(bounds) * 0.5;
            if (newNormalDist < minNormalDist) {
                //Eliminate normal
                if (oldNormal == null) {
                    // Already without a normal, so nothing changed and false tells the caller no
                    // update happened.
                    return false;
                } else {
                    vent.setNormal(null);
                    return true;
                }
            } else {
                //Recalculate normal and take it
                normal.normalize();
                if (!normal.equals(oldNormal)) {
                    vent.setNormal(normal);
                    return true;
                }
                return false;
            }
        }

        private class VentNormalGrip extends DirectionalHandleGrip<IGeomSrc> {
            
            public VentNormalGrip() {
                // Passes a null direction; getGrips sets the real one before the grip is handed
                // out.
                super(VentNormalHandle.this, null, 0);
            }
            
            @Override
            public double getDistFromHandle() {
                return 0;
            }
        }
    }
    
    ////////
    // Edge Identifier Constants
    ////////
    private static final int X_POS = 0x1;
    private static final int X_NEG = 0x2;
    private static final int Y_POS = 0x4;
    private static final int Y_NEG = 0x8;
    private static final int Z_POS = 0x10;
    private static final int Z_NEG = 0x20;
    
    /**
     * Per-axis masks covering both sides, used by getAffectedEdges to drop an axis in one step.
     */
    private static final int X = X_POS | X_NEG;
    private static final int Y = Y_POS | Y_NEG;
    private static final int Z = Z_POS | Z_NEG;
    private static final int ALL_EDGES = X | Y | Z;

    /**
     * The order matters: each axis's POS bit sits at an even index directly before its NEG bit,
     * which is what the pairing loop in getHandles relies on.
     */
    private static final int[] EDGES = new int[] { X_POS, X_NEG, Y_POS, Y_NEG,
            Z_POS, Z_NEG };
    
    ////////
    // VentEdgeHandle Impl
    ////////
    private class VentEdgeHandle extends AbstractHandle<IGeomSrc> {
        /**
         * Starts with all six axis normals; for each edge in the mask, the normal facing the
         * opposite way is removed, so only faces the edge can border stay.
         */
        Collection<Vector3d> d_faceNormals;       
        Collection<IHandleGrip<IGeomSrc>> d_grips;
        int d_affectedEdges;
        
        /**
         * affectedEdges is expected to hold at most one bit per axis. POS is tested before NEG, so
         * if both bits of an axis were set, only the POS one would be used.
         */
        public VentEdgeHandle(int affectedEdges) {
            super(VentManipulator.this);
            
            d_affectedEdges = affectedEdges;
            
            //Setup Grips
            Collection<IHandleGrip<IGeomSrc>> directionGrips = new ArrayList<IHandleGrip<IGeomSrc>>();
            
            d_faceNormals = new ArrayList<Vector3d>();
            d_faceNormals.add(GeomConstants.VEC3D_XNEG);
            d_faceNormals.add(GeomConstants.VEC3D_XPOS);
            d_faceNormals.add(GeomConstants.VEC3D_YNEG);
            d_faceNormals.add(GeomConstants.VEC3D_YPOS);
            d_faceNormals.add(GeomConstants.VEC3D_ZNEG);
            d_faceNormals.add(GeomConstants.VEC3D_ZPOS);
            
            // Each affected edge adds a grip that moves along that edge's outward axis, with the
            // same 1 passed to every directional grip here.
            if ((d_affectedEdges & X_POS) > 0) {
                directionGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, GeomConstants.VEC3D_XPOS, 1));
                d_faceNormals.remove(GeomConstants.VEC3D_XNEG);
            } else if ((d_affectedEdges & X_NEG) > 0) {
                directionGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, GeomConstants.VEC3D_XNEG, 1));                
                d_faceNormals.remove(GeomConstants.VEC3D_XPOS);
            }
            
            if ((d_affectedEdges & Y_POS) > 0) {
                directionGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, GeomConstants.VEC3D_YPOS, 1));
                d_faceNormals.remove(GeomConstants.VEC3D_YNEG);
            } else if ((d_affectedEdges & Y_NEG) > 0) {
                directionGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, GeomConstants.VEC3D_YNEG, 1));
                d_faceNormals.remove(GeomConstants.VEC3D_YPOS);
            }
            
            if ((d_affectedEdges & Z_POS) > 0) {
                directionGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, GeomConstants.VEC3D_ZPOS, 1));
                d_faceNormals.remove(GeomConstants.VEC3D_ZNEG);
            } else if ((d_affectedEdges & Z_NEG) > 0) {
                directionGrips.add(new DirectionalHandleGrip<IGeomSrc>(this, GeomConstants.VEC3D_ZNEG, 1));
                d_faceNormals.remove(GeomConstants.VEC3D_ZPOS);
            }
            
            //Make the grips
            d_grips = new ArrayList<IHandleGrip<IGeomSrc>>(directionGrips.size() + 1);
            d_grips.addAll(directionGrips);
            // The composite grip wraps the directional grips, so the edge can also be moved on all
            // its axes at once. It is added last, after the single-axis grips.
            d_grips.add(new CompositeHandleGrip<IGeomSrc>(this, directionGrips));
        }
        
        @Override
        public Collection<IHandleGrip<IGeomSrc>> getGrips() {
            return d_grips;
        }

        @Override
        public Collection<Vector3d> getAttachedFaceNormals() {
            return d_faceNormals;
        }

        @Override
        public Point3d getLocation() {
            Unit u = Geometry.LU;
            IGeomSrc obj = getRepresentativeObject();

            AABox bb = obj.getGeom().getBoundingBox(new AABox());
            Point3d min = bb.getMin();
            Point3d max = bb.getMax();
            double xm = min.x, xM = max.x;
            double ym = min.y, yM = max.y;
            double zm = min.z, zM = max.z;

            if ((d_affectedEdges & X_POS) > 0) {
                xm = max.x;
            } else if ((d_affectedEdges & X_NEG) > 0) {
                xM = min.x;
            }

            if ((d_affectedEdges & Y_POS) > 0) {
                ym = max.y;
            } else if ((d_affectedEdges & Y_NEG) > 0) {
                yM = min.y;
            }

            if ((d_affectedEdges & Z_POS) > 0) {
                zm = max.z;
            } else if ((d_affectedEdges & Z_NEG) > 0) {
                zM = min.z;
            }

            double x = (xm + xM) * 0.5;
            double y = (ym + yM) * 0.5;
            double z = (zm + zM) * 0.5;

            return new Point3d(x, y, z);
        }

        @Override
        public boolean modifyHandleLocation(Vector3d viewingDir,
                Point3d newLocation) {
            
            Unit u = Geometry.LU;
            IGeomSrc obj = getRepresentativeObject();

            AABox bb = obj.getGeom().getBoundingBox(new AABox());
            Point3d oldMin = bb.getMin();
            Point3d oldMax = bb.getMax();

            // Only axes whose NEG bit is set change their minimum, and only POS bits change
            // maximums; all other coordinates keep their old values whatever newLocation holds.
            double nmx = getNewCoordinateL(oldMin.x, oldMax.x, newLocation.x, X_NEG);
            double nmy = getNewCoordinateL(oldMin.y, oldMax.y, newLocation.y, Y_NEG);            
            double nmz = getNewCoordinateL(oldMin.z, oldMax.z, newLocation.z, Z_NEG);

            double nMx = getNewCoordinateG(oldMax.x, oldMin.x, newLocation.x, X_POS);
            double nMy = getNewCoordinateG(oldMax.y, oldMin.y, newLocation.y, Y_POS);            
            double nMz = getNewCoordinateG(oldMax.z, oldMin.z, newLocation.z, Z_POS);
            
            //Keep the old coords for a dimension that would collapse (would lead to a plane)
            if (nmx == nMx) {
                // Example: x spans 0..4 and an X_POS drag goes to x = -1. The upper value clamps
                // to the old min 0, both ends become 0, and x reverts to 0..4 instead of becoming
                // flat.
                nmx = oldMin.x;
                nMx = oldMax.x;
            }
            if (nmy == nMy) {
                nmy = oldMin.y;
                nMy = oldMax.y;
            }                    
            if (nmz == nMz) {
                nmz = oldMin.z;
                nMz = oldMax.z;
            }
            
            Point3d newMin = new Point3d(nmx, nmy, nmz);
            Point3d newMax = new Point3d(nMx, nMy, nMz);
            
            // Returning false leaves the geometry untouched when the clamps and reverts cancel the
            // whole drag.
            if (newMin.equals(oldMin) && newMax.equals(oldMax)) {
                //Nothing changed - don't bother
                return false;
            }
            
            //Geom changed, make a new one
            AARectangle geom = AARectangle.construct(newMin, newMax);
            obj.setGeom(geom);
            return true;
        }

        /**
         * Gets the new coordinate value for a lower-side coordinate 
         * (ie, a coordinate that is 'smaller' than the one on the opposite
         * side of its axis).
         * 
         * @param oldCoord Current coordinate.
         * @param oldOppositeCoord Current coordinate on the opposite side
         * of the axis. (ie if this is an x_neg coord, then this is the value
         * on the x_pos side)
         * @param desiredCoord Desired new coordinate value sent to handle 
         * manipulator
         * @param mask Handle direction mask to apply.
         * @return the new coordinate value
         */
        private double getNewCoordinateL(double oldCoord, double oldOppositeCoord,
                double desiredCoord, int mask) {

            // Example: min 0, max 4. A desired value of -2 gives -2, while 5 is clamped to 4; the
            // min then equals the max, and modifyHandleLocation reverts that axis.
            if ((d_affectedEdges & mask) > 0) {
                // Make sure grip doesn't get inverted
                return desiredCoord < oldOppositeCoord ? desiredCoord
                        : oldOppositeCoord;
            } else {
                return oldCoord;
            }
        }
        
        /**
         * Mirror of getNewCoordinateL for an upper-side coordinate: when mask is set, the desired
         * value is used only if it is strictly above the opposite side; otherwise the opposite
         * value is returned. Example: max 4, min 0, desired -1 gives 0.
         */
        private double getNewCoordinateG(double oldCoord, double oldOppositeCoord,
                double desiredCoord, int mask) {

            if ((d_affectedEdges & mask) > 0) {
                // Make sure grip doesn't get inverted
                return desiredCoord > oldOppositeCoord ? desiredCoord
                        : oldOppositeCoord;
            } else {
                return oldCoord;
            }
        }

    }
    
}
