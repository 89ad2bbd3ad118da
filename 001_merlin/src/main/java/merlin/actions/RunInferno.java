/*
 * Checks, prepares and runs an evacuation simulation for the current model, and shows its progress
 * in a modeless dialog. The menu action first calls prepareEngine on the calling thread. It
 * requires at least one exit connector and a saved model file, builds the Param and KB, and lets
 * the user accept or reject mesh errors. It then writes the input, vis and results files under a
 * read lock and creates the agents and the Engine. The static run method then works on a new
 * thread: it opens RunSimDlg, sends the Param's out and err streams to the dialog log through
 * pipes, copies observer updates to the dialog, and blocks until the engine finishes. Responder
 * turns the dialog's buttons into Engine calls.
 */
package merlin.actions;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IEgressComp;
import merlin.data.IEgressConnector;
import merlin.data.MerlinData;
import merlin.gui.InvalidMeshDlg;
import merlin.gui.RunSimDlg;

import melvotra.gui.Application;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiFrame;
import melvotra.io.ExampleFileFilter;
import melvotra.util.IdentityHashSet;

/**
 * Run the sim on the current model
 *
 */
public class RunInferno extends AMerlinOp
{
    public static final Icon ICON = UIHook.loadIcon("merlin/icons/run16.png");
    public static final UIHook UI_HOOK = new UIHook(new RunInferno(), Intl.__("Run &Simulation...,-,Run Simulation"), ICON);

    /**
     * Number of run calls now in progress. It is incremented on entry and decremented in run's
     * finally, both under the RunInferno.class lock, so it drops back even if a run throws.
     */
    public static int COUNT = 0;

    /**
     * When true, the dlg will close when finished
     */
    public static boolean d_closeOnFinish = false;


    /**
     * Returns without starting a thread when prepareEngine gives null, which happens when there is
     * no exit, the save is declined, or the mesh is rejected. The simulation then runs on its own
     * thread, so this caller does not wait for the engine.
     */
    @Override public void run(final MerlinApp app, MerlinData data)
    {
        // write the model's input and vis files
        // create the results files


        final InfernoData inferno = prepareEngine(app, data);
        if (inferno == null)
            return;

        final guiFrame parentFrame = app.getActiveFrame();

        new Thread(new Runnable()
        {
            public void run()
            {
                RunInferno.run((JFrame) parentFrame, inferno.filename, inferno.dir, inferno.engine);
            }
        }).start();
    }


    /** Setup inferno options, and create the input & vis files */
    public static InfernoData prepareEngine(MerlinApp app, MerlinData data)
    {
        {
            // Connectors of every egress component are gathered into an identity set, so a
            // connector shared by several components is tested once. The first exit found ends the
            // search.
            Collection comps = data.floors.getDeepMembers(IEgressComp.class);

            Set connectors = new IdentityHashSet();
            for (Iterator i = comps.iterator(); i.hasNext();)
                ((IEgressComp) i.next()).getConnectors(connectors);

            boolean exit = false;
            for (Iterator i = connectors.iterator(); i.hasNext();)
            {
                if (((IEgressConnector) i.next()).isExit())
                {
                    exit = true;
                    break;
                }
            }

            // The check fails before anything is written and before the wait cursor starts, so
            // this early return needs no cleanup.
            if (!exit)
            {
                JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(), "Simulation requires at least one exit door", "No Exit Door", JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }


        // check if the file has been saved
        if (data.filename == null)
        {
            // Output file names are derived from data.filename, so an unsaved model must be saved
            // first; if the save does not succeed, the run is abandoned.
            if (!Save.saveToFile(app, data, false))
                return null;
        }

        // From here on, the wait cursor is ended either in the mesh-rejection branch or in the
        // finally block below.
        app.beginWaitCursor();

        // get root file name
        String rootFileName = InfernoUtil.rootFn(data.filename);
        // The input, vis and results files are all placed in the directory that holds the model
        // file.
        File dir = (new File(data.filename)).getParentFile();

        Param param = InfernoUtil.mkInfernoParam(app, data, dir, rootFileName);

        KB kb;
        {
            // The "AnnotateFloorNames" preference is passed to mkInfernoKB as its
            // clearance-registration flag.
            boolean d_registerWithClearance = app.getBooleanPreference("AnnotateFloorNames");
            kb = InfernoUtil.mkInfernoKB(data, param, d_registerWithClearance);
        }

        // validateMesh may show a modal dialog. On rejection the wait cursor must be ended here,
        // because the try/finally below has not yet been entered.
        if (!validateMesh(app, kb))
        {
            app.endWaitCursor();
            return null;
        }

        String filename;
        Engine engine;

        // The model is read under beginRead while the files are written and the agents are built;
        // the finally releases the lock and the cursor even if writing throws.
        data.beginRead();
        try
        {
            /* write inferno files */

            filename = data.filename;

            File visFn = InfernoUtil.getVisFn(dir, rootFileName);
            File inputFn = InfernoUtil.getInputFn(dir, rootFileName);

            WriteMesh.writeInputFile(app, data, inputFn.getAbsolutePath(), kb, param);
            // If the vis file cannot be written, visFn is set to null, and CreateResultsFile
            // receives null in its place.
            if (!WriteVis.writeVis(data, visFn))
                visFn = null;

            // generate the results file
            CreateResultsFile.setFiles(new File(param.out_results), new File(param.out_time_history), inputFn, visFn);
            CreateResultsFile.UI_HOOK.getMerOp().run(app, data);


            // Agents are created from param once the KB exists and before the Engine is built over
            // that KB.
            kb.createAgents(param);

            engine = new Engine(kb, param, null);
        }
        finally
        {
            data.endRead();
            app.endWaitCursor();
        }

        return new InfernoData(dir, filename, engine);
    }

    /** Returns true if the mesh is ok, false if it isn't */
    private static boolean validateMesh(MerlinApp app, KB kb)
    {
        // An empty error list passes without a dialog. Otherwise only a dialog result of BUTTON_OK lets
        // the run continue, and any other answer aborts it.
        Collection mesherrors = kb.getNavMesh().getInvalidEdges();
        if (!mesherrors.isEmpty())
        {
            InvalidMeshDlg invalidMeshDlg = new InvalidMeshDlg(app.getMainFrame(), mesherrors);
            if (invalidMeshDlg.doModal() != guiDialog.BUTTON_OK)
                return false;
        }
        return true;
    }

    /**
     * Blocks the calling thread until the engine finishes. Any extra listeners are registered on
     * the dialog next to the Responder, so they receive the same dialog events.
     */
    public static void run(JFrame frame, String filename, File dir, Engine engine, RunSimDlg.DlgListener... listeners)
    {
        synchronized (RunInferno.class)
        {
            COUNT++;
        }
        try
        {
            // show the RunSim dialog
            RunSimDlg dlg = new RunSimDlg(frame, filename);
            // The dialog is modeless so this thread can keep driving the simulation while it stays
            // open.
            dlg.doModeless();

            Responder responder = new Responder();
            responder.filename = filename;
            dlg.addListener(responder);

            for (RunSimDlg.DlgListener listener : listeners)
                dlg.addListener(listener);

            // run the sim
            dlg.setState(RunSimDlg.SIM_PRE);

            // connect the printstreams
            connectInfernoPlumbing(engine.getParam(), dlg);

            // Until this line, inferno is null, and the Responder's cancel and stop handlers do
            // nothing.
            responder.inferno = engine;

            {
                // The stuck check starts at the largest occupant delay. For example, agents with
                // delays 0, 5 and 30 give 30; with no agents the value stays 0.
                double maxOccDelay = 0;
                for (OccAgent agent : engine.getKB().getAgents())
                {
                    if (agent.getOcc().delay > maxOccDelay)
                        maxOccDelay = agent.getOcc().delay;
                }
                dlg.setStuckCheckBeginTime(maxOccDelay);
            }

            dlg.setOccsTotal(engine.getAgentCount());

            // connect observable
            engine.addObserver(new RunSimDlgUpdater(dlg));

            dlg.printToLog("running simulation");

            // After run() returns, the state is set to running and the thread blocks in
            // waitUntilFinished until the engine reports completion.
            engine.run();

            dlg.setState(RunSimDlg.SIM_RUNNING);

            engine.waitUntilFinished(100);

            // finished
            dlg.setState(RunSimDlg.SIM_COMPLETE);
            // Results open automatically only when the dialog's results-on-finish option is on and
            // the run was not cancelled. actionStop marks the dialog cancelled, so a stopped run
            // skips this.
            if (dlg.getResultsOnFinish() && !dlg.isCanceled())
                showResults(filename);

            // Clearing the engine reference makes later cancel and stop presses do nothing.
            responder.inferno = null;
            if (d_closeOnFinish)
                dlg.setVisible(false);
        }
        finally
        {
            synchronized (RunInferno.class)
            {
                COUNT--;
            }
        }
    }

    /**
     * Creates two pipe pairs, one replacing param.out and one replacing param.err. The
     * PrintStreams flush automatically, so each line reaches its pipe at once.
     */
    private static void connectInfernoPlumbing(Param param, RunSimDlg dlg)
    {
        PipedOutputStream pos = new PipedOutputStream();
        PipedInputStream pis = new PipedInputStream();
        try
        {
            pos.connect(pis);
        }
        catch (Exception e)
        {
        }

        param.out = new PrintStream(pos, true);

        PipedOutputStream pos2 = new PipedOutputStream();
        PipedInputStream pis2 = new PipedInputStream();
        try
        {
            pos2.connect(pis2);
        }
        catch (Exception e)
        {
        }

        param.err = new PrintStream(pos2, true);

        Pipe pipe1 = new Pipe(pis, System.out);
        Pipe pipe2 = new Pipe(pis2, System.err);
        dlg.connectLog(pipe1, pipe2);

        // Each Pipe reads on its own thread. Without a reader, a piped output stream blocks its
        // writer once the pipe buffer is full.
        new Thread(pipe1).start();
        new Thread(pipe2).start();

    }

    /**
     * Behemoth runs on a new thread, so neither the simulation thread nor a dialog listener waits
     * for it.
     */
    private static void showResults(final String filename)
    {
        new Thread()
        {
            public void run()
            {
                Behemoth.run(filename);
            }
        }.start();
    }

    private static class RunSimDlgUpdater implements Observer
    {
        private RunSimDlg d_dlg;

        public RunSimDlgUpdater(RunSimDlg dlg)
        {
            super();
            d_dlg = dlg;
        }

        /**
         * The engine's progress map must hold every key read below with that boxed type, or the
         * cast or unboxing throws. Simulation time, remaining occupants and the three
         * distance-to-goal figures are copied to the dialog.
         */
        public void update(Observable o, Object arg)
        {
            assert o instanceof Engine;

            Map params = (Map) arg;

            long ts_ms = ((Long) params.get("ts")).longValue();
            double sim_time = ((Double) params.get("simulation_time")).doubleValue();
            double wall_clock_time = ((Double) params.get("wall_clock_time")).doubleValue();
            int occs_rem = ((Integer) params.get("occupants_remaining")).intValue();
            double dtg_max = ((Double) params.get("distance_to_goal_max")).doubleValue();
            double dtg_avg = ((Double) params.get("distance_to_goal_avg")).doubleValue();
            double dtg_min = ((Double) params.get("distance_to_goal_min")).doubleValue();

            d_dlg.setSimTime(sim_time);
            d_dlg.setOccsRem(occs_rem);
            d_dlg.setDTGMax(dtg_max);
            d_dlg.setDTGAvg(dtg_avg);
            d_dlg.setDTGMin(dtg_min);
        }
    }

    /**
     * The fields are volatile so that values written by the thread in run are seen by whichever
     * thread calls the listener methods.
     */
    private static class Responder implements RunSimDlg.DlgListener
    {
        public volatile String filename = null;

        public volatile Engine inferno = null;


        public Responder()
        {
        }

        public void actionCancel(RunSimDlg dlg)
        {
            // Cancel takes effect only while an engine is attached and still running.
            if (inferno != null && !inferno.isFinished())
                inferno.cancel();
        }

        public void actionOK(RunSimDlg dlg)
        {
        }


        public void actionShowVis(RunSimDlg dlg)
        {
            inferno.showVis();
        }

        public void actionPause(RunSimDlg dlg)
        {
            inferno.pause();
            dlg.setState(RunSimDlg.SIM_PAUSED);
        }

        public void actionResults(RunSimDlg dlg)
        {
            showResults(filename);
        }

        public void actionResume(RunSimDlg dlg)
        {
            inferno.resume();
            dlg.setState(RunSimDlg.SIM_RUNNING);
        }

        /**
         * Saves the dialog's log text to a file the user picks, offering log.txt with a txt
         * filter. Any chooser result other than 0 returns without writing, and the chosen path
         * becomes the application's working directory.
         */
        public void actionLog(RunSimDlg dlg)
        {
            ExampleFileFilter ff = new ExampleFileFilter(new String[]
            { "txt" }, Intl.__("Text File"));
            guiFileChooser fc = MerlinApp.getApp().getFileChooser();

            fc.addChoosableFileFilter(ff);
            fc.setFileFilter(ff);
            fc.setSelectedFile(new File("log.txt"));
            int retval = fc.showSaveDialog(dlg);
            if (retval != 0)
                return;

            File file = fc.getSelectedFile();
            if (Application.getApp() != null)
                Application.getApp().setWorkingDir(file.getPath());
            try
            {
                PrintStream ps = new PrintStream(file);
                dlg.writeLogText(ps);
                ps.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Unlike cancel, stop marks the dialog cancelled and schedules a snapshot before
         * cancelling, so the results are not opened automatically afterwards.
         */
        public void actionStop(RunSimDlg dlg)
        {
            if (inferno == null || inferno.isFinished())
                return;

            dlg.setCancelled(true);
            inferno.scheduleSnapshot();
            inferno.cancel();
        }

        public void changeState(RunSimDlg dlg, int state)
        {
        }

    }

    /**
     * Immutable holder that carries prepareEngine's output into run.
     */
    public static class InfernoData
    {
        public final String filename;
        public final File dir;
        public final Engine engine;

        public InfernoData(File dir, String filename, Engine engine)
        {
            super();
            this.dir = dir;
            this.filename = filename;
            this.engine = engine;
        }
    }
}
