/*
 * Holds the whole egress model (imported geometry, floors, occupant profiles, occupants, occupant
 * areas, selection and simulation parameters) and coordinates access to it across threads. Edits
 * are bracketed by beginWrite/endWrite, which pause event delivery and hold the write lock.
 * Background work runs one task at a time on a low-priority worker thread through pushWorkerOp,
 * and a watcher thread per task reports start and finish to IWorkerListeners. When events fire,
 * MerlinEvents runs fireNotice on the AWT event queue thread. It refreshes search structures and
 * topology under the write lock, drops removed objects from the selection and updates the modified
 * flag, then notifies observers under the read lock.
 */
package merlin.data;

import java.awt.EventQueue;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomLocation;
import merlin.geom.Geometry;
import merlin.geom.RayGeomFinder;
import merlin.geom.SearchGeom;
import merlin.gui.guiUtil;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import melvotra.geometry.BoundingSphere;
import melvotra.geometry.BoundingSphereRTreeTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.gui.Application;
import melvotra.gui.Mediator;
import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/**
 * This class, simply put, is everything in the model.
 */

public class MerlinData extends Mediator implements Serializable, IMerlinObj {

  public static final long serialVersionUID = 1;

  public static final double EDGE_ERROR_DISPLAY = 0.1;

  public static final double EDGE_ERROR_SIMULATOR = 0.1;

  /**
   * Hint objects passed to getEvents().changed(this, ...); ModifiedListener matches them with
   * hasChangedObjs and areChangesExclusiveTo to decide whether the model counts as modified.
   */
  public static final Object MODEL_RESET = "MODEL_RESET";

  public static final Object MODEL_LOADED = "MODEL_LOADED";

  public static final Object MODEL_SAVED = "MODEL_SAVED";

  public static final Object SELECTION_CHANGED = "SELECTION_CHANGED";

  public static final Object MESH_CHANGED = "MESH_CHANGED";

  public static final Object VISIBILITY = "VISIBILITY";

  public static final Object CHILD_REMOVED = "CHILD_REMOVED";

  public static final Object CHILDREN_CHANGED = "CHILDREN_CHANGED";

  public static final Object CHILD_ADDED = "CHILD_ADDED";

  public static final Object PARENT_CHANGED = "PARENT_CHANGED";

  public static final Object UNITSYSTEM_CHANGED = "UNITSYSTEM_CHANGED";

  public static final Object PREFS_CHANGED = "PREFS_CHANGED";
  
  public static final Object VALID = "VALID";

  /**
   * Not serialized; null means the model has no file yet, which makes getNewFilename fall back to
   * the translated "untitled" name.
   */
  public transient String filename = null;

  /**
   * Set to true by ModifiedListener for any change other than selection or unit system, and
   * cleared by MODEL_RESET, MODEL_LOADED and MODEL_SAVED events as well as by reset and loadFrom.
   */
  public transient boolean modified = false;

  /**
   * fireNotice calls this directly before the other observers are notified, so they already see
   * the updated modified flag.
   */
  private transient final IEventObserver d_modifiedListener = new ModifiedListener();

  public GeomComposite<IGeom> sceneGeom = new GeomComposite<IGeom>(Intl.__("Imported Geometry"));

  /**
   * Collection of {@link Floor}s that compose the model.
   */
  public FloorComposite floors = new FloorComposite();

  /** List of occupant profiles in the model */
  public OccProfileComp profiles = new OccProfileComp();

  /** List of occupants in the model */
  public EgressAgentComp agents = new EgressAgentComp(Intl.__("Occupants"));

  /** Manager for occupant-area relationships. */
  public OccAreaMgr occAreas = new OccAreaMgr();

  /**
   * Used with defaultOccCount by getDefaultOccupancySpec for each new occupancy spec.
   */
  public final int defaultOccSpacing = OccupancySpec.OCCSPAC_RANDOM;

  public final IOccCount defaultOccCount = new ConstOccCount(0);

  public INameGenerator roomNameGen = new SequentialNameGen(Intl.__("Room"), 2);

  public INameGenerator doorNameGen = new SequentialNameGen(Intl.__("Door"), 2);

  public INameGenerator stairNameGen = new SequentialNameGen(Intl.__("Stair"), 2);

  public IOccNameGen occNameGen = new SeqOccNameGen(Intl.__(""), 5);

  public INameGenerator profNameGen = new SequentialNameGen(Intl.__("Profile"), 2);

  public MerlinSelectionModel selection = new MerlinSelectionModel();

  public transient MerlinHierarchy hierarchy = new MerlinHierarchy();
  
  /** Simulation parameters. */
  public SimParams simParams = new SimParams();

  public GeomMeta geomMeta = new GeomMeta();

  /**
   * These four helpers are built in the constructor with a reference to this model, so they can
   * read its parts; none is serialized.
   */
  public final transient GeomLocation geomLocation;

  public final transient AgentOverlapDetector agentOverlapDetector;

  public final transient EgressTopology topology;

  public final transient DisplayFilter displayFilter;

  private transient UnitSystem d_unitSystem;

  /**
   * Serialized code for the unit system: setUnitSystem stores 0 for the SI singleton and 1 for
   * anything else, and setUSfromInt turns it back into the transient d_unitSystem.
   */
  private int d_unitSystemInt = 0;

  /**
   * Guards the model data; the read and write methods below and fireNotice all use this one lock.
   */
  private final transient ReadWriteLock d_lock = new ReentrantReadWriteLock();

  /**
   * Replaced rather than reused: resetWorkerExecutor builds a fresh executor after cancellation or
   * an unexpected shutdown.
   */
  private transient ExecutorService d_workerExecutor = null;

  public float walkableAreaAlpha = 1.0f;

  private transient Set<IWorkerListener> d_workerListeners = new LinkedIdentityHashSet();

  /**
   * Watcher threads still waiting on a worker; each removes itself when its task ends, and access
   * is synchronized because several watchers can finish at once.
   */
  private transient Set<Thread> d_endWorkerThreads = new LinkedIdentityHashSet();

  /**
   * workerStarted is called on the thread that submits the task; workerDone is called on that
   * task's watcher thread, not on the event queue thread.
   */
  public interface IWorkerListener {
    public void workerStarted(Future<?> worker);
    public void workerDone(Future<?> worker);
  }

  /**
   * setEvents must come first: the helpers and setDomain rely on getEvents() for pauseUpdates and
   * notifications, and setDomain runs last so that every child sees a fully built model.
   */
  public MerlinData() {
    setEvents(new MerlinEvents());
    geomLocation = new GeomLocation(this);
    agentOverlapDetector = new AgentOverlapDetector(this);
    topology = new EgressTopology(this);
    displayFilter = new DisplayFilter(this);
    resetWorkerExecutor();
    setDomain();
  }

  public void beginRead() {
    d_lock.readLock().lock();
  }

  public void endRead() {
    d_lock.readLock().unlock();
  }

  /**
   * The assertion rejects taking the write lock on the event queue thread while workers are still
   * live. Updates are paused before locking, so notices raised during the edit wait until
   * endWrite.
   */
  public void beginWrite() {
    assert(d_workerExecutor.isShutdown() || !EventQueue.isDispatchThread()) : 
           "Workers can only be run from the event queue thread at program termination.";
    pauseUpdates();
    d_lock.writeLock().lock();
  }

  /**
   * The lock is released before updates resume, because resuming can start a notice that itself
   * takes this lock on the event queue thread while this thread waits for it.
   */
  public void endWrite() {
    d_lock.writeLock().unlock();
    resumeUpdates();
  }

  /**
   * Taking the read lock before dropping the write lock is the downgrade ReentrantReadWriteLock
   * allows, so no writer can slip in between.
   */
  public void downgradeWriteLock() {
    d_lock.readLock().lock();
    d_lock.writeLock().unlock();
  }

  /**
   * ReentrantReadWriteLock cannot upgrade, so the read lock is dropped first. Another writer may
   * run in the gap, and data read before the call may have changed.
   */
  public void upgradeReadLock() {
    d_lock.readLock().unlock();
    d_lock.writeLock().lock();
  }

  public void addWorkerListener(IWorkerListener listener) {
    d_workerListeners.add(listener);
  }

  /**
   * Each task gets its own watcher thread that blocks on get(), so task exceptions and
   * cancellation are swallowed there and workerDone fires however the task ended.
   */
  private void addEndWorkerThread(final Future<?> worker) {
    for (IWorkerListener listener : d_workerListeners)
      listener.workerStarted(worker);
    Thread endWorkerThread = new Thread() {
      public void run() {
        try {
          worker.get();
        } catch (Exception e) {
          // Do nothing.
        } finally {
          synchronized (d_endWorkerThreads) {
            d_endWorkerThreads.remove(this);
          }
          for (IWorkerListener listener : d_workerListeners)
            listener.workerDone(worker);
        }
      }
    };
    synchronized (d_endWorkerThreads) {
      d_endWorkerThreads.add(endWorkerThread);
    }
    endWorkerThread.start();
  }

  /**
   * A single-thread executor runs tasks one at a time in submission order; MIN_PRIORITY keeps them
   * from competing with the GUI.
   */
  private void resetWorkerExecutor() {
    d_workerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
      }
    });
  }

  private void checkWorkerExecutor() {
    if (d_workerExecutor.isShutdown()) {
      System.err.println("Worker executor was shutdown for some reason.  Restarting...");
      resetWorkerExecutor();
    }
  }

  /**
   * Blocks only when wait is set and the caller is the event queue thread. Events are paused
   * meanwhile, because fireNotification hands notices to this same thread and waits for them. The
   * worker's exceptions are ignored, and the result is true in every case.
   */
  public boolean pushWorkerOp(boolean wait, final Runnable worker) {
    if (wait && EventQueue.isDispatchThread()) {
      pauseUpdates();
      Future<?> task = pushWorkerOp(new Callable<Object>() {
        @Override
        public Object call() throws Exception {
          worker.run();
          return null;
        }
      });
      try {
        task.get();
      } catch (InterruptedException e) {
        // nothing
      } catch (ExecutionException e) {
        // nothing
      }
      resumeUpdates();
    } else {
      pushWorkerOp(worker);
    }
    return true;
  }

  /**
   * checkWorkerExecutor runs first so that submission after a shutdown goes to a new executor
   * instead of being rejected.
   */
  public <T> Future<T> pushWorkerOp(Callable<T> worker) {
    checkWorkerExecutor();
    Future<T> ret = d_workerExecutor.submit(worker);
    addEndWorkerThread(ret);
    return ret;
  }

  public Future<?> pushWorkerOp(Runnable worker) {
    checkWorkerExecutor();
    Future<?> ret = d_workerExecutor.submit(worker);
    addEndWorkerThread(ret);
    return ret;
  }

  /**
   * shutdownNow interrupts the running task and discards queued ones; a new executor is then
   * created so later pushes still run.
   */
  public void cancelWorkerOps() {
    System.out.println("cancelling...");
    d_workerExecutor.shutdownNow();
    System.out.println("cancelled");
    resetWorkerExecutor();
  }

  /**
   * Shuts down the worker threads, either waiting for the shutdown or returning immediately.
   * @param wait True to wait for shutdown, false otherwise.
   */
  public void shutdownWorkers(boolean wait) {
    // shutdown lets queued tasks finish but refuses new ones. A wait of Integer.MAX_VALUE days is
    // in effect unbounded, and 0 returns at once.
    d_workerExecutor.shutdown();
    long waitTime = wait ? Integer.MAX_VALUE : 0;
    try {
      d_workerExecutor.awaitTermination(waitTime, TimeUnit.DAYS);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * On the event queue thread a waiting call runs the task inline, since invokeAndWait cannot be
   * called from that thread. The result is false only when invokeAndWait throws.
   */
  public boolean pushEventOp(boolean wait, final Runnable worker) {
    if (EventQueue.isDispatchThread()) {
      if (wait) {
        worker.run();
      } else {
        EventQueue.invokeLater(worker);
      }
      return true;
    }
    if (wait) {
      try {
        EventQueue.invokeAndWait(worker);
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }
    EventQueue.invokeLater(worker);
    return true;
  }

  /**
   * Hands this model to every child and to the selection inside one paused block, so the resulting
   * notices are delivered together.
   */
  public void setDomain() {
    pauseUpdates();
    for (IMerlinObj obj : getChildren())
      obj.setDomain(this, this);
    selection.setDomain(this);
    resumeUpdates();
  }

  @Override
  public MerlinData getDomain() {
    return this;
  }

  @Override
  public void setDomain(MerlinData domain, IMerlinObj parent) {
  }

  @Override
  public void setDomain(MerlinData domain) {
  }

  /**
   * Each part is cleared while updates are paused, and MODEL_RESET is raised before resuming so
   * that observers get it in the same notice as the part changes. The default profile is re-added
   * so the model never has an empty profile list.
   */
  public void reset() {
    pauseUpdates();
    floors.reset();
    profiles.clear();
    profiles.addDefault();
    agents.clear();
    sceneGeom.clear();
    selection.clear();
    occNameGen.reset();
    roomNameGen.reset();
    doorNameGen.reset();
    simParams.reset();
    displayFilter.reset();
    // now, fire the "everything has been reset" notice, followed by the
    // regular stuff
    getEvents().changed(this, MODEL_RESET);
    resumeUpdates();
    this.modified = false;
    this.filename = null;
    System.gc();
  }

  /**
   * Used after restoring the selection: if it still holds one of the other model's containers, the
   * matching container of this model takes its place.
   */
  private void replaceInSel(Object oldObj, Object newObj) {
    if (selection.isSelected(oldObj)) {
      selection.deselect(oldObj);
      selection.select(newObj);
    }
  }

  /**
   * Copies the other model's contents into this model's existing containers, so references to
   * those containers stay valid. The name generators are shared by reference, and the unit system
   * change is raised inside the same paused block as MODEL_LOADED.
   */
  public void loadFrom(MerlinData other) {
    // copy everything over
    pauseUpdates();
    sceneGeom.restoreFrom(other.sceneGeom);
    floors.restoreFrom(other.floors);
    profiles.restoreFrom(other.profiles);
    agents.restoreFrom(other.agents);
    selection.restoreFrom(other.selection);
    replaceInSel(other.agents, agents);
    replaceInSel(other.sceneGeom, sceneGeom);
    replaceInSel(other.floors, floors);
    replaceInSel(other.profiles, profiles);
    simParams.restoreFrom(other.simParams);
    occNameGen = other.occNameGen;
    roomNameGen = other.roomNameGen;
    doorNameGen = other.doorNameGen;
    setUnitSystem(other.getUnitSystem());
    // now, notify that a new model is being used
    getEvents().changed(this, MODEL_LOADED);
    // enable updates
    resumeUpdates();
    // a freshly loaded model is not modified
    this.modified = false;
    this.filename = null;
    // just for good measure
    System.gc();
  }

  /**
   * A file name with no extension plus the given one: the translated "untitled" when nothing is
   * saved yet, otherwise the stored name with its extension stripped by guiUtil.getFileNameNoExt.
   */
  public String getNewFilename(String extension) {
    beginRead();
    try {
      return this.filename == null ? Intl.__("untitled") + '.' + extension : guiUtil
          .getFileNameNoExt(this.filename)
          + '.' + extension;
    } finally {
      endRead();
    }
  }

  /**
   * Builds a fresh spec on each call so callers can change it without touching the defaults.
   */
  public OccupancySpec getDefaultOccupancySpec() {
    OccupancySpec spec = new OccupancySpec();
    spec.setSpacing(defaultOccSpacing);
    spec.setOccCount(defaultOccCount);
    return spec;
  }

  /**
   * Rebuilds only what is marked dirty; fireNotice calls this under the write lock before
   * topology.update().
   */
  public void updateSearches() {
    agentOverlapDetector.updateDirty();
    geomLocation.updateDirty();
  }

  private static void printStackTrace(Thread parent) {
    StackTraceElement[] stack = parent.getStackTrace();
    for (int i = 3; i < stack.length; ++i) {
      System.err.println("\t" + stack[i]);
    }
  }

  /**
   * Convenience method for retrieving the active floor in this application.
   * 
   * @return the active floor.
   */
  public Floor activeFloor() {
    return this.floors.getActive();
  }

  @Override
  public Collection<? extends IMerlinObj> getChildren() {
    // Order matters to setDomain, which visits children in this order: scene geometry, profiles,
    // occupants, floors.
    return Arrays.asList(sceneGeom, profiles, agents, floors);
  }

  @Override
  public boolean changedEvt(Object... hints) {
    return false;
  }

  @Override
  public void pauseUpdates() {
    getEvents().pause();
  }

  @Override
  public boolean resumeUpdates() {
    return getEvents().resume();
  }

  public AgentOverlapDetector getOverlapDetector() {
    return this.agentOverlapDetector;
  }

  public OccLocation findValidOccLocation(Point3d loc, UnitDouble radius, boolean snapToGrid,
      boolean enforceEgress, boolean toplevel) {
    // Passes an empty ignore list, so every existing occupant counts toward overlap.
    return findValidOccLocation(loc, radius, snapToGrid, enforceEgress, toplevel, new EgressAgent[0]);
  }

  /**
   * Casts a ray down from just above loc to a full radius below it to find the occupiable face
   * under the point. The overlap and edge tests then use half the radius. Example: radius 0.6
   * sends the ray from z+1e-6 to z-0.6 and tests a 0.3 circle. Without a hit the target is null
   * and egress checking is turned off, since the boundary search needs a target.
   */
  public OccLocation findValidOccLocation(Point3d loc, UnitDouble radius, boolean snapToGrid,
      boolean enforceEgress, boolean toplevel, EgressAgent... ignoring) {
    double rad = radius.getValue(Geometry.LENGTH_UNIT);
    double r = .5d * rad;
    beginRead();
    try {
      // The 1e-6 lift keeps a point lying exactly on a floor face from starting at the face and
      // missing it.
      Point3d start = new Point3d(loc.x, loc.y, loc.z + 1e-6);
      Point3d end = new Point3d(start.x, start.y, loc.z - rad);
      RayGeomFinder finder = new RayGeomFinder(RayGeomFinder.SEARCHMODE_SNAP, new LocSnapFilter(), new LineSeg3D(start, end));
      if (geomLocation.getLocator().find(finder, toplevel)) {
        // Uses the first intersection the finder reports; the filter has already limited these to
        // occupiable faces.
        RayGeomFinder.IntersectInfo info = finder.getIntersections().iterator().next();
        return getValidOccLoc((IEgressOccupiable) info.searchGeom.getSource(), loc, r, snapToGrid,
            enforceEgress, ignoring);
      } else {
        return getValidOccLoc(null, loc, r, snapToGrid, false, ignoring);
      }
    } finally {
      endRead();
    }
  }

  /**
   * Keeps only face hits on occupiable sources and continues past each hit, so every qualifying
   * face is gathered.
   */
  private static class LocSnapFilter implements RayGeomFinder.IIntersectFilter {
    @Override
    public boolean passSearchGeom(SearchGeom geom, int regionID) {
      // Only FACE hits on IEgressOccupiable sources are kept.
      if (regionID != SearchGeom.FACE || !(geom.getSource() instanceof IEgressOccupiable)) {
        return false;
      }
      return true;
    }

    @Override
    public int passIntersection(RayGeomFinder.IntersectInfo intersection) {
      return PASS_CONT;
    }
  }

  /**
   * Reports occupants overlapping the circle and, when egress is enforced, whether any boundary
   * segment of the target comes closer than the radius. Example: loc (0,0) with radius 0.3 and a
   * wall along x=0.2 gives a nearest point 0.2 away, so edgeConflict is true.
   */
  private OccLocation getValidOccLoc(IEgressOccupiable target, Point3d loc, double radius,
      boolean snapToGrid, boolean enforceEgress, EgressAgent... ignoring) {
    Collection<EgressAgent> overlap = agentOverlapDetector
        .detectOverlap(loc, radius, ignoring);
    boolean edgeConflict = false;
    if (enforceEgress) {
      Point3d start = new Point3d(loc.x - radius, loc.y - radius, loc.z - radius);
      Point3d end = new Point3d(loc.x + radius, loc.y + radius, loc.z + radius);
      // The bounding-sphere test narrows the segments to those near loc before the exact
      // nearest-point distance is computed.
      for (IParametric3D seg : target.findBoundaries(new BoundingSphereRTreeTest(new BoundingSphere(loc, radius)))) {
        Point3d s = seg.get(0);
        Point3d e = seg.get(1);
        Point3d pt = Inter3D.nearestPointOnLineSeg(s, e, loc);
        if (loc.distance(pt) < radius) {
          edgeConflict = true;
          break;
        }
      }
    }
    return new OccLocation(target, overlap, edgeConflict, loc);
  }

  /**
   * Objects outside the model hierarchy always count as visible; model objects defer to their
   * EntryPointFactory entry.
   */
  public boolean isVisible(Object objToCheck) {
    return objToCheck instanceof IMerlinObj ? isVisible((IMerlinObj) objToCheck) : true;
  }

  public boolean isVisible(IMerlinObj objToCheck) {
    return EntryPointFactory.get(objToCheck).isVisible(this, objToCheck);
  }

  /**
   * Sets only the live unit system: d_unitSystemInt is untouched and no UNITSYSTEM_CHANGED event
   * is raised.
   */
  public void setInitialUnitSystem(UnitSystem us) {
    d_unitSystem = us;
  }

  public void setUnitSystem(UnitSystem us) {
    d_unitSystem = us;
    // The comparison is by identity with the SI singleton, so every other system, including
    // EnglishUS, is stored as 1.
    d_unitSystemInt = us == SIUS.getInstance() ? 0 : 1;
    getEvents().changed(this, UNITSYSTEM_CHANGED);
  }

  public UnitSystem getUnitSystem() {
    return d_unitSystem;
  }

  /**
   * 0 maps back to SI and any other value to EnglishUS.
   */
  public void setUSfromInt() {
    if (d_unitSystemInt == 0) {
      setUnitSystem(SIUS.getInstance());
    } else {
      setUnitSystem(EnglishUS.getInstance());
    }
  }

  /**
   * The clearing loop runs after the setting loop, so a batch that both edits data and carries a
   * reset, load or save ends unmodified.
   */
  private class ModifiedListener implements IEventObserver {
    /*
     * This routine can be called from any thread that generates events, not just the event queue
     * thread.  It should only set the "modified" flag to true/false.  If it gets complicated, one 
     * should add logic for turning on the waiting/busy indicator in the program.
     */
    @Override
    public void update(Events events) {
      // if the model changed since the last notice, then indicate that we are
      // modified
      for (EventChannel ec : events.getAffectedChannels(Object.class)) {
        // Selection and unit system changes alone do not count as edits to the model.
        if (!ec.areChangesExclusiveTo(SELECTION_CHANGED, UNITSYSTEM_CHANGED)) {
          modified = true;
          break;
        }
      }
      // since these events updated our data, then on this event, we need to
      // reset the 'modified'
      // flag to false
      for (EventChannel ec : events.getAffectedChannels(MerlinData.class)) {
        if (ec.hasChangedObjs(MODEL_RESET) || ec.hasChangedObjs(MODEL_LOADED)
            || ec.hasChangedObjs(MODEL_SAVED)) {
          modified = false;
          break;
        }
      }
    }
  }
  
  /**
   * Routes every notification through fireNotice on the event queue thread.
   */
  private class MerlinEvents extends Events {
    /**
     * Works in phases: refresh derived search and topology data under the write lock, then
     * deselect removed objects under the write lock again, then update the modified flag, and last
     * notify observers under the read lock. The wait cursor covers all phases.
     */
    private void fireNotice() {
      Application.getApp().beginWaitCursor();
      pauseUpdates();
      d_lock.writeLock().lock();
      try {
        updateSearches();
        topology.update();
      } finally {
        d_lock.writeLock().unlock(); 
      }
      resumeUpdates();
      // resume so that events are queued up, but make sure there are no more
      // changes after updateSearches;
      pauseUpdates(false);
      d_lock.writeLock().lock();
      try {
        // Objects changed and then removed in the same batch may still be selected, so they are
        // dropped before observers read the selection.
        for (EventChannel<?> channel : getAffectedChannels(Object.class)) {
          // it is possible that some changed objects were then removed. deselect them.
          selection.deselectAll(channel.getRemovedObjs());
        }
      } finally {
        d_lock.writeLock().unlock();
      }
      resumeUpdates();
      // update the modified flag
      d_modifiedListener.update(getEvents());
      // now fire the update to all other observers
      beginRead();
      try {
        MerlinEvents.super.fireNotification();
      } finally {
        endRead();
      }
      Application.getApp().endWaitCursor();
    }
    
    @Override
    protected void fireNotification() {
      Runnable notice = new Runnable() {
        public void run() {
          fireNotice();
        }
      };
      // Waiting makes the thread that fired the events block until every observer has been
      // notified.
      pushEventOp(true, notice);
    }
  }
}
