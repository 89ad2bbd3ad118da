/*
 * Tests how FDSObjectCollection iterates over a flat array or the members of a composite, in
 * shallow or deep mode, and optionally filtered by class. setUp places topBlock1, topComposite1
 * (holding L2Block1 and L2Block2) and topBlock2 both in an array and in a composite. The iterate
 * overloads wrap these inputs in a collection and return its iterator. The tests show that shallow
 * mode returns nested composites as they are, while deep mode replaces each composite by its
 * non-composite descendants, in insertion order, and skips empty composites.
 */
package eltabex.domain.geom.test;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSObjectCollection;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;

public class FDSObjectIteratorTest extends TestCase
    {
    /**
     * Both fields hold the same three top-level objects in the same order, so array and composite
     * inputs must yield identical sequences.
     */
    private FDSObject [] d_array;
    private FDSComposite d_composite;

    /**
     * Every member is a unit cube with the INERT surface taken from a new SurfaceManager; only the
     * name differs.
     */
    private Obstruction createTestMember(String name)
        {
        SurfaceManager tempSurfs =
            new SurfaceManager();
        Surface inert = tempSurfs.get((Object) "INERT");

        IGeom geom = new melvotra.geometry.objs.AABoxGeom(
                new Point3d(0.0, 0.0, 0.0),
                new Point3d(1.0, 1.0, 1.0),0
                );

        return new Obstruction(name, geom, new Surface[] { inert });
        }
  
    public void setUp()
        {
        SurfaceManager tempSurfs =
            new SurfaceManager();
        Surface inert = tempSurfs.get((Object) "INERT");

        FDSObject a = createTestMember("topBlock1");
            
        FDSComposite b = new FDSComposite("topComposite1");
        FDSObject b1 = createTestMember("L2Block1");
        b.taskAdd(b1).run();
        FDSObject b2 = createTestMember("L2Block2");
        b.taskAdd(b2).run();
 
        FDSObject c = createTestMember("topBlock2");
        d_array = new FDSObject[] { a, b, c };

        d_composite = new FDSComposite();
        d_composite.taskAdd(a).run();
        d_composite.taskAdd(b).run();
        d_composite.taskAdd(c).run();
        }
        
    /**
     * Iterates the composite's members rather than the composite itself, so shallow mode yields
     * its direct children.
     */
    private static Iterator<FDSObject> iterate(boolean deep, 
                                             FDSComposite comp)
        {
        return iterate(deep, comp.getMembers());
        }
        
    /**
     * With no objects, the varargs array is empty, which gives the empty iterator that
     * testEmptyIter checks.
     */
    private static Iterator<FDSObject> iterate(boolean deep, 
                                               FDSObject ... objs)
        {
        return iterate(deep, Arrays.asList(objs));
        }
        
    private static Iterator<FDSObject> iterate(boolean deep, 
                                               Collection<? extends FDSObject> objs)
        {
        // FDSObject.class as the filter type lets every object through.
        FDSObjectCollection<FDSObject> coll = 
            new FDSObjectCollection<FDSObject>(objs, deep, FDSObject.class);
              
        return coll.iterator();        
        }        
        
        
    private static <T extends FDSObject> Iterator<T> iterate(boolean deep, 
                                                             Class<T> type,
                                                             FDSComposite comp)
        {
            // Only members that are instances of type are returned, with the same shallow or deep
            // walk.
            FDSObjectCollection<T> coll =
            new FDSObjectCollection<T>(comp.getMembers(), deep, type);
        return coll.iterator();
        }

    public void testArrayShallow()
    {
         Iterator<FDSObject> it = iterate(false, d_array);
         assertIter(it, false);
    }
    
     public void testCompositeShallow()
    {
         Iterator<FDSObject> iter = iterate(false, d_composite);
         assertIter(iter, false);
    }
    
     public void testArrayDeep()
    {
         Iterator<FDSObject> iter = iterate(true, d_array);
         assertIter(iter, true);
    }
    
     public void testCompositeDeep()
    {
         Iterator<FDSObject> iter = iterate(true, d_composite);
         assertIter(iter, true);
    }
    
    /**
     * In deep mode topComposite1 is not returned; its two leaves come in its place, in the order
     * they were added. In shallow mode the composite itself comes second. Both cases then end with
     * topBlock2 and nothing more.
     */
    private void assertIter(Iterator<? extends FDSObject> iter, boolean deep)
    {
        assertTrue(iter.hasNext());
        FDSObject obj = iter.next();
        assertEquals("topBlock1", obj.getName());
        
        if (deep)
        {
            assertTrue(iter.hasNext());
            obj = iter.next();
            assertEquals("L2Block1", obj.getName());
            
            assertTrue(iter.hasNext());
            obj = iter.next();
            assertEquals("L2Block2", obj.getName());        
        }
        else
        {
            assertTrue(iter.hasNext());
            obj = iter.next();
            assertEquals("topComposite1", obj.getName());                     
        }
        
        assertTrue(iter.hasNext());
        obj = iter.next();
        assertEquals("topBlock2", obj.getName());
              
        assertFalse(iter.hasNext());
    }
    
    /**
     * Get the final value in a set from the last composite.
     *
     */
    public void testCompositeLastDeep()
    {
       SurfaceManager tempSurfs =
            new SurfaceManager();
        Surface inert = tempSurfs.get((Object) "INERT");
        // c holds B1, and c2 is empty and comes last. Deep iteration must return B1 and then
        // report no more, even though an empty composite remains.
        FDSComposite c = new FDSComposite();
        c.taskSetName("C1").run();
        FDSObject o = createTestMember("B1");
        c.taskAdd(o).run();
        
        FDSComposite c2 = new FDSComposite();
        c2.taskSetName("C2").run();
        
        FDSObject [] arr = {
            c, c2 
            };
            
        Iterator<FDSObject> iter = iterate(true, arr);
        
        assertTrue(iter.hasNext());
        assertEquals("B1", ((Obstruction) iter.next()).getName());
        assertFalse(iter.hasNext());
    }
    
    /**
     * Insure that the iterator will get a member in the next composite (as the
     * empty one was skipped).
     *
     */
    public void testEmptyCompositeInMiddle()
    {
       SurfaceManager tempSurfs =
            new SurfaceManager();
        Surface inert = tempSurfs.get((Object) "INERT");
        
        FDSObject b1 = createTestMember("B1");
        FDSComposite c2 = new FDSComposite("C2");
        FDSComposite c3 = new FDSComposite("C3");
        FDSObject b2 = createTestMember("B2");
  
        // Two adjacent empty composites sit between the blocks, so the iterator must skip more
        // than one in a row.
        FDSObject [] arr = {
            b1, c2, c3, b2
            };
            
        Iterator<FDSObject> iter = iterate(true, arr);
        
        assertTrue(iter.hasNext());
        assertEquals("B1", ((Obstruction) iter.next()).getName());
        assertTrue(iter.hasNext());
        assertEquals("B2", ((Obstruction) iter.next()).getName());
        assertFalse(iter.hasNext());
    }
    
    public void testEmptyIter()
    {
        // 1. no input
        Iterator<FDSObject> empty = iterate(false);
        assertFalse(empty.hasNext());
        
        empty = iterate(true);
        assertFalse(empty.hasNext());

        // 2. one empty composite
        empty = iterate(false, new FDSComposite());
        assertFalse(empty.hasNext());                

        empty = iterate(true, new FDSComposite());
        assertFalse(empty.hasNext());
        
        // 3. three layers of composite with no real data
        FDSComposite bottom = new FDSComposite();
        FDSComposite middle = new FDSComposite();
        FDSComposite top = new FDSComposite();
        middle.taskAdd(bottom).run();
        top.taskAdd(middle).run();
        
        // Three nested composites with no leaves: deep mode yields nothing. Shallow mode over top
        // yields its single member, middle.
        empty = iterate(true, top);
        assertFalse(empty.hasNext());        
        
        empty = iterate(false, top);
        assertTrue(empty.hasNext());        
        empty.next(); // skip over the middle composite
        assertFalse(empty.hasNext());        
    }
    
    /**
     * Test that the object iterator has an option to return only the FDSObjects
     * that are an instance of the passed in classes.
     *
     */
    public void testFilterIter()
    {
       SurfaceManager tempSurfs =
            new SurfaceManager();
        Surface inert = tempSurfs.get((Object) "INERT");

        // vents at the top level and inside the nested composite
        FDSObject a = createTestMember("topBlock1");
        Vent a1 = new Vent("topVent1", inert, new AARectangle());
            
        FDSComposite b = new FDSComposite();
        b.taskSetName("topComposite1").run();
        FDSObject b1 = createTestMember("L2Block1");
        b.taskAdd(b1).run();
        Vent bv1 = new Vent("L2Vent1", inert, new AARectangle());
        b.taskAdd(bv1).run();
        Vent bv2 = new Vent("L2Vent2", inert, new AARectangle());
        b.taskAdd(bv2).run();
        FDSObject b2 = createTestMember("L2Block2");
        b.taskAdd(b2).run();
 
        FDSObject c = createTestMember("topBlock2");
        Vent c1 = new Vent("topVent2", inert, new AARectangle());
        
        FDSComposite comp = new FDSComposite();
        comp.taskAdd(a).run();
        comp.taskAdd(a1).run();
        comp.taskAdd(b).run();
        comp.taskAdd(c).run();
        comp.taskAdd(c1).run();
        
        // three cases, for the three types above
        Vent [] vents = {
            a1, bv1, bv2, c1
            };
        // Deep filtering by Vent returns the vents in tree order: a1, then bv1 and bv2 from inside
        // b, then c1.
        Iterator<Vent> vit = iterate(true, Vent.class, comp);
        assertExpectedEntries(vents, vit);
        
        vents = new Vent[] {
            a1, c1
            };
        vit = iterate(false, Vent.class, comp);
        assertExpectedEntries(vents, vit);

        // all AFDSObjects
        FDSObject [] objects = {
            a, a1, b1, bv1, bv2, b2, c, c1
            };
        // The composite b is absent from both the deep and the shallow lists, so the AFDSObject
        // filter leaves it out, while obstructions and vents pass.
        Iterator<AFDSObject> ait = iterate(true, AFDSObject.class, comp);
        assertExpectedEntries(objects, ait);
        
        objects = new FDSObject[] {
            a, a1, c, c1
            };
        ait = iterate(false, AFDSObject.class, comp);
        assertExpectedEntries(objects, ait);
        
        // No member of comp is an IHole, so the filtered iterator is empty.
        Iterator<IHole> hit = iterate(false, IHole.class, comp);
        assertTrue(!hit.hasNext());        
    }

    /**
     * Assumes that each element in the passed in objs array should be 
     * represented by the objects in the iterator in the matched order.
     *
     */
    private <T extends FDSObject> void assertExpectedEntries(FDSObject[] objs, 
                                                            Iterator<T> it)
    {
        // Entries are compared by identity and position. An iterator that yields more entries than
        // objs has fails with an array index exception rather than an assertion, and one that
        // yields fewer fails at the final count check.
        int m = 0;
        while (it.hasNext())
        {
            T next = it.next();  
            FDSObject obj = objs[m];
            assertSame(next, obj);
            m++;
        }
        assertSame(m, objs.length);
    }

}
