/*
 * JUnit 3 tests for Validator in two groups. The first feeds corner points straight to getOverlap
 * and checks the code returned for full, nested and partial intersection, for separation, and for
 * face contact on either x side. The second builds pairs of Grid objects, runs the list form of
 * getValidity, and checks which Alignment list, if any, records the other grid. Every grid-pair
 * expectation is asserted symmetrically on both grids.
 */
package eltabex.gui.grid;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import org.jscience.physics.units.Unit;

import eltabex.domain.Grid;
import eltabex.geom.Geometry;

import melvotra.units.UnitPoint3D;

public class ValidatorTest extends TestCase {

    /**
     * assertSame compares the autoboxed ints by identity; this holds because Integer.valueOf
     * caches small values. Identical boxes overlap strictly on every axis.
     */
    public void testCompleteIsect() {
        Point3d m1 = new Point3d(0, 0, 0);
        Point3d M1 = new Point3d(10, 10, 10);
        int overlap = Validator.getOverlap(m1, M1, m1, M1, 1.0e-6);
        assertSame(Validator.OVERLAP_INTERSECT, overlap);
    }
    
    /**
     * Box2 lies strictly inside box1 on all three axes, so every axis overlaps strictly.
     */
    public void testInnerIsect() {
        Point3d m1 = new Point3d(0, 0, 0);
        Point3d M1 = new Point3d(10, 10, 10);
        Point3d m2 = new Point3d(1, 1, 1);
        Point3d M2 = new Point3d(9, 9, 9);
        int overlap = Validator.getOverlap(m1, M1, m2, M2, 1.0e-6);
        assertSame(Validator.OVERLAP_INTERSECT, overlap);
    }
    
    /**
     * Box2 sticks out past 10 in x and y, but all three axes still overlap strictly, so this is
     * still an intersection.
     */
    public void testOuterIsect() {
        Point3d m1 = new Point3d(0, 0, 0);
        Point3d M1 = new Point3d(10, 10, 10);
        Point3d m2 = new Point3d(1, 1, 1);
        Point3d M2 = new Point3d(11, 11, 9);
        int overlap = Validator.getOverlap(m1, M1, m2, M2, 1.0e-6);
        assertSame(Validator.OVERLAP_INTERSECT, overlap);
    }
    
    /**
     * x ranges 0..10 and 20..30 give cMx -1, so xin fails. No face coordinates coincide on any
     * axis, so the result is none.
     */
    public void testNoOverlapPosX() {
        Point3d m1 = new Point3d(0, 0, 0);
        Point3d M1 = new Point3d(10, 10, 10);
        Point3d m2 = new Point3d(20, 0, 0);
        Point3d M2 = new Point3d(30, 10, 10);
        int overlap = Validator.getOverlap(m1, M1, m2, M2, 1.0e-6);
        assertSame(Validator.OVERLAP_NONE, overlap);
    }
    
    /**
     * The mirror case on the negative side: x ranges -20..-10 and 0..10 neither overlap nor share
     * a face coordinate.
     */
    public void testNoOverlapNegX() {
        Point3d m1 = new Point3d(0, 0, 0);
        Point3d M1 = new Point3d(10, 10, 10);
        Point3d m2 = new Point3d(-20, 0, 0);
        Point3d M2 = new Point3d(-10, 10, 10);
        int overlap = Validator.getOverlap(m1, M1, m2, M2, 1.0e-6);
        assertSame(Validator.OVERLAP_NONE, overlap);
    }
    
    /**
     * Box2's min x equals box1's max x. The second pair shifts y up and z down by 5, so those axes
     * overlap only partly; that still counts as a touch, because yin and zin need only partial
     * overlap.
     */
    public void testTouchPosX() {
        Point3d m1 = new Point3d(0, 0, 0);
        Point3d M1 = new Point3d(10, 10, 10);
        Point3d m2 = new Point3d(10, 0, 0);
        Point3d M2 = new Point3d(20, 10, 10);
        int overlap = Validator.getOverlap(m1, M1, m2, M2, 1.0e-6);
        assertSame(Validator.OVERLAP_TOUCH_X_FACE, overlap);
        m2 = new Point3d(10, 5, -5);
        M2 = new Point3d(20, 15, 5);
        overlap = Validator.getOverlap(m1, M1, m2, M2, 1.0e-6);
        assertSame(Validator.OVERLAP_TOUCH_X_FACE, overlap);
    }
    
    /**
     * Here box2's max x equals box1's min x, so the cmx == 0 side of the test fires instead of
     * cMx.
     */
    public void testTouchNegX() {
        Point3d m1 = new Point3d(0, 0, 0);
        Point3d M1 = new Point3d(10, 10, 10);
        Point3d m2 = new Point3d(-10, 0, 0);
        Point3d M2 = new Point3d(0, 10, 10);
        int overlap = Validator.getOverlap(m1, M1, m2, M2, 1.0e-6);
        assertSame(Validator.OVERLAP_TOUCH_X_FACE, overlap);
        m2 = new Point3d(-10, 5, -5);
        M2 = new Point3d(0, 15, 5);
        overlap = Validator.getOverlap(m1, M1, m2, M2, 1.0e-6);
        assertSame(Validator.OVERLAP_TOUCH_X_FACE, overlap);
    }
    
    /**
     * The boxes share the x = 1 face, so only Y and Z line positions are compared. With equal
     * extents and equal counts the lines are expected to match, and a matching touch leaves every
     * list empty.
     */
    public void testGrid1() {
        Unit u = Geometry.LU;
        eltabex.domain.Grid g1 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(0, 0, 0, u), 
                new UnitPoint3D(1, 1, 1, u), 
                4, 4, 4);
        eltabex.domain.Grid g2 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(1, 0, 0, u), 
                new UnitPoint3D(2, 1, 1, u), 
                4, 4, 4);
        List<Validator.Alignment> align = Validator.getValidity(Arrays.asList(g1, g2));
        assertTrue(align.get(0).isValid());
        assertTrue(align.get(1).isValid());
    }
    
    /**
     * Same contact with g2's counts doubled. Both grids are still expected valid, so isTouchValid
     * must accept the two line sets in both directions.
     */
    public void testGrid2() {
        Unit u = Geometry.LU;
        eltabex.domain.Grid g1 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(0, 0, 0, u), 
                new UnitPoint3D(1, 1, 1, u), 
                4, 4, 4);
        eltabex.domain.Grid g2 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(1, 0, 0, u), 
                new UnitPoint3D(2, 1, 1, u), 
                8, 8, 8);
        List<Validator.Alignment> align = Validator.getValidity(Arrays.asList(g1, g2));
        assertTrue(align.get(0).isValid());
        assertTrue(align.get(1).isValid());
    }
    
    /**
     * g2 is shorter in y (max 0.875, count 7). The touch is expected to be recorded as unaligned
     * on both sides.
     */
    public void testGrid2a() {
        Unit u = Geometry.LU;
        eltabex.domain.Grid g1 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(0, 0, 0, u), 
                new UnitPoint3D(1, 1, 1, u), 
                4, 4, 4);
        eltabex.domain.Grid g2 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(1, 0, 0, u), 
                new UnitPoint3D(2, 0.875, 1, u), 
                8, 7, 8);
        List<Validator.Alignment> align = Validator.getValidity(Arrays.asList(g1, g2));
        assertTrue(align.get(0).unalignedTouch.contains(g2));
        assertTrue(align.get(1).unalignedTouch.contains(g1));
    }
        
    /**
     * g2 ends at y = 0.75 with count 6, yet both grids are expected valid. g1's face cells lying
     * beyond g2's outer lines are accepted by isCellFilled, so only the shared part must line up.
     */
    public void testGrid2b() {
        Unit u = Geometry.LU;
        Grid g1 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(0, 0, 0, u), 
                new UnitPoint3D(1, 1, 1, u), 
                4, 4, 4);
        Grid g2 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(1, 0, 0, u), 
                new UnitPoint3D(2, 0.75, 1, u), 
                8, 6, 8);
        List<Validator.Alignment> align = Validator.getValidity(Arrays.asList(g1, g2));
        assertTrue(align.get(0).isValid());
        assertTrue(align.get(1).isValid());
    }
    
    /**
     * g2 is offset 0.75 in x and 0.25 in y, so the boxes intersect rather than touch, and
     * getAlignment checks all three axis pairs. The result is expected in alignedOverlap both
     * ways.
     */
    public void testGrid3() {
        Unit u = Geometry.LU;
        Grid g1 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(0, 0, 0, u), 
                new UnitPoint3D(1, 1, 1, u), 
                4, 4, 4);
        Grid g2 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(0.75, 0.25, 0, u), 
                new UnitPoint3D(1.75, 1.25, 1, u), 
                8, 8, 8);
        List<Validator.Alignment> align = Validator.getValidity(Arrays.asList(g1, g2));
        assertTrue(align.get(0).alignedOverlap.contains(g2));
        assertTrue(align.get(1).alignedOverlap.contains(g1));
    }
    
    
    /**
     * Changing only g2's first count from 8 to 10 is expected to move the pair into
     * unalignedOverlap.
     */
    public void testGrid3a() {
        Unit u = Geometry.LU;
        Grid g1 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(0, 0, 0, u), 
                new UnitPoint3D(1, 1, 1, u), 
                4, 4, 4);
        Grid g2 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(0.75, 0.25, 0, u), 
                new UnitPoint3D(1.75, 1.25, 1, u), 
                10, 8, 8);
        List<Validator.Alignment> align = Validator.getValidity(Arrays.asList(g1, g2));
        assertTrue(align.get(0).unalignedOverlap.contains(g2));
        assertTrue(align.get(1).unalignedOverlap.contains(g1));
    }
    

    /**
     * Same touching boxes as testGrid1, but with counts 10 against 4; the touch is expected to be
     * unaligned on both sides.
     */
    public void testGrid4() {
        Unit u = Geometry.LU;
        Grid g1 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(0, 0, 0, u), 
                new UnitPoint3D(1, 1, 1, u), 
                4, 4, 4);
        Grid g2 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(1, 0, 0, u), 
                new UnitPoint3D(2, 1, 1, u), 
                10, 10, 10);
        List<Validator.Alignment> align = Validator.getValidity(Arrays.asList(g1, g2));
        assertTrue(align.get(0).unalignedTouch.contains(g2));
        assertTrue(align.get(1).unalignedTouch.contains(g1));
    }
    
    /**
     * The counts differ on two of the three axes, and the x-face touch is expected to be unaligned
     * on both sides.
     */
    public void testGrid5() {
        Unit u = Geometry.LU;
        Grid g1 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(0, 0, 0, u), 
                new UnitPoint3D(1, 1, 1, u), 
                20, 20, 6);
        Grid g2 = new eltabex.domain.Grid(
                "", 
                new UnitPoint3D(1, 0, 0, u), 
                new UnitPoint3D(2, 1, 1, u), 
                20, 10, 12);
        List<Validator.Alignment> align = Validator.getValidity(Arrays.asList(g1, g2));
        assertTrue(align.get(0).unalignedTouch.contains(g2));
        assertTrue(align.get(1).unalignedTouch.contains(g1));
    }
    
  
}
