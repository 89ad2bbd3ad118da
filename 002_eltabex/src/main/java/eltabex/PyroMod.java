package eltabex;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.GeomLocator;
import eltabex.domain.GeomProximity;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.IGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.Corr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.Evss;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.Exit;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSObjectCollection;
import eltabex.domain.geom.FDSObjectManager;
import eltabex.domain.managers.IPyroManager;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.texture.TextureDB;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakMgr;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.io.BimImporter;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.io.eltabexV4V5.Convert;

import melvotra.gui.Application;
import melvotra.gui.Mediator;
import melvotra.gui.WarningDlg;
import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.Task;
import melvotra.util.TaskManager;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.theUtil;

/**
 * Mediator for one model. All model data lives in the Serialized member. Selection, tasks, search
 * structures and pasters are transient and are rebuilt whenever a model is created, loaded or
 * swapped.
 */
public class PyroMod extends Mediator implements Serializable {
	/*# Serialization version of this class. */
	static final long  serialVersionUID = 1L;
	
	///////////////////////////////////////////////////////////////////////////
	// public singleton interface
	///////////////////////////////////////////////////////////////////////////
	
	public static final Object EVT_CHANGED               = new Object();
	public static final Object EVT_SEL                   = new Object();
	public static final Object EVT_ORDER_CHANGED         = new Object();
	public static final Object EVT_ENABLED_CHANGED       = new Object();
	public static final Object EVT_VISIBILITY_CHANGED    = new Object();
	public static final Object EVT_CHILDREN_ADDED        = new Object();
	public static final Object EVT_CHILDREN_REMOVED      = new Object();
	public static final Object EVT_FILENAME_CHANGED      = new Object();
	public static final Object EVT_MODEL_CHANGED         = new Object();
	public static final Object EVT_PREFS_CHANGED         = new Object();
	public static final Object EVT_UNITSYSTEM_CHANGED    = new Object();
	public static final Object EVT_UNPROC_RECS_CHANGED   = new Object();
	public static final Object EVT_APPEARANCE            = new Object();
	public static final Object EVT_FDS_EVAC_CHANGED      = new Object();
	public static final Object EVT_RAST_PROPS            = new Object();

	/** Handy class for defining the type of paste. */
	public static class PasteOption {
		public static final int PASTE_ADD_INCOMING = 0;
		public static final int PASTE_REPLACE_EXISTING = 1;
		public static final int PASTE_KEEP_EXISTING = 2;
		public static final int PASTE_MAKE_INCOMING_UNIQUE = 3;
		
		/**
		 * One of the four PASTE_ constants above. Whether param is used depends on the command.
		 */
		public final int    command;   // what to do
		public final Object param;     // parameter that may be needed.  See above
		
        /*# Create a new paste option based on the command.  For some of the options
         * additional params may be required. */
		public PasteOption(int command, Object param) {
			this.command = command;
			this.param = param;
		}
	}

	//keys for storage in Preferences
	public static final String NEWMODELPREF_DATABASE_FILE = "DatabaseFile";
	public static final String PREF_RESTART = "RestartPreviousCalculation";
	public static final String NEWMODELPREF_DTCORE = "SaveRestartFiles";
	
	public static final String NEWMODELPREF_SIM_END_TIME = "NewModelSimEndTime";
	public static final String NEWMODELPREF_SIM_TIME_STEP = "NewModelSimTimeStep";
	public static final String NEWMODELPREF_SIM_SYNC = "NewModelSimSync";
	public static final String NEWMODELPREF_SIM_NUM_FRAMES = "NewModelSimNumFrames";
	public static final String NEWMODELPREF_ATM_TEMP_LAPSE = "NewModelAtmosphericTempLapseRate";
	public static final String NEWMODELPREF_SIM_TMPA = "NewModelSimAmbientTemp";
	public static final String NEWMODELPREF_SIM_PRESSAMB =
		"NewModelSimAmbientPressure";
	public static final String NEWMODELPREF_SIM_TMPO =
		"NewModelSimOutsideTemp";
	public static final String NEWMODELPREF_SIM_U0 = "NewModelSimU0";
	public static final String NEWMODELPREF_SIM_V0 = "NewModelSimV0";
	public static final String NEWMODELPREF_SIM_W0 = "NewModelSimW0";
	public static final String NEWMODELPREF_AUTOMFADJUST = "NewModelAutoMixFracAdj";
	public static final String NEWMODELPREF_GPFSUPPRESS = "NewModelGasPhaseFireSup";
	public static final String NEWMODELPREF_SIM_GVECX = "NewModelSimGvecX";
	public static final String NEWMODELPREF_SIM_GVECY = "NewModelSimGvecY";
	public static final String NEWMODELPREF_SIM_GVECZ = "NewModelSimGvecZ";
        public static final String NEWMODELPREF_NULLVALUE = "null"; //used when a value is unused
	public static final String NEWMODELPREF_SIM_SMAG = "SmagorinskyConstant";
	public static final String NEWMODELPREF_SIM_SCHMIDT = "SchmidtNumber";
	public static final String NEWMODELPREF_SIM_PRANDTL = "PrandtlNumber";
	
	public static final String PREF_ISOTHERMAL = "IsothermalCalcuation";
	public static final String PREF_INCOMPRESSIBLE = "IncompressibleCalculation";
	public static final String PREF_RADSOLVER = "RadiationSolver";
	public static final String PREF_SMOKEOFF = "3DSmokeVisualization";
	public static final String PREF_SIMTYPE = "SimulationType";
	public static final String PREF_BAROCLINIC = "BaroclinicTorque";
	public static final String PREF_LASTLIBRARY = "LastLib";
	public static final String PREF_FDSLOCATION = "FDSLocation";
        public static final String PREF_FDSLOCATION_X64 = "FDSLocation_x64";
	public static final String PREF_FDSPARALLEL_USEMPI = "FDSParallelUseMpi";
	public static final String PREF_FDSMPILOCATION = "FDSMPILocation";
        public static final String PREF_FDSMPILOCATION_X64 = "FDSMPILocation_x64";
	public static final String PREF_FDSOPENMPLOCATION = "FDSOPENMPLocation";
        public static final String PREF_FDSOPENMPLOCATION_X64 = "FDSOPENMPLocation_x64";
	public static final String PREF_RUNFDSLOCATION = "RUNFDSLocation";
	public static final String PREF_RUNFDSLOCATION_X64 = "RUNFDSLocation_x64";
	public static final String PREF_SMPDPORT = "SMPDPort";
	public static final String PREF_SMPDPORT_x64 = "SMPDPort_x64";
	public static final String PREF_MPIEXECLOCATION = "MPIEXECLocation";
	public static final String PREF_MPIEXECLOCATION_X64 = "MPIEXECLocation_x64";
	public static final String PREF_SVLOCATION = "SVLocation";
	public static final String PREF_SVLOCATION_X64 = "SVLocation_x64";
	public static final String PREF_MPOVLOCATION = "MPOVLocation";
	public static final String PREF_DXFLOCATION = "DXFLocation";
	public static final String PREF_RUNSV = "RunSV";
	public static final String PREF_DRAWCOLORBUFFER = "EnableColorBufferDrawing";
	public static final String PREF_DRAWDEPTHBUFFER = "EnableDepthBufferDrawing";
	public static final String PREF_USEVERTEXBUFFERS = "UseVertexBuffers";
	public static final String PREF_CUT_HOLES = "Display.cutHoles";
	public static final String PREF_USEAUTOSAVE = "UseAutosave";
	public static final String PREF_AUTOSAVE_INTERVAL = "AutosaveInterval";
	public static final String NEWMODELPREF_SPRK_POROUSFLOOR = "PorousFloor";
	public static final String NEWMODELPREF_SPRK_DTSPAR =
		"NewModelSprinklerDtspar";
	public static final String NEWMODELPREF_PART_DTSAM = "NewModelParticleDtsam";
	public static final String NEWMODELPREF_PART_DTPAR = "NewModelParticleDtpar";
	public static final String NEWMODELPREF_PART_NPPS =
		"NewModelParticleNumPartsPerSec";
	public static final String NEWMODELPREF_PART_MAXDROP =
		"NewModelParticleMaxDroplets";
	public static final String PREF_RECORD_PREVIEW = "EnableRecordPreview";
	public static final String PREF_ANGLE_INCREMENT = "AngleIncrement";
	public static final String PREF_CH4_BANDS = "CH4Bands";
	public static final String PREF_KAPPA0 = "Kappa0";
	public static final String PREF_NMIEANG = "NMIEAng";
	public static final String PREF_NUMBER_RADIATION_ANGLES = "NumberRadAngles";
	public static final String PREF_PATH = "RadiPath";
	public static final String PREF_RADTMP = "RadSrcTemp";
	public static final String PREF_TIME_STEP_INCREMENT = "TimeStepIncrement";
	public static final String PREF_WIDE_BAND_MODEL = "WideBandModel";
			
	///////////////////////////////////////////////////////////////////////////
	// constructors
	///////////////////////////////////////////////////////////////////////////
	/**
     *  Creates a new PyroMod.
     */
	public PyroMod() {
		this(false);
	}
	
	/**
     * Construct a new PyroMod.
     * 
     * @param initDefaults if true then init the PyroMod to contain default entries this is used when
     * creating a new PyroMod.
     */
	public PyroMod(boolean initDefaults) {
		this(null, initDefaults, true);
	}
	
	/**
	 * Construct a new PyroMod around an existing model.
	 * 
	 * @param preSer the model contents to use
	 */
	public PyroMod(Serialized preSer) {
		this(preSer, false, true);
	}

	/**
	 * Construct a new PyroMod.
	 * 
	 * @param preSer the model contents to use, if null a new one is created
	 * @param initDefaults if true then init the PyroMod to contain default entries this is used when
	 * creating a new PyroMod.  Only used when preSer is null.
	 * @param enableEvents allows turning on and off events.  If events are off then autoupdate and such
	 * does not get done.
	 */
	public PyroMod(Serialized preSer, boolean initDefaults, boolean enableEvents) {
		// NilEvents ignores every add, remove and change and reports no channels. With events off,
		// PyroEvents.fireNotification never runs, so no proximity update, deselection of removed
		// objects or rasterization refresh happens.
		if (enableEvents == true)
			setEvents(new PyroEvents());
		else
			setEvents(new NilEvents());

		// The selection model and texture manager must exist before setSerialized below, because
		// it calls into both of them.
		d_selModel   = new EltaBexSelectionModel(this);
		d_taskMan    = new PyroTaskManager(this);
		d_geomLocator = new GeomLocator();
		d_geomProx    = new GeomProximity(this);
		d_texdbMgr   = new TextureDBMgr();
		if (preSer == null)
			setSerialized(new Serialized(initDefaults));
		else
			setSerialized(preSer);
		ser.setDomain(this);
	}

	
	///////////////////////////////////////////////////////////////////////////
	// private members
	///////////////////////////////////////////////////////////////////////////
	
	// all of the lists and objects that make up the model of the world are
	// contained in serialized.  This way I can serialize it easily to a
	// stream and build it anew from an old stream.
	private Serialized                  ser;           // where the model is kept
	private final transient TaskManager d_taskMan;     // business layer
	private transient EltaBexSelectionModel d_selModel;     // really a subscription model of selected objects
	private transient Map<Class, IPaster<? extends IPyroObject>> d_typePasterMap;
	private final transient FDSRasterization d_rasterizations = new FDSRasterization(this);
	/**
	 * Not transient, unlike the fields around it. It is turned off for the throwaway model used
	 * while parsing FDS files, so that model skips proximity updates on every notification.
	 */
	private boolean                     d_autoProxUpdate = true;
	private final transient GeomProximity d_geomProx;
	private final transient GeomLocator d_geomLocator;
	private transient TextureDBMgr       d_texdbMgr;

	
	///////////////////////////////////////////////////////////////////////////
	// public methods
	///////////////////////////////////////////////////////////////////////////
	public void setTextureDBMgr(TextureDBMgr texdb) {
		// Needs a model already set, since the new manager is bound at once to the current texture
		// database.
		d_texdbMgr = texdb;
		d_texdbMgr.setTextureDB(ser.textures);
	}

	public TextureDBMgr getTextureDBMgr() {
		return d_texdbMgr;
	}
	
	public void setAutoProxUpdate(boolean autoUpdate) {
		d_autoProxUpdate = autoUpdate;
	}
	
	public GeomLocator getGeomLocator() {
		return d_geomLocator;
	}
	
	public GeomProximity getGeomProx() {
		return d_geomProx;
	}
	
	public void updateGeomSearchesEnabled(boolean enabled) {
		d_geomLocator.setEnabled(enabled);
		d_geomProx.setEnabled(enabled);
		if (enabled) {
			// quick + dirty way to re-add everything
			Collection<? extends IGeomSrc> geoms = getAllGeom(true);
			for (IGeomSrc src : geoms) {
				d_geomLocator.add(src);
				d_geomProx.add(src);
			}
			// The proximity rebuild runs paused, so whatever events it raises reach observers
			// together after resumeUpdates.
			pauseUpdates(false);
			d_geomProx.update();
			resumeUpdates();
		}
	}
	
	private class PyroEvents extends Events {
		/**
		 * This is called after all observers are informed of events.  In this case
		 * it is convenient to always update the geom prox during the same cycle as
		 * the notifications.
		 */
		protected void fireNotification() {
			// since all observers have been informed already we can
			// update the entire model in one go, also since we aren't
			// visiting individual objects we can use a less refined
			// check for changes.  Our top level object covers all
			// searchable objects.
			if (d_autoProxUpdate == true) {
				boolean modChanged = false;
				// Proximity is only pauseUpdates-guarded when some PyroMod channel reports
				// EVT_MODEL_CHANGED. Smaller edits update it directly during this same
				// notification cycle.
				for (EventChannel channel : getAffectedChannels(PyroMod.class)) {
					if (channel.containsChange(EVT_MODEL_CHANGED)) {
						modChanged = true;
						break;
					}
				}
				if (modChanged)
					pauseUpdates(false);
				d_geomProx.update();
				if (modChanged)
					resumeUpdates();
			}
			
			// deselect all deleted objects, while the model is still
			// paused to avoid multiple redraws
			pauseUpdates(false);
			// Removed objects are deselected before super.fireNotification. Observers therefore
			// never see a selection that still holds deleted objects, and the pause turns the
			// deselections into one redraw.
			for (EventChannel channel : getChannels())
				d_selModel.deselectAll(channel.getRemovedObjs());
			resumeUpdates();

			// Rasterizations are refreshed before observers are told of the changes, so observers
			// read current raster data.
			d_rasterizations.update(this);
			super.fireNotification();
		}		
	}
	
	public FDSRasterization getRasterizations() {
		return d_rasterizations;
	}
	
	public TaskManager getTaskManager() {
		return d_taskMan;
	}

	public EltaBexSelectionModel getSelectionModel() {
		return d_selModel;
	}

	public void resetModel() {
		pauseUpdates(false);
		// The selection is cleared before the model is swapped. The change event is fired only
		// after resumeUpdates, so observers see the fresh default model.
		d_selModel.clearSelection();
		setSerialized(new Serialized(true));
		resumeUpdates();
		getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);		
	}
	
	public FDSComposite getObstructions() {
		return ser.obstructions.getRoot();
	}
	
	public FDSObjectManager<FDSObject> getFDSObjectManager() {
		return ser.obstructions;
	}

	public SimParams getSimParams() {
		return ser.simParams;
	}

	public MaterialManager getMaterialMgr() {
		return ser.matmgr;
	}
	
	public SurfaceManager getSurfaceMgr() {
		return ser.surfmgr;
	}

	public ReactionList getReactions() {
		return ser.reactions;
	}

	@SuppressWarnings("unchecked")
	public Task taskReorderGrids(final List<Grid> grids, int insertPt) {
		CompositeTask<PyroMod> tsk = new CompositeTask<PyroMod>(this) {
			// Updates stay paused while the subtasks run. A single EVT_ORDER_CHANGED on the grid
			// list is then fired after resuming, so observers see one reorder rather than each
			// remove and add.
			public void undo() {
				pauseUpdates(false);
				super.undo();
				resumeUpdates();
				getEvents().changed(ser.grids, EVT_ORDER_CHANGED);
			}

			public void run() {
				pauseUpdates(false);
				super.run();
				resumeUpdates();
				getEvents().changed(ser.grids, EVT_ORDER_CHANGED);
			}

			// The removal is queued here, while the add of the same grids is attached below when
			// the task is built. Undo replays the subtasks in reverse, so the add is undone first
			// and the removal last, which restores the old order.
			protected void queueBeginRuntimeTasks() {
				// remove all of the grids and then add them in the
				// correct order.  To undo these tasks are executed
				// in reverse order
				addTask(getGridManager().taskRemoveAll(grids, null));
			}
		};
		
		// the insertion point shifts down for each moved grid that sits before it
		int newInsertPt = insertPt;
		// Indices are read from the grid list as it stands when the task is built, before any
		// removal runs. Example: grids A,B,C,D,E with B and D moved to insertPt 4 (before E). Both
		// indices, 1 and 3, are below 4, so newInsertPt becomes 2. After the removal the list is
		// A,C,E, and inserting at 2 gives A,C,B,D,E.
		for (Grid g : grids) {
			int index = getGridManager().indexOf(g);
			if (index < insertPt) {
				newInsertPt--;
			}
		}
		
		tsk.addTask(getGridManager().taskAddAll(grids, newInsertPt));
		return tsk;
	}
	
	public String getUnprocessedRecords() {
		return ser.unprocessedRecords;
	}
	
	public void setUnprocessedRecords(String unprocessedRecords) {
		ser.unprocessedRecords = unprocessedRecords;
	}
	
	/** 
	 * Convert from a legacy model to a current model.
	 * 
	 * @param dbDir directory handed to the converter
	 * @param pyModOld model representation in format from 2006.2
	 * @param suppressWarnings if true then warnings are logged to the console, otherwise they are shown in
	 * a dialog.
	 * @return true
	 */
	public boolean fromLegacy(final File dbDir, eltabex.legacy_2006_2.PyroMod pyModOld, final boolean suppressWarnings) {
		final eltabex.legacy_2006_2.Serialized serOld = pyModOld.ser;
		pauseUpdates(false);
		resetModel();
		final Convert cvt = new Convert(dbDir);
		Serialized ser = new Serialized(false); 
		ser = cvt.fromLegacy(ser, serOld);
		setSerialized(ser);
		// The warnings are shown later on the event thread, after the new model is set and its
		// change event has fired. Without a running application the dialog gets a null parent
		// frame.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Application app = Application.getApp();
				cvt.showWarnings(app != null ? app.getMainFrame() : null, suppressWarnings);
			}
		});
		resumeUpdates();
		getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);		
		// Conversion problems go to the warning report, not to this result, so the method returns
		// true whenever it completes.
		return true;
	}
	
	/**
	 * Show warnings, this is split out from the other functions because it is
	 * probably what should be done when threads deliver warnings.
	 * 
	 * @param warnings
	 * @param suppress if true warnings are printed to standard out.  Else they are shown in a dialog.
	 */
	private static void showWarnings(WarningReport<Warning> warnings, boolean suppress) {
		// With suppress false this reads the main frame from Application.getApp(). Callers without
		// a running application must therefore pass true.
		if (warnings.isEmpty() == false) {
			if (suppress == false) {
				WarningDlg dlg = new WarningDlg(Application.getApp().getMainFrame(), Intl.__("PSM Warnings"),
						Intl.__("There were some problems reading the EltaBex file.  The following table lists the " +
								"problems and how they were resolved."), warnings);
				dlg.doModal();
			} else
				System.out.println("Warnings:\n" + warnings.prepareReport());
		}
	}
	
	/** 
	 * Open a model.
	 * 
	 * @param ois stream that is streamed from
	 * @param suppressWarnings if true then warnings are logged to the console, otherwise they are shown in
	 * a dialog.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void openModel(EltaBexObjectInputStream ois, boolean suppressWarnings) throws IOException, ClassNotFoundException, Exception {
		// resumeUpdates sits in finally so a failed read never leaves updates paused. The model is
		// swapped only after readModel succeeds, and the change event fires only on success.
		pauseUpdates(false);
		
		try {
			Serialized serNew = ois.readModel();
			setSerialized(serNew);
			showWarnings(ois.getWarnings(), suppressWarnings);
		} catch (Exception e) {
			throw e;
		} finally {
			resumeUpdates();
		}

		getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);		
	}
	
	/**
	 * Save model to a stream.
	 * 
	 * @param oos stream the model is written to
	 * @return true
	 * @throws IOException
	 */
	public boolean saveModel(ObjectOutputStream oos) throws IOException {
		// Only the Serialized contents are written. Selection, task history, pasters and search
		// structures are transient and are rebuilt around a loaded model.
		oos.writeObject(ser);
		return true;
	}

	/** 
	 * Read a BIM file into the EltaBex model.
	 * 
	 * @param filename path to the BIM file
	 * @return true if successful false otherwise
	 */
	public boolean readBIMFile(String filename) {
		boolean result = true;
		// Parsed objects are merged into the current model instead of replacing it. Any Throwable,
		// errors included, is printed and reported as false.
		pauseUpdates();
		try {
			BimImporter.open(ser, filename);
		} catch(Throwable e) {
			result = false;
			e.printStackTrace();
		}
		resumeUpdates();
		return result;
	}
	
	public boolean readFDS5File(String filename, boolean suppressWarnings)
	throws Exception {
		pauseUpdates(false);
		try {
			// Parsing into a separate model leaves the current one untouched if parsing throws.
			// The parsed contents replace it only once parsing is complete.
			PyroMod tempMod = new PyroMod();
			tempMod.setAutoProxUpdate(false);
			FDSParser parser = FDS.newParser(FDS.V5);
			FDSParseResult result = parser.parseFile(filename, tempMod);
			result.warningReport.showWarnings(suppressWarnings);
			
			// fill in the default entries of the parsed model
			tempMod.ser.initDefaults();
			
			setSerialized(tempMod.ser);
			
			// set up the default floor
			getFloorManager().taskAddDefaultFloor().run();

			tempMod = null;
			resumeUpdates();
			getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
			return true;
		} catch (Exception e) {
			// The failure path resumes updates before rethrowing, matching the resume on the
			// success path.
			resumeUpdates();
			throw e;
		}
	}


	/**
	 * Sets the object the keeps track of the world.  These objects can change under various
	 * circumstances and thus this function is stuck into place to help track these changes.
	 * 
	 * @param serialized
	 */
	public void setSerialized(Serialized serialized) {
		// Detaching the old model first means it no longer refers back to this mediator once
		// replaced. The argument must not be null, since it is dereferenced below.
		if (ser != null)
			ser.setDomain(null); // detach the old model before switching
		ser = serialized;
		ser.setDomain(this);
		
		// tell other objects to be interested in the new information
		d_texdbMgr.setTextureDB(ser.textures);
		// Selected objects belong to the old model, and pending events describe it, so both are
		// dropped. Callers fire EVT_MODEL_CHANGED themselves after this.
		d_selModel.clearSelection();
		getEvents().resetEvents();
	}
	
	
	// for each major object in the Serialized object we maintain a member function to
	// get at it in the PyroMod
	public GridList getGridManager() {
		return ser.grids;
	}

	public ZoneMgr getZoneMgr() {
		return ser.zones;
	}
	
	public LeakMgr getZoneLeakMgr() {
		return ser.zoneLeaks;
	}
	
	public FloorManager getFloorManager() {
		return ser.floors;
	}
	
	public void setPL3DRecord(Plot3d rec) {
		ser.plot3d = rec;
		getEvents().changed(ser.plot3d);
	}
	
	public void setSimParams(SimParams params) {
		ser.simParams = params;
		getEvents().changed(ser.simParams);
	}
	
	public SmokeLinkModelMgr getSmokeLinkModels() {
		return ser.smokeLinkModels;
	}
	
	public HeatLinkModelMgr getHeatLinkModels() {
		return ser.heatLinkModels;
	}
	
	public SprinklerLinkModelMgr getSprinklerLinkModels() {
		return ser.sprkLinkModels;
	}
	
	public SprayModelMgr getSprayModels() {
		return ser.sprayModels;
	}
	
	public DeviceManager getDevices() {
		return ser.devices;
	}
	
	public ControlMgr getControls() {
		return ser.controls;
	}
		
	public Boundaries getBoundaryOutput() {
		return ser.boundaryOutput;
	}
	
	public IsosurfaceMgr getIsofList() {
		return ser.isosurfaces;
	}
	
	public SliceList getSlcfList() {
		return ser.slices;
	}
	
	public ParticleList getPartList() {
		return ser.particles;
	}
	
	public ExSpecList getExSpecList() {
		return ser.exSpecs;
	}
	
	public boolean getFdsEvacEnabled() {
		return ser.enableFdsEvac;
	}
	
	private Task taskSetFdsEvacEnabled(final boolean flag) {
		return new AUndoableTask() {
			public void undo() {
				set(!flag);
			}
			public void run() {
				set(flag);
			}
			
			private void set(boolean flag) {
				ser.enableFdsEvac = flag;
				getEvents().changed(PyroMod.this, EVT_FDS_EVAC_CHANGED);
			}
		};
	}
	
	public void setEvacEnabled(boolean flag) {
		Task t = taskSetFdsEvacEnabled(flag);
		String desc = flag
		            ? Intl.__("Enable FDS+EVAC") :
		            Intl.__("Disable FDS+Evac");
		getTaskManager().exec(t, desc);
	}
	
	public EvacList getEvacList() {
		return ser.evacs;
	}
	
	public EntrList getEntrList() {
		return ser.entrs;
	}
	
	public EvhoList getEvhoList() {
		return ser.evhos;
	}
	
	public CorrList getCorrList() {
		return ser.corrs;
	}

	public EvssList getEvssList() {
		return ser.evsss;
	}
	
	public ExitList getExitList() {
		return ser.exits;
	}

	public PersList getPersList() {
		return ser.perss;
	}

	public DoorList getDoorList() {
		return ser.doors;
	}

	public Plot3d getPlot3d() {
		return ser.plot3d;
	}

	public ProfList getProfList() {
		return ser.profs;
	}
	
	public StatisticMgr getMsrStatMgr() {
		return ser.msrStats;
	}

	public TextureDB getTextureDB() {
		return ser.textures;
	}
	
	public Measurements getMeasurements() {
		return ser.measurements;
	}
	
	/**
	 * Get the default / inert surface of the model.  This is used prevalently throughout
	 * the code and is useful as a short hand.
	 * 
	 * @return the inert surface.
	 */
	public Surface getDefaultSurface() {
		// The (Object) cast selects the get overload taking an Object key, looking the surface up
		// by the id "INERT".
		return getSurfaceMgr().get((Object) "INERT");
	}
	
	/**
	 * Get a collection of all of the {@link IGeomSrc} objects in the model
	 * 
	 * @param flat if true then {@link FDSComposite}'s arn't present in the list.
	 * @return collection of all IGeomSrc objects in the model
	 */
	public Collection<? extends IGeomSrc> getAllGeom(boolean flat) {
		// The extra slot is for the obstruction root added in non-flat mode. In flat mode the size
		// is only a starting capacity.
		Collection<IGeomSrc> geom = new ArrayList<IGeomSrc>(1 + ser.devices.size() + ser.grids.size() + ser.zones.size());
		geom.addAll(ser.devices.toCollection());
		geom.addAll(ser.zones.toCollection());
		geom.addAll(ser.grids.toCollection());
		if (flat)
			geom.addAll(new FDSObjectCollection<FDSObject>(ser.obstructions.toCollection(), true, FDSObject.class));
		else
			geom.add(ser.obstructions.getRoot());
		return geom;
	}
	
	/**
	 * This function will pick and return an object in the obstruction tree that can be used as a location
	 * to paste a new object into.  A single selected composite is used directly, otherwise the common
	 * parent of the selection is used.
	 * @return the FDSComposite which can be used as a location to paste a new object
	 */
	public FDSComposite getObstPasteLocation() {
		List<? extends FDSObject>	selectedNodes = d_selModel.getSelObst(); 
		FDSComposite pasteNode   = null;
		// Only a single selected composite is used directly. Any other selection, including one
		// plain object or several objects, falls back to the common parent found from the root.
		if (selectedNodes.size() == 1) {
			FDSObject first = selectedNodes.iterator().next();
			if (first instanceof FDSComposite)
				pasteNode = (FDSComposite) first;
		}		 
		if (pasteNode == null)
			pasteNode = FDSComposite.getCommonParentFromRoot(selectedNodes, getObstructions());
		return pasteNode;
	}
	
	/** 
	 * @return a snap shot of all forward dependencies in the entire model
	 */
	public DepSnapshot getAllForwardDependencies() {
		DepSnapshot ds = DepSnapshot.collectAllForward();
		collectDeps(ds);
		return ds;
	}

	/** 
	 * @return a snap shot of all reverse dependencies in the entire model
	 */
	public DepSnapshot getAllReverseDependencies() {
		DepSnapshot ds = DepSnapshot.collectAllReverse();
		collectDeps(ds);
		return ds;
	}
	
	/**
	 * Get a snapshot of all objects that depend upon any of the listed objects
	 * in the model.
	 * 
	 * @param interestingDepOns things that you are interested in
	 * @return snapshot of all objects that depend upon the listed objects
	 */
	public DepSnapshot getReverseDependencies(Object... interestingDepOns) {
		return getReverseDependencies(Arrays.asList(interestingDepOns));
	}

	/**  
	 * Get a snapshot of all objects that depend upon any of the listed objects
	 * in the model.
	 * 
	 * @param interestingDepOns things that you are interested in
	 * @return snapshot of all objects that depend upon the listed objects
	 */
	public DepSnapshot getReverseDependencies(Collection<?> interestingDepOns) {
		DepSnapshot ds = DepSnapshot.collectReverse(interestingDepOns);
		collectDeps(ds);
		return ds;
	}
	
	/**
	 * Collect all of the top level objects in the model.
	 */
	private void collectDeps(DepSnapshot ds) {
		try {
			// Every public field of Serialized is added by reflection, so a new public field is
			// picked up automatically, while non-public fields are skipped. The public fields are
			// read through the same class, so the assert marks an access failure as unexpected.
			for (Field field : Serialized.class.getFields()) {
				Object o = field.get(ser);
				ds.add(this, o);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			assert false;
		} 
	}
	
	public static interface IPaster<T extends IPyroObject> {
		T getExisting(T duplicate);
		boolean canMakeUnique(T obj);
		Task taskReplace(T oldObj, T newObj);
		void taskMakeUniqueAndAdd(CompositeTask<PyroMod> task, T obj);
		String describeObject(T obj);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends IPyroObject> IPaster<T> getPaster(Class type) {
		// Keys include interfaces and base types such as IDevice, IMeasurementStat and FDSObject.
		// A plain get on an object's concrete class would therefore not find them.
		return (IPaster<T>) theUtil.findObjectForClass(getTypePasterMap(), type);
	}
	
	@SuppressWarnings("unchecked")
	private Map<Class, IPaster<? extends IPyroObject>> getTypePasterMap() {
		// Built lazily because the field is transient. Every paster reads ser when it is called,
		// not when it is built, so the map stays valid across setSerialized.
		if (d_typePasterMap == null) {
			d_typePasterMap = new HashMap<Class, IPaster<? extends IPyroObject>>();
			
			// all singletons behave in similar ways.  They can't be made
			// unique and they replace existing entries when pasted into the model.
			d_typePasterMap.put(SimParams.class, new SingletonPaster<SimParams>(Intl.__("Simulation Parameters")) {
				protected void set(SimParams obj) {
					setSimParams(obj);
				}
				@Override
				public SimParams getExisting(SimParams obj) {
					return ser.simParams;
				}				
			});
			
			d_typePasterMap.put(SprayModel.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.sprayModels;
				} 
			});
			
			d_typePasterMap.put(SprinklerLinkModel.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.sprkLinkModels;
				} 
			});
			
			d_typePasterMap.put(HeatLinkModel.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.heatLinkModels;
				} 
			});
			
			d_typePasterMap.put(SmokeLinkModel.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.smokeLinkModels;
				} 
			});

			d_typePasterMap.put(IDevice.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.devices;
				} 
			});
			
			d_typePasterMap.put(ControlBridge.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.controls;
				} 
			});
			
			// The target composite is worked out on each call, so pasted obstructions go where the
			// selection points at paste time.
			d_typePasterMap.put(FDSObject.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return getObstPasteLocation();
				} 
			});

			d_typePasterMap.put(Grid.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.grids;
				} 
			});
			
			d_typePasterMap.put(Zone.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.zones;
				} 
			});
			
			d_typePasterMap.put(Leak.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.zoneLeaks;
				} 
			});
			
			d_typePasterMap.put(Floor.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.floors;
				}
			});
			
			d_typePasterMap.put(Particle.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.particles;
				}
			});
			
			d_typePasterMap.put(Material.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.matmgr;
				}
			});
			
			d_typePasterMap.put(Surface.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.surfmgr;
				}
			});
			
			d_typePasterMap.put(Reaction.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.reactions;
				}
			});
			
			d_typePasterMap.put(ExSpec.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.exSpecs;
				}
			});
			
			d_typePasterMap.put(ProfRec.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.profs;
				}
			});
			
			d_typePasterMap.put(IMeasurementStat.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.msrStats;
				}
			});
			
			d_typePasterMap.put(Slice.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.slices;
				}
			});
			
			d_typePasterMap.put(Isosurface.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.isosurfaces;
				}
			});
			
			d_typePasterMap.put(Plot3d.class, new SingletonPaster<Plot3d>(Intl.__("Plot3d Output")) {
				protected void set(Plot3d obj) {
					setPL3DRecord(obj);
				}

				@Override
				public Plot3d getExisting(Plot3d obj) {
					return ser.plot3d;
				}				
			});
			
			d_typePasterMap.put(Slice.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.slices;
				}
			});
			
			d_typePasterMap.put(Corr.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.corrs;
				}
			});
			d_typePasterMap.put(Door.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.doors;
				}
			});
			d_typePasterMap.put(Entr.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.entrs;
				}
			});
			d_typePasterMap.put(Evac.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.evacs;
				}
			});
			d_typePasterMap.put(Evho.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.evhos;
				}
			});
			d_typePasterMap.put(Evss.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.evsss;
				}
			});
			d_typePasterMap.put(Exit.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.exits;
				}
			});
			d_typePasterMap.put(Pers.class, new ManagerPaster() {
				@Override
				protected IPyroManager getManager() {
					return ser.perss;
				}
			});
		}
		return d_typePasterMap;
	}

	/**
	 * A manager paster is a paste strategy that is applied to typical collections of models.
	 * All operations are delegated to the object manager.
	 */
	@SuppressWarnings("unchecked")
	private static abstract class ManagerPaster<T extends IPyroObject> implements IPaster<T> {
		abstract protected IPyroManager<T> getManager();		// object manager

		public T getExisting(T key) {
			return getManager().getExisting(key);
		}

		public boolean canMakeUnique(T obj) {
			return getManager().canMakeUnique(obj);
		}
		
		/**
		 * With no existing object the new one is simply added. Otherwise taskRemove is given the
		 * new object as well, so the manager can swap one for the other.
		 */
		public Task taskReplace(T oldObj, T newObj) {
			if (oldObj == null)
				return getManager().taskAdd(newObj);
			else
				return getManager().taskRemove(oldObj, newObj);
		}

		public void taskMakeUniqueAndAdd(CompositeTask<PyroMod> task, T obj) {
			// The object is made unique before it is added, so it never enters the manager under a
			// clashing identity.
			task.addTask(getManager().taskMakeUnique(obj));
			task.addTask(getManager().taskAdd(obj));
		}

		public String describeObject(T obj) {
			return getManager().describeObject(obj);
		}
	}
	
	/**
	 * For objects the model holds exactly one of. They cannot be made unique, so
	 * taskMakeUniqueAndAdd does nothing and a paste always replaces the existing object.
	 */
	private static abstract class SingletonPaster<T extends IPyroObject> implements IPaster<T> {
		private final String d_desc;
		public SingletonPaster(String desc) {
			d_desc = desc;
		}
		protected abstract void set(T obj);
		
		public String describeObject(T obj) {
			return d_desc;
		}

		public boolean canMakeUnique(T obj) {
			return false;
		}

		public void taskMakeUniqueAndAdd(CompositeTask<PyroMod> task, T obj) {
		}

		/**
		 * Run and undo swap the whole object through the setter, which fires the change event.
		 * getEst returns 0 because no long work is done.
		 */
		public Task taskReplace(final T oldObj, final T newObj) {
			return new Task() {
				public boolean canUndo() {
					return true;
				}
				public int getEst() {
					return 0;
				}
				public void undo() {
					set(oldObj);
				}
				public void run() {
					set(newObj);
				}
			};
		}
		
	}

	// Should all lock on the serialized
	public Object getLockObj() {
		// The lock object changes whenever setSerialized installs a new model. A lock taken before
		// a swap guards the old contents.
		return ser;
	}
	
	/**
	 * Helper for getting objects that are deep in the selection.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getDeeplySelectedObjs(Class<T> type) {
		return getDeepObjs((Collection<T>)getSelectionModel().getSelected(type), type);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> getDeepObjs(Collection<T> objs, Class<T> type) {
		// A composite is replaced by its contained objects of the requested type and is not itself
		// included. Other objects pass through unchecked. The list is not deduplicated, so an
		// object selected both directly and through its composite appears twice.
		List<T> deepObjs = new ArrayList<T>(objs.size());
		for (T obj : objs) {
			if (obj instanceof FDSComposite) {
				FDSComposite comp = (FDSComposite)obj;
				for (FDSObject obj2 : comp.toCollection(FDSObject.class, true))
					if (type.isInstance(obj2))
						deepObjs.add((T)obj2);
			} else {
				deepObjs.add(obj);
			}
		}
		return deepObjs;
	}

	///////////////////////////////////////////////////////////////////////////
	// private methods
	///////////////////////////////////////////////////////////////////////////
	private static class NilEvents extends Events {
		@Override public void addObserver(IEventObserver o) {}
		@Override public void removeObserver(IEventObserver o) {}
		@Override public void clearObservers() {}
		@Override public void resetEvents() {}
		@Override public Set<EventChannel> getAffectedChannels(Class type, Class...exclusions) {
			return Collections.emptySet();
		}
		/**
		 * Pausing and resuming do nothing, and resume always returns false, so no notification
		 * ever follows.
		 */
		public void pause() {}
		public void pause(boolean listenToEvents) {}
		public boolean resume() { return false; }
		public boolean willFireOnResume() { return false; }
		@Override public Collection<EventChannel> getChannels() {
			return Collections.emptySet();
		}
		public boolean added(Object obj) { return false; }
		public boolean added(Object...objs) { return false; }
		@Override public boolean added(Collection<? extends Object> objs) { return false; }
		public boolean removed(Object obj) { return false; }
		public boolean removed(Object... objs) { return false; }
		@Override public boolean removed(Collection<? extends Object> objs) { return false; }
		@Override public boolean changed(Object obj, Object... changes) { return false; }
		@Override public boolean changed(Collection<? extends Object> objs, Object... changes) { return false; }		
	}
}
