package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.measure.Measurement;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.HashPool;

/**
 * A PlanarSlice specifies information about an axis-aligned plane that will be cut
 * from all grid meshes, and all values of given measure on that plane will be
 * written to a file in FDS input.
 *
 */
public class PlanarSlice extends Slice {
    
    /**
     * UID
     */
	static final long serialVersionUID = 1L;

    /** 
     * Plane index code for a plane where x is constant.
     */
    public static final int X = 0;
    
    
    /** 
     * Plane index code for a plane where y is constant.
     */
    public static final int Y = 1;
    
    /** 
     * Plane index code for a plane where z is constant.
     */
    public static final int Z = 2;
    
    /**
     * One of X, Y or Z; d_location is the offset along that axis.
     */
    private int d_plane;
	private UnitDouble d_location;
	
	/**
	 * Constructor
	 * 
	 * @param plane the index of the plane along which this slice will be cut, one of
	 * X, Y, or Z.
	 * @param location a unit double representing the distance of the slice from the
	 * origin along the normal of plane.  For example, if plane is X, and location
	 * is 5m, then this will be a Y-Z slice 5m from the origin in the positive x direction..
	 */
	public PlanarSlice(int plane, UnitDouble location, Measurement measurement,
			boolean includeFlowVector) {
        
	    //super
	    super(measurement, includeFlowVector);
	    
	    //init
		d_plane = plane;
		d_location = location;
	}
	
	
	public int getPlane() {
		return d_plane;
	}
	
	public UnitDouble getLocation() {
		return d_location;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equal only when Slice.equals matches the measurement and flow-vector flag, and the plane
		// code and location also match.
		if(obj == this)
			return true;
		
		//ensure type match
		if(obj instanceof PlanarSlice) {
		    
            //recast
		    final PlanarSlice rec = (PlanarSlice) obj;
			
		    //check super
			if(super.equals(rec)) {
			    
			    //check locally
			    if(d_plane == rec.d_plane && d_location.equals(rec.d_location))
			        return true;
			    else
					return false;
				
			} else {
				return false;
			}
			
		} else {
			return false;
		}
	}
	
	/**
	 * Slice geometry built as one axis-aligned rectangle per grid that the plane crosses. Grids
	 * the plane misses add nothing, so an empty grid collection gives a slice with no rectangles.
	 */
	private static class SliceGeom implements IGeom {
	    
        /**
         * List of rectangles (one per-grid).
         */
        private final List<AARectangle> rects;
        
        public final Collection<? extends Grid> grids;
        public final int plane;
        public final double loc;
        
        public SliceGeom(int plane, double loc, Collection<? extends Grid> grids) {
            this.plane = plane;
            this.loc = loc;
            this.grids = grids;
            
            //
            // Compute rectangles to represent slice
            //  
            List<AARectangle> quads = new ArrayList<AARectangle>();
            for(Grid g : grids) {
                AABox bounds = g.getGeom().getBoundingBox(new AABox());
                switch(plane) {
                    case X:
                        // Bounds are inclusive: a grid spanning x 0..5 and one spanning 5..10 both
                        // get a rectangle when loc is 5.
                        if(bounds.getMinX() <= loc && loc <= bounds.getMaxX()) {
                            // The byte axis code equals the plane code; the other four values are
                            // the grid's extent in the two remaining axes.
                            quads.add(new AARectangle((byte) 0, loc, bounds.getMinY(), bounds.getMinZ(), bounds.getMaxY(), bounds.getMaxZ()));
                        }
                        break;
                        
                    case Y:
                        if(bounds.getMinY() <= loc && loc <= bounds.getMaxY()) {
                            quads.add(new AARectangle((byte) 1, loc, bounds.getMinX(), bounds.getMinZ(), bounds.getMaxX(), bounds.getMaxZ()));
                        }
                        break;
                    
                    case Z:
                        if(bounds.getMinZ() <= loc && loc <= bounds.getMaxZ()) {
                            quads.add(new AARectangle((byte) 2, loc, bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY()));
                        }
                        break;
                } //end switch
            } //end for
            
            //transfer list
            rects = new ArrayList<AARectangle>(quads);
        } //end constructor
        
        @Override
        public IGeom optimize(HashPool<Point3d> pool) {
            return this;
        }

        @Override
        public boolean canExplode() {
            return true;
        }

        @Override
        public int getNumPrims(int types) {
            // Rectangles are reported only when bit 1 of the type mask is set; any other mask
            // counts none.
            if((types & 1) != 0)
                return rects.size();
            else
                return 0;
        }

        @Override // from IGeom
        public Collection<IGeom> explode(Collection<IGeom> prims,
                Matrix4d parentXform, double errorTol) {
            
            // With a transform each rectangle is replaced by its transformed result; without one
            // the same rectangle objects are added to prims, not copies.
            if(parentXform != null) { 
                
                //transform then explode
                for(AARectangle rect : rects) {
                    prims.add(rect.transform(parentXform));
                }
                
                //finished
                return prims;
                
            } else { 
                
                //just explode
                prims.addAll(rects);
                return prims;
                
            }
        } //end method
        
        @Override
        public AABox getBoundingBox(AABox aabb) {
            // Grows the caller's box with each rectangle; with no rectangles the box is returned
            // as passed in.
            for(AARectangle rect : rects) {
                rect.getBoundingBox(aabb);
            }
            return aabb;
        } //end method

        @Override
        public IDOG getDOG() {
            return IDOG.ALIGNED;
        }

        @Override
        public IGeom transform(Matrix4d xform) {
            
            //create plane from current
            Plane3d plane;
            // Plane as nx, ny, nz, w with n·p + w = 0, so x = loc becomes (1, 0, 0, -loc).
            switch(this.plane) { 
                case X:
                    plane = new Plane3d(1, 0, 0, -loc);
                    break;
                case Y:
                    plane = new Plane3d(0, 1, 0, -loc);
                    break;
                case Z:
                    plane = new Plane3d(0, 0, 1, -loc);
                    break;
                default:
                    plane = null;
                    break;
            }
            
            //compute the transformation
            plane = plane.transformBy(xform);
            
            //compute new representative point on that plane
            Point3d pOnPlane = new Point3d(
                    -plane.x * plane.w,
                    -plane.y * plane.w,
                    -plane.z * plane.w);
            
            //make sure that plane is same as another axis-aligned plane
            Vector3d newNorm = plane.getNormal();
            // A tilted normal is snapped to its nearest axis, so the result stays axis-aligned and
            // takes its location from that coordinate of the point.
            int newAxis = Util.getClosestAxis(newNorm);
            
            //
            // create new slice geometry based on new plane
            //  
            switch(newAxis) { 
                case X:
                    return new SliceGeom(X, pOnPlane.x, this.grids);
                case Y:
                    return new SliceGeom(Y, pOnPlane.y, this.grids);
                case Z:
                    return new SliceGeom(Z, pOnPlane.z, this.grids);
                default:
                    return this;
            }
        }

        @Override
        public boolean isAxisAlignedBlock(Matrix4d parentXform) {
            return false;
        }

        @Override
        public boolean isShell() {
            return Boolean.TRUE;
        }
	} //end class



    @Override
    public IGeom getGeom() {
        
        //fetch grids
        PyroMod domain = getDomain();
        Collection<? extends Grid> grids = 
                (domain != null) ? 
                domain.getGridManager().toCollection() : 
                Collections.<Grid>emptyList();
        
        // Location is converted to Geometry.LU. With no domain the grid list is empty, so the
        // slice has no rectangles.
        return new SliceGeom(d_plane, d_location.getValue(Geometry.LU), grids);
    }
    
    @Override
    public void setGeom(IGeom geom) {
        // Only slice geometry is accepted; anything else leaves plane and location unchanged and
        // fires no event.
        if(geom instanceof SliceGeom) {
            SliceGeom sg = (SliceGeom) geom;
            d_plane = sg.plane;
            d_location = new UnitDouble(sg.loc, Geometry.LU);
            changedEvt();
        }
    }
	

    @Override
    public String toString() { 
        // A plane code other than X, Y or Z leaves the label starting with " = ".
        String name = "";
        switch(d_plane) {
            case X:
                name = Intl.__("X");
                break;
            case Y:
                name = Intl.__("Y");
                break;
            case Z:
                name = Intl.__("Z");
                break;
        }
        name += " = " + Global.format(d_location);
        name += ": " + getMeasurement().getDescription();
        return name;
    }
}
