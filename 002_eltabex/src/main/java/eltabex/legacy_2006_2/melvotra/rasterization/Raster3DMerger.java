/*
 * Merges the cells of several rasterizations into axis-aligned boxes, so fewer, larger cells cover
 * the same volume. The public mergeCells runs three passes through one private sweep. Single cells
 * become runs along z, runs with equal y and z extent join along x into slabs, and slabs with
 * equal x and z extents join along y. Each pass sorts its input so that mergeable cells sit next
 * to each other, and a Merger decides adjacency and widening. A cell joins a box only when the
 * box's first fragment generator reports canMerge for that cell's generator.
 */
package eltabex.legacy_2006_2.melvotra.rasterization;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.vecmath.Point3i;

public class Raster3DMerger { 

    /**
     * Box of cells with inclusive bounds on each axis; a single cell has x1==x2, y1==y2 and
     * z1==z2.
     */
    public static class MergedCell {
        public int x1;
        public int x2;
        public int y1;
        public int y2;
        public int z1;
        public int z2;
        
        public MergedCell(int x1, int x2, int y1, int y2, int z1, int z2) {
            this.x1=x1;this.x2=x2;this.y1=y1;this.y2=y2;this.z1=z1;this.z2=z2;
        }
    }
    
    // merges cells into z runs, then xz slabs, then xyz boxes; each intermediate
    // map is dropped as soon as the next pass is done so it can be garbage collected
    public static <T> Map<MergedCell, IRasterization<? extends T>> mergeCells(Collection<? extends IRasterization<? extends T>> rasts) {
        // Each cell starts as a one-cell box mapped to the rasterization that owns it.
        Map<MergedCell, IRasterization<? extends T>> p3iRastMap = new HashMap<MergedCell, IRasterization<? extends T>>();
        for (IRasterization<? extends T> rast: rasts) {
            for (Point3i cellIx : rast.getCells()) {
                p3iRastMap.put(new MergedCell(cellIx.x,cellIx.x,cellIx.y,cellIx.y,cellIx.z,cellIx.z), rast);
            }
        }
        
        // Pre-sorting by y, x, then z puts each z column in ascending order, and the ZRunComp
        // result comes out in the order the x pass needs.
        Map<MergedCell, IRasterization<? extends T>> zMergedCells = mergeCells(p3iRastMap,new PointComp(),new ZRunComp(), new ZRunMerger());
        p3iRastMap=null;
        
        // No pre-sorter: the previous TreeMap already iterates in ZRunComp order, so runs with the
        // same y and z extent arrive in increasing x.
        Map<MergedCell, IRasterization<? extends T>> xzMergedCells = mergeCells(zMergedCells,null, new XZRunComp(), new XZRunMerger());
        zMergedCells=null;
        
        // The XZRunComp order makes slabs with equal x and z extents consecutive in y; the final
        // map is a HashMap with no order.
        Map<MergedCell, IRasterization<? extends T>> xyzMergedCells = mergeCells(xzMergedCells,null,null, new XYZRunMerger());
        xzMergedCells=null;
        
        return xyzMergedCells;
        
    }
    
    /**
     * Sweeps the sorted entries once. Each entry starts a box through merger.init and absorbs the
     * following entries while they stay adjacent and compatible. The box is then stored with the
     * starting entry's rasterization. In a TreeMap, keys that compare equal collapse into one
     * entry.
     */
    private static <T> Map<MergedCell, IRasterization<? extends T>> mergeCells(Map<MergedCell, IRasterization<? extends T>> preMerges, Comparator<MergedCell> optPreSorter, Comparator<MergedCell> optPostSorter, Merger merger) {
        Map<MergedCell, IRasterization<? extends T>> preSorted;
        
        if (optPreSorter != null) {
            preSorted = new TreeMap<MergedCell, IRasterization<? extends T>>(optPreSorter);
            for (Map.Entry<MergedCell, IRasterization<? extends T>> e : preMerges.entrySet()) {
                preSorted.put(e.getKey(), e.getValue());
            }
        } else {
            preSorted = preMerges;
        }
        
        // Generic arrays can't be created directly, so a raw Map.Entry array is made by reflection
        // and filled in the map's iteration order, which is the comparator's order when preSorted
        // is a TreeMap.
        Map.Entry<MergedCell, IRasterization<? extends T>>[] entries = (Map.Entry<MergedCell, IRasterization<? extends T>>[]) Array.newInstance(Map.Entry.class, preSorted.size());
        preSorted.entrySet().toArray(entries);
        
        Map<MergedCell, IRasterization<? extends T>> result;
        
        if (optPostSorter != null) {
            result = new TreeMap<MergedCell, IRasterization<? extends T>>(optPostSorter);
        } else {
            result = new HashMap<MergedCell, IRasterization<? extends T>>();
        }
        
        IFragGenerator<? extends T> fragGen1;
        IFragGenerator<? extends T> fragGen2;
        
        // m jumps to n, the first entry not absorbed, so each entry starts or joins exactly one
        // box. Example: if cells at z 0, 1 and 3 in one column can all merge, z0 absorbs z1 and z2
        // becomes 1. z3 then fails adjacency, giving the boxes z0..1 and z3..3.
        for (int m=0; m<entries.length;) {
            MergedCell prm1 = entries[m].getKey();
            fragGen1 = entries[m].getValue().getFragGenerator();
            MergedCell merged = merger.init(prm1);
            int n;
            for (n=m+1; n < entries.length; n++) {
                MergedCell prm2 = entries[n].getKey();
                fragGen2 = entries[n].getValue().getFragGenerator();
                
                if (merger.areCellsAdjacent(merged, prm2)) {
                    // Compatibility is checked against the starting entry's generator, not against
                    // the entry absorbed last.
                    if (fragGen1.canMerge(fragGen2)) {
                        merged = merger.merge(merged, prm2);
                    } else break; // not compatible cells
                } else break; // not adjacent
            }
            result.put(merged, entries[m].getValue());
            m=n;
        }
        
        return result;
        
    }
    
    /**
     * Per-pass strategy: init builds a new box, so merge can widen it in place without changing
     * the keys of the input map.
     */
    private static interface Merger {
        MergedCell init(MergedCell prm1);
        boolean areCellsAdjacent(MergedCell a, MergedCell b);
        MergedCell merge(MergedCell a, MergedCell b);
    }
    
    /**
     * Joins cells in the same x,y column whose z follows on from the box's z2; init keeps only the
     * starting cell.
     */
    private static class ZRunMerger implements Merger {
        
        public boolean areCellsAdjacent(MergedCell a, MergedCell b) {
            if (a.x1 == b.x1 && a.y1 == b.y1 && a.z2 == b.z1 - 1) return true;
            else return false;
        }
        
        public MergedCell init(MergedCell a) {
            return new MergedCell(a.x1,a.x1,a.y1,a.y1,a.z1,a.z1);
        }
        
        public MergedCell merge(MergedCell a, MergedCell b) {
            a.z2 = b.z1;
            return a;
            
        }
        
        
    }
    
    /**
     * Final pass: joins boxes with identical x and z extents when the next one starts at y2 + 1.
     */
    private static class XYZRunMerger implements Merger {
        public boolean areCellsAdjacent(MergedCell a, MergedCell b) {
            if (a.x1 == b.x1 && a.x2 == b.x2 && a.z1 == b.z1 && a.z2 == b.z2 && a.y2 == b.y1 - 1) return true;
            else return false;
        }
        
        public MergedCell init(MergedCell a) {
            return new MergedCell(a.x1,a.x2,a.y1,a.y1,a.z1,a.z2);
        }
        
        public MergedCell merge(MergedCell a, MergedCell b) {
            a.y2 = b.y1;
            return a;
            
        }        
    }
    
    /**
     * Joins z-runs on the same y with identical z extent when the next one starts at x2 + 1; init
     * resets x2 so the box grows from x1.
     */
    private static class XZRunMerger implements Merger {
        
        public boolean areCellsAdjacent(MergedCell a, MergedCell b) {
            if (a.y1 == b.y1 && a.z1 == b.z1 && a.z2 == b.z2 && a.x2 == b.x1 - 1) return true;
            else return false;
        }
        
        public MergedCell init(MergedCell a) {
            return new MergedCell(a.x1,a.x1,a.y1,a.y1,a.z1,a.z2);
        }
        
        public MergedCell merge(MergedCell a, MergedCell b) {
            a.x2 = b.x1;
            return a;
            
        }        
    }
    
    /**
     * Orders by x start, x length, z start, z length, then y, so the slabs the y pass can join are
     * consecutive and ascending in y.
     */
    private static class XZRunComp implements Comparator<MergedCell> {

        public int compare(MergedCell r1, MergedCell r2) {
            int x1diff = r1.x1 - r2.x1;
            if (x1diff != 0) {
                return x1diff;
            }
            
            int rxlen1 = r1.x2 - r1.x1 + 1;
            int rxlen2 = r2.x2 - r2.x1 + 1;
            
            int rxdiff = rxlen1 - rxlen2;
            if (rxdiff != 0) {
                return rxdiff;
            }
            
            int z1diff = r1.z1 - r2.z1;
            if (z1diff != 0) {
                return z1diff;
            }
            
            int rzlen1 = r1.z2 - r1.z1 + 1;
            int rzlen2 = r2.z2 - r2.z1 + 1;
            
            int rzdiff = rzlen1 - rzlen2;
            if (rzdiff != 0) {
                return rzdiff;
            }
            
            return r1.y1 - r2.y1;
        }
    }


    
    /**
     * Orders by y, z start, z length, then x, so the runs the x pass can join are consecutive and
     * ascending in x.
     */
    private static class ZRunComp implements Comparator<MergedCell> {
        public int compare (MergedCell r1, MergedCell r2) {
            		
            int ydiff = r1.y1 - r2.y1;
            if (ydiff != 0) { 
            	return ydiff; 
            }
            
            int z1diff = r1.z1 - r2.z1;
            if (z1diff != 0) { 
            	return z1diff; 
            }
            
            int rzlen1 = r1.z2 - r1.z1 + 1;
            int rzlen2 = r2.z2 - r2.z1 + 1;
            
            int rzdiff = rzlen1 - rzlen2;
            if (rzdiff != 0) {
            	return rzdiff; 
            }
            
            return r1.x1 - r2.x1;
            }
        }
    
    /**
     * Orders single cells by y, then x, then z, so each z column is contiguous and ascending.
     */
    private static class PointComp implements Comparator<MergedCell> {
        public int compare (MergedCell r1, MergedCell r2) {

            	int ydiff = r1.y1 - r2.y1;
            	if (ydiff != 0) { 
            		return ydiff; 
            	}
            	
            	int xdiff = r1.x1 - r2.x1;
            	if (xdiff != 0) { 
            		return xdiff; 
            	}
            	
                return r1.z1 - r2.z1;
            }
        }
    }
