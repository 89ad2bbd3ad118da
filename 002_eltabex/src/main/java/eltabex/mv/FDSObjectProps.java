/*
 * Holds one set of editing properties (location, view range, thickness, surface, colour, flags and
 * particle settings) and tells Observers when they change. Each setter stores its value and
 * records a bit flag, and fireNotification delivers the accumulated flags only when no pause is
 * outstanding. Before Observers are told, each registered Linker copies the changed values into
 * its other property sets, while this set's setters are locked so the copies cannot echo back.
 * Model events that remove the current surface or particle, or add particles when none is
 * selected, replace the selection.
 */
package eltabex.mv;

import java.awt.Color;
import java.util.Observable;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;

import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;

//----------------------------------------------------------------------------
/**
 * Class holding the common properties used in OBST, VENT, TREE, etc.
 * 
 */
public class FDSObjectProps extends Observable
                            implements IEventObserver
  { 
  /**
   * Each property is a distinct power of two, so several can be combined in one int mask, as the
   * *_OPTIONS constants and d_changedOptions do.
   */
  public static final int THICKNESS    = 1;
  public static final int LOCATION     = 2;
  public static final int MIN_VIEW     = 4;
  public static final int MAX_VIEW     = 8;
  public static final int SURFACE      = 16;
  public static final int COLOR        = 32;
  public static final int SAWTOOTH     = 64;
  public static final int THICKEN      = 128;
  public static final int PERMIT_HOLES = 256;
  public static final int PARTICLES    = 512;
  public static final int DENSITY      = 2048;
  public static final int STATIC       = 4096;
  public static final int DROP_COUNT   = 1024;
  /**
   * Combined masks of the flags above; VENT_OPTIONS, for instance, is 2 + 32 + 16 = 50. Such a
   * mask can be given to a Linker to choose which properties it copies.
   */
  public static final int BLOCK_OPTIONS       = (THICKNESS | MIN_VIEW | MAX_VIEW | COLOR |SURFACE | SAWTOOTH | THICKEN | PERMIT_HOLES);
  public static final int HOLE_OPTIONS        = (THICKNESS | MIN_VIEW | MAX_VIEW | COLOR);
  public static final int DRAWN_BLOCK_OPTIONS = (MIN_VIEW | MAX_VIEW | COLOR |SURFACE | SAWTOOTH | THICKEN | PERMIT_HOLES);
  public static final int DRAWN_HOLE_OPTIONS  = (MIN_VIEW | MAX_VIEW | COLOR);
  public static final int VENT_OPTIONS        = (LOCATION | COLOR | SURFACE);
  public static final int PART_CLOUD_OPTIONS  = (MIN_VIEW | MAX_VIEW | PARTICLES | DENSITY | STATIC | DROP_COUNT);

  /**
   * Every single flag, in the order Linker.updateProps visits them; a flag missing here is never
   * copied between linked sets.
   */
  public static final int[] ALL_OPTIONS = {THICKNESS, LOCATION, MIN_VIEW, MAX_VIEW, SURFACE, COLOR, SAWTOOTH, THICKEN, PERMIT_HOLES, PARTICLES, DENSITY, STATIC, DROP_COUNT};

/* ------------------------------------------------------------- [ Fields ] ---- */

  public final PyroMod d_mediator;

  private UnitDouble d_location;
  private UnitDouble d_base;
  private UnitDouble d_top;
  private UnitDouble d_thickness;
  private UnitDouble d_density;

  private Surface d_surface;
  private Particle d_particle;
  private Color d_color;

  private PartCloud.IDropletCount d_dropCount;

  private boolean d_isStatic;
  private boolean d_thicken;
  private boolean d_sawtooth;
  private boolean d_permitsHoles;

  /**
   * Number of outstanding pauseNotifications calls; notifications are held back while it is above
   * zero.
   */
  private int d_pauseCounter = 0;
  /**
   * Flags of properties changed since the last delivered notification.
   */
  private int d_changedOptions = 0;
  /**
   * True only while updateLinkedProps runs; every setter and setProp then return without changing
   * anything.
   */
  private boolean d_updatesLocked = false;

  private Set<Linker> d_linkers = new IdentityHashSet();

/* -------------------------------------------------------- [ Constructors ] ---- */

  public FDSObjectProps(PyroMod mediator)
    {
    d_mediator = mediator;
    // Registers for model events so that update() sees surfaces and particles being removed or
    // added.
    d_mediator.getEvents().addObserver(this);

    // reset reads the mediator's default surface and particle list, so the mediator must already
    // answer those.
    reset();
    }

/* ---------------------------------------------------- [ Event processing ] ---- */

  public void update(Events events)
    {
    // React to existing surface being removed.
    for (EventChannel channel : events.getAffectedChannels(Surface.class))
      for (Object surf: channel.getRemovedObjs())
        if (surf == d_surface)
          {
          // Select default surface.
          setSurface(d_mediator.getDefaultSurface());
          // This break only leaves the loop over this channel's removed objects; the outer loop
          // goes on to the next channel.
          break;
          }

    for (EventChannel channel : events.getAffectedChannels(Particle.class))
      {
      // If the current particle was removed, the first remaining one is chosen; with none left the
      // particle becomes null and the method returns at once, skipping any further channels.
      if (channel.getRemovedObjs().contains(d_particle))
        if (d_mediator.getPartList().size() == 0)
          {
          setParticle(null);
          return;
          }
        else
          {
           setParticle(d_mediator.getPartList().iterator().next());
          }

      if (channel.hasAddedObjs() && d_particle == null)
        setParticle(d_mediator.getPartList().iterator().next());
      }
    }

  public void reset()
    {
    // Pausing groups the thirteen setter calls below into one notification: their flags add up to
    // 8191, and resumeNotifications fires once with all of them.
    pauseNotifications();

    setLocation(new UnitDouble(0.0,SI.METER));
    setMinView(new UnitDouble(0.0,SI.METER));
    setMaxView(new UnitDouble(1.0,SI.METER));
    setThickness(new UnitDouble(0.2,SI.METER));
    setSurface(        d_mediator.getDefaultSurface()              );
    setColor(  null);
    setThicken(     false);
    setSawtooth(     true);
    setPermitsHoles( true);

    PartCloud  defPC = new PartCloud();
    setIsStatic(defPC.isStatic());
    setDensity(defPC.getDensity());
    setDropCount(defPC.getInitDrops());

    Particle part = d_mediator.getPartList().size() > 0 ?
      d_mediator.getPartList().iterator().next() :
      null;
    setParticle(part);

    resumeNotifications();
    }

/* ----------------------------------------------- [ Managing notification ] ---- */

  public void pauseNotifications()
    { d_pauseCounter++; }

  /**
   * Pause and resume calls must be paired; only the resume that brings the counter back to zero
   * can deliver the pending flags, because fireNotification returns early while it is above zero.
   */
  public void resumeNotifications()
    {
    d_pauseCounter--;
    // A resume without a matching pause makes the counter negative, which only this assertion,
    // when enabled, catches.
    assert d_pauseCounter >= 0;
    fireNotification();
    }

  /**
   * Records the flag and tries to notify at once; while paused the flag just accumulates.
   */
  private void propChanged(int prop)
    {
    d_changedOptions|=prop;
    fireNotification();
    }

  private void fireNotification()
    {
    // Nothing is sent while paused, nor when no property changed since the last notification, so
    // an empty pause/resume pair fires nothing.
    if (d_pauseCounter != 0)  return;
    if (d_changedOptions == 0) return;

    // The mask is copied and cleared before linkers and Observers run, so any later change starts
    // a fresh mask.
    int options = d_changedOptions;
    d_changedOptions = 0;
    updateLinkedProps(options);
    setChanged();
    super.notifyObservers();
    }

/* ------------------------------------------------- [ Properties queries ] ---- */

  public void setProp(int prop, Object val)
    {
    // Values pushed back by linked sets while this set is propagating are dropped here, which
    // stops changes bouncing between sets.
    if (d_updatesLocked) return;

    // Quick & dirty.
    switch (prop)
      {
      case THICKNESS:    setThickness((UnitDouble)val);     break;
      case LOCATION:     setLocation((UnitDouble)val);      break;
      case MIN_VIEW:     setMinView((UnitDouble)val);       break;
      case MAX_VIEW:     setMaxView((UnitDouble)val);       break;
      case SURFACE:      setSurface((Surface)val);          break;
      case COLOR:        setColor((Color)val);              break;
      // SAWTOOTH, THICKEN, PERMIT_HOLES and STATIC unbox val, so a null val throws
      // NullPointerException; an unknown prop is ignored silently.
      case SAWTOOTH:     setSawtooth((Boolean)val);         break;
      case THICKEN:      setThicken((Boolean)val);          break;
      case PERMIT_HOLES: setPermitsHoles((Boolean)val);     break;
      case PARTICLES:    setParticle((Particle)val);        break;
      case DENSITY:      setDensity((UnitDouble)val);       break;
      case STATIC:       setIsStatic((Boolean)val);         break;
      case DROP_COUNT:   setDropCount((PartCloud.IDropletCount)val);  break;
      }
    }

  /**
   * Takes a single flag, not a mask; any other value trips the assertion or, with assertions off,
   * returns null.
   */
  public Object getProp(int prop)
    {
    // Quick & dirty.
    switch (prop)
      {
      case THICKNESS:    return getThickness();
      case LOCATION:     return getLocation();
      case MIN_VIEW:     return getMinView();
      case MAX_VIEW:     return getMaxView();
      case SURFACE:      return getSurface();
      case COLOR:        return getColor();
      case SAWTOOTH:     return isSawtooth();
      case THICKEN:      return isThicken();
      case PERMIT_HOLES: return permitsHoles();
      case PARTICLES:    return getParticle();
      case DENSITY:      return getDensity();
      case STATIC:       return getIsStatic();
      case DROP_COUNT:   return getDropCount();
      default: assert false; return null;
      }
    }

/* ------------------------------------------------- [ Properties queries ] ---- */

  public UnitDouble  getLocation        ()      { return d_location;       }
  /**
   * Each setter does nothing while d_updatesLocked is set; otherwise it stores the value as given
   * and marks its flag.
   */
  public void        setLocation        (UnitDouble loc)       { if (d_updatesLocked) return; d_location = loc;            propChanged(LOCATION);  }

  public UnitDouble  getMinView         ()      { return d_base;          }
  public void        setMinView         (UnitDouble base)       { if (d_updatesLocked) return; d_base = base;            propChanged(MIN_VIEW);  }

  public UnitDouble  getMaxView         ()      { return d_top;          }
  public void        setMaxView         (UnitDouble top)       { if (d_updatesLocked) return; d_top = top;            propChanged(MAX_VIEW);  }

  public Color       getColor           ()      { return d_color;          }
  public void        setColor           (Color color)       { if (d_updatesLocked) return; d_color = color;            propChanged(COLOR);  }

  public Surface     getSurface         () { return d_surface;            }
  public void        setSurface         (Surface surface) { if (d_updatesLocked) return; d_surface = surface;          propChanged(SURFACE);       }

  public boolean     permitsHoles       () { return d_permitsHoles;            }
  public void        setPermitsHoles    (boolean holes) { if (d_updatesLocked) return; d_permitsHoles = holes;             propChanged(PERMIT_HOLES); }

  public boolean     isSawtooth         () { return d_sawtooth;            }
  public void        setSawtooth        (boolean sawtooth) { if (d_updatesLocked) return; d_sawtooth = sawtooth;             propChanged(SAWTOOTH); }

  public boolean     isThicken          () { return d_thicken;            }
  public void        setThicken         (boolean thicken) { if (d_updatesLocked) return; d_thicken = thicken;              propChanged(THICKEN); }

  public UnitDouble  getThickness       () { return d_thickness;            }
  public void        setThickness       (UnitDouble thickness)               { if (d_updatesLocked) return; d_thickness = thickness;            propChanged(THICKNESS);  }

  public Particle    getParticle        ()                                { return d_particle;            }
  public void        setParticle        (Particle part)                 { if (d_updatesLocked) return; d_particle = part;            propChanged(PARTICLES);       }

  public UnitDouble  getDensity         ()                                { return d_density;            }
  public void        setDensity         (UnitDouble dens)                 { if (d_updatesLocked) return; d_density = dens;            propChanged(DENSITY);       }

  public boolean     getIsStatic        ()                                { return d_isStatic;            }
  public void        setIsStatic        (boolean isStatic)                 { if (d_updatesLocked) return; d_isStatic = isStatic;            propChanged(STATIC);       }

  public PartCloud.IDropletCount getDropCount        ()                                { return d_dropCount;            }
  public void        setDropCount       (PartCloud.IDropletCount dropCount)                 { if (d_updatesLocked) return; d_dropCount = dropCount;            propChanged(DROP_COUNT);       }

/* ---------------------------------------------------- [ Coupled objects ] ---- */

  public void addPropLinker(Linker linker)
    { d_linkers.add(linker); }

  /**
   * Runs on each delivered notification before Observers are told, so linked sets already hold the
   * copied values when Observers react.
   */
  private void updateLinkedProps(int options)
    {
    d_updatesLocked = true;

    // All linked sets are paused before any value is copied, so a set reached through several
    // linkers still fires only once, at its last resume.
    for (Linker l: d_linkers)
      l.pausePropSets();

    for (Linker l: d_linkers)
      l.updateProps(this, options);

    // Each linked set that received values now fires its own notification and runs its own
    // linkers; their attempts to write back to this set are ignored because it is still locked.
    for (Linker l: d_linkers)
      l.resumePropSets();

    d_updatesLocked = false;
    }

/* --------------------------------------------------- [ inner class Linker  ---- */

  public static class Linker
    {
    /**
     * Mask of properties this linker copies; a prop is copied only if all its bits are in this
     * mask.
     */
    private final int d_linkedProps;
    private final FDSObjectProps[] d_linkedPropSets;

    /**
     * Registers itself with every given set, so a change in any of them is copied to the others.
     */
    public Linker(int linkedProps, FDSObjectProps...linkedPropSets)
      {
      d_linkedProps = linkedProps;
      d_linkedPropSets = linkedPropSets;

      for (FDSObjectProps p: d_linkedPropSets)
        p.addPropLinker(this);
      }

    private int getProps()
      { return d_linkedProps; }

    private void pausePropSets()
      { for (FDSObjectProps propSet: d_linkedPropSets) propSet.pauseNotifications(); }
    private void resumePropSets()
      { for (FDSObjectProps propSet: d_linkedPropSets) propSet.resumeNotifications(); }

    private void updateProp(FDSObjectProps originator, int prop, Object val)
      {
      // With VENT_OPTIONS (50), SURFACE (16) passes because 50 & 16 = 16, while THICKNESS (1) is
      // skipped because 50 & 1 = 0.
      if ((d_linkedProps & prop) != prop) return;
      for (FDSObjectProps propSet: d_linkedPropSets)
        if (propSet != originator)
          propSet.setProp(prop,val);
      }

    /**
     * Walks ALL_OPTIONS and reads the originator's current value for each flag in props; props =
     * 48 (SURFACE | COLOR) copies the surface first, then the colour.
     */
    private void updateProps(FDSObjectProps originator, int props)
      {
      for (int prop: ALL_OPTIONS)
        if ((props & prop) == prop)
          updateProp(originator, prop, originator.getProp(prop));
      }
    }
  }
