/*
 * Builds a small mod with four particles, three reactions, five named surfaces and four geometry
 * objects, each added through taskAdd(...).run(). The steps run in dependency order: particles
 * exist before surfaces inject them, and surfaces are registered before obstructions and the vent
 * look them up by name. ATest gives each test a freshly built mod, and assertIsInOriginalState
 * checks the counts and cross-links set here. A test can change the mod, undo, and then confirm
 * everything was restored.
 */
package eltabex.domain.test;

import java.awt.Color;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import junit.framework.TestCase;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.WallGeom;

/**
 * A scratch mod for testing reactions and materials. This class is used to create/initialize
 * mods to deal with junit tests that require child mods to exist.
 */
public class CompTestMod extends PyroMod
{
  static final long serialVersionUID = 1L;
  
  public static final String HEAT0 = "HEAT #0";
  public static final String HEAT1 = "HEAT #1";
  public static final String HEAT2 = "HEAT #2";
  
  public static final String PART1 = "PART #1";
  public static final String PART2 = "PART #2";
  public static final String PART3 = "PART #3";
  public static final String PART4 = "PART #4";

  public static final String REAC1 = "REAC #1";
  public static final String REAC2 = "REAC #2";
  public static final String REAC3 = "REAC #3";

  public static final String MAT1 = "MAT #1";
  public static final String MAT2 = "MAT #2";
  public static final String MAT3 = "MAT #3";
  public static final String MAT4 = "MAT #4";
  public static final String MAT5 = "MAT #5";

  public static final String SPRK1 = "SPRK #1";
  public static final String SPRK2 = "SPRK #2";

  public static final String WALL1 = "WALL #1";
  public static final String AB1 = "OBST #1";
  public static final String VENT1 = "VENT #1";
  public static final String HOLE1 = "HOLE #1";

  /** The vent in this module. */
  public Vent d_vent1;
  /** The wall for this module. */
  public Obstruction d_wall1;
  /** The Obstruction for this module. */
  public Obstruction d_ab1;
  /** The hole for this module. */
  public Hole d_hole1;

  public CompTestMod()
  {
    setDebugPrintingEnabled(false);

    UnitSystem si = SIUS.getInstance();
    si.getLengthUnit();

    // Particles and reactions :
    ParticleList pl = getPartList();
    pl.taskAdd(new Particle(PART1)).run();
    pl.taskAdd(new Particle(PART2)).run();
    pl.taskAdd(new Particle(PART3)).run();
    pl.taskAdd(new Particle(PART4)).run();

    ReactionList rl = getReactions();
    rl.taskAdd(new Reaction(REAC1)).run();
    rl.taskAdd(new Reaction(REAC2)).run();
    rl.taskAdd(new Reaction(REAC3)).run();

    // Surfaces :
    SurfaceManager surfMgr = getSurfaceMgr();
    // Surfaces MAT1 to MAT4 each inject exactly one particle (MAT1→PART1 … MAT4→PART4), which
    // getPartID later reads back.
    Surface m1 = new Surface(MAT1,new Color(50,50,50),null);
    m1.setSurfDesc(newPartInfSurf(new ParticleInjection(pl.get((Object)PART1),1,null)));

    Surface m2 = new Surface(MAT2,new Color(50,50,50),null);
    m2.setSurfDesc(newPartInfSurf(new ParticleInjection(pl.get((Object)PART2),1,null)));

    Surface m3 = new Surface(MAT3,new Color(50,50,50),null);
    m3.setSurfDesc(newPartInfSurf(new ParticleInjection(pl.get((Object)PART3),1,null)));

    Surface m4 = new Surface(MAT4,new Color(50,50,50),null);
    m4.setSurfDesc(newPartInfSurf(new ParticleInjection(pl.get((Object)PART4),1,null)));

    // MAT5 keeps whatever description the Surface constructor gives it, so getPartID is never
    // called for it.
    Surface m5 = new Surface(MAT5,new Color(50,50,50),null);
    // INERT is fetched before the five additions, so it is already present in the manager; it
    // fills the unused obstruction slots below.
    Surface inert = surfMgr.get((Object)"INERT");

    surfMgr.taskAdd(m1).run();
    surfMgr.taskAdd(m2).run();
    surfMgr.taskAdd(m3).run();
    surfMgr.taskAdd(m4).run();
    surfMgr.taskAdd(m5).run();

    // Obstructions
    FDSComposite comp = getObstructions();
    WallGeom wg = new WallGeom(
        new Point2d(0,0),new Point2d(0,0),
        0,0,0);
    // Slot 0 holds MAT1 and slots 1–5 hold INERT; assertIsInOriginalState checks only slot 0.
    d_wall1 = new Obstruction(WALL1,wg,new Surface[]{surfMgr.get((Object)MAT1),inert,inert,inert,inert,inert});

    AABoxGeom ag = new AABoxGeom(
        new Point3d(0,0,0),new Point3d(1,1,1),
        0);
    // Slots 0–2 hold MAT2, MAT1 and MAT3, in the order assertIsInOriginalState checks them.
    d_ab1 = new Obstruction(AB1,ag,new Surface[]{surfMgr.get((Object)MAT2),surfMgr.get((Object)MAT1),surfMgr.get((Object)MAT3),inert,inert,inert});

    AARectangle vg = new AARectangle((byte)1,0,
        0,0,1,
        1);
    d_vent1 = new Vent(VENT1,surfMgr.get((Object)MAT3),vg);

    // The hole is built from the same ag object passed to d_ab1.
    d_hole1 = new Hole(HOLE1,ag);
    
    comp.taskAdd(d_wall1).run();
    comp.taskAdd(d_ab1).run();
    comp.taskAdd(d_vent1).run();
    comp.taskAdd(d_hole1).run();
  }

  /**
   * Wraps one particle injection in a FLAT LayeredSurfDesc with a default reaction and
   * composition. The species list and the last two arguments are null and the flag is false;
   * getPartID relies on the injection being stored in d_partInj.
   */
  private static LayeredSurfDesc newPartInfSurf(ParticleInjection pinj)
  {
    return new LayeredSurfDesc(LayeredSurfDesc.Geometry.FLAT,
        new Fuel.MaterialReac(),new SurfComposition(),null,pinj,false,
        null,null);
  }

  ///////////////////
  /// Inner Class ///
  ///////////////////

  /** An abstract class that provides setup/tear down for a mod with
   * these materials and reactions.*/
  public static abstract class ATest extends TestCase
  {
    /**
     * The static EltaBex construction runs once per subclass load, before the first setUp builds a
     * mod.
     */
    private CompTestMod d_mod;

    static {new EltaBex();}

    /**
     * Building a new mod here, rather than sharing one, lets each test change it without affecting
     * the next.
     */
    @Override
    protected void setUp() throws Exception
    {
      super.setUp();
      d_mod = new CompTestMod();
    }

    public CompTestMod getMod(){return d_mod;}

    /**
     * Fails the test unless the mod matches what the constructor built, down to which surface each
     * particle and obstruction slot refers to.
     */
    public void assertIsInOriginalState()
    {
      ParticleList pl = d_mod.getPartList();
      assertTrue(pl.size() == 4);
      assertTrue(pl.get((Object)PART1) != null);
      assertTrue(pl.get((Object)PART2) != null);
      assertTrue(pl.get((Object)PART3) != null);
      assertTrue(pl.get((Object)PART4) != null);

      ReactionList rl = d_mod.getReactions();
      assertTrue(rl.size() == 3);
      assertTrue(rl.get((Object)REAC1) != null);
      assertTrue(rl.get((Object)REAC2) != null);
      assertTrue(rl.get((Object)REAC3) != null);

      SurfaceManager ml = d_mod.getSurfaceMgr();
      // The expected 9 is the five surfaces added in the constructor plus four already present,
      // INERT among them.
      assertTrue(ml.size() == 9);
      assertTrue(ml.get((Object)MAT1) != null);
      assertTrue(ml.get((Object)MAT2) != null);
      assertTrue(ml.get((Object)MAT3) != null);
      assertTrue(ml.get((Object)MAT4) != null);
      assertTrue(ml.get((Object)MAT5) != null);

      assertTrue(getPartID(ml,MAT1).equals(PART1));
      assertTrue(getPartID(ml,MAT2).equals(PART2));
      assertTrue(getPartID(ml,MAT3).equals(PART3));
      assertTrue(getPartID(ml,MAT4).equals(PART4));

      FDSComposite comp = d_mod.getObstructions();
      assertTrue(comp.size() == 4);
      // These use the Java assert keyword, so they run only when assertions are enabled with -ea;
      // the size check above runs either way.
      assert comp.contains(d_mod.d_wall1);
      assert comp.contains(d_mod.d_ab1);
      assert comp.contains(d_mod.d_vent1);
      assert comp.contains(d_mod.d_hole1);
      
      assertTrue(d_mod.d_wall1.getSurfaces()[0].equals(ml.get((Object)MAT1)));
      assertTrue(d_mod.d_ab1.getSurfaces()[0].equals(ml.get((Object)MAT2)));
      assertTrue(d_mod.d_ab1.getSurfaces()[1].equals(ml.get((Object)MAT1)));
      assertTrue(d_mod.d_ab1.getSurfaces()[2].equals(ml.get((Object)MAT3)));
      assertTrue(d_mod.d_vent1.getSurface().equals(ml.get((Object)MAT3)));
    }
  }

  /**
   * Follows surface → LayeredSurfDesc → d_partInj → particle name; the cast holds only for
   * MAT1–MAT4, whose descriptions newPartInfSurf set.
   */
  private static String getPartID(SurfaceManager ml, String matName)
  {
    Surface m = ml.get(matName);
    ParticleInjection pi = ((LayeredSurfDesc)m.getSurfDesc()).d_partInj;
    return pi.getParticle().getName();
  }
}
