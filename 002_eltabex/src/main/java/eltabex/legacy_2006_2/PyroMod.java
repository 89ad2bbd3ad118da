/*
 * Holds one editable fire-model state, whose persistent data lives in a single Serialized object
 * `ser`, and routes changes to listeners as domain events. A set of transient managers (head,
 * grids, floors, radiation, PL3D, pipes, time, misc) wraps parts of `ser`. Each time `ser` is
 * replaced, updateManagersForLegacyStorage rebinds them and listeners are re-registered through
 * getEltaBexManager. That type-to-manager lookup also drives object collection, the dependency
 * manager and the replacement dialogs. fireEvents deselects removed objects and appends
 * rasterization changes before broadcasting. The nested MiscRecord and TimeRecord read and write
 * `ser` fields directly and turn them into MISC and TIME input records, leaving out values that
 * equal the defaults.
 */
package eltabex.legacy_2006_2;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.DeepFDSObjectIterator;
import eltabex.legacy_2006_2.domain.DisplayablePointObject;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSConvexPoly;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.FDSObjectManager;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.FloorManager;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.GridList;
import eltabex.legacy_2006_2.domain.HeadManager;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.Hole;
import eltabex.legacy_2006_2.domain.IFDSRenderable;
import eltabex.legacy_2006_2.domain.IPyroManager;
import eltabex.legacy_2006_2.domain.IPyroObject;
import eltabex.legacy_2006_2.domain.IsofList;
import eltabex.legacy_2006_2.domain.IsofRecord;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.MiscManager;
import eltabex.legacy_2006_2.domain.PL3DManager;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PartList;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.PipeManager;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.RadiManager;
import eltabex.legacy_2006_2.domain.RadiRecord;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.ReactionList;
import eltabex.legacy_2006_2.domain.Slab;
import eltabex.legacy_2006_2.domain.SlcfList;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.ThcpList;
import eltabex.legacy_2006_2.domain.ThcpRecord;
import eltabex.legacy_2006_2.domain.TimeManager;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.domain.Wall;
import eltabex.legacy_2006_2.domain.dependencies.ADependencyManager;
import eltabex.legacy_2006_2.domain.dependencies.FDSDependencyMap;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.dependencies.IDependent;
import eltabex.legacy_2006_2.domain.dependencies.IPyroDependedOn;
import eltabex.legacy_2006_2.domain.rasterization.FDSRasterization;
import eltabex.legacy_2006_2.events.FDSRasterDomainEvent;
import eltabex.legacy_2006_2.events.GridDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.events.PyroModDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputFile;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.io.ReacProcessor;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.gui.IDomainEvent;
import eltabex.legacy_2006_2.melvotra.gui.IDomainListener;
import eltabex.legacy_2006_2.melvotra.gui.Mediator;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.CompositeTask;
import eltabex.legacy_2006_2.melvotra.util.Disposable;
import eltabex.legacy_2006_2.melvotra.util.DisposableCounter;
import eltabex.legacy_2006_2.melvotra.util.DoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.IntValueRange;
import eltabex.legacy_2006_2.melvotra.util.KeyableObject;
import eltabex.legacy_2006_2.melvotra.util.Task;
import eltabex.legacy_2006_2.melvotra.util.TaskManager;
import eltabex.legacy_2006_2.melvotra.util.TypedCollection;
import eltabex.legacy_2006_2.melvotra.util.TypedList;
import eltabex.legacy_2006_2.melvotra.util.ValueRange;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

import melvotra.gui.Application;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiDialog;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Only `ser` is written by saveModel. Every other field is transient and is rebuilt by the
 * constructor, so new state that must survive save and load belongs in Serialized, not here.
 */
public class PyroMod extends Mediator implements Serializable, Disposable {	
	static final long serialVersionUID=1;
	
	public final static String DEF_DATABASE_FILENAME = "database4.data";
	public final static String DEF_DATABASE_FILEPATH = "no longer used!";
	
	public final static String NEWMODELPREF_DATABASE_FILE = "DatabaseFile";
	public final static String PREF_RESTART = "RestartPreviousCalculation";
	public final static String NEWMODELPREF_DTCORE = "SaveRestartFiles";
	
	public final static String NEWMODELPREF_SIM_END_TIME = "NewModelSimEndTime";
  public final static String NEWMODELPREF_SIM_TIME_STEP = "NewModelSimTimeStep";
  public final static String NEWMODELPREF_SIM_SYNC = "NewModelSimSync";
  public final static String NEWMODELPREF_SIM_NUM_FRAMES = "NewModelSimNumFrames";
  
  public final static String NEWMODELPREF_ATM_TEMP_LAPSE = "NewModelAtmosphericTempLapseRate";
  public final static String NEWMODELPREF_SIM_TMPA = "NewModelSimAmbientTemp";
  public final static String NEWMODELPREF_SIM_PRESSAMB = "NewModelSimAmbientPressure";
  public final static String NEWMODELPREF_SIM_TMPO = "NewModelSimOutsideTemp";
  public final static String NEWMODELPREF_SIM_U0 = "NewModelSimU0";
  public final static String NEWMODELPREF_SIM_V0 = "NewModelSimV0";
  public final static String NEWMODELPREF_SIM_W0 = "NewModelSimW0";
  
  public final static String NEWMODELPREF_AUTOMFADJUST = "NewModelAutoMixFracAdj";
  public final static String NEWMODELPREF_GPFSUPPRESS = "NewModelGasPhaseFireSup";
  
  public final static String NEWMODELPREF_SIM_GVECX = "NewModelSimGvecX";
  public final static String NEWMODELPREF_SIM_GVECY = "NewModelSimGvecY";
  public final static String NEWMODELPREF_SIM_GVECZ = "NewModelSimGvecZ";
  public final static String NEWMODELPREF_NULLVALUE = "null";
	
	public final static String NEWMODELPREF_SIM_SMAG = "SmagorinskyConstant";
  public final static String NEWMODELPREF_SIM_SCHMIDT = "SchmidtNumber";
  public final static String NEWMODELPREF_SIM_PRANDTL = "PrandtlNumber";
  public final static String PREF_ISOTHERMAL = "IsothermalCalcuation";
	public final static String PREF_INCOMPRESSIBLE = "IncompressibleCalculation";
	public final static String PREF_RADSOLVER = "RadiationSolver";
	public final static String PREF_SMOKEOFF = "3DSmokeVisualization";
	public final static String PREF_SIMTYPE = "SimulationType"; //0=DFT; 1=DNS
	public final static String PREF_BAROCLINIC = "BaroclinicTorque"; //1 = apply
	public final static String PREF_LASTMATLIBRARY = "LastMaterialLib";
	public final static String PREF_LASTREACLIBRARY = "LastReactionLib";
	
	public final static String PREF_FDSLOCATION = "FDSLocation"; 
	public final static String PREF_SVLOCATION = "SVLocation";
	public final static String PREF_DXFLOCATION = "DXFLocation";
	
	public final static String PREF_RUNSV = "RunSV";
	
	public final static String PREF_DRAWCOLORBUFFER = "EnableColorBufferDrawing";
	public final static String PREF_DRAWDEPTHBUFFER = "EnableDepthBufferDrawing";
	public final static String PREF_USEVERTEXBUFFERS = "UseVertexBuffers";
	
	public final static String NEWMODELPREF_SPRK_POROUSFLOOR = "PorousFloor";
	public final static String NEWMODELPREF_SPRK_DTSPAR = "NewModelSprinklerDtspar";
	public final static String NEWMODELPREF_PART_DTSAM = "NewModelParticleDtsam";
	public final static String NEWMODELPREF_PART_DTPAR = "NewModelParticleDtpar";
	public final static String NEWMODELPREF_PART_NPPS = "NewModelParticleNumPartsPerSec";
	public final static String NEWMODELPREF_PART_MAXDROP = "NewModelParticleMaxDroplets";
	
	
	//Radi Preferences
	public final static String PREF_ANGLE_INCREMENT = "AngleIncrement";
	public final static String PREF_CH4_BANDS = "CH4Bands";
	public final static String PREF_KAPPA0 = "Kappa0";
	public final static String PREF_NMIEANG = "NMIEAng";
	public final static String PREF_NUMBER_RADIATION_ANGLES = "NumberRadAngles";
	public final static String PREF_PATH = "RadiPath";
	public final static String PREF_RADTMP = "RadSrcTemp";
	public final static String PREF_TIME_STEP_INCREMENT = "TimeStepIncrement";
	public final static String PREF_WIDE_BAND_MODEL = "WideBandModel";
	
	
	/**
	 * Reference counter behind acquire and release; readFDSFile releases its temporary model
	 * through it.
	 */
	private DisposableCounter d_dc = new DisposableCounter();
	/**
	 * The entire model content. MiscRecord and TimeRecord read `d_pyroMod.ser` on every call, and
	 * setSerialized replaces this reference outright, so no code should keep a copy of the old
	 * reference across a load or reset.
	 */
	public Serialized ser;
	/**
	 * Final transient fields are assigned only in the constructor and are not restored from a
	 * stream, which is why models are loaded by adopting a Serialized rather than by deserializing
	 * a PyroMod.
	 */
	private final transient PyroModDependencyManager d_dependencyManager;
	private final transient TaskManager d_taskMan;
	private transient boolean d_rasterPreview; //when this is true FDSObjects get rasterized whenever they change
	/**
	 * Directory resolved once in the constructor and returned by getDBDir; it is null only if URL
	 * decoding threw.
	 */
	private final transient File d_sprkDir;
	/**
	 * Cached alignment tolerance; null means stale. The listener added in the constructor nulls it
	 * on grid, pyro-object or whole-model events, and getAlignTol recomputes it on demand.
	 */
	private transient UnitDouble d_alignTol;
	private transient EltaBexSelectionModel d_selModel;
	
	/**
	 * Receives every event in fireEvents and produces the FDSRasterDomainEvent that is appended to
	 * the broadcast.
	 */
	private final transient FDSRasterization d_rasterizations = new FDSRasterization(this);
	
	/**
	 * Managers are created once and survive every model swap; updateManagersForLegacyStorage
	 * points the six stateful ones at the current `ser` parts.
	 */
	private final transient HeadManager d_headManager = new HeadManager(this);
	private final transient GridList d_gridList = new GridList(this);
	private final transient TimeManager d_timeManager = new TimeManager(this);
	private final transient FloorManager d_floorManager = new FloorManager(this);
	private final transient MiscManager d_miscManager = new MiscManager(this);
	private final transient RadiManager d_radiManager = new RadiManager(this);
	private final transient PL3DManager d_pl3dManager = new PL3DManager(this);
	private final transient PipeManager d_pipeManager = new PipeManager(this);
	
	/**
	 * The convenience constructors all delegate to the two-argument form, with a null Serialized
	 * meaning "start a fresh model".
	 */
	public PyroMod() { this(null,false); }
  public PyroMod(Serialized preSer) {this(preSer,false); }
  
  public PyroMod(boolean selectObjectsWhenAdded) { this(null,selectObjectsWhenAdded); }
	
	/**
	 * Order matters: the selection model must exist before resetModel, which clears it, and `ser`
	 * must be set before initializeListeners, which reaches lists held in `ser`.
	 */
	public PyroMod(Serialized preSer, boolean selectObjectsWhenAdded) { 
    
    d_selModel = new EltaBexSelectionModel(this);
		
		//initialize various transient variables to prevent nulls 
		d_dependencyManager = new PyroModDependencyManager();
		d_taskMan = new PyroTaskManager(this);
    
    //determine databaseFile location
		String rawPath = System.getProperty("java.io.tmpdir");
    URL dbDir = ClassLoader.getSystemResource("fds"); //look in the jar
    if (dbDir != null)
      rawPath = dbDir.getFile();
		File fdsDir = null;
		// URL file parts are percent-encoded, and URLDecoder would turn a literal '+' into a
		// space, so '+' is first escaped. For example "a+b%20c" becomes "a%2Bb%20c" and decodes to
		// "a+b c".
		try { fdsDir = new File(URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8")); } 
		catch(UnsupportedEncodingException e) { e.printStackTrace(); }
		d_sprkDir = fdsDir;
		
		d_rasterPreview = false;		
		
		// A fresh model gets defaults through resetModel; an adopted one keeps its values and only
		// has the managers rebound to it.
		if(preSer == null) { //generate a new file 
			ser = new Serialized();
			resetModel();
		} else { //use the provided reference 
			ser = preSer;
			updateManagersForLegacyStorage();
		}
		
		initializeListeners();	
		// Starting from null forces the first getAlignTol call to compute the value from the
		// grids.
		d_alignTol = null;
		// Any change to grids, pyro objects or the whole model may change the smallest grid cell,
		// so the cached tolerance is dropped and recomputed lazily.
		addListener(new IDomainListener(){
			public void domainChanged(List events, Mediator domain){
				for(Object evt : events) {
					if( (evt instanceof GridDomainEvent) || 
              (evt instanceof PyroDomainEvent) ||
              (evt instanceof PyroModDomainEvent))
            d_alignTol = null;
        }	
			}
		});		
	}
	
	/**
	 * Lazily computed and cached until one of the listed event types clears it.
	 */
	public UnitDouble getAlignTol(){
	  if(d_alignTol == null) d_alignTol = calcAlignTol();
	  return d_alignTol;
	}
	
	/**
	 * Takes a quarter of the smallest getMinXYDim over all grids. With grids whose minimum
	 * dimensions are 0.2 m and 0.5 m the result is 0.05 m. With no grids it returns
	 * Double.MIN_VALUE, the smallest positive double, in the FDS length unit.
	 */
	private UnitDouble calcAlignTol(){
	  if(!d_gridList.isEmpty()){
      Iterator<Grid> it = d_gridList.iterator();
      // Starting at Double.MAX_VALUE makes the first grid's dimension always win the first min
      // comparison.
      UnitDouble mindim = new UnitDouble(Double.MAX_VALUE, SI.METER);
      while(it.hasNext()){
        Grid g = it.next();
        mindim = UnitDouble.min(mindim, g.getMinXYDim());
      }
      //arbitrary tolerance
      return new UnitDouble(mindim.getValue(mindim.getUnit()) / 4.0, mindim.getUnit());	    
	    
	  } else {
      Unit lenUnit = FdsSISystem.getInstance().getLengthUnit();
      return new UnitDouble(Double.MIN_VALUE, lenUnit);	    
	  }
	  
	}
	
	
  
  
	/**
	 * Rebuilds every `ser` field with its default inside one paused block. It then rebinds the
	 * managers, adds the default floor, re-registers listeners and resumes with an open event, so
	 * listeners treat the result as a newly opened model rather than many small edits.
	 */
	public void resetModel(){
		pauseUpdates(false);
    
    setPreviewMode(false);
    // The selection model may hold objects of the previous model, which must not stay selected
    // after the reset.
    d_selModel.clearSelection();
		
		ser.d_headRecord = new HeadRecord();
		// The root composite that holds every obstruction, named "Model"; the name task is run
		// directly rather than through the task manager, so it is not undoable.
		ser.d_walls = new FDSComposite(); ser.d_walls.taskSetName("Model").run();
    ser.d_materials = new MaterialList(new MaterialList()); //default materials
		ser.d_grids = new Vector<Grid>();		
		ser.d_floors = new Hashtable<String,Floor>(); 
		ser.d_unprocessedRecords = new String();		
		ser.d_reaction = null;
		ser.d_reactions = new ReactionList();
		// The result is discarded; the call only makes sure the unit system singleton exists
		// before later lines use it.
		FdsSISystem.getInstance();
		
		// Null here means "not set"; getInputRecords skips null values, so these fields are absent
		// from the written MISC and TIME records.
		ser.d_simulationEndTime = null;
		ser.d_restart = false;
		ser.d_dtcore = null;
		ser.d_initialTimeStep = null;
		ser.d_synchronized = false;
		ser.d_numFrames = FDSInputRecord.DEF_NUM_FRAMES;
		
		ser.d_atmTempLapse = null;
		ser.d_ambientTemp = null;
		ser.d_ambientPressure = null;
		ser.d_outsideTemp = null;
		ser.d_initVel = null;
		
		ser.d_notPorousFloor = false;
		ser.d_sprkDtspar = null;
		ser.d_partDtpar = null;
		ser.d_partDtsam = null;
		ser.d_partNpps = null;
		ser.d_partMaxDrop = FDSInputRecord.DEF_MAXIMUM_DROPLETS;
		
		// Stored as Boolean wrappers but unboxed by getAutoMFAdjust and getGPFSuppress, so they
		// must never be left null.
		ser.d_useAutoMixtureFractionAdjust = new Boolean(true);
		ser.d_useGasPhaseFireSuppression = new Boolean(true);
		
		ser.d_gvec = null; 
		
		// These constants are the ones getInputRecords compares against, so the defaults written
		// here produce no CSMAG, SC or PR keys.
		ser.d_smag = 0.2;
		ser.d_schmidt = 0.5;
		ser.d_prandtl = 0.5;
		
		ser.d_isothermal = false;
		ser.d_incompressible = false;
		
		ser.d_radSolverOff = false;
		ser.d_radi = new RadiRecord(RadiRecord.DEFAULT);
		
		ser.d_smokeOff = false;
		ser.d_simulationType = 0;
		
		// Derived from the simulation type set just above; since that is 0, baroclinic starts as
		// 0.
		ser.d_baroclinic = ser.d_simulationType == 1 ? 1 : 0;
		
		ser.d_charVel = null;
		ser.d_gaugeTemp = null;

		ser.d_thcpList = new ThcpList();
		ser.d_isofList = new IsofList();
		ser.d_slcfList = new SlcfList();
		ser.d_bndfList = new BNDFList();
		ser.d_pl3dRecord = new PL3DRecord(null);
		ser.d_partList = new PartList();		
		ser.d_sprkList = new SprkList();		
		// Pipe record starts at zero time in the FDS time unit.
		ser.d_pipeRecord = new PipeRecord(new UnitDouble(0.0, FdsSISystem.getInstance().getTimeUnit()), null);		
		ser.d_heatDetectors = new HeatDetectorList();
		ser.d_smodList = new SmodList();
		ser.d_textures = new TextureDB();
		
		// The managers must point at the new grids, floors and records before the default floor is
		// added, because taskAddDefaultFloor works through the floor manager.
		updateManagersForLegacyStorage();		
		
		getFloorManager().taskAddDefaultFloor().run();
		
		initializeListeners();		
		// The open event lets listeners reload everything instead of reacting to each field
		// assignment.
		resumeUpdates(PyroModDomainEvent.newOpenInstance());
	}
		
	public File getDBDir() { return d_sprkDir; }
	
	/* 
	 * called after a DomainEvent has been received and is about to be broadcast
	 */
	protected void fireEvents(List<IDomainEvent> events){
	  for(IDomainEvent event : events){
      if(event instanceof PyroDomainEvent){
        PyroDomainEvent evt = (PyroDomainEvent) event;
        if(evt.getEventType() == PyroDomainEvent.OBJECT_REMOVED){
          // Deselection runs in its own paused block with no event of its own, so removed objects
          // do not trigger a separate selection broadcast from inside this dispatch.
          pauseUpdates(false);
          deselect(evt.getObjects());
          resumeUpdates();
        }  
      }
      
      
      // Every event, not only removals, is passed on so rasterizations can follow additions and
      // changes.
      d_rasterizations.respondToEvents(event);    
	  
    }
    
    // With preview on, changed objects are rasterized now, before the raster events are collected
    // below.
    if(d_rasterPreview){
      d_rasterizations.rasterizeObjects();
    }
	  
    // Raster changes are merged into the same batch so listeners get model and raster updates in
    // one call.
    FDSRasterDomainEvent rastEvts = d_rasterizations.getEvents();
    if(rastEvts.hasChanges()){
      events.add(rastEvts);
      // mergeEvents returns a new list, which replaces the local reference before the broadcast.
      events = super.mergeEvents(events);  
    }

	  
	  super.fireEvents(events);	  
	}
	
	public FDSRasterization getRasterizations(){return d_rasterizations;}

	public void setPreviewMode(boolean rasterPreview){
	}
	
	public boolean isPreviewMode(){return d_rasterPreview;}
	
	public TaskManager getTaskManager(){ return d_taskMan;}
	
	public EltaBexSelectionModel getSelectionModel(){return d_selModel;}
	
	/**
	 * acquire and release delegate to the shared counter with this model as the owner.
	 */
	public void acquire(){ d_dc.acquire(this); }
    
  public void release(){ d_dc.release(this); }
	
	/**
	 * Only detaches this model from its managers; the managers themselves stay allocated.
	 */
	public void dispose() {
		removeListeners();
	}
	
	/**
	 * Registers this model with the manager of every type in getAllPyroObjectTypes. Each class
	 * must have a branch in getEltaBexManager, or `pm` is null and this throws.
	 */
	public void initializeListeners() {
    Set<Class> pyroTypes = getAllPyroObjectTypes();		
		for(Class c : pyroTypes) {
      IPyroManager pm = getEltaBexManager(c);
      pm.addDomain(this);
		}			
	}
	
	/**
	 * Mirror of initializeListeners; setSerialized calls it before swapping `ser` so the old lists
	 * stop reporting to this model.
	 */
	public void removeListeners() {
    Set<Class> pyroTypes = getAllPyroObjectTypes();
		for(Class c : pyroTypes) {
      IPyroManager pm = getEltaBexManager(c);
      pm.removeDomain(this);
		}
	}
	
	/**
	 * Fills the current model with three named materials, five diagonal unit cubes and a nested
	 * "Chair" composite, then fires an open event. It adds to whatever is already there rather
	 * than resetting first.
	 */
	public void initDemoData() {
		ser.d_materials.taskAdd(new Material("Carpet", new Color(0.1f,0.2f,0.3f))).run();
		ser.d_materials.taskAdd(new Material("Wood", new Color(0.8f,0.8f,0.6f))).run();
		ser.d_materials.taskAdd(new Material("Upholstery", new Color(0.4f,0.5f,0.6f))).run();
		Unit unit = SI.METER;
		// For i from -1 to 3 each block spans (i,i,i) to (i+1,i+1,i+1), giving five cubes corner
		// to corner.
		for(int i=-1; i<4; ++i) {
			AlignedBlock b = new AlignedBlock(new UnitPoint3D(i,i,i,unit), new UnitPoint3D(i+1, i+1, i+1, unit), 
																				getDefaultMaterial());
			b.taskSetName("Obstruction " + i).run();
			ser.d_walls.taskAdd(b).run();
		}		
		((AlignedBlock)ser.d_walls.get(new Integer(1))).setMaterial(ser.d_materials.get("Carpet"));
		((AlignedBlock)ser.d_walls.get(new Integer(3))).setMaterial(ser.d_materials.get("Wood"));
		
		// Builds the tree Chair -> {Seat, Arms -> {Left Arm, Right Arm}}, all in Upholstery,
		// before adding it to the root.
		FDSComposite comp = new FDSComposite();
		comp.taskSetName("Chair").run();
		AlignedBlock b = new AlignedBlock(new UnitPoint3D(10.0,10.0,10.0,unit), new UnitPoint3D(15.0, 12.0, 11.0, unit),
																			"Seat", getDefaultMaterial());
		b.setMaterial(ser.d_materials.get("Upholstery"));
		comp.taskAdd(b).run();
		FDSComposite arms = new FDSComposite();
		arms.taskSetName("Arms").run();
		b = new AlignedBlock(new UnitPoint3D(10.0,10.0,11.0,unit), new UnitPoint3D(11.0, 12.0, 14.0, unit),
																	"Left Arm", getDefaultMaterial());
		b.setMaterial(ser.d_materials.get("Upholstery"));
		arms.taskAdd(b).run();
		b = new AlignedBlock(new UnitPoint3D(14.0,10.0,11.0,unit), new UnitPoint3D(15.0, 12.0, 14.0, unit),
																	"Right Arm", getDefaultMaterial());
		b.setMaterial(ser.d_materials.get("Upholstery"));
		arms.taskAdd(b).run();
		comp.taskAdd(arms).run();
		ser.d_walls.taskAdd(comp).run();
		fireDomainEvent(PyroModDomainEvent.newOpenInstance());
	}
	
	public FDSComposite getObstructions() { return ser.d_walls; }
	
	/**
	 * A new manager wrapping the obstruction tree is built on every call, so it holds no state
	 * between calls.
	 */
	public FDSObjectManager<FDSObject> getFDSObjectManager() {
    return new FDSObjectManager<FDSObject>(ser.d_walls, true, FDSObject.class);
  }
	
	/**
	 * Collects the top-most selected objects depth-first. A selected composite is added as a whole
	 * and its children are not visited.
	 */
	public FDSObject[] getSelectedObstructionsArray() {
		Vector selection = new Vector();
		getSelection(ser.d_walls, selection);
		return (FDSObject[]) selection.toArray(new FDSObject[selection.size()]);
	}
	
	public List<FDSObject> getSelectedObstructions(){
		Vector<FDSObject> selection = new Vector<FDSObject>();
		getSelection(ser.d_walls, selection);
		return selection;
	}
	
	public Collection<Grid> getSelectedGrids(){
	  return getSelectionModel().getSelected(Grid.class);
	}
	
	public Collection<Material> getSelectedMaterials(){
	  return getSelectionModel().getSelected(Material.class);
  }
	
	public Collection<Reaction> getSelectedReactions(){
	  return getSelectionModel().getSelected(Reaction.class);
  }
	
	
	/**
	 * Walks every object in the tree, composites included, and keeps those with at least one face
	 * whose material is `m` by identity.
	 */
	public List getObstructionsUsing(Material m) {
		List refs = new ArrayList();
		DeepFDSObjectIterator it = new DeepFDSObjectIterator(getObstructions());
		while(it.hasNext()) {
			FDSObject obj = it.next();
			if(objectUses(obj, m)) refs.add(obj);
		}
		return refs;
	}
	
	/**
	 * Compares by reference, so an equal-looking but distinct Material does not match.
	 */
	private boolean objectUses(FDSObject obj, Material m) {
		for(int i=0; i<obj.getNumFaces(); ++i) if(obj.getMaterial(i) == m) return true;
		return false;
	}
	
	/**
	 * True when `obj` is selected itself or lies under a selected composite; the second check is
	 * needed because getSelection never lists children of a selected composite.
	 */
	public boolean isSelectedDecendent(FDSObject obj) {
		FDSObject[] sel = getSelectedObstructionsArray();
		for(int i=0; i<sel.length; ++i) {
			if(sel[i] == obj) return true;
			if(sel[i] instanceof FDSComposite && ((FDSComposite)sel[i]).isDecendent(obj)) return true;
		}
		return false;
	}
	
	/**
	 * Stops descending at the first selected node on each path, which gives the top-most selection
	 * used above.
	 */
	private void getSelection(FDSObject obj, List selection) {
		if(obj.isSelected()) { selection.add(obj); return; }
		if(obj instanceof FDSComposite) {
			FDSComposite comp = (FDSComposite) obj;
			int count = comp.size();
			for(int i=0; i<count; ++i)
				getSelection(comp.get(new Integer(i)), selection);
		}
	}
	
	/**
	 * All flag changes happen inside one paused block, so listeners see them as a single update.
	 */
	public void setFDSObjectsSelected(Collection<? extends FDSObject> objs, boolean selected){
		pauseUpdates();
    for(FDSObject o : objs){
      o.setSelected(selected);
		}		
		resumeUpdates();  
  }
  
  public void unselectFDSObjects(){
    setFDSObjectsSelected(getSelectedObstructions(), false);	    
  }
	
  /**
   * Clears the old obstruction selection and applies the new one between one outer pause and
   * resume.
   */
  public void setSelectedFDSObjects(Collection<? extends FDSObject> objsToSelect){
    pauseUpdates();	  
    
    Collection<FDSObject> selObsts = getSelectedObstructions(); //unselect all obstructions
    setFDSObjectsSelected(selObsts, false);  
    
    setFDSObjectsSelected(objsToSelect, true);
    
		resumeUpdates();	    
  }
  
  /*
   *  clear the current selection of all objects 
   */ 
  public void clearSelection(){
    // FDSObjects keep their selection as a flag on themselves, while all other types are tracked
    // by the selection model, so both must be cleared.
    pauseUpdates(); 
    
    unselectFDSObjects();  
    getSelectionModel().clearSelection();
    
    resumeUpdates();
  }
  
  public void select(Collection objs){
    pauseUpdates();
    for(Object obj : objs)
      select(obj);
    resumeUpdates();  
  }
  
  /**
   * Routes by type: FDSObjects toggle their own flag and everything else goes through the
   * selection model; deselect below uses the same split.
   */
  public void select(Object obj){
    if(obj instanceof FDSObject){
      ((FDSObject)obj).setSelected(true);
    } else {
      getSelectionModel().select(obj);
    }
  }
  
  public void deselect(Collection objs){
    pauseUpdates();
    for(Object obj : objs)
      deselect(obj);
    resumeUpdates();  
  }
  
  public void deselect(Object obj){
    if(obj instanceof FDSObject){
      ((FDSObject)obj).setSelected(false);
    } else {
      getSelectionModel().deselect(obj);
    }
  }
  
  /**
   * Replaces the whole selection: clears both selection stores, then selects `objs`, all within
   * one paused block.
   */
  public void setSelection(Collection objs){
    pauseUpdates();
    clearSelection();
    select(objs);
    
    resumeUpdates();
  }	
  
	public MaterialList getMaterials() { return ser.d_materials; } 
	
	public ReactionList getReactions() { 
	  return ser.d_reactions;
	}
	
	/**
	 * Builds an undoable reorder that removes `grids` and re-adds them at `insertPt`. Both run and
	 * undo are wrapped in a paused block that ends with a single OBJECT_ORDER_CHANGED grid event.
	 * The removal task is queued in queueBeginRuntimeTasks, while the add task is attached here.
	 */
	public Task taskReorderGrids(final List<Grid> grids, int insertPt){
	  CompositeTask<PyroMod> tsk = new CompositeTask<PyroMod>(this){
      public void undo(){
        PyroMod.this.pauseUpdates(false);
        super.undo();
        PyroMod.this.resumeUpdates(new GridDomainEvent(grids, PyroDomainEvent.OBJECT_ORDER_CHANGED));
      }
      
      public void run(){
        PyroMod.this.pauseUpdates(false);
        super.run();
        PyroMod.this.resumeUpdates(new GridDomainEvent(grids, PyroDomainEvent.OBJECT_ORDER_CHANGED));
      }  
      
      protected void queueBeginRuntimeTasks(){
        addTask(PyroMod.this.getGridManager().taskRemoveAll(grids, null));
      }
	  };
	  
	  //compute the new insertPoints based on the indices of the selected grids
	  int newInsertPt = insertPt;
    for(Grid g : grids){
      // Indices are read from the current list when the task is built, not when it runs.
      int index = getGridManager().indexOf(g);
      if(index < insertPt) newInsertPt--;
    }
    tsk.addTask(getGridManager().taskAddAll(grids, newInsertPt));
	  return tsk;
	}
	
	public String getUnprocessedRecords(){ return ser.d_unprocessedRecords; }
	
	public void setUnprocessedRecords(String unprocessedRecords)
	{
		ser.d_unprocessedRecords = unprocessedRecords;
	}

	/**
	 * Looks the key up in the shared KeyableObject key generator and returns the first object
	 * registered with it, or null.
	 */
	public Object getObjectForKey(int key) {
		return KeyableObject.KEY_GENERATOR.getFirstObjectWithKey(new Integer(key)); 
	}	
	
	/**
	 * Keys with no object are reported on stderr and skipped. The set is sized to the key count
	 * with load factor 1.0, so it does not rehash when every key resolves; duplicate results
	 * collapse to one entry.
	 */
	public Set<?> getObjectsForKeys(Collection<Integer> keys){
		Set<Object> objs = new HashSet<Object>(keys.size(), 1.0f);
		for(Integer key : keys){
			Object value = KeyableObject.KEY_GENERATOR.getFirstObjectWithKey(key);
			if(value == null) System.err.println("No object returned for key, " + key);
			else objs.add(value);
		}
		return objs;
	}

	/**
	 * Does nothing for an empty report; otherwise it shows a modal dialog, or prints to the
	 * console when `suppress` is set.
	 */
	private static void showWarnings(WarningReport<Warning> warnings, boolean suppress) {
		if(!warnings.isEmpty()) {
		  if(!suppress){
        WarningDlg dlg = new WarningDlg(Application.getApp().getMainFrame(), Intl.__("PSM Warnings"), 
                                        Intl.__("There were some problems reading the EltaBex file.  "+
                                                "The following table lists the problems and how they were resolved."), 
                                        warnings);
        dlg.doModal();    
      } else { //print out the warnings to console
        System.out.println("Warnings:\n" + warnings.prepareReport());
      }
		}		
	}	
	
	/**
	 * Reads a Serialized and fills in the textures and radiation record, which may be absent from
	 * older saved files, before adopting it. This way the managers bound in setSerialized never
	 * get a null record.
	 */
	public void openModel(EltaBexObjectInputStream ois, boolean suppressWarnings) throws IOException , ClassNotFoundException, Exception {	
	  Serialized serNew = null;
		serNew = ois.readModel();
		if(serNew.d_textures == null) serNew.d_textures = new TextureDB();
		if(serNew.d_radi == null) serNew.d_radi = new RadiRecord(RadiRecord.DEFAULT);
		setSerialized(serNew);		
		// Runs after setSerialized so the floor manager already points at the loaded floor table.
		if(ser.d_floors.size() == 0) getFloorManager().taskAddDefaultFloor().run();
		
		setPreviewMode(false);

		showWarnings(ois.getWarnings(), suppressWarnings);
	}
	
	/**
	 * Writes only `ser`; transient managers, caches and selection are rebuilt on load. It returns
	 * true whenever writeObject does not throw.
	 */
	public boolean saveModel(ObjectOutputStream oos) throws IOException {		
		oos.writeObject(ser);
		return true;
	}
	
	/**
	 * Parses into a throwaway model so a parse failure leaves this model untouched: the exception
	 * is thrown before setSerialized. Updates are resumed without an event in that case and the
	 * exception is rethrown.
	 */
	public boolean readFDSFile(String filename) throws Exception {
		pauseUpdates(false);
		try {
			// The temporary model runs resetModel, so any field the file does not set keeps its
			// default.
			PyroMod tempMod = new PyroMod();
			FDSInputFile reader = new FDSInputFile();
			reader.parseFile(filename, tempMod);
			// Parsed floors are discarded and a single default floor is added after adoption.
			tempMod.ser.d_floors = new Hashtable<String,Floor>(); 
			setSerialized(tempMod.ser);
			getFloorManager().taskAddDefaultFloor().run(); 
			setPreviewMode(false);
			// The adopted `ser` is the temporary model's own object, so this list is the one now
			// held by this model.
			ReactionList rList = tempMod.getReactions();
			MiscRecord mRec = getMiscManager().getMiscRecord();
			// When the file named no reaction but defined some, the one the parser read last
			// becomes the active reaction.
			if(mRec.getReaction() == null && rList.size() > 0)
			{
				mRec.setReaction(ReacProcessor.last.getName());
			}
			// The temporary model is no longer needed; its `ser` now belongs to this model.
			tempMod.release(); tempMod = null;
			resumeUpdates(PyroModDomainEvent.newOpenInstance());
			return true;
		} catch(Exception e) { 
			resumeUpdates(); 
			throw e; 
		}
	}
	
	/**
	 * Gathers thermocouples, heat detectors, sprinklers and smoke detectors, in that order, into
	 * one list for display.
	 */
	public Collection<DisplayablePointObject> getDisplayablePoints() {
          ThcpList thcpList = ser.d_thcpList;
          HeatDetectorList heatList = ser.d_heatDetectors;
          SprkList sprkList = ser.d_sprkList;
          SmodList smodList = ser.d_smodList;
          Vector<DisplayablePointObject> objects =
	    new Vector<DisplayablePointObject>(thcpList.size() + heatList.size() + sprkList.size());
	  for(ThcpRecord thcp : thcpList) objects.add(thcp);
          for(HeatDetector heat : heatList) objects.add(heat);
          for(SprkRecord sprk : sprkList) objects.add(sprk);
          for(SmodRecord smod : smodList) objects.add(smod);
          return objects;
        }

	/**
	 * The order is required: listeners come off the old lists before `ser` changes, the managers
	 * are rebound, and listeners go onto the new lists. The selection is cleared because any
	 * selected objects belong to the replaced model.
	 */
	public void setSerialized(Serialized serialized) {
	  removeListeners();
	  
    ser = serialized;
    updateManagersForLegacyStorage();
    initializeListeners();
	  d_selModel.clearSelection();
	}
	/**
	 * Only the six managers that keep their own reference need rebinding; lists such as materials
	 * and reactions are read straight from `ser` by their getters.
	 */
	private void updateManagersForLegacyStorage() {
	  d_headManager.setHeadRecord(ser.d_headRecord);
	  d_gridList.setGrids(ser.d_grids);
	  d_floorManager.setFloors(ser.d_floors);
	  d_radiManager.setRadiRecord(ser.d_radi);
	  d_pl3dManager.setPL3DRecord(ser.d_pl3dRecord);
	  d_pipeManager.setPipeRecord(ser.d_pipeRecord);
	}
	
	public HeadManager getHeadManager(){return d_headManager;}
	/**
	 * Updates both `ser` and the manager so they keep referring to the same record; setPL3DRecord
	 * and setPipeRecord follow the same rule.
	 */
	public void setHeadRecord(HeadRecord head){
	  ser.d_headRecord = head;
    d_headManager.setHeadRecord(head);
	}
	
	public GridList getGridManager() {return d_gridList;}

	public TimeManager getTimeManager() {return d_timeManager;}

	public FloorManager getFloorManager(){return d_floorManager;}

	public MiscManager getMiscManager() {return d_miscManager;}

	public RadiManager getRadiManager() {return d_radiManager;}

	public PL3DManager getPL3DManager() {return d_pl3dManager;}
	public void setPL3DRecord(PL3DRecord rec) {
	  ser.d_pl3dRecord = rec;
	  d_pl3dManager.setPL3DRecord(rec);
	}
	
	public PipeManager getPipeManager() {return d_pipeManager;}
	public void setPipeRecord(PipeRecord pipe) {
	  ser.d_pipeRecord = pipe;
	  d_pipeManager.setPipeRecord(pipe);
	}

	public ThcpList getThcpList() { return ser.d_thcpList; }

	public BNDFList getBNDFList() { return ser.d_bndfList; }

	public IsofList getIsofList() { return ser.d_isofList; }

	public SlcfList getSlcfList() { return ser.d_slcfList; }
	
  public PartList getPartList() { return ser.d_partList; }
	
	public SprkList getSprkList() { return ser.d_sprkList; }
	
	public HeatDetectorList getHeatDetectors() { return ser.d_heatDetectors; }
	
	public SmodList getSmokeDetectors() { return ser.d_smodList; }
	
	public TextureDB getTextureDB() { return ser.d_textures; }
	
	
	/**
	 * Returns one TypedCollection per requested type, in set iteration order. Every class in
	 * `types` must be handled by getEltaBexManager, or this throws on a null manager.
	 */
	public Collection<TypedCollection<? extends IPyroObject>> collectAllPyroObjectsByType(Set<Class> types){
	  Collection<TypedCollection<? extends IPyroObject>> pyroObjectsByType = 
	    new Vector<TypedCollection<? extends IPyroObject>>(types.size());
	  
	  for(Class c : types){
      Collection<? extends IPyroObject> coll = getEltaBexManager(c).toCollection();
      pyroObjectsByType.add(new TypedCollection<IPyroObject>((Collection<IPyroObject>)coll, c));	    
	  }
	  
		return pyroObjectsByType;
	}
	
  /**
   * First counts the objects so the set can be sized, then fills it; an object returned for more
   * than one type appears once.
   */
  public Set<IPyroObject> collectAllPyroObjects(Set<Class> types){
    //first find out how many objects there are
    int numObjects = 0;
    for(Class c : types){
      Collection<? extends IPyroObject> coll = getEltaBexManager(c).toCollection();
      numObjects += coll.size();
    }
    
    Set<IPyroObject> allObjects = new HashSet<IPyroObject>(numObjects);
    for(Class c : types){
      Collection<? extends IPyroObject> coll = getEltaBexManager(c).toCollection();
      allObjects.addAll((Collection<IPyroObject>)coll);
    }
    return allObjects;
      
  }
	
	/**
	 * Union of the two type lists below; initializeListeners and removeListeners iterate over
	 * exactly this set.
	 */
	public static Set<Class> getAllPyroObjectTypes(){
	  Set<Class> notDepOn = getAllPyroObjectTypesNotDependedOn();
	  Set<Class> depOn = getAllPyroObjectTypesDependedOn();
	  Set<Class> pyroTypes = new HashSet<Class>(notDepOn.size() + depOn.size());
	  pyroTypes.addAll(notDepOn); pyroTypes.addAll(depOn);
	  return pyroTypes;
	}

  public static Set<Class> getAllPyroObjectTypesDependedOn(){
    Class[] types = {SmodRecord.class, HeatDetector.class, Material.class, 
        PartRecord.class,  Reaction.class};
    return new HashSet<Class>(new VectorFromArray(types));
  }
  
  /**
   * Together with the list above, this is the full set of types wired up in initializeListeners
   * and removeListeners. A type added to either list needs a branch in getEltaBexManager.
   */
  public static Set<Class> getAllPyroObjectTypesNotDependedOn(){
    Class[] types = {FDSComposite.class, AlignedBlock.class, Wall.class, Slab.class, 
        FDSConvexPoly.class, AlignedHole.class, Hole.class, 
        Vent.class, BNDFRecord.class, Grid.class, HeadRecord.class, 
        IsofRecord.class, MiscRecord.class, RadiRecord.class, 
        PipeRecord.class, PL3DRecord.class, SlcfRecord.class, 
        SprkRecord.class, ThcpRecord.class, TimeRecord.class, 
        Floor.class};
    return new HashSet<Class>(new VectorFromArray(types));  
  }
        
  //! type of object returned is infered from calling context
  //! return null if passed an invalid type
  @SuppressWarnings("unchecked")
  public <T extends IPyroObject> IPyroManager<?,T> getEltaBexManager(Class<T> objectType){  
    // The BNDFRecord test comes before the FDSObject test. Any FDSObject subtype gets a new
    // FDSObjectManager over the obstruction tree for that type, while the remaining types map to
    // one fixed list or manager each.
    if(objectType.equals(BNDFRecord.class)) return (IPyroManager<?,T>)getBNDFList();
    if(FDSObject.class.isAssignableFrom(objectType)) return new FDSObjectManager<T>(getObstructions(), true, objectType);
    if(objectType.equals(Grid.class)) return (IPyroManager<?,T>)getGridManager();
    if(objectType.equals(HeadRecord.class)) return (IPyroManager<?,T>)getHeadManager();
    if(objectType.equals(HeatDetector.class)) return (IPyroManager<?,T>)getHeatDetectors();
    if(objectType.equals(SmodRecord.class)) return (IPyroManager<?,T>)getSmokeDetectors();
    if(objectType.equals(IsofRecord.class)) return (IPyroManager<?,T>)getIsofList();
    if(objectType.equals(Material.class)) return (IPyroManager<?,T>)getMaterials();
    if(objectType.equals(MiscRecord.class)) return (IPyroManager<?,T>)getMiscManager();
    if(objectType.equals(RadiRecord.class)) return (IPyroManager<?,T>)getRadiManager();
    if(objectType.equals(PartRecord.class)) return (IPyroManager<?,T>)getPartList();    
    if(objectType.equals(PipeRecord.class)) return (IPyroManager<?,T>)getPipeManager();
    if(objectType.equals(PL3DRecord.class)) return (IPyroManager<?,T>)getPL3DManager();
    if(objectType.equals(Reaction.class)) return (IPyroManager<?,T>)getReactions();
    if(objectType.equals(SlcfRecord.class)) return (IPyroManager<?,T>)getSlcfList();
    if(objectType.equals(SprkRecord.class)) return (IPyroManager<?,T>)getSprkList();
    if(objectType.equals(ThcpRecord.class)) return (IPyroManager<?,T>)getThcpList();
    if(objectType.equals(TimeRecord.class)) return (IPyroManager<?,T>)getTimeManager();
    if(objectType.equals(Floor.class)) return (IPyroManager<?,T>)getFloorManager();
    
    return null;
  }
	
  
  //! returns null if there is no valid default
  //! assumes type is the template context, which tells us the actual type
  @SuppressWarnings("unchecked")
  public <T> T getDefaultReplacementForObjectType(Class<T> type){
    // Matches Material and any supertype of it, so a request for IPyroDependedOn or Object also
    // yields the default material.
    if(type.isAssignableFrom(Material.class)){
      Material defaultMat = getDefaultMaterial(); 
      return type.cast(defaultMat);  
    } 
    return null;  
  }
  
  /**
   * Looked up by the name "INERT"; the result is null when the material list has no entry with
   * that name.
   */
  public Material getDefaultMaterial(){ return getMaterials().get("INERT"); }
  
  
  
  
  /**
   * Returns one entry per object, in input order. It holds null where nothing depends on the
   * object, or the user's choice otherwise, where a null choice means delete. The whole result is
   * null if any dialog is cancelled. Example: replacing materials A and B where only B is used
   * gives [null, chosen].
   */
  public <T extends IPyroDependedOn> List<T> getReplacementsFor(TypedList<T> objects){
    List<T> replacements = new Vector<T>(objects.size());
    Collection<T> availableReplacements = new LinkedList<T>();
    // Candidates are every object of the type; the ones being replaced are removed next so an
    // object cannot be offered as its own replacement.
    for(IPyroObject o : getEltaBexManager(objects.getType())){ 
      availableReplacements.add(objects.getType().cast(o));
    }
    
    //assuming that the objects are a subset of all possible replacements
    //remove all objects to replace from the possible replacement set
    availableReplacements.removeAll(objects);
    // Holds only if every object to replace is present in its manager.
    assert(availableReplacements.size() == getEltaBexManager(objects.getType()).size() - objects.size());
    
    T defaultReplace = getDefaultReplacementForObjectType(objects.getType());
    
    for(T objToReplace : objects){
      //find a replacement for this object
      if(getDependencyManager().getDependentsOf(objToReplace).size() == 0) {
        replacements.add(null);
        continue;
      }
      ReplaceDlg<T> dlg = new ReplaceDlg<T>("Replace " + objToReplace.getTypeDescription(), objToReplace, 
                                              availableReplacements, defaultReplace, objects.getType());
      int res = dlg.doModal();
  
      if(res != guiDialog.BUTTON_OK){
        return null; //null replacement indicates cancel, empty list indicates ok but no replacements
      } else {
        T replacer = dlg.getReplacer(); //null replacers indicate the delete single object flag
        replacements.add(replacer);
      }
    
    }
    return replacements;
  }
  
  
  /**
   * Single dependency manager created in the constructor; it answers through the managers of
   * whatever `ser` is current.
   */
  public PyroModDependencyManager getDependencyManager(){return d_dependencyManager;}
  /**
   * Connects the generic dependency logic to this model. Type relationships come from
   * FDSDependencyMap, objects of a type come from getEltaBexManager, and replacement choices come
   * from the outer dialog-based getReplacementsFor.
   */
  public class PyroModDependencyManager extends ADependencyManager{
    public Map<Class, Set<Class>> getPossibleDepedentsForDependedOns(){
      return FDSDependencyMap.getPossibleDependenciesForObjectsDependedOn();
    }
    public Map<Class, Set<Class>> getPossibleDependedOnsForDependents(){
      return FDSDependencyMap.getPossibleDependenciesForDependentObjects();      
    } 
    
    @SuppressWarnings("unchecked")
    public <T extends IDependent> Iterator<T> getDependentObjectsIteratorForType(Class<T> type){
      // Non-pyro types have no manager here, so null is returned for them.
      if(IPyroObject.class.isAssignableFrom(type)){
        return PyroMod.this.getEltaBexManager(type).iterator();
      } else {
        return null;
      }
      
    }
    
    @SuppressWarnings("unchecked")
    public <T extends IDependedOn> List<T> getReplacementsFor(TypedList<T> objects){
      // Only pyro types can be offered in the replacement dialog; any other type yields null.
      if(IPyroDependedOn.class.isAssignableFrom(objects.getType())){
          return (List<T>)PyroMod.this.getReplacementsFor((TypedList<IPyroDependedOn>)objects);
      }
      return null;
    }        
  }
  	
	/**
	 * A stateless view over the MISC fields of the owner's `ser`. Every getter reads
	 * `d_pyroMod.ser` and every setter writes it, so the record follows model swaps. Setters fire
	 * an OBJECT_CHANGED event only while the record belongs to a domain.
	 */
	public static class MiscRecord extends ADomainObject<PyroMod> implements IDependent, IFDSRenderable, IPyroObject {
		private PyroMod d_pyroMod;
		
		public MiscRecord(PyroMod mediator) {d_pyroMod=mediator;}
		
		/**
		 * Allowed value ranges keyed by MISC field name; getValueRange returns null for names not
		 * listed here.
		 */
		private static final Hashtable<String /* variable name */, ValueRange> d_ranges;
		static{
			FdsSISystem si = FdsSISystem.getInstance();
			d_ranges = new Hashtable<String, ValueRange>(2);
			d_ranges.put("NFRAMES", IntValueRange.createCheckedMin(1, true));
			d_ranges.put("NPPS", IntValueRange.createCheckedMin(1, true));
			d_ranges.put("MAXIMUM_DROPLETS", IntValueRange.createCheckedMin(1, true));
			d_ranges.put("DTCORE", UnitDoubleValueRange.createCheckedMin(0.0, si.getTimeUnit(), false));
			d_ranges.put("DTSAM_PART", UnitDoubleValueRange.createCheckedMin(0.0, si.getTimeUnit(), true));
			d_ranges.put("DTSPAR", UnitDoubleValueRange.createCheckedMin(0.0, si.getTimeUnit(), false));
			d_ranges.put("DTPAR", UnitDoubleValueRange.createCheckedMin(0.0, si.getTimeUnit(), false));
			d_ranges.put("SC", DoubleValueRange.createCheckedMin(0.0, false));
			d_ranges.put("PR", DoubleValueRange.createCheckedMin(0.0, false));
			d_ranges.put("CSMAG", DoubleValueRange.createCheckedMin(0.0, false));
			d_ranges.put("PINF", UnitDoubleValueRange.createCheckedMin(0.0, si.getAmbientPressureUnit(), false));
		}
		
		public static ValueRange getValueRange(String field){ return d_ranges.get(field); }
		
        /**
         * Compares every field null-safely. Two records viewing the same PyroMod always compare
         * equal, since they read the same `ser`.
         */
        public boolean equals(Object o) {
            if(!(o instanceof MiscRecord)) return false;
            MiscRecord mr = (MiscRecord) o;
            boolean equal = (getDtcore() != null ? getDtcore().equals(mr.getDtcore()) : mr.getDtcore() == null) &&
                    (getAmbientTemp() != null ? getAmbientTemp().equals(mr.getAmbientTemp()) : mr.getAmbientTemp() == null) &&
                    (getAmbientPressure() != null ? getAmbientPressure().equals(mr.getAmbientPressure()) : mr.getAmbientPressure() == null) &&
                    (getInitVel() != null ? getInitVel().equals(mr.getInitVel()) : mr.getInitVel() == null) &&
                    (getCharVel() != null ? getCharVel().equals(mr.getCharVel()) : mr.getCharVel() == null) &&
                    (getGaugeTemp() != null ? getGaugeTemp().equals(mr.getGaugeTemp()) : mr.getGaugeTemp() == null) &&
                    (getAtmTempLapse() != null ? getAtmTempLapse().equals(mr.getAtmTempLapse()) : mr.getAtmTempLapse() == null) &&
                    (getOutsideTemp() != null ? getOutsideTemp().equals(mr.getOutsideTemp()) : mr.getOutsideTemp() == null) &&
                    (getSprkDtspar() != null ? getSprkDtspar().equals(mr.getSprkDtspar()) : mr.getSprkDtspar() == null) &&
                    (getPartDtsam() != null ? getPartDtsam().equals(mr.getPartDtsam()) : mr.getPartDtsam() == null) &&
                    (getPartDtpar() != null ? getPartDtpar().equals(mr.getPartDtpar()) : mr.getPartDtpar() == null) &&
                    (getPartNpps() != null ? getPartNpps().equals(mr.getPartNpps()) : mr.getPartNpps() == null) &&
                    (getReaction() != null ? getReaction().equals(mr.getReaction()) : mr.getReaction() == null) &&
                    (getGvec() != null ? getGvec().equals(mr.getGvec()) : mr.getGvec() == null) && 
                    getRestart() == mr.getRestart() &&
                    getNumFrames() == mr.getNumFrames() &&
                    getPorousFloor() == mr.getPorousFloor() &&
                    getPartMaxDrop() == mr.getPartMaxDrop() &&
                    getAutoMFAdjust() == mr.getAutoMFAdjust() &&
                    getGPFSuppress() == mr.getGPFSuppress() &&
                    getSimulationType() == mr.getSimulationType() &&
                    getSmag() == mr.getSmag() &&
                    getSchmidt() == mr.getSchmidt() &&
                    getPrandtl() == mr.getPrandtl() &&
                    getIsothermal() == mr.getIsothermal() &&
                    getIncompressible() == mr.getIncompressible() &&
                    getRadSolverOff() == mr.getRadSolverOff() &&
                    getSmokeOff() == mr.getSmokeOff() &&
                    getBaroclinic() == mr.getBaroclinic();
            return equal;
        }

        /**
         * Copying is done through imprint; clone returns null and fails when assertions are
         * enabled.
         */
        @Override public Object clone() { assert(false); return null; }

        /**
         * Copies every value from `mr` inside one paused block and ends with a single change
         * event. Unit values are cloned so the two records do not share mutable objects.
         */
        public void imprint(MiscRecord mr) {
            pauseUpdates(false);
            setDtcore(mr.getDtcore() != null ? (UnitDouble)mr.getDtcore().clone() : null);
            setAmbientTemp(mr.getAmbientTemp() != null ? (UnitDouble)mr.getAmbientTemp().clone() : null);
            setAmbientPressure(mr.getAmbientPressure() != null ? (UnitDouble)mr.getAmbientPressure().clone() : null);
            setInitVel(mr.getInitVel() != null ? (UnitPoint3D)mr.getInitVel().clone() : null);
            setCharVel(mr.getCharVel() != null ? (UnitDouble)mr.getCharVel().clone() : null);
            setGaugeTemp(mr.getGaugeTemp() != null ? (UnitDouble)mr.getGaugeTemp().clone() : null);
            setAtmTempLapse(mr.getAtmTempLapse() != null ? (UnitDouble)mr.getAtmTempLapse().clone() : null);
            setOutsideTemp(mr.getOutsideTemp() != null ? (UnitDouble)mr.getOutsideTemp().clone() : null);
            setSprkDtspar(mr.getSprkDtspar() != null ? (UnitDouble)mr.getSprkDtspar().clone() : null);
            setPartDtsam(mr.getPartDtsam() != null ? (UnitDouble)mr.getPartDtsam().clone() : null);
            setPartDtpar(mr.getPartDtpar() != null ? (UnitDouble)mr.getPartDtpar().clone() : null);
            setPartNpps(mr.getPartNpps() != null ? (UnitDouble)mr.getPartNpps().clone() : null);
            setGvec(mr.getGvec() != null ? (UnitPoint3D)mr.getGvec().clone() : null);
            setRestart(mr.getRestart());
            setNumFrames(mr.getNumFrames());
            setPorousFloor(mr.getPorousFloor());
            setPartMaxDrop(mr.getPartMaxDrop());
            setReaction(mr.getReaction());
            setAutoMFAdjust(mr.getAutoMFAdjust());
            setGPFSuppress(mr.getGPFSuppress());
            setSimulationType(mr.getSimulationType());
            setSmag(mr.getSmag());
            setSchmidt(mr.getSchmidt());
            setPrandtl(mr.getPrandtl());
            setIsothermal(mr.getIsothermal());
            setIncompressible(mr.getIncompressible());
            setRadSolverOff(mr.getRadSolverOff());
            setSmokeOff(mr.getSmokeOff());
            setBaroclinic(mr.getBaroclinic());
          resumeWithEvent();
        }

		public boolean getRestart() { return d_pyroMod.ser.d_restart; }

		/**
		 * Like every setter here, it writes straight into the shared `ser` and then fires the
		 * change event.
		 */
		public void setRestart(boolean restart) { 
		  d_pyroMod.ser.d_restart = restart;
		  fireChangeEvent();
		}

		public UnitDouble getDtcore() { return d_pyroMod.ser.d_dtcore; } // valid time unit

		public void setDtcore(UnitDouble dtcore) { 
		  d_pyroMod.ser.d_dtcore = dtcore;
		  fireChangeEvent();
		} // valid time unit

		public UnitDouble getAmbientTemp() { return d_pyroMod.ser.d_ambientTemp; } // valid temp unit
		public void setAmbientTemp(UnitDouble ambTemp){
		  d_pyroMod.ser.d_ambientTemp = ambTemp; //valid temp unit
		  fireChangeEvent();
		}

		public UnitDouble getAmbientPressure() { return d_pyroMod.ser.d_ambientPressure; }

		public void setAmbientPressure(UnitDouble ambPress) { 
		  d_pyroMod.ser.d_ambientPressure = ambPress;
		  fireChangeEvent();
		} // valid force/area unit

		public UnitPoint3D getInitVel() { return d_pyroMod.ser.d_initVel; }

		public void setInitVel(UnitPoint3D initVel) {
		  d_pyroMod.ser.d_initVel = initVel;
		  fireChangeEvent();
		} // valid length/time unit

		public int getNumFrames() { return d_pyroMod.ser.d_numFrames; }
		
		public void setNumFrames(int nf) { 
		  d_pyroMod.ser.d_numFrames = nf;
		  fireChangeEvent();
		} // must >= 1

		public void setCharVel(UnitDouble charVel) { 
		  d_pyroMod.ser.d_charVel = charVel; // valid velocity unit
		  fireChangeEvent();
		}
		
		public UnitDouble getCharVel() { return d_pyroMod.ser.d_charVel; }

		public void setGaugeTemp(UnitDouble gaugeTemp){ 
		  d_pyroMod.ser.d_gaugeTemp = gaugeTemp;
		  fireChangeEvent();
		}
		
		public UnitDouble getGaugeTemp() { return d_pyroMod.ser.d_gaugeTemp; }

		public void setAtmTempLapse(UnitDouble atmTempLapse) { 
		  d_pyroMod.ser.d_atmTempLapse = atmTempLapse;
		  fireChangeEvent();
		}
		
		public UnitDouble getAtmTempLapse() { return d_pyroMod.ser.d_atmTempLapse; }

		public UnitDouble getOutsideTemp() { return d_pyroMod.ser.d_outsideTemp; } // valid temp unit
		public void setOutsideTemp(UnitDouble outsideTemp) { 
		  d_pyroMod.ser.d_outsideTemp = outsideTemp;
		  fireChangeEvent();
		} // valid temp unit
		/**
		 * Stored inverted, so a fresh `ser` with d_notPorousFloor false reads as porous;
		 * setPorousFloor(false) stores true.
		 */
		public boolean getPorousFloor() { return !d_pyroMod.ser.d_notPorousFloor; }

		public void setPorousFloor(boolean porousFloor) { 
		  d_pyroMod.ser.d_notPorousFloor = !porousFloor;
		  fireChangeEvent();
		}

		public UnitDouble getSprkDtspar() { return d_pyroMod.ser.d_sprkDtspar; } // valid time unit

		public void setSprkDtspar(UnitDouble sprkDtspar) {
		  d_pyroMod.ser.d_sprkDtspar = sprkDtspar;
		  fireChangeEvent();
		} // valid time unit

		public UnitDouble getPartDtsam() { return d_pyroMod.ser.d_partDtsam; } // valid time unit

		public void setPartDtsam(UnitDouble partDtsam) { 
		  d_pyroMod.ser.d_partDtsam = partDtsam;
		  fireChangeEvent();
		} // valid time unit

		public UnitDouble getPartDtpar() { return d_pyroMod.ser.d_partDtpar; } // valid time unit

		public void setPartDtpar(UnitDouble partDtpar) {
		  d_pyroMod.ser.d_partDtpar = partDtpar;
		  fireChangeEvent();
		} // valid time unit

		public UnitDouble getPartNpps() { return d_pyroMod.ser.d_partNpps; }

		public void setPartNpps(UnitDouble partNpps) {
		  d_pyroMod.ser.d_partNpps = partNpps ;
		  fireChangeEvent();
		} 

		public int getPartMaxDrop() { return d_pyroMod.ser.d_partMaxDrop; }

		public void setPartMaxDrop(int partMaxDrop) { 
		  d_pyroMod.ser.d_partMaxDrop = partMaxDrop;
		  fireChangeEvent();
		}

		public String getReaction() { return d_pyroMod.ser.d_reaction; }

		public void setReaction(String reaction){ 
		  d_pyroMod.ser.d_reaction = reaction;
		  fireChangeEvent();
		}

		/**
		 * Unboxes the stored Boolean, which therefore must not be null; setAutoMFAdjust and
		 * setGPFSuppress always store a non-null wrapper.
		 */
		public boolean getAutoMFAdjust() { return d_pyroMod.ser.d_useAutoMixtureFractionAdjust; }

		public void setAutoMFAdjust(boolean use) {
		  d_pyroMod.ser.d_useAutoMixtureFractionAdjust = new Boolean(use);
		  fireChangeEvent();
		}

		public boolean getGPFSuppress() { return d_pyroMod.ser.d_useGasPhaseFireSuppression; }

		public void setGPFSuppress(boolean use) { 
		  d_pyroMod.ser.d_useGasPhaseFireSuppression = new Boolean(use);
		  fireChangeEvent();
		}
		
		public int getSimulationType(){ return d_pyroMod.ser.d_simulationType; }
		public void setSimulationType(int simType){
		  d_pyroMod.ser.d_simulationType = simType;
		  fireChangeEvent();
		}
		
    public double getSmag() { return d_pyroMod.ser.d_smag; }

    public void setSmag(double smag) { 
      d_pyroMod.ser.d_smag = smag;
      fireChangeEvent();
    }

    public double getSchmidt() { return d_pyroMod.ser.d_schmidt; }

    public void setSchmidt(double schmidt) { 
      d_pyroMod.ser.d_schmidt = schmidt;
      fireChangeEvent();
    }

    public double getPrandtl() { return d_pyroMod.ser.d_prandtl; }

    public void setPrandtl(double prandtl) { 
      d_pyroMod.ser.d_prandtl = prandtl;
      fireChangeEvent();
    }
    
    public boolean getIsothermal() { return d_pyroMod.ser.d_isothermal;}
    public void setIsothermal(boolean isothermal){
      d_pyroMod.ser.d_isothermal = isothermal;
      fireChangeEvent();
    }
    
    public boolean getIncompressible() { return d_pyroMod.ser.d_incompressible;}
    public void setIncompressible(boolean incompressible){
      d_pyroMod.ser.d_incompressible = incompressible;
      fireChangeEvent();
    }

    public boolean getRadSolverOff() { return d_pyroMod.ser.d_radSolverOff;}
    public void setRadSolverOff(boolean radSolver){
      d_pyroMod.ser.d_radSolverOff = radSolver;
      fireChangeEvent();
    }

    /**
     * Returns the live radiation record from `ser` without firing any event.
     */
    public RadiRecord getRadiParams() { return d_pyroMod.ser.d_radi; }
    
    public boolean getSmokeOff() { return d_pyroMod.ser.d_smokeOff;}
    public void setSmokeOff(boolean smokeOff){
      d_pyroMod.ser.d_smokeOff = smokeOff;
      fireChangeEvent();
    }

    public int getBaroclinic() { return d_pyroMod.ser.d_baroclinic;}
    public void setBaroclinic(int baroclinic){
      d_pyroMod.ser.d_baroclinic = baroclinic;
      fireChangeEvent();
    }
		
    public UnitPoint3D getGvec() { return d_pyroMod.ser.d_gvec; }
    public void setGvec(UnitPoint3D gvec){
      d_pyroMod.ser.d_gvec = gvec;
      fireChangeEvent();
    }

    public void setRenderFile(String filename) { 
      d_pyroMod.ser.d_renderFile = filename;
      fireChangeEvent();
    }
    public String getRenderFile() { return d_pyroMod.ser.d_renderFile; }

    public String getFDSType() { return "MISC"; }

		/**
		 * Builds one MISC record from the current fields. It writes a key only when the value is
		 * set and differs from its default, and adds the record only if at least one key was
		 * written.
		 */
		public void getInputRecords(Collection<FDSInputRecord> recs){
			FDSInputRecord misc = new FDSInputRecord();
			misc.setType("MISC");
			FdsSISystem us = FdsSISystem.getInstance();
			int simType = getSimulationType();
			// Any simulation type other than LES writes DNS=true, and the baroclinic flag is then
			// not considered.
			if(simType != FDSInputRecord.SIMTYPE_LES) misc.setValue("DNS", Boolean.TRUE);
			else {
				int baroclinic = getBaroclinic();
				//Write the baroclinic torque if the true value is found
				if(baroclinic == FDSInputRecord.BAROCLINIC_RESTORE) misc.setValue("BAROCLINIC", Boolean.TRUE);
			}
			boolean restart = getRestart();
			// Restart is written only when true.
			if(restart) misc.setValue("RESTART", new Boolean(restart));
			String reaction = getReaction();
			if(reaction != null) misc.setValue("REACTION", reaction);
			
			// These flags default to true in resetModel, so they are written only when switched
			// off.
			Boolean autoMFAdjust = new Boolean(getAutoMFAdjust());
			if(!autoMFAdjust) misc.setValue("AUTOMATIC_Z", autoMFAdjust);
			Boolean gpfSuppress = new Boolean(getGPFSuppress());
			if(!gpfSuppress) misc.setValue("SUPPRESSION", gpfSuppress);
			
			UnitDouble dtcore = getDtcore();
			// Each unit value is converted to the unit the FDS unit system uses for that field
			// before it is stored as a Double.
			if(dtcore != null) misc.setValue("DTCORE", new Double(dtcore.getValue(us.getTimeUnit())));

			UnitDouble charVel = getCharVel();
			if(charVel != null) misc.setValue("CHARACTERISTIC_VELOCITY", new Double(charVel.getValue(us.getVelocityUnit())));

			UnitDouble gaugeTemp = getGaugeTemp();
			if(gaugeTemp != null) misc.setValue("GAUGE_TEMPERATURE", new Double(gaugeTemp.getValue(us.getTempUnit())));			
			
			UnitDouble atmTempLapse = getAtmTempLapse();
			if(atmTempLapse != null && !atmTempLapse.equals(FDSInputRecord.DEF_DT0DZ)) 
				misc.setValue("DT0DZ", new Double(atmTempLapse.getValue(us.getAtmGradUnit())));
			UnitDouble ambTemp = getAmbientTemp();
			if(ambTemp != null && !ambTemp.equals(FDSInputRecord.DEF_AMBIENT_TEMP))				
				misc.setValue("TMPA", new Double(ambTemp.getValue(us.getTempUnit())));
			UnitDouble ambPress = getAmbientPressure();
			if(ambPress != null && !ambPress.equals(FDSInputRecord.DEF_AMBIENT_PRESSURE))
				misc.setValue("PINF", new Double(ambPress.getValue(us.getAmbientPressureUnit())));
			UnitDouble outTemp = getOutsideTemp();
			if(outTemp != null && !outTemp.equals(FDSInputRecord.DEF_OUTSIDE_TEMP)) 
				misc.setValue("TMPO", new Double(outTemp.getValue(us.getTempUnit())));			
			UnitPoint3D initVel = getInitVel();
			if(initVel != null) {
				// Each velocity component is compared with the default separately, so a vector
				// that differs only in z writes just W0.
				if(!initVel.xu().equals(FDSInputRecord.DEF_INIT_VEL.xu())) 
						misc.setValue("U0", new Double(initVel.x(us.getVelocityUnit())));	
				if(!initVel.yu().equals(FDSInputRecord.DEF_INIT_VEL.yu())) 
				  misc.setValue("V0", new Double(initVel.y(us.getVelocityUnit())));
				if(!initVel.zu().equals(FDSInputRecord.DEF_INIT_VEL.zu())) 
					misc.setValue("W0", new Double(initVel.z(us.getVelocityUnit())));			
			}						
			
			//frames and times
			int numFrames = getNumFrames();
			if(numFrames != FDSInputRecord.DEF_NUM_FRAMES) misc.setValue("NFRAMES", new Integer(numFrames));
			
			//sprinklers
			boolean porousFloor = getPorousFloor();
			if(!porousFloor) misc.setValue("POROUS_FLOOR", new Boolean(porousFloor));
						
			UnitDouble sprkDtspar = getSprkDtspar();
			if(sprkDtspar != null && !sprkDtspar.equals(FDSInputRecord.DEF_DTSPAR))
				misc.setValue("DTSPAR",new Double(sprkDtspar.getValue(us.getTimeUnit())));
			//particles
			UnitDouble partDtpar = getPartDtpar();
			if(partDtpar != null && !partDtpar.equals(FDSInputRecord.DEF_DTPAR)) 
				misc.setValue("DTPAR", new Double(partDtpar.getValue(us.getTimeUnit())));			
			UnitDouble partDtsam = getPartDtsam();
			// A zero or negative sampling interval is left out.
			if(partDtsam != null && partDtsam.getValue(us.getTimeUnit()) > 0)
				misc.setValue("DTSAM_PART", new Double(partDtsam.getValue(us.getTimeUnit())));			
			UnitDouble partNpps = getPartNpps();
			if(partNpps != null && !partNpps.equals(FDSInputRecord.DEF_NPPS)) 
				misc.setValue("NPPS", new Double(partNpps.getValue(us.getTimeUnit())));
			
		    int partMaxDrop = getPartMaxDrop();
		    // Both 0 and the default count mean "leave it out".
		    if(partMaxDrop != 0 && partMaxDrop != FDSInputRecord.DEF_MAXIMUM_DROPLETS) misc.setValue("MAXIMUM_DROPLETS", new Integer(partMaxDrop));
		
		    
		    boolean isothermal = getIsothermal();
		    if(isothermal) misc.setValue("ISOTHERMAL", new Boolean(isothermal));
		    
		    boolean incompressible = getIncompressible();
		    if(incompressible) misc.setValue("INCOMPRESSIBLE", new Boolean(incompressible));
		    
		    // The record stores "solver off", while the written key is "RADIATION", so true here
		    // writes RADIATION=false.
		    boolean useRadiation = !getRadSolverOff();
		    if(!useRadiation) misc.setValue("RADIATION", new Boolean(useRadiation));
		    
		    double smag = getSmag();
		    // 0.2 is the default set in resetModel, so the default writes nothing.
		    if(smag != 0.2) misc.setValue("CSMAG", new Double(smag));		    
		    
		    // SC and PR are considered only for simulation type 0, the value resetModel sets.
		    if(simType == 0) {
		    	double schmidt = getSchmidt();
		    	if(schmidt != 0.5) misc.setValue("SC", new Double(schmidt));
		    	double prandtl = getPrandtl();
		    	if(prandtl != 0.5) misc.setValue("PR", new Double(prandtl));
		    }
		    
		    boolean smokeOff = getSmokeOff();
		    // The stored flag means "smoke off", so SMOKE3D is written as false when it is set.
		    if(smokeOff) misc.setValue("SMOKE3D", new Boolean(!smokeOff));
		    
		    UnitPoint3D gvec = getGvec();
		    // Written as a three-element list of x, y and z in the acceleration unit, and only
		    // when it differs from the default vector.
		    if(gvec != null && !gvec.equals(FDSInputRecord.DEF_GVEC)){
		      Vector xyz = new Vector(3);
		      xyz.add(new Double(gvec.x(us.getAccelUnit())));	
		      xyz.add(new Double(gvec.y(us.getAccelUnit())));	
		      xyz.add(new Double(gvec.z(us.getAccelUnit())));	
		      misc.setValue("GVEC", xyz);
		    }
		    
		    String renderFile = getRenderFile();
		    if(renderFile != null) misc.setValue("RENDER_FILE", renderFile);
		    
			if(misc.getKeys().length>0) recs.add(misc);
		}

		/**
		 * A record not yet attached to a domain updates `ser` silently; resumeWithEvent uses the
		 * same check.
		 */
		private void fireChangeEvent(){
		  if(belongsToADomain())
		    fireDomainEvent(new PyroDomainEvent(this, MiscRecord.class, PyroDomainEvent.OBJECT_CHANGED));
		}
		
		private void resumeWithEvent(){
		  if(belongsToADomain())
		    resumeUpdates(new PyroDomainEvent(this, MiscRecord.class, PyroDomainEvent.OBJECT_CHANGED));
		}
		
		public String getTypeDescription() {return "Miscellaneous Record";}
		
		/**
		 * Adds the active reaction only when the requested type accepts Reaction; an unknown or
		 * null name adds nothing.
		 */
		public void getObjectsDependedOn(Set<IDependedOn> dependencies, Class<IDependedOn> type){
      if(type.isAssignableFrom(Reaction.class)){
        String reac = getReaction();
        if(reac != null){
          Reaction r = d_pyroMod.getReactions().get(reac);
          if(r != null) dependencies.add(r);
        }
      }
    } 
    
    /**
     * The match is by reaction name, since the record stores only that name.
     */
    public boolean dependsOnObject(IDependedOn depOn){
      if(depOn instanceof Reaction){
        Reaction depOnReac = (Reaction)depOn;
        String reac = getReaction();
        if(reac != null && reac.equals(depOnReac.getName())) return true;
      }
      return false;
    }
    
    
    /**
     * Undoable change of the reaction name. Both names are fixed when the task is made, so undo
     * restores the value from creation time, not from run time.
     */
    private static class ReplaceReactionTask implements Task{
      private final MiscRecord d_owner;
      private final String d_obj;
      private final String d_replacement;
      
    
      public ReplaceReactionTask(MiscRecord owner, String obj, String repl){
        d_owner = owner;
        d_obj = obj;
        d_replacement = repl;
      }
      
      public boolean canUndo(){ return true;}
      public int getEst(){ return 0; }
      
      public void undo(){ d_owner.setReaction(d_obj); }
      public void run(){ d_owner.setReaction(d_replacement); }  
    }
    
    public Task taskSetReaction(String replacement){ return new ReplaceReactionTask(this, getReaction(), replacement);  }
      
    
    /**
     * A null replacement clears the reaction name, which then drops REACTION from the written
     * record.
     */
    public Task taskUpdateAfterDependedOnReplaced(IDependedOn old, IDependedOn replacement){
      assert(old instanceof Reaction);
      Reaction replR = (Reaction)replacement;
      return taskUpdateBeforeDependedOnRenamed(old, replR != null ? replR.getName() : null);   
    }
  
    /**
     * A rename is handled as setting the new name; the assertion expects the current name to match
     * the reaction being renamed.
     */
    public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID){
      assert(dep instanceof Reaction);
      Reaction depOnReac = (Reaction)dep;
      assert(dep != null ? getReaction().equals(depOnReac.getName()) : depOnReac == null);
      return taskSetReaction(newID);   
    }
    
    /**
     * A change inside a reaction leaves the stored name valid, so no follow-up task is returned.
     */
    public Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info){
      return null;
    }

}
	
	/**
	 * A view over the TIME fields of the owner's `ser`, following the same pattern as MiscRecord.
	 * Unlike MiscRecord, its setters fire events without checking whether the record belongs to a
	 * domain.
	 */
	public static class TimeRecord extends ADomainObject<PyroMod> implements IFDSRenderable, IPyroObject {
		private PyroMod d_pyroMod;
		private static final Hashtable<String /* variable name */, ValueRange> d_ranges; 
		static{
			FdsSISystem si = FdsSISystem.getInstance();
			d_ranges = new Hashtable<String, ValueRange>(2);
			d_ranges.put("TWFIN", UnitDoubleValueRange.createCheckedMin(0.0, si.getTimeUnit(), true));
			d_ranges.put("DT", UnitDoubleValueRange.createCheckedMin(0.0, si.getTimeUnit(), false));
		}
		
		public static ValueRange getValueRange(String field){ return d_ranges.get(field); }
		
		public TimeRecord(PyroMod mediator) {d_pyroMod = mediator;}
		
		public boolean equals(Object o) {
			if(!(o instanceof TimeRecord)) return false;
			TimeRecord t = (TimeRecord) o;
			boolean equal = (getSimulationStopTime() == null ? t.getSimulationStopTime() == null : 
			 			    getSimulationStopTime().equals(t.getSimulationStopTime())) &&
			 			(getInitialTimeStep() == null ? t.getInitialTimeStep() == null :
			                                       getInitialTimeStep().equals(t.getInitialTimeStep())) &&
                        getSyncFlag() == t.getSyncFlag();
			return equal;
		}

    public Object clone() { assert(false); return null; }

    /**
     * Copies the other record's values inside one paused block, cloning unit values, and ends with
     * a single OBJECT_CHANGED event.
     */
    public void imprint(TimeRecord tr) { 
      pauseUpdates(false);
      setInitialTimeStep(tr.getInitialTimeStep() != null ? (UnitDouble)tr.getInitialTimeStep().clone() : null);
      setSimulationStopTime(tr.getSimulationStopTime() != null ? (UnitDouble)tr.getSimulationStopTime().clone() : null);
      setSyncFlag(tr.getSyncFlag());
      resumeUpdates(new PyroDomainEvent(this, TimeRecord.class, PyroDomainEvent.OBJECT_CHANGED));  
    }
    
		public boolean getSyncFlag() { return d_pyroMod.ser.d_synchronized; }

		public void setSyncFlag(boolean sync){ 
		    d_pyroMod.ser.d_synchronized = sync; 
		    fireChangedEvt();
		}

		public UnitDouble getSimulationStopTime() { return d_pyroMod.ser.d_simulationEndTime; } // valid time unit

		public void setSimulationStopTime(UnitDouble stopTime) { 
		    d_pyroMod.ser.d_simulationEndTime = stopTime;
			fireChangedEvt();
		} // valid time unit

		public UnitDouble getInitialTimeStep() { return d_pyroMod.ser.d_initialTimeStep; } // valid time unit

		public void setInitialTimeStep(UnitDouble timeStep) { 
		    d_pyroMod.ser.d_initialTimeStep = timeStep;
			fireChangedEvt();
		} // valid time unit
		
		private void fireChangedEvt() {
		  fireDomainEvent(new PyroDomainEvent(this, TimeRecord.class, PyroDomainEvent.OBJECT_CHANGED));	    
		}
		
    public String getFDSType() { return "TIME"; }

		/**
		 * TWFIN is omitted when null or equal to the default, DT is written whenever set, and
		 * SYNCHRONIZE is written only when true. No record is added if none of them applies.
		 */
		public void getInputRecords(Collection<FDSInputRecord> recs){
			FDSInputRecord time = new FDSInputRecord();
			time.setType("TIME");
			FdsSISystem us = FdsSISystem.getInstance();
			UnitDouble stopTime = getSimulationStopTime();
			if(stopTime != null && !stopTime.equals(FDSInputRecord.DEF_TWFIN)) time.setValue("TWFIN", new Double(stopTime.getValue(us.getTimeUnit())));
			UnitDouble timeStep = getInitialTimeStep();
			if(timeStep != null) time.setValue("DT", new Double(timeStep.getValue(us.getTimeUnit())));
			if(getSyncFlag()) time.setValue("SYNCHRONIZE", Boolean.TRUE);
			if(time.getKeys().length>0) recs.add(time);

		}
		
		public String getTypeDescription() {return "Time Record";}
	}

	/**
	 * The lock is the current `ser`, so after setSerialized a caller locking through this method
	 * gets a different object than before.
	 */
	public Object getLockObj(){ return ser; }
	
}
