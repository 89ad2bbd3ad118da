package eltabex.domain.geom.test;

import junit.framework.TestCase;

import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.geom.Vent;

import melvotra.geometry.objs.AARectangle;

/**
 * Testcase for Vent class.
 */
public class VentTest extends TestCase
{
    /**
     * Runs at class load so a EltaBex application exists before any Vent is created in setUp.
     */
    static
    {
        new EltaBex(); // need to make sure the EltaBex application exists as all tests work
    } 
    
    SurfaceManager d_surfMgr;
    Vent d_vent;
    
    protected void setUp() throws Exception
    {
        d_surfMgr = new SurfaceManager();
        // The fixture is a vent on the "INERT" surface of a fresh SurfaceManager, with a default
        // AARectangle.
        d_vent = new Vent("test", d_surfMgr.get((Object) "INERT"),
            new AARectangle());
    }
    
    public  void testTimeEventListInputRecords()
    {
            
    }
}
