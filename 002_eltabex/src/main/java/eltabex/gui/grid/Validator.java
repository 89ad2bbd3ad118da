/*
 * Classifies how pairs of axis-aligned grid boxes meet and whether their grid lines line up where
 * they meet. getValidity reads each grid's corners in Geometry.LU and classifies each pair with
 * getOverlap. getAlignment then checks the pair: a shared face is tested with isTouchValid on the
 * two in-plane line sets, and a true intersection is tested on all three axis pairs. A touch is
 * accepted only if, in both directions, each face cell of one grid lies beyond the other grid,
 * inside one of its cells, or exactly tiled by its cells. findCellBoundary and a tolerance
 * comparator locate the cells, and results accumulate in one Alignment per grid.
 */
package eltabex.gui.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.Grid;
import eltabex.geom.Geometry;

import melvotra.units.UnitDouble;

public class Validator {

    /**
     * Results of getOverlap. The three face codes 1 to 3 also select the axis pair in
     * isTouchValid, and getAlignment loops over them as plain ints.
     */
    public static final int OVERLAP_NONE = 0;
    public static final int OVERLAP_TOUCH_X_FACE = 1;
    public static final int OVERLAP_TOUCH_Y_FACE = 2;
    public static final int OVERLAP_TOUCH_Z_FACE = 3;
    public static final int OVERLAP_INTERSECT = 7;
    
    /**
     * Treats doubles closer than tol as equal, so Arrays.binarySearch finds a grid line that
     * differs only by rounding and isCellFilled can match areas.
     */
    private static class TolComparator implements Comparator<Double> {

        private final double tol;
        
        public TolComparator(double tol) {
            this.tol = tol;
        }
        
        public int compare(Double o1, Double o2) {
            return Validator.compare(o1, o2, tol);
        }
        
        
    }
    
    
    /**
     * Findings for one grid against the others. A face touch whose lines match adds nothing, so
     * empty lists mean every contact had matching lines.
     */
    public static class Alignment {
        
        /**
         * alignedOverlap holds intersecting grids whose lines match on all three axis pairs;
         * unalignedOverlap holds intersecting grids with a mismatch; unalignedTouch holds
         * face-touching grids with a mismatch.
         */
        public final List<Grid> alignedOverlap = new ArrayList<>();
        public final List<Grid> unalignedOverlap = new ArrayList<>();
        public final List<Grid> unalignedTouch = new ArrayList<>();
        
        public boolean isValid() {
            if(alignedOverlap.isEmpty() && unalignedOverlap.isEmpty() && unalignedTouch.isEmpty()) {
                return true;
            }
            return false;
        }
        
        /**
         * True only when aligned overlaps are the sole findings.
         */
        public boolean isQuestionable() {
            if(unalignedTouch.isEmpty() && !alignedOverlap.isEmpty() && unalignedOverlap.isEmpty()) {
                return true;
            }
            return false;
        }
        
    }
    
    /**
     * Visits each unordered pair once (n starts at m+1) and records the result on both grids, so
     * the returned list is parallel to gridsColl. Arrays.asList gives a fixed-size list backed by
     * the validity array. Unlike the single-grid overload, no evacuation filter is applied.
     */
    public static List<Alignment> getValidity(List<? extends Grid> gridsColl) {
        
        Unit u = Geometry.LU;
        
        Alignment validity[] = new Alignment[gridsColl.size()];
        
        for(int m=0; m< gridsColl.size(); m++) {
            validity[m] = new Alignment();
        }
        
        Grid grids[] = gridsColl.toArray(new Grid[gridsColl.size()]);
        
        for(int m = 0; m<grids.length; m++) {
            Grid grid1 = grids[m];
            Point3d min1 = grid1.getMinPoint().getPoint3dValue(u);
            Point3d max1 = grid1.getMaxPoint().getPoint3dValue(u);
            Alignment gval1 = validity[m];
            for(int n = m+1; n<grids.length; n++) {
                Grid grid2 = grids[n];
                Point3d min2 = grid2.getMinPoint().getPoint3dValue(u);
                Point3d max2 = grid2.getMaxPoint().getPoint3dValue(u);
                Alignment gval2 = validity[n];
                // The tolerance of 1e-6 is in Geometry.LU units, the same one getAlignment passes
                // to isTouchValid.
                int overlap = getOverlap(min1, max1, min2, max2, 1.0e-6);
                getAlignment(grid1, grid2, gval1, gval2, overlap);
            }
        }
        
        return Arrays.asList(validity);
        
    }
    
    /**
     * Checks one grid against the others and builds no results for them, so getAlignment gets null
     * as the second Alignment. It skips the grid itself by identity and skips any grid whose
     * getEvacuation result is a different reference.
     */
    public static Alignment getValidity(List<? extends Grid> gridsColl, Grid grid) {
        
        Unit u = Geometry.LU;
        
        Alignment gval1 = new Alignment();
        
        Grid grids[] = gridsColl.toArray(new Grid[gridsColl.size()]);
        
        Grid grid1 = grid;
        Point3d min1 = grid1.getMinPoint().getPoint3dValue(u);
        Point3d max1 = grid1.getMaxPoint().getPoint3dValue(u);
        
        for(int n = 0; n<grids.length; n++) {
            Grid grid2 = grids[n];
            if(grid2 == grid1) continue;
            if(grid1.getEvacuation() != grid2.getEvacuation()) continue;
            Point3d min2 = grid2.getMinPoint().getPoint3dValue(u);
            Point3d max2 = grid2.getMaxPoint().getPoint3dValue(u);
            int overlap = getOverlap(min1, max1, min2, max2, 1.0e-6);
            getAlignment(grid1, grid2, gval1, null, overlap);
        }

        
        return gval1;
        
    }

    /**
     * An intersection volume spans all three axes, so the face codes 1..3 are reused to test the
     * Y/Z, X/Z and X/Y line pairs, stopping at the first failure. A face touch needs only the two
     * in-plane axes. gval2 is null when called from the single-grid overload.
     */
    private static void getAlignment(Grid grid1, Grid grid2, Alignment gval1, Alignment gval2, int overlap) {
        if(overlap == OVERLAP_NONE) return;  //do nothing
        if(overlap == OVERLAP_INTERSECT) {
            boolean valid = true;
            for(int o=1; o<=3; o++) {
                valid = valid & isTouchValid(grid1, grid2, o, 1.0e-6);
                if(!valid) break;
            }
            if(valid) {
                gval1.alignedOverlap.add(grid2);
                if(gval2 != null) {
                    gval2.alignedOverlap.add(grid1);
                }
            } else {        
                gval1.unalignedOverlap.add(grid2);
                if(gval2 != null) {
                    gval2.unalignedOverlap.add(grid1);
                }
            }
        } else {           
            boolean valid = isTouchValid(grid1, grid2, overlap, 1.0e-6);
            if(!valid) {
                gval1.unalignedTouch.add(grid2);
                if(gval2 != null) {
                    gval2.unalignedTouch.add(grid1);
                }
            }
        }
    }
    
    /**
     * Returns 0 within tol, otherwise the natural order; e.g. 10 against 10.0000005 with tol 1e-6
     * gives 0.
     */
    private static int compare(double v1, double v2, double tol) {
        if(v1 == v2 || Math.abs(v1 - v2) < tol) {
            return 0;
        }
        return Double.compare(v1, v2);
    }
    
    
    /**
     * m and M are the min and max corners. An axis counts as overlapping only when box1's min is
     * below box2's max and box1's max is above box2's min by more than tol, so faces that merely
     * touch do not count.
     */
    protected static int getOverlap(Point3d m1, Point3d M1, Point3d m2, Point3d M2, double tol) {
        
               
        int cMx = compare(M1.x, m2.x, tol);
        int cmx = compare(m1.x, M2.x, tol);
        int cMy = compare(M1.y, m2.y, tol);
        int cmy = compare(m1.y, M2.y, tol);
        int cMz = compare(M1.z, m2.z, tol);
        int cmz = compare(m1.z, M2.z, tol);
        
        boolean xin = cmx < 0 && cMx > 0;
        boolean yin = cmy < 0 && cMy > 0;
        boolean zin = cmz < 0 && cMz > 0;
        
        if(xin && yin && zin) return OVERLAP_INTERSECT;

        // The face tests form an else-if chain in x, y, z order, so only the first axis whose face
        // coordinates coincide is examined. Example: [0,10]^3 against [10,20]x[0,10]x[0,10] gives
        // cMx 0 with yin and zin true, so OVERLAP_TOUCH_X_FACE.
        if(cmx == 0 || cMx == 0) {
            if(yin && zin) {
                return OVERLAP_TOUCH_X_FACE;
            }
        } else if(cmy == 0 || cMy == 0) {
            if(xin && zin) {
                return OVERLAP_TOUCH_Y_FACE;
            }
        } else if(cmz == 0 || cMz == 0) {
            if(xin && yin) {
                return OVERLAP_TOUCH_Z_FACE;
            }
        } 
        
        return OVERLAP_NONE;
       
    }
    
    /**
     * Returns boxed values because Arrays.binarySearch with a Comparator needs an object array.
     */
    private static Double[] toDoubles(UnitDouble vals[], Unit u) {
        Double dvals[] = new Double[vals.length];
        for(int m=0; m<vals.length; m++) {
            dvals[m] = vals[m].getValue(u);
        }
        return dvals;
    }
    
    /**
     * touch must be one of the three face codes. It picks from each grid the two line sets lying
     * in the touching face (for an X face, Y and Z) and passes them to the array version in
     * Geometry.LU.
     */
    protected static boolean isTouchValid(Grid g1, eltabex.domain.Grid g2, int touch, double tol) {
        UnitDouble divx1[] = null;
        UnitDouble divx2[] = null;
        UnitDouble divy1[] = null;
        UnitDouble divy2[] = null;
        
        switch(touch) {
            case OVERLAP_TOUCH_X_FACE:
                divx1 = g1.getYLinePositions();
                divy1 = g1.getZLinePositions();
                divx2 = g2.getYLinePositions();
                divy2 = g2.getZLinePositions();
                break;
            case OVERLAP_TOUCH_Y_FACE:
                divx1 = g1.getXLinePositions();
                divy1 = g1.getZLinePositions();
                divx2 = g2.getXLinePositions();
                divy2 = g2.getZLinePositions();
                break;
            case OVERLAP_TOUCH_Z_FACE:
                divx1 = g1.getXLinePositions();
                divy1 = g1.getYLinePositions();
                divx2 = g2.getXLinePositions();
                divy2 = g2.getYLinePositions();
                break;
        }
        
        Unit u = Geometry.LU;
        
        return isTouchValid(toDoubles(divx1, u), toDoubles(divy1, u), 
                toDoubles(divx2, u), toDoubles(divy2, u), tol);
        
    }
    
    /**
     * Each face cell of either grid must pass isCellFilled against the other grid's lines.
     */
    protected static boolean isTouchValid(Double divx1[], Double divy1[], Double divx2[], Double divy2[], double tol) {

        Comparator<Double> comparator = new TolComparator(tol);
        
        if(!areCellsFilled(divx1, divy1, divx2, divy2, comparator)) return false;
        if(!areCellsFilled(divx2, divy2, divx1, divy1, comparator)) return false;

        //here all cells are not only bounded by breaks on other valid touching grid
        //but either:
        // 1. wholly contained within a cell (but not overlapping)
        // 2. fully cover a cell or several cells together
        
        return true;
        
        
    }
    
    /**
     * Walks every rectangle formed by consecutive positions in divx1 and divy1; arrays with fewer
     * than two entries give no cells and pass. Positions must be ascending, because isCellFilled
     * binary-searches divx2 and divy2.
     */
    protected static boolean areCellsFilled(Double divx1[], Double divy1[], Double divx2[], Double divy2[], Comparator<Double> comparator) {
    
        for(int ix1 = 0; ix1< divx1.length -1; ix1++) {
            for(int iy1 = 0; iy1< divy1.length -1; iy1++) {
                double cmx1 = divx1[ix1];
                double cMx1 = divx1[ix1+1];
                double cmy1 = divy1[iy1];
                double cMy1 = divy1[iy1+1];
                if(!isCellFilled(cmx1, cmy1, cMx1, cMy1, divx2, divy2, comparator)) {
                    return false;
                }    
            }
        }
        
        return true;
    
    }
    
    /**
     * For the cell's low edge, findCellBoundary returns the other grid's line at or below it; for
     * the high edge, the line at or above it. The difference therefore counts the other grid's
     * cells spanned, and -1 or length means beyond that grid's ends.
     */
    protected static boolean isCellFilled(double mx, double my, double Mx, double My, 
            Double[] divx2, Double[] divy2, Comparator<Double> comparator) {

        double maxx = divx2.length-1;
        double maxy = divy2.length-1;

        int imx = findCellBoundary(mx, divx2, -1, comparator);
        int iMx = findCellBoundary(Mx, divx2, 1, comparator);
        int imy = findCellBoundary(my, divy2, -1, comparator);
        int iMy = findCellBoundary(My, divy2, 1, comparator);


        //Now:
        //1. if numcells == 1, then cell is filled
        //2. if any cell is outside both boundaries, cell is filled

        int numcellsx = iMx - imx;
        int numcellsy = iMy - imy;

        if(numcellsx == 1 && numcellsy == 1) return true; 

        if(    (imx < 0 && iMx <= 0)
            || (imx >= maxx && iMx > maxx)
            || (imy < 0 && iMy <= 0)
            || (imy >= maxy && iMy > maxy) )
        {
            return true;
        }

       // The cell reaches across the other grid's first or last line, so part of it lies past that
       // grid's edge and it cannot be tiled.
       if(     (imx < 0 && iMx > 0)
            || (imx < maxx && iMx > maxx)
            || (imy < 0 && iMy > 0) 
            || (imy < maxy && iMy > maxy))
        {
            return false;
        }
        
        
        //Now consider central case
        //cell boundary is completely filled if:
        // 1. sum area of all the grid cells totally enclosed is same as this cell
        // 2. sum area of intersection of this cell with any of the grid cells is same
        //     as sum area totally enclosed
        
        double cellArea = (My-my)*(Mx-mx);
        double touchingTotArea = 0.0d;
        double overlapArea = 0.0d;

        // Both sums must match the cell area within tol, and the spanned area matches only when
        // the outer spanned lines coincide with the cell edges. Example: cell 0..0.5 on both axes
        // against lines every 0.2 puts 0.5 between 0.4 and 0.6, so iMx is 3 and the spanned area
        // 0.36 differs from 0.25; with lines every 0.25, four cells sum to 0.25.
        for(int m = imx; m<iMx; m++) {
            double x1 = divx2[m];
            double x2 = divx2[m+1];
            for(int n = imy; n<iMy; n++) {
                double y1 = divy2[n];
                double y2 = divy2[n+1];
                touchingTotArea += (x2-x1)*(y2-y1);
                overlapArea += getOverlapArea(mx, my, Mx, My, x1, y1, x2, y2);
            }
        }

        if(comparator.compare(cellArea, touchingTotArea) == 0 && comparator.compare(cellArea, overlapArea) == 0) {
            return true;
        }

        return false;

    }
    
    /**
     * Area of the shared rectangle, taken from the larger min and the smaller max on each axis.
     */
    private static double getOverlapArea(double mx1, double my1, double Mx1, double My1, 
            double mx2, double my2, double Mx2, double My2) {
        
        double minx = Math.max(mx1, mx2);
        double maxx = Math.min(Mx1, Mx2);        
        double miny = Math.max(my1, my2);
        double maxy = Math.min(My1, My2);
        
        return (maxx - minx)*(maxy-miny);
        
    }
    
    private static int findCellBoundary(double val, Double[] vals, int lower, Comparator<Double> comparator) {
        int ix = Arrays.binarySearch(vals, val, comparator);
        if(ix >= 0) {
            return ix;
        }
        if(lower < 0) {
            return -ix - 2;
        }
        return -ix - 1;
    }
    
     private static boolean isIntegral(double val) {
        if(val - Math.floor(val) == 0.0) return true;
        else return false;
    }

}
