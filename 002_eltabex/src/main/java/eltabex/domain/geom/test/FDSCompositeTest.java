/*
 * JUnit tests for FDSComposite: member order, adding and removing members, the bounding box of the
 * members, parent links, the path down from an ancestor, descendant checks, deep collection of
 * vents, and events sent through the mediator. setUp runs before each test and builds two fresh
 * fixtures. The first is a composite of two box obstructions. The second is a three-level tree: a
 * grandparent holding two parents, each holding two children. The static block at the end creates
 * the EltaBex application once, when the class loads, so every cast of Application.getApp() to
 * EltaBex finds one. testEventsFired swaps the observers on the mediator's shared event set before
 * it changes anything.
 */
package eltabex.domain.geom.test;

import java.awt.Color;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.test.TestListener;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.Application;
import melvotra.units.UnitAABox;
import melvotra.units.UnitPoint3D;

public class FDSCompositeTest extends TestCase
    {
    private Unit d_unit;

    /**
     * Holds d_member1 and then d_member2, in that order; the iterator-based tests depend on that
     * order.
     */
    private FDSComposite d_comp; // composite under test

    private eltabex.domain.geom.Obstruction d_member1;
    private eltabex.domain.geom.Obstruction d_member2;

    // the test listener connects to the composite and listens for changes
    private TestListener d_listener;

    /**
     * A unit cube from (0,0,0) to (1,1,1). Every member made by createTestMember gets this same
     * instance.
     */
    private IGeom d_defGeom;

    /**
     * Root of the three-level tree that testGetParent, testGetPathFromRoot and testIsDecendent
     * use.
     */
    private FDSComposite d_grandParent;

    private FDSComposite d_parent1;

    private FDSComposite d_parent2;

    private Obstruction d_child1;

    private Obstruction d_child2;

    private Obstruction d_child3;

    private Obstruction d_child4;

    /**
     * Constructor to run the automated test
     * @param arg0
     */
    public FDSCompositeTest(String arg0)
        { super(arg0); }
    
    /**
     * The application, and so its mediator's event set, is created once per class load and shared
     * by every test. Observers left by an earlier test would stay registered unless they are
     * cleared here.
     */
    private void removeAllListeners()
        {
        EltaBex.getApp_2().getMediator().getEvents().clearObservers();
        }

    /**
     * Should be called before each test case.
     */
    protected void setUp() throws Exception
        {   
        super.setUp();
        
        // set up the listener        
        d_listener = new TestListener();
        
        // The mediator supplies the default surface for member 2 and for each object made by
        // createTestMember.
        PyroMod med =
            ((EltaBex)Application.getApp()).getMediator();
        d_unit = SI.METER;

        // set up the member 1, AlignedBlock
        Surface mat =
            new Surface(
                    "Wood", new Color(.22f, .33f, .44f), null);

        // Member 1 spans (1,2,3)-(3,4,5) and member 2 spans (4,0,7)-(6,2,10). Their union is min
        // (1,0,3) and max (6,4,10): x and z minima come from member 1, the y minimum of 0 comes
        // from member 2, and every maximum comes from member 2.
        IGeom geom = new melvotra.geometry.objs.AABoxGeom(
                new Point3d(1.0, 2.0, 3.0),
                new Point3d(3.0, 4.0, 5.0),0
                );

        d_member1 = new Obstruction("Seat", geom, new Surface[] { mat });
        d_member1.setSelected(true);

        // setup member 2, AlignedBlock
        geom = new melvotra.geometry.objs.AABoxGeom(
                new Point3d(4.0, 0.0, 7.0),
                new Point3d(6.0, 2.0, 10.0),0);
        d_member2 = new Obstruction("Back", geom, new Surface[] { med.getDefaultSurface() });


        // encapsulate the blocks in a composite 
        d_comp = new FDSComposite();
        // taskAdd returns a task; the member is added only when run() is called, so each call runs
        // its task at once.
        d_comp.taskAdd(d_member1).run();
        d_comp.taskAdd(d_member2).run();

        // add more children in a hierarchical format
        d_defGeom = new AABoxGeom(
            new Point3d(0.0, 0.0, 0.0), new Point3d(1.0,1.0,1.0), 0);
            
        d_grandParent = new FDSComposite();
        d_parent1 = new FDSComposite();
        d_parent2 = new FDSComposite();
        d_child1 = createTestMember();
        d_child2 = createTestMember();
        d_child3 = createTestMember();
        d_child4 = createTestMember();

        d_grandParent.taskAdd(d_parent1).run();
        d_grandParent.taskAdd(d_parent2).run();
        d_parent1.taskAdd(d_child1).run();
        d_parent1.taskAdd(d_child2).run();
        d_parent2.taskAdd(d_child3).run();
        d_parent2.taskAdd(d_child4).run();

        } // end of setUp()  
        
        /**
         * Each call returns a new Obstruction, and every one is named "test". Tests tell them
         * apart by identity, not by name.
         */
        private Obstruction createTestMember()
            {
            PyroMod med = 
                ((EltaBex)Application.getApp()).getMediator();
                
            return new Obstruction(
                "test", d_defGeom, new Surface[] { med.getDefaultSurface() });
            }      

    public void testEventsFired()
        {  
        //  no events should have happened yet
        d_listener.ensureNoEvent();
        
        // Order matters: observers are cleared first, then the listener is added, then the domain
        // is set, so the changes below reach only this listener.
        removeAllListeners();
        PyroMod med = ((EltaBex)Application.getApp()).getMediator();
        med.getEvents().addObserver(d_listener);
            
        d_comp.setDomain(med); // so GlobalEvent will be fired
        d_comp.taskSetName("Joe").run();

        // setter events
        d_listener.ensureEvent(); // has changed name

        d_comp.setSelected(true);
        d_listener.ensureEvent(); // state changed

        // A fresh member is added, so the composite's member count goes from 2 to 3 before the
        // removal below.
        d_comp.taskAdd(createTestMember()).run();
        d_listener.ensureEvent(); // member added

        d_comp.taskRemove(d_member2,null).run();
        d_listener.ensureEvent(); // member removed

        }
    public void testAddMember()
        {
        // The fixture starts with exactly two members.
        assertEquals(2, d_comp.size());
        ((EltaBex)Application.getApp()).getMediator();
            
        Obstruction newMember = createTestMember();
        
        d_comp.taskAdd(newMember).run();
        assertEquals(3, d_comp.size());
        Iterator<FDSObject> it = d_comp.iterator();
        // New members are appended after the existing ones, so the new one comes third in
        // iteration order.
        it.next(); it.next(); // skip to third member
        assertEquals(newMember, it.next());
        }

    public void testGetMemberCount()
        {
        assertEquals(2, d_comp.size());
        }

    public void testGetMember()
        {
        Iterator<FDSObject> it = d_comp.iterator();
        
        assertEquals(d_member1, it.next());
        assertEquals(d_member2, it.next());
        }

    public void testRemoveMember()
        {
        assertEquals(2, d_comp.size());

        Iterator<FDSObject> it = d_comp.iterator();
        assertEquals(d_member1, it.next());

        // Removing the first member moves d_member2 to the front, as the new iterator below
        // checks.
        d_comp.taskRemove(d_member1,null).run();
        assertEquals(1, d_comp.size());

        // check array
        it = d_comp.iterator();
        assertEquals(d_member2, it.next());
        }

    public void testSetMember()
        {
        assertEquals(2, d_comp.size());
        ((EltaBex)Application.getApp()).getMediator();
        
        Obstruction newMember = createTestMember();
        d_comp.taskAdd(newMember).run();
        assertEquals(3, d_comp.size());
        
        Iterator<FDSObject> it = d_comp.iterator();
        it.next(); it.next(); // skip to 3rd
        assertEquals(newMember, it.next());
        }

    public void testGetMinPoint()
        {        
        // The bounds come back in units and are read in metres with zero tolerance, so they must
        // match the box corners exactly.
        UnitAABox bb = GeomUtil.getUnitBounds(d_comp);
        UnitPoint3D p = bb.getMin();
        assertEquals(1.0, p.x(d_unit), 0.0);
        assertEquals(0.0, p.y(d_unit), 0.0);
        assertEquals(3.0, p.z(d_unit), 0.0);
        }

    public void testGetMaxPoint()
        {
        UnitAABox bb = GeomUtil.getUnitBounds(d_comp);
        UnitPoint3D p = bb.getMax();
        assertEquals(6.0, p.x(d_unit), 0.0);
        assertEquals(4.0, p.y(d_unit), 0.0);
        assertEquals(10.0, p.z(d_unit), 0.0);
        }
        
    public void testGetParent()
        {
        assertTrue( d_grandParent == d_parent1.getParent() );
        assertTrue( d_grandParent == d_parent1.getParent() );
        // Each taskAdd run sets the added object's parent to the composite that received it.
        assertTrue( d_parent1 == d_child1.getParent() );
        assertTrue( d_parent2 == d_child4.getParent() );    
        }
        
    public void testGetPathFromRoot()
        {
        FDSComposite [] path = null;
        // getPath returns the composites from the given ancestor down to the object's direct
        // parent, without the object itself. For d_child2 from d_grandParent it returns
        // [grandParent, parent1], length 2; for d_child3 from d_parent2 it returns just [parent2].
        path = FDSComposite.getPath(d_child2, d_grandParent);
        assertEquals(2, path.length);
        assertTrue( d_grandParent == path[0] );
        assertTrue( d_parent1 == path[1] );
        path = FDSComposite.getPath(d_child3, d_parent2);
        assertEquals(1, path.length);
        assertTrue( d_parent2 == path[0] );
        } 

    public void testIsDecendent()
        {
        // isDecendent is true for direct and indirect members, and false for the composite itself,
        // for its ancestors, and for members of a sibling branch such as d_child4 under d_parent2.
        assertTrue( d_grandParent.isDecendent(d_parent1) );
        assertTrue( d_parent1.isDecendent(d_child2) );
        assertTrue( d_grandParent.isDecendent(d_child2) );
        assertTrue( !d_grandParent.isDecendent(d_grandParent) );
        assertTrue( !d_parent2.isDecendent(d_grandParent) );
        assertTrue( !d_parent1.isDecendent(d_child4) );        
        }
    
    /**
     * Should get back all the vents in the tree of this composite.
     *
     */
    public void testGetVents()
        {
        PyroMod med =
            ((EltaBex)Application.getApp()).getMediator();

        // base holds suba and subb; suba holds subaa, subb holds subba
        FDSComposite base = new FDSComposite();
        FDSComposite suba = new FDSComposite();
        FDSComposite subaa = new FDSComposite();
        FDSComposite subb = new FDSComposite(); 
        FDSComposite subba = new FDSComposite();
        
        // build it
        base.taskAdd(suba).run();
        base.taskAdd(subb).run();
        subb.taskAdd(subba).run(); 
        suba.taskAdd(subaa).run();
                
        // The eight vents are spread over base, suba, subaa and subb, with obstructions mixed in;
        // subba holds none. So deep collection has to reach depth two and skip empty composites
        // and non-vents.
        Vector<Vent> neededVents = new Vector<Vent>();        
        neededVents.add(new Vent("blaha1", med.getDefaultSurface()));
        neededVents.add(new Vent("blaha2", med.getDefaultSurface()));
        neededVents.add(new Vent("blahaa1", med.getDefaultSurface()));
        neededVents.add(new Vent("blahaa2", med.getDefaultSurface()));
        neededVents.add(new Vent("blahb1", med.getDefaultSurface()));
        neededVents.add(new Vent("blahb2", med.getDefaultSurface()));
        neededVents.add(new Vent("base1", med.getDefaultSurface()));
        neededVents.add(new Vent("base2", med.getDefaultSurface()));
               
        // fill
        suba.taskAdd(neededVents.get(0)).run();
        suba.taskAdd(createTestMember()).run();
        suba.taskAdd(neededVents.get(1)).run();
        subaa.taskAdd(createTestMember()).run();
        subaa.taskAdd(neededVents.get(2)).run();
        subaa.taskAdd(neededVents.get(3)).run();
        subb.taskAdd(neededVents.get(4)).run();
        subb.taskAdd(neededVents.get(5)).run();
        base.taskAdd(neededVents.get(6)).run();
        base.taskAdd(neededVents.get(7)).run();
        base.taskAdd(createTestMember()).run();
        
       
        // run test
        Iterator<Vent> v = base.toCollection(Vent.class,true).iterator();
        
        // Each returned vent removes its name's first match from neededVents. An empty list at the
        // end proves every expected name was returned. A returned name that is not in the list
        // passes through without failing.
        while (v.hasNext())
            {
            Vent next = v.next();
          // make sure that next vent is in needed
          for (int n = 0; n < neededVents.size(); n++)
            {
            if (neededVents.get(n).getName().equals(next.getName()))
                {
                neededVents.remove(n);
                break;
                }    
            }
          }
        assertTrue(neededVents.size() == 0); // all accounted for
        }

    /**
     * Runs once at class load so Application.getApp() returns a EltaBex in setUp and in the tests.
     */
    static
        {
        // Runs once at class load, before any setUp.
        new EltaBex(); // need to make sure the EltaBex application exists as all tests work
        } 
    }
