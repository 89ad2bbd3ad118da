package eltabex.domain.geom.test;

import java.awt.Color;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.test.TestListener;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.Application;

/**
 * Tests an Obstruction built on an axis-aligned box from (1,2,3) to (3,4,5) with a single surface,
 * checking its bounds, surface, display geometry and change events.
 */
public class AlignedBlockTest extends TestCase
    {

    private Obstruction d_block;

    // the test listener connects to the alignedblock and listens for changes
    private TestListener d_listener;
    private Unit d_unit;
    private Surface d_surf;
    private Color d_surfColor;

    /**
     * Constructor to run the automated test
     * @param arg0
     */
    public AlignedBlockTest(String arg0)
        { super(arg0); }

    private void removeAllListeners()
        {
        EltaBex.getApp_2().getMediator().getEvents().clearObservers();
        }

    protected void setUp() throws Exception
        {
        super.setUp();

        ((EltaBex)Application.getApp()).getMediator();
        
        d_unit = SI.METER;

        d_surfColor = new Color(.22f, .33f, .44f);
        d_surf = new eltabex.domain.boundcond.surf.Surface("Marble", d_surfColor, null);

        // setup listener
        d_listener = new TestListener();

        // set up alignedBlock for test
        AABoxGeom geom = new melvotra.geometry.objs.AABoxGeom(
                new Point3d(1.0, 2.0, 3.0),
                new Point3d(3.0, 4.0, 5.0),
                0
                );
        
        d_block = new Obstruction("Bob", geom, new Surface[] { d_surf });
        // The block starts selected, so setSelected(false) in testEventsFired is a real state
        // change.
        d_block.setSelected(true);
        }

    public void testEventsFired()
        {
        // no events should have happened yet
        d_listener.ensureNoEvent();

        // Observers from earlier tests are cleared before d_listener is added, so each ensureEvent
        // below counts only events from this block.
        removeAllListeners();
        PyroMod med = ((EltaBex)Application.getApp()).getMediator();
        med.getEvents().addObserver(d_listener);

        d_block.setDomain(med); // so that GlobalEvent gets fired
        d_block.taskSetName("Joe").run();

        // setter events
        d_listener.ensureEvent(); // has changed name

        d_block.setSelected(false);
        d_listener.ensureEvent();// state changed

        // An event is expected even though the same surface is set again.
        d_block.setSurfaces(new Surface[] { d_surf });
        d_listener.ensureEvent(); // surf changed 

        // The bounds match the ones from setUp, yet an event is still expected.
        d_block.setGeom(new melvotra.geometry.objs.AABoxGeom(
                new Point3d(1.0, 2.0, 3.0),
                new Point3d(3.0, 4.0, 5.0), 0));
        d_listener.ensureEvent(); // geometry changed

        }
        
    public void testGetMinPoint()
        {
        Point3d p = ((AABoxGeom) d_block.getGeom()).min;
        assertEquals(1.0, p.x, 0.0);
        assertEquals(2.0, p.y, 0.0);
        assertEquals(3.0, p.z, 0.0);
        }

    public void testGetMaxPoint()
        {
        Point3d p = ((AABoxGeom) d_block.getGeom()).max;
        assertEquals(3.0, p.x, 0.0);
        assertEquals(4.0, p.y, 0.0);
        assertEquals(5.0, p.z, 0.0);
        }

    public void testGetSurface()
        {
        Surface mat =
            d_block.getSurfaces()[0];
        assertEquals("Marble", mat.getName());
        }

    public void testGetGeometry()
        { 
        IGeomSrc.DisplayGeom dg = d_block.getDisplayGeom( null );
        assertEquals( 1, dg.props.length );
        assertEquals( d_surf, dg.props[0].d_surf );
        // The single prop carries the block's surface and no colour of its own.
        assertEquals( null, dg.props[0].d_color );
        }

    /**
     * Runs once when the class loads, before any setUp, so the casts of Application.getApp() to
     * EltaBex have an application to return.
     */
    static
        {
        new EltaBex(); // need to make sure the EltaBex application exists so thread working
        }
    }
