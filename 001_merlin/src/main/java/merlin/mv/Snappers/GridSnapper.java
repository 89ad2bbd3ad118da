package merlin.mv.Snappers;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.geom.SearchGeom;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.RTree;
import melvotra.geometry.Util3D;
import melvotra.scene3d.Box3D;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.units.UnitDouble;
import melvotra.util.theObservable;

/**
 * Grid snap source. Observers are notified whenever the visibility, camera, spacing or origin-only
 * mode changes, and one inner Snapper supplies the snap points.
 */
public class GridSnapper extends theObservable
                         implements IGeomSource {
    
    private Camera d_camera;
    private UnitDouble d_spacing;
    private boolean d_visible = true;
    private boolean d_originOnly = false;
    
    /**
     * The same snapper instance is used for the life of the grid, and getSnappers always returns
     * it.
     */
    private final Snapper d_snapper;
    
    public GridSnapper(UnitDouble spacing) {
        d_spacing = spacing;
        d_snapper = new Snapper();
    }

    /** Sets this to origin only mode */
    public void setOriginOnly(boolean enabled) {
        d_originOnly = enabled;
        changed();
    }

    /**
     * Invoked when a public setter is called. Centralizes the logic
     * needed to flag and fire an event.
     */
    private void changed() {
        // The change is flagged before the notification is tried, so the notification that follows
        // has a pending change to report.
        setChanged();
        tryFireNotification();
    }

    public void setVisible(boolean enabled) {
        d_visible = enabled;
        changed();
    }

    public boolean isVisible() {
        return d_visible;
    }

    /** Update the ref camera. Can pass null to set no camera. */
    public void setCamera(Camera camera) {
        d_camera = camera;
        changed();
    }
    
    /** Update the spacing. */
    public void setSpacing(UnitDouble spacing) {
        d_spacing = spacing;
        changed();
    }
    
    public UnitDouble getSpacing() {
        return d_spacing;
    }
    
    //
    // IGeomSource interface
    //

    public Collection<? extends SearchGeom> getSnappers() {
        // This is a fixed-size single-element list, so callers cannot add to it or remove from it.
        return Arrays.asList(d_snapper);
    }

    /**
     * Only mouseAt is used here; aimVec and prec do not affect the box.
     */
    public Box3D getSnapBox(final Point3d mouseAt,
                            final Vector3d aimVec,
                            final double prec) {
        // Dividing by the spacing counts grid cells, and floor/ceil times the spacing gives the
        // enclosing grid lines. Example: with spacing 0.5 and x = 1.3, x/f = 2.6, so xa = 1.0 and
        // xb = 1.5.
        final double f = d_spacing.getValue(Geometry.LENGTH_UNIT);
        final double ri = 1.0/f;
        final double x = mouseAt.x*ri;
        final double y = mouseAt.y*ri;
        final double z = mouseAt.z*ri;

        // Snap down and up to the grid lines
        double xa = Math.floor(x)*f;
        double ya = Math.floor(y)*f;
        double za = Math.floor(z)*f;
        double xb = Math.ceil(x)*f;
        double yb = Math.ceil(y)*f;
        double zb = Math.ceil(z)*f;
        
        // If they both snap to the same point, enlarge the box
        if (xa == xb) {
            // A coordinate lying exactly on a grid line gives floor == ceil, which would make a
            // zero-thickness box. Example: with spacing 0.5 and x = 1.0, xa = xb = 1.0, so xb
            // becomes 1.5.
            xb += f;
        }
        if (ya == yb) {
        	yb += f;
        }
        if (za == zb) {
        	zb += f;
        }
        return new Box3D(xa, ya, za, xb, yb, zb);
    }

    //
    // Private helpers.
    //

    private class Snapper implements SearchGeom {

        /**
         * The inner class reads the grid's current spacing, camera and origin-only flag on every
         * query, so setter changes apply without rebuilding it.
         */
        public Snapper() {
        }
        
        /* (non-Javadoc)
		 * @see merlin.geom.SearchGeom#getBounds()
		 */
        public AABox getBounds() {
            return null;
        }

        /**
         * This routine is part of the main heart of how snapping works.  We
         * intersect the ray with the grid plane facing the aim axis most
         * closely. If there's an intersection, a helper snaps the in-plane
         * coordinates and the resulting point is added.
         *
         * @param snaps Stores the added points
         * @param mode VERTEX snaps both in-plane coordinates, EDGE only the closer one
         * @param nearP Point boundary in world coords - near end of the ray
         * @param farP Far end of the ray
         * @param aimVec Direction of the ray
         * @param flt filter used to accept/reject what is returned
         */
        public void getClosestPoints(Collection<Point3d> snaps,
                                     final int mode,
                                     final Point3d nearP,
                                     final Point3d farP,
                                     final Vector3d aimVec,
                                     final RTree.IRTreeTest flt) {
            // Any other mode returns without adding anything to snaps.
            if (mode != SearchGeom.EDGE &&
                mode != SearchGeom.VERTEX) {
            	
            	// Only the two point snap modes are supported.
                return;
            }

            // Look for where the line intersects the closest axis plane.

            int ax = Util3D.getClosestAxis(aimVec);
            // VERTEX and EDGE always add exactly one entry. It is null when the ray misses the
            // plane, so consumers of snaps must allow null entries.
            switch(ax) {
                case 0 :
                    snaps.add(getXPlaneSnapPoint(mode,nearP,farP,aimVec));
                    break;
                case 1 :
                	snaps.add(getYPlaneSnapPoint(mode,nearP,farP,aimVec));
                    break;
                case 2 :
                	snaps.add(getZPlaneSnapPoint(mode,nearP,farP,aimVec));
                    break;
                default :
                    // Asserts only run when enabled; otherwise an unexpected axis adds nothing.
                    assert(false);
            }
        }

        // Helper to perform the plane intersection and check agreement
        public Point3d getXPlaneSnapPoint(final int mode,
                final Point3d nearP,
                final Point3d farP,
                final Vector3d aimVec) {
            // The plane passes through the camera centre, so the grid plane moves with the view.
            // With no camera it is x = 0. farP is unused; the ray is nearP along aimVec.
            Point3d camCenter = getCamCenter();
            Point3d inter = new Point3d();
            if (!Inter3D.lineXPlaneIntersection(
                inter, nearP, aimVec, camCenter.x, 0.0)){
                return null;
            }
            double x = inter.x;
            Point2d pt = getPlaneSnapPoint(mode, inter.y, inter.z);
            if (pt == null) {
                return null;
            }
            // The snapped in-plane pair maps back to (y, z), and x is kept from the intersection.
            Point3d result = new Point3d(x, pt.x, pt.y);
            return result;
        }

        // Helper to perform the plane intersection and check agreement
        public Point3d getYPlaneSnapPoint(final int mode,
                final Point3d nearP,
                final Point3d farP,
                final Vector3d aimVec) {
            Point3d camCenter = getCamCenter();
            Point3d inter = new Point3d();
            if (!Inter3D.lineYPlaneIntersection(
                inter, nearP, aimVec, camCenter.y, 0.0)){
                return null;
            }
            double y = inter.y;
            Point2d pt = getPlaneSnapPoint(mode, inter.x, inter.z);
            if (pt == null) {
                return null;
            }
            // The in-plane pair is (x, z) here, so y sits between them.
            Point3d result = new Point3d(pt.x, y, pt.y);
            return result;
        }

        // Helper to perform the plane intersection and check agreement
        public Point3d getZPlaneSnapPoint(final int mode,
                final Point3d nearP,
                final Point3d farP,
                final Vector3d aimVec) {
            Point3d camCenter = getCamCenter();
            Point3d inter = new Point3d();
            if (!Inter3D.lineZPlaneIntersection(
                inter, nearP, aimVec, camCenter.z, 0.0)){
                return null;
            }
            double z = inter.z;
            Point2d pt = getPlaneSnapPoint(mode, inter.x, inter.y);
            if (pt == null) {
                return null;
            }
            Point3d result = new Point3d(pt.x, pt.y, z);
            return result;
        }

        // Point midway between the camera's near and far clip planes, or the
        // origin when there is no camera
        private Point3d getCamCenter() {
            Point3d camCenter;
            if (d_camera != null) {
                // This is the depth halfway between the clip distances. Example: near 1 and far 99
                // put the centre 50 units ahead of the camera position.
                double d = d_camera.getFarClip()+d_camera.getNearClip();
                d *= 0.5;
                Vector3d vec = new Vector3d(d_camera.getViewVector());
                // The view vector is copied and normalized, so the scale gives a true distance and
                // the camera's own vector is left unchanged.
                vec.normalize();
                vec.scale(d);
                camCenter = Util3D.add(d_camera.getPosition(), vec);
            }
            else {
                camCenter = new Point3d(0, 0, 0);
            }
            return camCenter;
        }

        /**
         * Given two in-plane coordinates and a mode, chooses where to put the
         * point on the grid.
         *
         * @param mode VERTEX snaps both coordinates, otherwise only the closer one
         * @param aIn first coordinate in world coords
         * @param bIn second coordinate in world coords
         * @return A Point2d with the A,B coordinates.
         */
        private Point2d getPlaneSnapPoint(final int mode,
                                          final double aIn,
                                          final double bIn) {
            double a, b;
            final double f = d_spacing.getValue(Geometry.LENGTH_UNIT);

            // Round to nearest increment, unless origin-only snap mode.
            a = d_originOnly ? 0.0 : Math.round(aIn/f) * f;
            b = d_originOnly ? 0.0 : Math.round(bIn/f) * f;

            if (mode == SearchGeom.VERTEX) {
                return new Point2d(a,b);
            }
            double da = aIn - a;
            double db = bIn - b;
            // EDGE snaps only the coordinate nearer its grid line, and a tie snaps the first.
            // Example: spacing 1 and (2.1, 3.4) give da 0.1 and db 0.4, so the result is (2.0,
            // 3.4).
            if (da*da <= db*db) {
                // Snap X, leave Y
                return new Point2d(a, bIn);
            } else {
                // Snap Y, leave X
                return new Point2d(aIn, b);
            }
        }

        public void getExtensions(Collection<SearchGeom> exts) {
        	// Nothing to add...
        }

        public IGeomSource getSource() {
            return GridSnapper.this;
        }
    }
    
}
