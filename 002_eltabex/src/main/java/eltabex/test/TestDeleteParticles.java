package eltabex.test;

import junit.framework.TestCase;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.particle.Particle;

import melvotra.gui.RobotExec;

/**
Test cases for deleting particles, when a particle is assigned to more
than one surface.
*/
public class TestDeleteParticles extends TestCase  {


    private EltaBex d_eltabex = null;

    /** Create test case. */
    public TestDeleteParticles(String name) {
      super(name);
    }

    protected void setUp()
    {
      // set up the GUI
      d_eltabex = new EltaBex();
      // The scripts drive the visible GUI, so each test needs a new, shown application before
      // RobotExec replays its script.
      d_eltabex.showApp();
    }

    protected void tearDown()
    {
      // dispose the windows shown by this test so they do not linger into the next one
      java.awt.Frame[] frames = java.awt.Frame.getFrames();
      for (int i = 0; i < frames.length; i++) {
        frames[i].dispose();
      }
      d_eltabex = null;
    }

    public void test_add() throws java.io.FileNotFoundException
    {
        // The script is loaded relative to this class and must sit beside it on the classpath. The
        // script must leave a layered SURF #1, or the cast or lookup below fails.
        new RobotExec(
                this.getClass().getResource("testEditParticles_script.txt"),
                true);

        PyroMod pyromod = d_eltabex.getMediator();

        SurfaceManager surfMgr = pyromod.getSurfaceMgr();

        // let's print all the surfaces, though...
        System.out.println(surfMgr.toString());
        // now, let's see if we can grab surface #1 by name...
        LayeredSurfDesc surf1 = (LayeredSurfDesc) surfMgr.get("SURF #1").getSurfDesc();
        // Now, let's check to see who it's attributed to
        Particle value = surf1.d_partInj.getParticle();

        // So the particle that Surface #1 should refer to is PART #1
        assertEquals("PART #1", value.getName());
    }

    public void test_deleteWithCancel() throws java.io.FileNotFoundException
    {
        // The outcome comes only from the script's steps. After it, SURF #1 must refer to PART #2.
        new RobotExec(
                this.getClass().getResource("testDeleteParticles_script.txt"),
                true);

        PyroMod pyromod = d_eltabex.getMediator();
        SurfaceManager surfMgr = pyromod.getSurfaceMgr();

        // let's print all the surfaces, though...
        System.out.println(surfMgr.toString());
        // now, let's see if we can grab surface #1 by name...
        LayeredSurfDesc surf1 = (LayeredSurfDesc) surfMgr.get("SURF #1").getSurfDesc();
        // Now, let's check to see who it's attributed to
        Particle value = surf1.d_partInj.getParticle();

        // The particle that Surface #1 should refer to is PART #2
        assertEquals("PART #2", value.getName());
    }

    public void test_deleteWithOK() throws java.io.FileNotFoundException
    {
        // A separate script from the cancel case, with the same expected result: SURF #1 refers to
        // PART #2.
        new RobotExec(
                this.getClass().getResource("testDeleteParticles_script2.txt"),
                true);

        PyroMod pyromod = d_eltabex.getMediator();
        SurfaceManager surfMgr = pyromod.getSurfaceMgr();

        // let's print all the surfaces, though...
        System.out.println(surfMgr.toString());
        // now, let's see if we can grab surface #1 by name...
        LayeredSurfDesc surf1 = (LayeredSurfDesc) surfMgr.get("SURF #1").getSurfDesc();
        // Now, let's check to see who it's attributed to
        Particle value = surf1.d_partInj.getParticle();

        // The particle that Surface #1 should refer to is PART #2
        assertEquals("PART #2", value.getName());
    }

}
