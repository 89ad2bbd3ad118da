/*
 * Runs a time-stepped occupant simulation over a KB of nodes, meshes and agents, on a background
 * thread started by run. Each step computes steering for every unfinished agent, advances
 * simulation time by dt, moves agents, then refreshes node counts and doors. It then writes
 * time-history frames, room/door CSV frames, observer metadata and snapshots, each on its own
 * interval, before checking for pause and cancel. Pausing uses a one-permit semaphore shared by
 * the simulation thread and callers of pause, resume and cancel. The engine is Serializable, so a
 * snapshot can be reloaded: readObject rebuilds the transient fields, and a nonzero step count
 * makes runSingleThread skip setup and resume.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.NullProps;
import inferno.data2.Occupant;
import inferno.data2.Props;
import inferno.io.InfernoIO;
import inferno.io.SerializedOutputStream;
import inferno.sim.path.Path;
import inferno.sim.path.PathGen;
import inferno.vis.GLWindow;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.PathfinderLM;

public class Engine extends Observable implements Serializable {
   static final long serialVersionUID = 1;
   /* writeMeta, mkMetaMap and metaComplete are coupled through these keys. */
   /** time step - which is actually a measure of the number of steps in the sim */
   public static final String META_TIME_TS = "ts";
   /** simulation time */
   public static final String META_TIME_SIM = "simulation_time";
   /** wall-clock time elapsed */
   public static final String META_TIME_WALL = "wall_clock_time";
   /**
    * Length of the step as a double, taken from dt.
    */
   public static final String META_TIME_DT = "dt";
   /** number of occupants remaining */
   public static final String META_OCCS_REM = "occupants_remaining";
   /** max distance to goal */
   public static final String META_DTG_MAX = "distance_to_goal_max";
   /** average distance to goal */
   public static final String META_DTG_AVG = "distance_to_goal_avg";
   /** min distance to goal */
   public static final String META_DTG_MIN = "distance_to_goal_min";

   private final KB d_kb;
   /**
    * Agent list taken from the KB once. runSingleThread removes agents whose init fails, and
    * removes finished agents whenever a time-history frame is written.
    */
   private final List<OccAgent> d_agents;
   /**
    * Count of steps taken. Zero means the setup branch of runSingleThread has not run yet, which
    * lets a restored snapshot resume without repeating it.
    */
   private long d_ts;
   private final Param d_param;

   /**
    * Named timers, begun and ended in pairs; printSummary reads the "SIMULATION" total.
    */
   private final TimeAccum d_ticks;

   /** Accumulated simulation time, time since the start of the simulation. */
   private BigDecimal d_simTime;

   private VisWriter d_timeHistWriter;
   private SerializedOutputStream d_roomUsageStream;
   private RoomUsageWriter d_roomUsageWriter;
   private SerializedOutputStream d_doorUsageStream;
   private DoorUsageWriter d_doorUsageWriter;
   /**
    * Transient, so it is recreated by readObject when show_vis is set.
    */
   private transient GLWindow d_glView;
   /** Holding the lock for this semaphore indicates that the simulation is paused. */
   private transient Semaphore d_pauseLock;
   private transient boolean d_cancel;
   private transient boolean d_writeSnapshot;
   private transient PathfinderLM d_license;

	/**
	 * Set by finish in the finally block of run's thread and polled by waitUntilFinished.
	 */
	private boolean d_finished;

   /**
    * @param timeAccum Accumulator for timing of sections of the simulation.
    *                  This parameter <code>may be null</code>.  If <code>null</code> is supplied,
    *                  the simulation will record its own timing information.
    */
   public Engine(KB kb, Param param, TimeAccum timeAccum) {
      d_kb = kb;
      d_param = param;
      d_ticks = (timeAccum != null) ? timeAccum : new TimeAccum();
      d_agents = d_kb.getAgents();
      d_license = new PathfinderLM();
      d_simTime = BigDecimal.ZERO;
      // One permit available means running; no permit available means paused.
      d_pauseLock = new Semaphore(1);
      d_cancel = false;
      d_writeSnapshot = false;
      // The output streams are opened here at construction, not when the run starts.
      d_timeHistWriter = new VisWriter(d_param.out_time_history);
      d_roomUsageStream = new SerializedOutputStream(d_param.out_room_usage);
      d_doorUsageStream = new SerializedOutputStream(d_param.out_door_usage);
      d_roomUsageWriter = new RoomUsageWriter(d_kb);
      d_doorUsageWriter = new DoorUsageWriter(d_kb);

      // With visualization on, the constructing thread takes the only permit, so the loop's first
      // checkPause blocks until someone calls resume.
      if (d_param.show_vis) {
         createVis();
         pause();
      }

      d_ts = 0;
   }

   private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // Transient state is rebuilt fresh. Unlike the constructor, this does not pause, so a
      // restored engine starts running.
      d_pauseLock = new Semaphore(1);
      d_cancel = false;
      d_writeSnapshot = false;
      if (d_param.show_vis) createVis();
      d_license = new PathfinderLM();
   }

   /*
      Schedule a snapshot to be written out after simulation completes the next step.
   */
   public synchronized void scheduleSnapshot() { d_writeSnapshot = true; }

   public GLWindow getGLView() { return d_glView; }

   private void createVis() {
      // Each occupant gets a synchronized debug map before the window exists; windowClosed sets
      // each one back to null under the same lock.
      for (Occupant o : d_kb.getOccs()) {
         synchronized (o) {
            o.dbgProps = Collections.synchronizedMap(new HashMap<String, Object>());
         }
      }
      // Real Props while the window is open; closing the window swaps in NullProps.
      d_kb.setProps(new Props());
      d_glView = new GLWindow("Debug", this);
      d_glView.addWindowListener(new WindowAdapter() {
         @Override public void windowClosed(WindowEvent e) {
            d_glView = null;
            d_param.show_vis = false;
            d_kb.setProps(new NullProps());
            for (Occupant o : d_kb.getOccs()) {
               synchronized (o.dbgProps) {
                  o.dbgProps = null;
               }
            }
         }
      });
      // Set here so that showVis returns early and never creates a second window.
      d_param.show_vis = true;
      updateVis();
   }

   public synchronized void showVis() {
      if (d_param.show_vis) return;
      createVis();
   }

   public Param getParam() { return d_param; }

   /**
    * Counts the KB's occupants, so agents already removed from d_agents are still included.
    */
   public int getAgentCount() { return d_kb.getOccs().size(); }

   public synchronized void cancel() {
      d_cancel = true;
      
      /* The simulation might be paused; release the pause lock so
         it can wake up and exit. */
      d_pauseLock.release(1);
   }
   /**
    * Thrown only by checkCancel and caught in run's thread, which prints "canceled".
    */
   private class CanceledException extends RuntimeException {
      private static final long serialVersionUID = -7950819412021714212L;
   }
   /**
    * Any pending snapshot is written before the throw, so a cancel does not lose a scheduled
    * snapshot.
    */
   public synchronized void checkCancel() {
      if (d_cancel) {
         checkSnapshot();
         throw new CanceledException();
      }
   }

   public void pause() {
      // Ending the SIMULATION timer before blocking keeps paused time out of the CPU time reported
      // by printSummary.
      d_ticks.end("SIMULATION");
      try {
	      /* The pause lock acquire/release model works because there
   	   is only one thread dealing with the beginning and ending
      	of pause/resume blocks. */
         d_pauseLock.acquire();
      } catch (InterruptedException e) {
         // On interrupt, the stack trace is printed and the method returns without holding the
         // permit.
         e.printStackTrace();
      }
   }

   public void resume() {
      d_pauseLock.release();
      d_ticks.begin("SIMULATION");
   }

   public boolean isPaused() {
      // For example, after one pause the permits drop from 1 to 0, so this returns true.
      return !(d_pauseLock.availablePermits() >= 1);
   }

   private void checkPause(final PrintStream out) {
      d_ticks.begin("CHECK PAUSE");
      boolean wasPaused = isPaused();
      if (wasPaused) out.println("paused");
      /* The pause lock acquire/release model works because there
         is only one thread dealing with the beginning and ending
         of pause/resume blocks. */
      pause();
      resume();
      if (wasPaused) out.println("resume");
      d_ticks.end("CHECK PAUSE");
   }

   public void run() {
      // The simulation runs on its own thread and run returns at once; use waitUntilFinished or
      // isFinished to wait for it.
      new Thread(new Runnable() {
         @Override
         public void run() {
            try {
	            // A non-empty license server takes precedence over the license directory.
	            String lic_loc = !d_param.license_server.isEmpty() ?
	                  d_param.license_server : d_param.license_dir;
               if (!(d_license.startLM(lic_loc) && d_license.isAuthorized())) {
                  System.out.println("no license found: " +lic_loc);
                  System.exit(0);
               }
               runSingleThread();
            } catch (CanceledException ex) {
               d_param.out.println("canceled");
            } catch (Exception ex) {
               ex.printStackTrace();
            } finally {
               // Runs on normal end, cancel, abort or exception, so waitUntilFinished always
               // returns.
               finish();
               d_license.closeLM();
            }
         }
      }).start();
   }

   public KB getKB() { return d_kb; }

	public synchronized boolean isFinished() { return d_finished; }

	private synchronized void finish() {
		d_finished = true;
	}

	public void waitUntilFinished(long pollInterval) {
		// Polls at the given interval; an interrupt is printed and polling continues.
		while (!isFinished()) {
			try {
				Thread.sleep(pollInterval);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

   private boolean metaComplete(final Map<String, Object> meta) {
      // Checks the keys that mkMetaMap writes; used only in the assertion in postMessage.
      return meta.containsKey(META_TIME_TS) &&
             meta.containsKey(META_TIME_SIM) &&
             meta.containsKey(META_TIME_WALL) &&
             meta.containsKey(META_TIME_DT) &&
             meta.containsKey(META_OCCS_REM) &&
             meta.containsKey(META_DTG_MAX) &&
             meta.containsKey(META_DTG_AVG);
   }

   private void postMessage(final Map<String, Object> meta) {
      // Observable.notifyObservers does nothing unless setChanged has been called first.
      setChanged();
      assert metaComplete(meta);
      notifyObservers(meta);
   }

   public synchronized double t() { return d_simTime.doubleValue(); }

   private synchronized void updateTime(BigDecimal dt) {
      // BigDecimal addition keeps step sums exact: adding BigDecimal.valueOf(0.1) ten times gives
      // exactly 1.0, with no double drift.
      d_simTime = d_simTime.add(dt);
   }

   private void cacheMeshInfo() {
      /* collect the radii of all occupants for shortcut generation */
      if (d_kb.getParams().use_hpa) {
         // The set removes duplicate radii, so shortcuts are generated once per distinct radius.
         Set<Double> radii = new HashSet<Double>();
         for (OccAgent a : d_agents) { radii.add(a.getRadius()); }
         d_ticks.begin("GENERATE SHORTCUTS");
         d_kb.getGeomMesh().generateShortcuts(d_kb, radii);
         d_ticks.end("GENERATE SHORTCUTS");
      }
      d_ticks.printSummary(System.out, "INFERNO", "GENERATE SHORTCUTS");
   }

   /**
    * Returns the first multiple of dt strictly after the current time. With t=0 and dt=2, ceil
    * gives 0, which equals t, so the result is 2; with t=3 and dt=2 the result is 4. A dt of 0
    * gives infinity, so that output never fires.
    */
   private double getInitTime(double dt) {
      if (dt == 0) return Double.POSITIVE_INFINITY;
      double t0 = Math.ceil(t()/dt)*dt;
      if (t0 == t()) t0 += dt;
      return t0;
   }

   private void runSingleThread() {
      if (!d_license.isAuthorized()) {
         System.out.println("no license");
         System.exit(0); 
      }

      BigDecimal dt = BigDecimal.valueOf(d_param.dt_init);
      double meta_wall_total = 0;
      double t_vis_write = getInitTime(d_param.dt_vis); // next time to write output
      double t_csv_write = getInitTime(d_param.dt_csv_data); // next time to write CSV data
      double t_snapshot = getInitTime(d_param.dt_snapshot); // next time to write snapshot
      // A max_time of 0 means no time limit.
      final double max_t = (d_param.max_time == 0) ?
                           Double.POSITIVE_INFINITY:d_param.max_time;
      boolean abort = false;
      PrintStream rs = Output.openTxtStream(d_roomUsageStream);
      PrintStream door_s = Output.openTxtStream(d_doorUsageStream);
      try {
         d_ticks.begin("SIMULATION");

         // Setup runs only for a fresh engine; a restored snapshot has d_ts > 0 and skips straight
         // to the loop.
         if (d_ts == 0) {
            /*
             * Determine the area that the nodes can contain from the maximum density.
             */
            d_kb.updateNodeArea (d_param.density_max) ;
            if (d_param.use_door_queues) {
                // door nodes must not have an area when door queues are used
                List<ANode> thick_entry_nodes = new ArrayList<ANode> () ;
                for (ANode entry_node : d_kb.getDoorNodes()) {
                    // Every thick door is collected before aborting, so all of them are reported
                    // at once.
                    if (entry_node.getArea() > 0) {
                        thick_entry_nodes.add(entry_node) ;
                        abort = true;
                    }
                }
                if (!thick_entry_nodes.isEmpty()){
                    d_param.err.println("Fatal Error - Thick Doors");
                    for(ANode entry_node:thick_entry_nodes) {
                        d_param.err.println(entry_node.name);
                    }
                }
            }
            if (d_param.handle_collisions && d_param.reactive_steering) {
               List<OccAgent> occsOrdered = getInvalidAgents();
               if (occsOrdered.size() > 0) {
                  d_param.err.println("Fatal Error - Overlapping Occupants");
                  for (OccAgent a : occsOrdered) {
                     Occupant o = a.getOcc();
                     d_param.err.println(o.name + " at " + o.loc);
                  }
                  abort = true;
               }
            }
            if (abort) {
               d_param.err.printf("Simulation Aborted");
               // Returning inside the try still closes the streams in the finally below, and run
               // still marks the engine finished.
               return;
            }

            d_ticks.begin("SHRINK INTERNAL EDGES");
            d_kb.trimMeshes();
            d_ticks.end("SHRINK INTERNAL EDGES");
            d_ticks.printSummary(System.out, "INFERNO", "SHRINK INTERNAL EDGES");

            // Iterates backwards so that remove(i) does not shift indices that have not been
            // visited yet.
            for(int i = d_agents.size() - 1; i >= 0; i--) {
               OccAgent curr = d_agents.get(i);
               if (!curr.init(d_kb, d_param))
                  d_agents.remove(i);
            }
            // The timing counters are in nanoseconds and are printed in seconds.
            d_param.out.println("first path gen: " + (double)PathGen.s_elapsedPathTime * 1e-9);
            d_param.out.println("first string pull: " + (double)PathGen.s_elapsedSPTime * 1e-9);
            d_kb.updateNodeCounts();

            // Forces a time-history frame on the first step as well, in addition to the initial
            // frame written below.
            t_vis_write = 0;

            d_ticks.begin("WRITE OUTPUT");
            d_timeHistWriter.writeHeader(d_kb);
            d_roomUsageWriter.writeHeader(rs);
            d_doorUsageWriter.writeHeader(door_s);
            d_timeHistWriter.writeFrame(d_kb, t(), d_agents);
            d_roomUsageWriter.writeFrame(rs, t());
            d_doorUsageWriter.writeFrame(door_s, t());
            d_ticks.end("WRITE OUTPUT");
         }

         // reset elapsed path + string pull time
         PathGen.s_elapsedPathTime = 0;
         PathGen.s_elapsedSPTime = 0;

         // Wall-clock baseline for the metadata interval.
         long last_meta_t = System.currentTimeMillis();

         /* Let the view know to update. */
         updateVis();

         /* Start the sim. */
         String header = d_ts == 0 ? "SIMULATION BEGIN":
                              String.format("SIMULATION RESUME from t=%g", t());
         d_param.out.println(header);
         // The loop is skipped entirely if no agents remain or the time is already past max_t.
         boolean done = (d_agents.isEmpty() || t() > max_t);
         while (!done) {
            // Incremented first, so a snapshot taken mid-run records a nonzero step count and
            // resumes without setup.
            ++d_ts;
            int metaNumDone = 0;

            // Optional delay per step, in milliseconds, passed to Thread.sleep.
            if (d_param.slower > 0) try {
               Thread.sleep(d_param.slower);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // The KB receives the time at the start of the step, before dt is added.
            d_kb.setCurrentSimTime(d_simTime.doubleValue());

            // Rebuilt before steering so collision queries see the current positions.
            if (d_param.handle_collisions)
               d_kb.updateOccFinder();

            d_ticks.begin("STEERING CALC");
            double simDt = dt.doubleValue();
            // preMove runs for every agent before any agent's update, so all steering is computed
            // against the state before this step's moves.
            for (final OccAgent a : d_agents) {
               if (!a.isDone())
                  a.preMove(d_kb, d_param, simDt, d_ticks);
            }
            d_ticks.end("STEERING CALC");
            // update time
            updateTime(dt);

            // done is judged after advancing, but the rest of this step still runs, including a
            // forced time-history frame.
            done = d_agents.isEmpty() || (t() > max_t);

            d_ticks.begin("UPDATE LOCATION");
            {
               // metaNumDone counts every finished agent still in the list, including ones
               // finished in earlier steps and not yet removed.
               for (final OccAgent a : d_agents) {
                  if (!a.isDone())
                     a.update(d_kb, d_param, dt.doubleValue());
                  if (a.isDone())
                     metaNumDone++;
               }
            }
            d_ticks.end("UPDATE LOCATION");
            // let doors know about occupants' transitions in rooms
            d_kb.updateNodeCounts();
            d_ticks.begin("UPDATE DOORS");
            d_kb.updateDoors(dt.doubleValue()); // allow doors to update themselves
            d_ticks.end("UPDATE DOORS");

            updateVis();

            d_ticks.begin("WRITE OUTPUT");
            // Finished agents are removed only when a frame is written, so they appear in that
            // frame. For example, with 10 agents and 3 done, a write removes the 3 and takes
            // metaNumDone back to 0, leaving 7 remaining; without a write it is 10 minus 3, also
            // 7.
            if (t() >= t_vis_write || done) {
               d_timeHistWriter.writeFrame(d_kb, t(), d_agents);
               // The interval is added once per write, so if dt_vis is smaller than dt, a frame is
               // written every step.
               t_vis_write += d_param.dt_vis;
               // remove all agents that are done
               for (int i = d_agents.size() - 1; i >= 0; i--) {
                  OccAgent a = d_agents.get(i);
                  if (a.isDone()) {
                     d_agents.remove(i);
                     metaNumDone--;
                  }
               }
            }
            d_ticks.end("WRITE OUTPUT");

            d_ticks.begin("WRITE OUTPUT");
            // Not forced on done; the final CSV frame is written after the loop instead.
            if (t() >= t_csv_write) {
               d_roomUsageWriter.writeFrame(rs, t());
               d_doorUsageWriter.writeFrame(door_s, t());
               t_csv_write += d_param.dt_csv_data;
            }
            d_ticks.end("WRITE OUTPUT");

            final double meta_wall = (System.currentTimeMillis() - last_meta_t) / 1000.0;
            // Posted once at least dt_wall_meta wall seconds have passed since the last post, and
            // always on the final step.
            if (meta_wall >= d_param.dt_wall_meta || done) {
               last_meta_t = System.currentTimeMillis();
               meta_wall_total += meta_wall;
               writeMeta(metaNumDone, d_ts, t(), dt.doubleValue(), meta_wall_total, meta_wall);
            }

            if (t() >= t_snapshot) {
               d_writeSnapshot = true;
               // Skips any missed multiples so that t_snapshot ends strictly above t. With
               // t_snapshot=10, dt_snapshot=5 and t=17, it becomes 15 and then 20.
               do {
                  t_snapshot += d_param.dt_snapshot;
               } while (t_snapshot < t());
            }
            // Also honours requests made from other threads through scheduleSnapshot.
            checkSnapshot();

            // Pause is checked before cancel, so a cancel issued while paused releases the lock
            // here and then throws on the next line.
            checkPause(d_param.out);
            checkCancel();
         }
         d_ticks.end("SIMULATION");
         d_param.out.println("SIMULATION END");

         d_ticks.begin("WRITE OUTPUT");
         // A final CSV frame at the end time, regardless of the interval.
         d_roomUsageWriter.writeFrame(rs, t());
         d_doorUsageWriter.writeFrame(door_s, t());
         d_ticks.end("WRITE OUTPUT");
         // write out the summary to standard out and file
         PrintStream summaryOut = Output.openTxtStream(d_param.out_summary);
         printSummary(summaryOut, d_kb);
         Output.close(summaryOut);
         printSummary(d_param.out, d_kb);

      } finally {
         // Runs after a cancel exception or an abort return as well.
         d_timeHistWriter.close();
         Output.close(rs);
         Output.close(door_s);
      }
   }

   private synchronized void checkSnapshot() {
      if (!d_writeSnapshot) return;
      d_writeSnapshot = false;

      //
      // Determine how many digits of precision to use for the snapshot name (it helps sort).
      //

      // Compute time in characters (which dictates the number of digits)
      int timeLen = 5; // (5) * 10^4 -> 50,000 seconds -> 13.8 hours -> .5 work day
      // Uses the digit count of max_time, capped at 5; for example, a max_time of 600 gives 3.
      if ((d_param.max_time < Double.MAX_VALUE) && (d_param.max_time > 0))
         timeLen = Math.min(5, Long.toString(Math.round(d_param.max_time)).length());

      // Compute excess precision (which determines how many fractional digits after the decimal to show).
      DecimalFormat df = new DecimalFormat("#.############");
      // The fractional part of dt_init as text, minus the leading "0.". For dt_init 0.25 this is
      // "0.25", giving 2 digits; a whole dt formats as "0", giving -1, which is clamped to 1.
      String excessPrecision = df.format(d_param.dt_init - Math.floor(d_param.dt_init));
      int precisionLen = excessPrecision.length()-2;
      if (precisionLen < 1) precisionLen = 1;

      // Format = "%0{wholeDigits}.{excess}f"
      // Ex) 50000.000 -> "%09.3f" -> "50000.000"
      String fmt = "%0" + (timeLen+precisionLen+1) + "." + precisionLen + "f";
      String fileName = String.format("%s_" + fmt + ".snapshot", d_param.out_snapshot_base, t());
      d_param.out.printf("Writing snapshot, %s...%n", new File(fileName).getName());
      InfernoIO ds = new InfernoIO();
      // Serializes this engine; on failure the error and its stack trace go to the error streams.
      if (!ds.writeSnapshot(fileName, this)) {
         d_param.err.println(String.format("Error writing snapshot: %s->%s%n", ds.getError(),
               ds.getError().getLocalizedMessage()));
         ds.getError().printStackTrace();
      } else d_param.out.println("Snapshot written.");
   }

   private void printSummary(final PrintStream out, final KB kb) {
      double startTime = Double.MAX_VALUE;
      double endTime = -Double.MAX_VALUE;
      int totalPersons = 0;

      String lineSep = System.getProperty("line.separator"); // lines

      // Total of the SIMULATION timer, which pause stops, so paused time is excluded.
      double pathGenSecs = d_ticks.getTime("SIMULATION");

      out.println();
      out.println("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***");
      out.println();
      out.printf("Simulation: %s%s", getBaseName(), lineSep);
      out.printf("Mode: %s%s", getModeDesc(), lineSep);
      out.printf("[Components] All:   %d%s", kb.getNodes().size(), lineSep);
      out.printf("[Components] Doors: %d%s", kb.getDoorNodes().size(), lineSep);
      out.printf("Triangles:          %d%s", kb.getNavMesh().getTris().length, lineSep);
      out.printf("Occupants:          %d%s", kb.getOccs().size(), lineSep);
      out.printf("CPU Time:           %1.1fs%s", pathGenSecs, lineSep);

      out.println();
      out.println("           ROOM/DOOR   FIRST IN   LAST OUT  TOTAL USE  FLOW AVG.");
      out.println("                         (s)        (s)      (pers)    (pers/s) ");
      out.println("--------------------  ---------  ---------  ---------  ---------");

      for (final ANode n : kb.getNodes()) {
         double f = n.getTimeFirstPersonEntered();
         double l = n.getTimeLastPersonExited();
         int totalUsage = n.getTotalUsage();
         String flowPerSec = "         ";
         if (kb.getDoorNodes().contains(n)) {
            // Flow is shown only for doors with more than 1 s between first entry and last exit;
            // for example, 30 users over 15 s gives 2.00.
            if (1 < l-f) {
               flowPerSec = String.format("%9.2f", totalUsage/(l-f));
            }
         }
         out.printf("%20s  %9.2f  %9.2f  %9d  %s%s",
            n.name,
            f,
            l,
            totalUsage,
            flowPerSec,
            lineSep
         );
         startTime = Math.min(startTime, f);
         endTime = Math.max(endTime, l);
         // The summary row shows the earliest entry, the latest exit, and the largest single-node
         // usage, not the sum over nodes.
         totalPersons = Math.max(totalPersons, totalUsage);
      }
      out.println("--------------------  ---------  ---------  ---------  ---------");
      out.printf("%20s  %9.2f  %9.2f  %9d%s", "  SUMMARY", 
            startTime, 
            endTime, 
            totalPersons,
            lineSep);
   }

   private String getBaseName() {
      String res;
      res = d_param.out_summary;
      // For a path like dir/run1_summary.txt this yields "run1". The name must contain "_summary"
      // after the last separator; otherwise indexOf returns -1 and substring throws.
      res = res.substring(res.lastIndexOf(System.getProperty("file.separator"))+1);
      return res.substring(0, res.indexOf("_summary"));

   }

   private String getModeDesc() {
      // Reactive steering takes precedence; the collision flag only changes the SFPE label.
      if (d_param.reactive_steering) {
         return Intl.__("Steering");
      }
      return Intl.__("SFPE") + ((d_param.handle_collisions) ? Intl.__(" (Prevent Collisions)") : Intl.__(" (Basic)"));
   }

   private List<OccAgent> getInvalidAgents() {
      // Rebuilt first so overlap tests use the current positions; 0.01 is the overlap tolerance
      // passed to the KB.
      d_kb.updateOccFinder();

      List<OccAgent> invalidAgents = new ArrayList<OccAgent>();
      for(OccAgent a : d_agents) {
         if(a.clipsBoundary(d_kb) || d_kb.occOverlapsOthers(a, a.getPos(), 0.01)) {
            invalidAgents.add(a);
         }
      }

      return invalidAgents;
   }

   private void writeMeta(final int metaNumDone,
                                    final long d_ts,    // ts
                                    final double d_t, // simulation time
                                    final double dt,         // time step
                                    final double meta_wall,  // seconds since start of sim
                                    final double dt_wall_meta) { // actual time since last update

         // meta_wall here is the cumulative wall time since the start, which is passed to the map.
         postMessage(mkMetaMap(metaNumDone, d_ts, d_t, meta_wall, dt));
   }

   /**
    * Iterate through all agents and compute the distance-to-go metric for
    * each agent.
    * @param agents The set of agents to evaluate
    * @return A triple representing all the information gleaned from the computation.
    * x - the minimum distance-to-goal
    * y - the maximum distance-to-goal
    * z - the average distance-to-goal
    */
   private Point3d getAllDTGs(List<OccAgent> agents) {
      // An empty list gives all zeros.
      if (agents.isEmpty()) return new Point3d();
      
      Point3d res = new Point3d();
      // Sentinels, so the first distance replaces both the min and the max.
      res.x = Double.MAX_VALUE;
      res.y = -Double.MAX_VALUE;
      res.z = 0;
      int numWithPath = 0;
      
      for (final OccAgent agent : agents) {
         // Agents without a path are skipped; if none has one, the result is all zeros.
         if (agent.getPath() == null) continue;
         numWithPath++;
         double dtg = dtg(agent);
         res.x = Math.min(dtg, res.x);
         res.y = Math.max(dtg, res.y);
         res.z += dtg;
      }
      if (numWithPath == 0) return new Point3d();
      // The average covers only agents that have a path.
      res.z /= numWithPath;
      
      return res;
   }

   private double dtg(final OccAgent a) {
      Path ap = a.getPath();
      assert ap != null;
      // The code treats nearPt as the fraction of the path already covered: 0.25 on a path of
      // length 40 gives 30.
      return (1.0 - ap.nearPt(a.getPos(), null)) * ap.length();
   }

   private Map<String, Object> mkMetaMap(final int metaNumDone,
                                         final long d_ts,    // ts
                                         final double d_t, // simulation time
                                         final double meta_wall,  // seconds since start of sim
                                         final double dt) {
      // Hashtable rejects null values; every value put here is a boxed primitive.
      Map<String, Object> meta = new Hashtable<String, Object>();

      meta.put(META_TIME_TS, d_ts);
      meta.put(META_TIME_SIM, d_t);
      meta.put(META_TIME_WALL, meta_wall);
      meta.put(META_TIME_DT, dt);
      // The list size minus finished agents still in it gives the number of unfinished agents.
      meta.put(META_OCCS_REM, d_agents.size()-metaNumDone);

      Point3d dtg = getAllDTGs(d_agents);
      meta.put(META_DTG_MIN, dtg.x);
      meta.put(META_DTG_MAX, dtg.y);
      meta.put(META_DTG_AVG, dtg.z);

      return meta;
   }

   private void updateVis() {
      d_ticks.begin("RENDERER");
      if (d_param.show_vis) {
         // Mesh vertices, edges and triangles, agents and extra KB elements are gathered into one
         // list for a single render call.
         final List<Object> allRender = new ArrayList<Object>();
         allRender.addAll(Arrays.asList(d_kb.getGeomMesh().getVerts()));
         allRender.addAll(Arrays.asList(d_kb.getGeomMesh().getEdges()));
         allRender.addAll(Arrays.asList(d_kb.getGeomMesh().getTris()));
         allRender.addAll(d_agents);
         allRender.addAll(d_kb.getVisElems());
         try {
            // Rendering always happens on the event dispatch thread; invokeAndWait blocks the
            // simulation until the frame is drawn.
            if (!EventQueue.isDispatchThread())
               EventQueue.invokeAndWait(new Runnable() {
                  @Override
                  public void run() { d_glView.render(allRender); }
               });
            else
               d_glView.render(allRender);
         } catch (InvocationTargetException e) {
            e.printStackTrace();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
      d_ticks.end("RENDERER");
   }
}
