/*
 * Stair tool driven by up to three picked points: slots 0 and 2 are the stair's ends, and slot 1
 * is an optional intermediate point. d_pointIx tracks which point is being placed and advances
 * when a point is committed. getStair builds the stair lazily once both ends exist and caches it
 * until a point or parameter change marks it dirty. Helper queries expose candidate starting
 * points, and the P0/P2 accessors let callers edit the ends in meters.
 */
package merlin.builders;

import java.util.Arrays;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.EgressStair;
import merlin.data.MerlinData;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import melvotra.units.UnitPoint3D;

public class TwoPtStairBuilder extends StairBuilder {
	
	private int d_pointIx;
	private final Point3d[] d_points = new Point3d[3];
	
    public TwoPtStairBuilder(MerlinData data) {
        
        super(data);
        reset();
    }
    
    public Point3d getPoint(int ix) {

        assert ix >= 0 && ix <= 2;
        return d_points[ix];
    }

    public void setPoint(int ix, Point3d p, boolean arcPt) {
        
        if (!lock()) return;
        assert ix >= 0 && ix <= 2;
        // Storing a copy keeps later changes to the caller's point from reaching the builder.
        d_points[ix] = (p == null) ? null : new Point3d(p);
        // arcPt true also commits the point, advancing the current step.
        if (arcPt) {
            commitLastPoint();
        }
        markStairDirty();
        firePropChanged(POINT_SET);
        release();
    }
    
    public void commitLastPoint() {
        
        // Steps cycle 0, 1, 2 and then wrap back to 0 because the index is taken modulo 3.
        d_pointIx = (d_pointIx + 1) % d_points.length;
    }
    
    public EgressStair getStair() {
        
        // Rebuilds only when the cache is empty and both ends exist; otherwise it returns the
        // cached stair or null.
        if (d_stair == null && d_points[0] != null && d_points[2] != null) {
            
            // Without a middle point the stair is found from the two ends and d_width; with one,
            // the three points define it and d_width is not passed.
            if (d_points[1] == null) {
                
                d_stair = EgressStair.findStair(d_data, Intl.__("Stair"), d_points[0], d_points[2], d_width, d_treadRise, 
                        d_treadRun, d_maxEdgeAngle.getValue(SI.RADIAN), 1e-06, true, false);                
            }
            else {
                
                d_stair = EgressStair.findStair(d_data, Intl.__("Stair"), d_points[0], d_points[1], d_points[2], d_treadRise, d_treadRun, 
                        d_maxEdgeAngle.getValue(SI.RADIAN), 1e-06, true, false);
            }
            // findStair may return null, which leaves the cache empty so the next call tries
            // again.
            if (d_stair != null) {
                d_stair.setDoor1Width(d_door1Width);
                d_stair.setDoor2Width(d_door2Width);
            }
        }
        
        return d_stair;
    }
    
    public boolean areStartPointsValid3() {
        
        if (d_points[0] == null || d_points[1] == null) return false;
        // Valid when at least one starting segment is found between points 0 and 1.
        return !EgressStair.getValidStartingSegs(d_data, d_points[0], d_points[1], 1e-06, false).isEmpty();
    }
    
    public Point3d[] getStartPoints3() {
        

        if (d_points[0] == null || d_points[1] == null) return null;
        return new Point3d[] { d_points[0], d_points[1] };
    }
    
    public Point3d[] getStartPoints2() {
        
        if (d_points[0] == null) return null;
		// Derived from point 0 and the width converted to Geometry.LENGTH_UNIT.
		return EgressStair.getBeginningStairPointsFromSide(d_data, d_points[0], getWidth().getValue(Geometry.LENGTH_UNIT), true, false);
    }
    
    protected void reset() {
        
        d_pointIx = 0;
    
        Arrays.fill(d_points, null);
        markStairDirty();
    }
    
    public int getCurrentStep() {
        
        return d_pointIx;
    }
    
    public UnitPoint3D getP0() {
        
        Point3d p = getPoint(0);
        // Stored points are plain meter values, so they are wrapped with SI.METER.
        return p == null ? null : new UnitPoint3D(p, SI.METER); 
    }
    
    public UnitPoint3D getP2() {
        
        Point3d p = getPoint(2);
        return p == null ? null : new UnitPoint3D(p, SI.METER);
    }
    
    public void setP0(UnitPoint3D p0) {
        
        double x, y, z;
        x = p0.x(SI.METER);
        y = p0.y(SI.METER);
        z = p0.z(SI.METER);
        // Coordinates are converted to meters, and passing true commits the point and advances the
        // step.
        setPoint(0, new Point3d(x, y, z), true);
    }
    
    public void setP2(UnitPoint3D p2) {
        
        double x, y, z;
        x = p2.x(SI.METER);
        y = p2.y(SI.METER);
        z = p2.z(SI.METER);
        setPoint(2, new Point3d(x, y, z), true);
    }
}
