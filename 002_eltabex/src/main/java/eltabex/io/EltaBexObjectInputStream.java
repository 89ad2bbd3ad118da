/*
 * Reads a saved model and upgrades it from any supported older layout to the current in-memory
 * form. The constructor consumes a header (a fixed-width format code and, from version 30 on, a
 * TEcI version int and a revision string), and the version parsed there drives every later step.
 * During deserialization, resolveClass redirects renamed class names to legacy classes, and
 * resolveObject converts objects or records them as they arrive. readModel then runs post-read
 * migrations on the resulting Serialized in a fixed order. Several pre-version collections are
 * created in readModel before readObject because resolveObject fills them during the read;
 * warnings gathered along the way are exposed through getWarnings.
 */
package eltabex.io;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.Serialized;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ADblCompareOp;
import eltabex.domain.controls.ALogicOp;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DblLessThanOp;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.managers.APyroUniqueMap;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.measure.ObjectMsr;
import eltabex.domain.measure.StaticMsr;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.Particle;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.zones.LeakMgr;
import eltabex.domain.zones.ZoneMgr;
import eltabex.legacy.v22.domain.measure.ObjectMeasurement;
import eltabex.legacy.v26.domain.output.AMeasurementStat;
import eltabex.legacy.v26.domain.output.GasMeasurementStat;
import eltabex.legacy.v26.domain.output.SolidMeasurementStat;
import eltabex.legacy.v30.domain.output.AMsrStat;
import eltabex.legacy.v31.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy.v31.domain.geom.AARectangle;
import eltabex.legacy.v31.domain.geom.AAlignedFDSObject;
import eltabex.legacy.v31.domain.geom.AUnalignedFDSObject;
import eltabex.legacy.v31.domain.geom.AbstractFDSObject;
import eltabex.legacy.v31.domain.geom.AbstractFace;
import eltabex.legacy.v31.domain.geom.AlignedBlock;
import eltabex.legacy.v31.domain.geom.AlignedHole;
import eltabex.legacy.v31.domain.geom.FDSComposite;
import eltabex.legacy.v31.domain.geom.FDSConvexPoly;
import eltabex.legacy.v31.domain.geom.Hole;
import eltabex.legacy.v31.domain.geom.IFace;
import eltabex.legacy.v31.domain.geom.PartCloud;
import eltabex.legacy.v31.domain.geom.Slab;
import eltabex.legacy.v31.domain.geom.Wall;
import eltabex.legacy.v31.domain.texture.BufferModelImage;
import eltabex.legacy.v31.domain.texture.FileModelImage;
import eltabex.legacy.v31.domain.texture.ModelImage;
import eltabex.legacy.v31.geom.Polygon;
import eltabex.legacy.v31.geom.Quad;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.TeciIO;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.BlockGeom;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.NGon;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.WallGeom;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Global;
import melvotra.util.IdentityHashSet;
import melvotra.util.Lists;
import melvotra.util.Pair;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Callers construct the stream, which reads the header at once, may check canOpenVersion and
 * isNewer, then call readModel and read getWarnings. Deserialization state (version, TEcI handler,
 * sharing caches, migration bookkeeping) lives in instance fields, so each instance serves one
 * file.
 */
public class EltaBexObjectInputStream extends ObjectInputStream
{
	/** The current latest version of the model. */
	public static final int CURR_VERSION = 33;
	/** The current latest version of TEcI data. */
	public static final int TECI_VERSION = 3;
	/** The format code using the {@link EltaBexObjectInputStream#CURR_VERSION}. */
	public static final byte[] FORMAT_CODE = String.format("PSM%04d",CURR_VERSION).getBytes();

	/**
	 * Runs once at class load, after FORMAT_CODE is built; the constructor relies on this length
	 * to know how many header bytes to consume.
	 */
	static
	{
		// With CURR_VERSION 33 the code is "PSM" plus the four-digit version, "PSM0033", which is
		// exactly 7 bytes.
		assert FORMAT_CODE.length <= 7 : "FORMAT_CODE has length > 7";
	}

	/**
	 * Constructs a new EltaBexObjectInputStream with the given input stream.  This
	 * constructor reads the format code to determine the version of the model file.
	 * @param in The input stream to read from.
	 * @throws IOException The stream could not be read.
	 */
	public EltaBexObjectInputStream(InputStream in)throws IOException{
		// The superclass constructor reads the object-stream header, so the format code that
		// follows is read as block data.
		super(in);
		// Read the format code
		byte[] formatCode = new byte[FORMAT_CODE.length];
		// Reads as many bytes as the current format code holds (7), for files of every version;
		// older files are expected to use the same fixed width.
		read(formatCode);
		String versionString = new String(formatCode);
		// The first three bytes are the "PSM" prefix, so parsing starts at index 3; "PSM0028"
		// gives 28. A non-numeric header makes parseInt throw NumberFormatException out of the
		// constructor.
		d_version = Integer.parseInt(versionString.substring(3));

		// Files before version 30 have no TEcI version or revision after the format code, so TEcI
		// format 1 and an empty revision are assumed.
		if(d_version < 30)
		{
			d_teciio = new TeciIO(1);
			d_revision = "";
		}
		else
		{
			// Order matters here: the int TEcI version comes first, then the revision as a
			// serialized String.
			int teciver = readInt();
			d_teciio = new TeciIO(teciver);
			try
			{
				d_revision = (String)readObject();
			}
			catch(ClassNotFoundException e)
			{
				// A String class is always resolvable, so this branch is not expected; the
				// revision falls back to empty.
				assert false;
				d_revision = "";
			}
		}

		// Turned on only after the header is read, so the revision string skips resolveObject
		// while every object in the model body passes through it; without this call none of the
		// conversions in resolveObject would run.
		enableResolveObject(true);
	}

	/**
	 * Returns the version of the stream.
	 * @return The version of the stream.
	 */
	public int getVersion(){
		return d_version;
	}

	/**
	 * Returns {@code true} if this stream can be opened by EltaBex, returns
	 * {@code false} if version was too old.  Version 21 is the oldest
	 * version.
	 * @return {@code true} if this stream can be opened by EltaBex.
	 */
	public boolean canOpenVersion(){
		// 21 is the lowest version the migrations in readModel handle; readModel also throws for
		// anything lower.
		if(d_version < 21){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Returns {@code true} if this stream is for a model _more_ recent than the
	 * current EltaBex version.
	 * @return {@code true} if this stream is for a model more current that the
	 * current EltaBex version.
	 */
	public boolean isNewer(){
		// Only versions above CURR_VERSION (33) count as newer; equal versions return false.
		if(d_version > CURR_VERSION){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns the revision of the current model.
	 * @return The revision.
	 */
	public String getRevision(){
		return d_revision;
	}

	/**
	 * Returns the root Serialized after every migration that applies to d_version. Blocks run in a
	 * set order because later steps read state produced by earlier ones, both from resolveObject
	 * during readObject and from the preceding blocks.
	 */
	@SuppressWarnings("deprecation")
	public Serialized readModel()throws IOException, ClassNotFoundException
	{
		System.out.println("loading model (v "+d_version+")");
		if(d_version < 21)
		{
			throw new IOException('['+getClass().getName()+"] Unsupported model version.");
		}

		// The description map must exist before readObject, because resolveObject looks old
		// measurements up in it while they are being deserialized.
		if(d_version < 23)
		{
			constructPre23MsrMap();
		}

		// These lists are filled by resolveObject during readObject and consumed by
		// fixPre26SourceSinkRefs below.
		if(d_version < 26)
		{
			d_pre26SignalSources = new ArrayList<ISignalSource>();
			d_pre26SignalSinks = new ArrayList<ISignalSink>();
		}

		// Both sets use identity, so later lookups match the exact instances resolveObject saw,
		// not merely equal ones.
		if(d_version < 32)
		{
			// Collected while reading so that affected materials can be reported
			d_pre32RefSpecs = new IdentityHashSet<SolidReaction.Rate.RefSpec>();
			// Liquid reactions that were read without a heat of vaporization
			d_pre32InvalidReacs = new IdentityHashSet<LiquidReaction>();
		}

		// Deserialization happens here; resolveClass and resolveObject are called for every class
		// and object in the graph.
		Serialized ser = (Serialized)readObject();

		if(ser.controls == null)
		{
			ser.controls = new ControlMgr();
		}
		// For versions before 29, the stored manager is discarded whether or not it was null;
		// createPre29Controls further down builds the replacement from the obstructions and
		// nozzles.
		if(d_version < 29)
		{
			// Control logic before version 29 is rebuilt below
			ser.controls = new ControlMgr();
		}

		// Versions before 31 stored no zone or evacuation data, so every such manager starts
		// empty, and the misc parameters get their evacuation properties from the surface manager.
		if(d_version < 31)
		{
			ser.zones = new ZoneMgr();
			ser.zoneLeaks = new LeakMgr();
			ser.perss = new PersList();
			ser.exits = new ExitList();
			ser.evacs = new EvacList();
			ser.entrs = new EntrList();
			ser.evhos = new EvhoList();
			ser.corrs = new CorrList();
			ser.evsss = new EvssList();
			ser.doors = new DoorList();

			ser.simParams.getMisc().initEvacProps(ser.surfmgr);
		}

		if(ser.msrStats == null){
			ser.msrStats = new StatisticMgr();
		}

		// The branches are exclusive: versions 21 to 21 take the pre-22 path, exactly 22 takes the
		// v22 path, and 23 or later skip both.
		if(d_version < 22){
			handlePre22Update(ser);
		}else if(d_version == 22){
			handleV22Update(ser);
		}

		// updatePre25ISOF rewrites the contour units in place and returns true only when a
		// mass-flux isosurface was among those rewritten, which is the only case that adds a
		// warning.
		if(d_version < 25){
			boolean warn = updatePre25ISOF(ser.isosurfaces);
			if(warn){
				d_warnings.addWarning( new Warning(
					Intl.__("Mass flux isosurface for extra species detected.\nThis value was stored with an incorrect unit type."),
					Intl.__("Value has been converted to the correct unit type.  Please verify.")));
			}
		}

		// Restores the pin back-references to the sources and sinks collected by resolveObject.
		if(d_version < 26){
			fixPre26SourceSinkRefs();
		}

		// The list is created only when fixPre27UniqueMap finds out-of-sync objects, so it is
		// non-null only when non-empty; the resulting message goes to standard error, not to
		// d_warnings.
		if(d_pre27InvalidNamedObjs != null){
			String badObjs = "";
			assert(!d_pre27InvalidNamedObjs.isEmpty());
			for(int m = 0; m < d_pre27InvalidNamedObjs.size(); m++){
				badObjs += "        "+d_pre27InvalidNamedObjs.get(m).getName()+'\n';
			}
			String msg = Intl.__("Objects Out of Sync");
			msg = String.format(Intl.__("EltaBex detected that the following objects were out of sync with%ntheir internal managers and were fixed:\n%s"),
				badObjs);
			System.err.println(msg);
		}

		// Deprecated quantities are removed before the file-output settings are converted, so the
		// conversion no longer sees the removed measurement.
		if(d_version < 28)
		{
			removeV28DeprecatedQuantities(ser);

			ser.simParams.getFileOutput().convertPre28SpecToQuantity(ser.measurements);
		}

		// fixPre29LowerTemp has to run before createPre29Controls, because the latter disconnects
		// every obstruction and nozzle input that the former walks.
		if(d_version < 29)
		{
			// Adjust the input units of controls fed by a layer lower temperature
			fixPre29LowerTemp(ser);

			ser.controls = createPre29Controls(ser);
		}

		// Relies on the two sets filled by resolveObject during readObject; nothing here changes
		// the materials, it only adds warnings.
		if(d_version < 32)
		{
			warnPre32Mats(ser);
		}

		// Runs for every version: surface references are pointed at the manager's own instances,
		// then deprecated measurements are dropped before the object measurements are registered.
		fixSurfRefs(ser);

		// Get rid of deprecated quantities
		ser.measurements.removeDeprecated();

		// Add in all the object measurements
		addObjectMsrs(ser);

		return ser;
	}

	/**
	 * The report is complete only after readModel has returned, since most warnings are added
	 * during its migration steps.
	 */
	public WarningReport<Warning> getWarnings(){
		return d_warnings;
	}

	/**
	 * Registers in ser.measurements the measurements owned by each extra species, particle and
	 * material; each task is created and run at once.
	 */
	private void addObjectMsrs(Serialized ser){
		for(ExSpec spec : ser.exSpecs){
			ser.measurements.taskAddAll(spec.getMeasurements()).run();
		}
		for(Particle part : ser.particles){
			ser.measurements.taskAddAll(part.getMeasurements()).run();
		}
		for(Material mat : ser.matmgr){
			ser.measurements.taskAddAll(mat.getMeasurements()).run();
		}
	}

	/**
	 * v1 is the output pin a sink currently reads from and v2 is that sink's input pin;
	 * unwrapPre29Device disconnects v2 from v1 and connects it to a timer or alarm pin.
	 */
	@SuppressWarnings("serial")
	private static class PinReplacement extends Pair<IOutPin,IInPin>{
		public PinReplacement(IOutPin outPin, IInPin inPin){
			super(outPin,inPin);
		}
	}

	/**
	 * One wrapper per measuring device: alarmMaps has one slot per device measurement index, and
	 * each slot groups replacements by alarm info, so sinks with equal alarm settings on the same
	 * quantity end up sharing one alarm pin.
	 */
	@SuppressWarnings("unchecked")
	private static class Pre29DevcWrapper{
		private final IMeasurer devc;
		private final Map<AlarmInfo,List<PinReplacement>>[] alarmMaps;

		public Pre29DevcWrapper(IMeasurer devc){
			this.devc = devc;
			// Java cannot create an array of a generic type, so a raw Map array is allocated and
			// each slot is filled with its own HashMap; this is why the class suppresses unchecked
			// warnings.
			alarmMaps = new Map[devc.getNumMeasurements()];
			for(int m = 0; m < devc.getNumMeasurements(); m++){
				alarmMaps[m] = new HashMap<AlarmInfo,List<PinReplacement>>();
			}
		}
	}

	// Walks the control inputs of all obstructions and nozzles
	private void fixPre29LowerTemp(Serialized ser)
	{
		// Each obstruction and each nozzle is a root; the pin overload follows connections
		// upstream from its input.
		for(FDSObject obj : ser.obstructions)
		{
			fixPre29LowerTemp(obj.getInputPin());
		}
		for(Nozzle nozzle : ser.devices.toCollection(Nozzle.class))
		{
			fixPre29LowerTemp(nozzle.getInputPin());
		}
	}

	// Controls whose single input is a layer lower temperature and whose trip
	//  value has a length unit get their input units changed to that unit system
	private void fixPre29LowerTemp(IInPin inPin)
	{
		// The unit of a compare threshold or first trip value decides which unit system the
		// control's input is switched to; only an exact match with the SI or English length unit
		// changes anything.
		Unit siLen = SIUS.getInstance().getLengthUnit();
		Unit engLen = EnglishUS.getInstance().getLengthUnit();

		for(IOutPin outPin : inPin.getConnections())
		{
			boolean inputIsLowerTemp = false;
			// Set only when the upstream control has exactly one input connection and that
			// connection is the lower-temperature pin of a LayerMeasurer, compared by identity.
			if(outPin.getAttachedSource() instanceof ISignalSink)
			{
				ISignalSink op = (ISignalSink)outPin.getAttachedSource();
				if(op.getInputPin().getConnections().size() == 1)
				{
					ISignalSource src = 
						op.getInputPin().getConnectedSources().iterator().next();
					if(src instanceof LayerMeasurer &&
						((LayerMeasurer)src).getLowerTempInfo().getPin() == op.getInputPin().getConnections().iterator().next())
					{
						inputIsLowerTemp = true;
					}
				}
			}

			// Example: a less-than op reading a layer measurer's lower-temperature pin with N in
			// metres gets SI input units; N in feet gets English ones; any other unit leaves the
			// pin alone.
			if(outPin.getAttachedSource() instanceof ADblCompareOp && inputIsLowerTemp)
			{
				ADblCompareOp op = (ADblCompareOp)outPin.getAttachedSource();
				IDoubleInPin dblInPin = (IDoubleInPin)op.getInputPin();
				if(op.getN().getUnit().equals(siLen))
				{
					dblInPin.changeInputUnits(SIUS.getInstance());
				}
				else if(op.getN().getUnit().equals(engLen))
				{
					dblInPin.changeInputUnits(EnglishUS.getInstance());
				}
			}
			else if(outPin.getAttachedSource() instanceof CustomCtrl && inputIsLowerTemp)
			{
				CustomCtrl custom = (CustomCtrl)outPin.getAttachedSource();
				// Custom controls with no trip values are skipped; when there are several, only
				// the first one's unit is tested.
				if(custom.getTripValues().size() >= 1)
				{
					IDoubleInPin dblInPin = (IDoubleInPin)custom.getInputPin();
					Unit testUnit = custom.getTripValues().first().getUnit();
					if(testUnit.equals(siLen))
					{
						dblInPin.changeInputUnits(SIUS.getInstance());
					}
					else if(testUnit.equals(engLen))
					{
						dblInPin.changeInputUnits(EnglishUS.getInstance());
					}
				}
			}

			// Recurses into any upstream control's input, so chains such as NOT over compare over
			// layer measurer are reached at every depth.
			if(outPin.getAttachedSource() instanceof ISignalSink)
			{
				fixPre29LowerTemp(((ISignalSink)outPin.getAttachedSource()).getInputPin());
			}
		}
	}

	/**
	 * Turns the pre-29 wiring, where controls fed obstructions and nozzles directly, into a
	 * ControlMgr of bridge controls. Device alarms are extracted first, the sink inputs are then
	 * disconnected and grouped by source, simple AND/OR patterns are rewritten, and each source
	 * finally feeds its sinks through one bridge.
	 */
	private ControlMgr createPre29Controls(Serialized ser)
	{
		List<ISignalSink> sinks =
			new ArrayList<ISignalSink>(ser.obstructions.size() + ser.devices.size());
		// Every obstruction and every nozzle device is a sink whose input wiring is migrated.
		sinks.addAll(ser.obstructions.toCollection());
		sinks.addAll(ser.devices.toCollection(Nozzle.class));

		// Collect the measuring devices that feed a compare op or custom control
		Map<IDevice,Pre29DevcWrapper> devcWrappers = new IdentityHashMap<IDevice,Pre29DevcWrapper>();
		// Each sink starts a fresh upstream walk with no latch output.
		for(ISignalSink sink : sinks)
		{
			wrapPre29Devices(devcWrappers, sink.getInputPin(), null);
		}

		// Conversion and the AND/OR rewrite happen only when at least one compare op or custom
		// control reads a measuring device; otherwise sinks are only routed through bridges.
		boolean convert = false;
		if(!devcWrappers.isEmpty())
		{
			System.out.println("Converted control logic to the new control system.");
			convert = true;
		}

		if(convert)
		{
			// Unwrapping rewires sink inputs onto timer or alarm pins, so it has to happen before
			// disconnectControls records what each sink reads.
			for(Pre29DevcWrapper wrapper : devcWrappers.values())
			{
				unwrapPre29Device(ser, wrapper);
			}
		}

		// A LinkedHashMap keeps sources in the order sinks were visited, so bridges are created in
		// a stable order.
		Map<IOutPin,List<IInPin>> controls = new LinkedHashMap<IOutPin,List<IInPin>>();
		disconnectControls(sinks, controls);

		if(convert)
		{
			controls = convertPre29Controls(controls);
		}

		// Route each remaining control output through a bridge control
		ControlMgr mgr = new ControlMgr();
		// Each distinct source becomes one bridge: its input connects to the source and every sink
		// that read that source connects to the bridge output. Two nozzles fed by one device alarm
		// share a single bridge.
		for(Map.Entry<IOutPin,List<IInPin>> entry : controls.entrySet())
		{
			ControlBridge bridge = new ControlBridge(Intl.__("CTRL"));
			// The bridge is made unique in the manager before it is added, because all bridges
			// start with the same CTRL name.
			mgr.taskMakeUnique(bridge).run();
			bridge.getInputPin().connect(entry.getKey());
			IOutPin bridgeOut = bridge.getOutputPins().get(0);
			for(IInPin inPin : entry.getValue())
			{
				inPin.connect(bridgeOut);
			}
			mgr.taskAdd(bridge).run();
		}

		return mgr;
	}

	/**
	 * Walks upstream from inPin. A source that is a custom control with exactly one trip value, or
	 * a double compare op, becomes an AlarmInfo from its threshold and initial state; if that
	 * control reads exactly one measuring device output, the pin pair is recorded under the
	 * device, the measurement index and the alarm info, and the walk stops on that branch. Any
	 * other control is descended into.
	 */
	private static void wrapPre29Devices(Map<IDevice,Pre29DevcWrapper> map, IInPin inPin, IInPin prevLatchOutput)
	{
		for(IOutPin outPin : inPin.getConnections())
		{
			IControl ctrl = null;
			AlarmInfo ai = null;
			boolean latch = false;

			// Figure out if it's a compare op or custom control and set the alarm info
			if(outPin.getAttachedSource() instanceof CustomCtrl)
			{
				CustomCtrl customCtrl = (CustomCtrl)outPin.getAttachedSource();
				// Custom controls with zero or several trip values are not turned into alarms, but
				// they are still descended into further below.
				if(customCtrl.getTripValues().size() == 1)
				{
					ctrl = customCtrl;
					ai = new AlarmInfo(customCtrl.getTripValues().iterator().next(),TripFlags.toFlags(latch, customCtrl.getInitialState()));
				}	
			}
			else if(outPin.getAttachedSource() instanceof ADblCompareOp)
			{
				ADblCompareOp op = (ADblCompareOp)outPin.getAttachedSource();
				// A less-than comparison is recorded as initially on; every other compare op as
				// initially off.
				boolean initOn = op instanceof DblLessThanOp;
				ctrl = op;
				ai = new AlarmInfo(op.getN(),TripFlags.toFlags(latch, initOn));
			}

			// Make sure it is connected to a valid measurement
			IMeasurer devc = null;
			IOutPin devcPin = null;
			// The control must have exactly one input, and that input's source must be a measuring
			// device, for the alarm to be taken over by the device.
			if(ctrl != null && ai != null &&
					ctrl.getInputPin().getConnections().size() == 1)
			{
				devcPin = ctrl.getInputPin().getConnections().iterator().next();
				ISignalSource src = devcPin.getAttachedSource();
				if(src instanceof IMeasurer)
				{
					devc = (IMeasurer)src;
				}
			}
			if(devc != null && devcPin != null)
			{
				Pre29DevcWrapper wrapper = map.get(devc);
				if(wrapper == null)
				{
					wrapper = new Pre29DevcWrapper(devc);
					map.put(devc, wrapper);
				}

				// Finds which of the device's measurements produced devcPin by pin identity; the
				// pin is expected to belong to one of them.
				int quantix = -1;
				for(int m = 0; m < devc.getNumMeasurements(); m++)
				{
					if(devc.getMsrInfo(m).getPin() == devcPin)
					{
						quantix = m;
						break;
					}
				}
				assert quantix != -1;

				// Sinks whose controls have equal alarm info on the same quantity join one list
				// and later share a single alarm pin.
				List<PinReplacement> pins = wrapper.alarmMaps[quantix].get(ai);
				if(pins == null)
				{
					pins = new ArrayList<PinReplacement>();
					wrapper.alarmMaps[quantix].put(ai, pins);
				}

				IInPin inPinToReplace = latch ? prevLatchOutput : inPin;
				IOutPin outPinToReplace = latch ? 
					((LatchCtrl)inPin.getAttachedSink()).getOutputPins().get(0) :
					ctrl.getOutputPins().get(0);
				// The pair remembers which output the sink input currently reads, so
				// unwrapPre29Device can remove exactly that connection.
				pins.add(new PinReplacement(outPinToReplace,inPinToReplace));

				// No recursion...move to next output pin
				continue;
			}

			if(outPin.getAttachedSource() instanceof ISignalSink)
			{
				// When the upstream control is a latch, the pin that reads its output is passed
				// down to the next level.
				IInPin latchOutput = outPin.getAttachedSource() instanceof LatchCtrl ? inPin : null;
				wrapPre29Devices(map, ((ISignalSink)outPin.getAttachedSource()).getInputPin(), latchOutput);
			}
		}
	}

	// Replaces the collected control outputs with timers (for clocks) or with
	//  alarm pins of the device or of its clones
	@SuppressWarnings("unchecked")
	private static void unwrapPre29Device(Serialized ser, Pre29DevcWrapper wrapper)
	{
		// A Clock is handled by timers; any other device gets alarm pins, cloned when needed.
		try
		{
			// A clock has a single measurement; each distinct alarm info becomes a Timer with that
			// setpoint and initial state, and every sink in the group is moved from its old
			// control output onto the timer output.
			if(wrapper.devc instanceof Clock){
				assert(wrapper.alarmMaps.length == 1);

				for(Map.Entry<AlarmInfo,List<PinReplacement>> entry : wrapper.alarmMaps[0].entrySet()){
					AlarmInfo ai = entry.getKey();
					List<PinReplacement> repl = entry.getValue();

					Timer timer = new Timer(ai.setpoint,TripFlags.initiallyOn(ai.tripFlags));
					IOutPin timerout = timer.getOutputPins().get(0);

					for(PinReplacement pr : repl){
						pr.v2.disconnect(pr.v1);
						pr.v2.connect(timerout);
					}
				}
				return;
			}

			// The original device serves as clone 0; copies are appended only when a quantity
			// needs more distinct alarms than there are devices.
			List<IMeasurer> clones = new ArrayList<IMeasurer>();
			clones.add(wrapper.devc);

			// Alarms are assigned per quantity, restarting at clone 0 each time. Example: quantity
			// 0 with alarms A and B, quantity 1 with alarm C: A goes to the original, B to a new
			// clone 1, C to the original again, so a device gains as many copies as its largest
			// count of distinct alarms on one quantity, minus one.
			for(int n = 0; n < wrapper.alarmMaps.length; n++){
				int cloneix = 0;
				for(Map.Entry<AlarmInfo,List<PinReplacement>> entry : wrapper.alarmMaps[n].entrySet()){
					if(cloneix >= clones.size()){
						IMeasurer devc = (IMeasurer)wrapper.devc.clone();
						// Clear out the alarm info of the clone
						for(int m = 0; m < devc.getNumMeasurements(); m++){
							// All alarm info on the copy is cleared, so only alarms assigned in
							// this loop are set on it.
							devc.getMsrInfo(m).setAlarmInfo(null);
						}
						// Made unique before being added, since the copy starts with the
						// original's name.
						ser.devices.taskMakeUnique(devc).run();
						ser.devices.taskAdd(devc).run();
						clones.add(devc);
					}

					IMeasurer devc = clones.get(cloneix++);
					AlarmInfo ai = entry.getKey();
					List<PinReplacement> repl = entry.getValue();

					MeasureOutInfo minfo = devc.getMsrInfo(n);
					// The alarm info is set before the alarm pin is fetched, so the pin obtained
					// belongs to this alarm setting.
					minfo.setAlarmInfo(ai);
					IOutPin alarmPin = minfo.getAlarmPin();

					for(PinReplacement pr : repl){
						pr.v2.disconnect(pr.v1);
						pr.v2.connect(alarmPin);
					}
				}
			}
		}
		catch(Throwable thrown)
		{
			// Any throwable, checked ones included, leaves the method unchanged without being
			// declared.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Groups every sink input by the output pin it reads, then disconnects all of that sink's
	 * inputs. A sink with two sources appears in both lists; a source read by three sinks gets a
	 * list of three input pins.
	 */
	private static void disconnectControls(Collection<? extends ISignalSink> objs, Map<IOutPin,List<IInPin>> map){
		for(ISignalSink sink : objs){
			for(IOutPin outPin : sink.getInputPin().getConnections()){
				List<IInPin> inPins = map.get(outPin);
				if(inPins == null){
					inPins = new ArrayList<IInPin>(1);
					map.put(outPin,inPins);
				}
				inPins.add(sink.getInputPin());
			}
			// Disconnection happens after the sink's connections are collected, so the map still
			// holds the full wiring.
			sink.getInputPin().disconnectAll();
		}
	}

	/**
	 * Maps each source through convertPre29Control; when two sources convert to the same pin,
	 * their sink lists are merged into one entry.
	 */
	private Map<IOutPin,List<IInPin>> convertPre29Controls(Map<IOutPin,List<IInPin>> controls)
	{
		Map<IOutPin,List<IInPin>> result = new LinkedHashMap<IOutPin,List<IInPin>>(controls.size());

		for(Map.Entry<IOutPin,List<IInPin>> entry : controls.entrySet())
		{
			IOutPin newPin = convertPre29Control(entry.getKey());

			List<IInPin> list = result.get(newPin);
			if(list != null)
			{
				list.addAll(entry.getValue());
			}
			else
			{
				result.put(newPin, entry.getValue());
			}
		}

		return result;
	}

	/**
	 * Recognises an AND or OR with more than one input where each input is an optional NOT, then
	 * an optional time delay, then a latch, ending at a non-Timer device. When every input has the
	 * same shape, it rebuilds the chain as devices into one AND/OR, then a latch, then the delay
	 * if non-zero, then a NOT if the inputs were inverted, and returns the new output. Anything
	 * else returns the original pin.
	 */
	private IOutPin convertPre29Control(IOutPin pin)
	{
		if(!(pin.getAttachedSource() instanceof AndOp) &&
			!(pin.getAttachedSource() instanceof OrOp))
		{
			return pin;
		}

		// If the inputs were inverted, the operator is flipped below, following De Morgan: AND of
		// NOT inputs equals NOT of an OR.
		boolean and = (pin.getAttachedSource() instanceof AndOp);

		Set<? extends IOutPin> srcs = 
			((IControl)pin.getAttachedSource()).getInputPin().getConnections();
		// A single-input AND or OR is left unchanged.
		if(srcs.size() > 1)
		{
			List<IOutPin> deviceOutputs = new ArrayList<IOutPin>(srcs.size());
			int invertCount = 0, latchCount = 0, delayCount = 0;
			UnitDouble delay = null;
			for(IOutPin src : srcs)
			{
				// Each wrapper is peeled only when it has exactly one input, in the fixed order
				// NOT, delay, latch.
				if(src.getAttachedSource() instanceof NotOp &&
					((NotOp)src.getAttachedSource()).getInputPin().getConnections().size() == 1)
				{
					++invertCount;
					src = ((NotOp)src.getAttachedSource()).getInputPin().getConnections().iterator().next();
				}
				// Every delay must equal the first one seen; a different delay stops the peeling,
				// so that input no longer counts toward the uniform pattern.
				if(src.getAttachedSource() instanceof TimeDelayCtrl && 
					(delay == null || delay.equals(((TimeDelayCtrl)src.getAttachedSource()).getTimeDelay())) &&
					((TimeDelayCtrl)src.getAttachedSource()).getInputPin().getConnections().size() == 1)
				{
					++delayCount;
					TimeDelayCtrl delayCtrl = (TimeDelayCtrl)src.getAttachedSource();
					delay = delayCtrl.getTimeDelay();
					src = delayCtrl.getInputPin().getConnections().iterator().next();
				}
				if(src.getAttachedSource() instanceof LatchCtrl &&
					((LatchCtrl)src.getAttachedSource()).getInputPin().getConnections().size() == 1)
				{
					++latchCount;
					src = ((LatchCtrl)src.getAttachedSource()).getInputPin().getConnections().iterator().next();
				}
				// Timers count as devices elsewhere but are excluded here, so a latched timer
				// input prevents the rewrite.
				if(src.getAttachedSource() instanceof IDevice &&
					!(src.getAttachedSource() instanceof Timer))
				{
					deviceOutputs.add(src);
				}
			}

			// Example: three inputs, each latch over a device, with no NOT and no delay, gives
			// counts 3, 3, 0, 0 and is rebuilt; if two of three were inverted, invertCount 2 is
			// neither 0 nor 3 and the original pin is returned.
			if(latchCount == srcs.size() && deviceOutputs.size() == srcs.size() &&
				(invertCount == 0 || invertCount == srcs.size()) &&
				(delayCount == 0 || delayCount == srcs.size()))
			{
				if(invertCount > 0)
				{
					and = !and;
				}

				ALogicOp compareOp = and ? new AndOp() : new OrOp();
				for(IOutPin outPin : deviceOutputs)
				{
					compareOp.getInputPin().connect(outPin);
				}
				IOutPin result = compareOp.getOutputPins().get(0);

				LatchCtrl latchOp = new LatchCtrl();
				latchOp.getInputPin().connect(result);
				result = latchOp.getOutputPins().get(0);

				// delay is non-null whenever delayCount is positive; a zero delay adds no delay
				// control.
				if(delayCount > 0 && delay.getValueNoUnit() != 0.)
				{
					TimeDelayCtrl delayCtrl = new TimeDelayCtrl(delay);
					delayCtrl.getInputPin().connect(result);
					result = delayCtrl.getOutputPins().get(0);
				}

				if(invertCount > 0)
				{
					NotOp invert = new NotOp();
					invert.getInputPin().connect(result);
					result = invert.getOutputPins().get(0);
				}

				return result;
			}
		}

		return pin;
	}

	/**
	 * Adds one warning per material for two cases read from old files: solid reactions with a
	 * reference-rate spec, and liquid reactions that were given a heat of vaporization during the
	 * read. The materials themselves are left as read.
	 */
	private void warnPre32Mats(Serialized ser)
	{
		List<Material> affectedMats = new ArrayList<Material>();
		for(Material mat : ser.matmgr)
		{
			if(usesOldSpec(mat))
			{
				affectedMats.add(mat);
			}
		}
		if(!affectedMats.isEmpty()){
			String action = Intl.__("No action taken.  Please review the material.");
			for(Material mat : affectedMats){
				String msg = Intl.__("Material %s: reaction reference rates are no longer supported starting in FDS 5.4.0.");
				msg = String.format(msg, mat.getName());
				d_warnings.addWarning( new Warning(msg,action));
			}
		}

		affectedMats.clear();
		// Liquid materials whose reaction was read without a heat of vaporization
		for(Material mat : ser.matmgr)
		{
			if(mat.getPyrolysis() instanceof LiquidPyrolysis)
			{
				LiquidPyrolysis lp = (LiquidPyrolysis)mat.getPyrolysis();
				// Identity lookup works because resolveObject stored the replacement reaction it
				// returned, which is the very instance the pyrolysis now holds.
				if(d_pre32InvalidReacs.contains(lp.d_reaction))
				{
					affectedMats.add(mat);
				}
			}
		}

		if(!affectedMats.isEmpty())
		{
			// The action text shows the same zero value that resolveObject assigned to those
			// reactions.
			String action = String.format(Intl.__("Assigned a heat of vaporization of %s."),
				Global.format(SIUS.newud(0., 46)));
			for(Material mat : affectedMats)
			{
				String msg = Intl.__("Material %s: liquid materials must specify a heat of vaporization starting with FDS 5.4.0.");
				msg = String.format(msg, mat.getName());
				d_warnings.addWarning(new Warning(msg,action));
			}
		}
	}

	/**
	 * True when any reaction of a solid pyrolysis has a rate spec that resolveObject recorded as a
	 * RefSpec, matched by identity; other pyrolysis types always return false.
	 */
	private boolean usesOldSpec(Material mat)
	{
		if(mat.getPyrolysis() instanceof SolidPyrolysis){
			for(SolidReaction reac : ((SolidPyrolysis)mat.getPyrolysis()).getReactions()){
				if(d_pre32RefSpecs.contains(reac.d_rate.d_spec)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks each surface up by name in ser.surfmgr and replaces it whenever it is not that exact
	 * instance, for obstructions and vents; other objects are skipped. Only a count is printed to
	 * standard error.
	 */
	private void fixSurfRefs(Serialized ser)
	{
		// Replace surface references of obstructions and vents that are not the
		//  instances held by the surface manager

		int numBad = 0;
		for(FDSObject obj : ser.obstructions.toCollection()){
			if(obj instanceof IObstruction){
				int bad = 0;
				IObstruction obst = (IObstruction)obj;
				// The array is edited in place and handed back through setSurfaces only when
				// something changed. Example: surfaces [s1, s2copy] where s2copy equals s2 by name
				// but is another instance gives bad = 1.
				Surface[] surfs = obst.getSurfaces();
				for(int m = 0; m < surfs.length; m++){
					Surface surf = surfs[m];
					Surface inModel = ser.surfmgr.get(surf.getName());
					if(surf != inModel){
						surfs[m] = inModel;
						bad++;
					}
				}
				if(bad > 0){
					obst.setSurfaces(surfs);
				}
				numBad += bad;
			}else if(obj instanceof Vent){
				Vent vent = (Vent)obj;
				Surface surf = vent.getSurface();
				Surface inModel = ser.surfmgr.get(surf.getName());
				if(surf != inModel){
					vent.setSurface(inModel);
					numBad++;
				}
			}
		}

		if(numBad > 0){
			System.err.println("Fixed "+numBad+" invalid surface references.");
		}
	}

	/**
	 * Replaces every device that Clock.isClock accepts with the shared Clock.INSTANCE through one
	 * remove-and-replace task.
	 */
	private void handlePre22Update(Serialized ser)
	{
		// Temporarily attach the serialized data to a model
		new PyroMod(ser,false,false);

		List<IDevice> timeMsrs = new ArrayList<IDevice>();
		// The PyroMod built just above attaches ser to a model for the device task;
		// setDomain(null) detaches it again afterwards.
		for(IDevice devc : ser.devices)
		{
			if(Clock.isClock(devc))
			{
				timeMsrs.add(devc);
			}
		}
		List<IDevice> clocks = Lists.filled(timeMsrs.size(), Clock.INSTANCE);
		ser.devices.taskRemoveAll(timeMsrs, clocks).run();
		ser.setDomain(null);
	}

	/** Replaces solid point measurers whose measurement type is 0 with gas point measurers. */
	private void handleV22Update(Serialized ser)
	{
		// Temporarily attach the serialized data to a model
		new PyroMod(ser,false,false);

		// Each gas replacement keeps the measurer's name, measurement and location, and all swaps
		// run as one task.
		List<IDevice> toRemove = new ArrayList<IDevice>();
		List<IDevice> replacements = new ArrayList<IDevice>();
		for(SolidPointMeasurer devc : ser.devices.toCollection(SolidPointMeasurer.class)){
			if(devc.getMeasurement().getType() == 0){
				toRemove.add(devc);
				replacements.add(new GasPointMeasurer(devc.getName(),devc.getMeasurement(),devc.getLocation()));
			}
		}
		ser.devices.taskRemoveAll(toRemove,replacements).run();
		ser.setDomain(null);
	}

	/**
	 * The extra species is looked up by id and then asked for its measurement with the given id.
	 */
	private ObjectMsr<ExSpec> getSpecMsr(int specid, int msrid){
		ExSpec spec = ExSpecList.getMFSpec(specid);
		assert spec != null;
		return spec.getMeasurement(msrid);
	}

	/**
	 * Builds the map resolveObject uses to turn old measurements into current ones by description.
	 * Keys pass through Intl.__ like the other texts, and several descriptions share a target:
	 * "Oxygen" and "Oxygen Concentration" both map to the oxygen volume fraction.
	 */
	private void constructPre23MsrMap(){
		d_pre23MsrMap = new HashMap<String,Measurement>();

		// Old measurements are identified by their description
		addPre23Msr(Intl.__("Absorption Coefficient"),Measurements.ABSORPTION_COEFFICIENT);
		addPre23Msr(Intl.__("Carbon Dioxide Concentration"),getSpecMsr(ExSpec.ID_CARBON_DIOXIDE, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Carbon Dioxide"),getSpecMsr(ExSpec.ID_CARBON_DIOXIDE, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Carbon Monoxide Concentration"),getSpecMsr(ExSpec.ID_CARBON_MONOXIDE, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Carbon Monoxide"),getSpecMsr(ExSpec.ID_CARBON_MONOXIDE, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Density"),Measurements.DENSITY);
		addPre23Msr(Intl.__("Divergence"),Measurements.DIVERGENCE);
		addPre23Msr(Intl.__("Extinction Coefficient"),Measurements.EXTINCTION_COEFFICIENT);
		addPre23Msr(Intl.__("Fuel Concentration"),getSpecMsr(ExSpec.ID_FUEL, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Fuel"),getSpecMsr(ExSpec.ID_FUEL, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("H"),Measurements.H);
		addPre23Msr(Intl.__("Heat Release Rate per Unit Volume"),Measurements.HRRPUV);
		addPre23Msr(Intl.__("Hydrogen Concentration"),getSpecMsr(ExSpec.ID_HYDROGEN, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Hydrogen"),getSpecMsr(ExSpec.ID_HYDROGEN, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Mixture Fraction"),Measurements.MIXTURE_FRACTION);
		addPre23Msr(Intl.__("Nitrogen Concentration"),getSpecMsr(ExSpec.ID_NITROGEN, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Nitrogen"),getSpecMsr(ExSpec.ID_NITROGEN, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Other Concentration"),getSpecMsr(ExSpec.ID_OTHER, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Oxygen Concentration"),getSpecMsr(ExSpec.ID_OXYGEN, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Oxygen"),getSpecMsr(ExSpec.ID_OXYGEN, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Oxygen Mass Fraction"),getSpecMsr(ExSpec.ID_OXYGEN, ExSpec.MSR_MASS_FRACTION));
		addPre23Msr(Intl.__("Pressure"),Measurements.PRESSURE);
		addPre23Msr(Intl.__("Radiant Intensity"),Measurements.RADIANT_INTENSITY);
		addPre23Msr(Intl.__("Soot Concentration"),getSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Soot"),getSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Soot Volume Fraction"),getSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_VOLUME_FRACTION));
		addPre23Msr(Intl.__("Soot Density"),getSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_DENSITY));
		addPre23Msr(Intl.__("Temperature"),Measurements.TEMPERATURE);
		addPre23Msr(Intl.__("Thermocouple"),Measurements.THERMOCOUPLE);
		addPre23Msr(Intl.__("U-Velocity"),Measurements.U_VELOCITY);
		addPre23Msr(Intl.__("V-Velocity"),Measurements.V_VELOCITY);
		addPre23Msr(Intl.__("W-Velocity"),Measurements.W_VELOCITY);
		addPre23Msr(Intl.__("Velocity"),Measurements.VELOCITY);
		addPre23Msr(Intl.__("Viscosity"),Measurements.VISCOSITY);
		addPre23Msr(Intl.__("Visibility"),Measurements.VISIBILITY);
		addPre23Msr(Intl.__("Water Vapor"),getSpecMsr(ExSpec.ID_WATER_VAPOR, ExSpec.MSR_VOLUME_FRACTION));

		addPre23Msr(Intl.__("Adiabatic Surface Temperature"),Measurements.ADIABATIC_SURFACE_TEMPERATURE);
		addPre23Msr(Intl.__("Back Wall Temperature"),Measurements.BACK_WALL_TEMPERATURE);
		addPre23Msr(Intl.__("Burning Rate"),Measurements.BURNING_RATE);
		addPre23Msr(Intl.__("Convective Flux"),Measurements.CONVECTIVE_FLUX);
		addPre23Msr(Intl.__("Gas Temperature"),Measurements.GAS_TEMPERATURE);
		addPre23Msr(Intl.__("Gauge Heat Flux"),Measurements.GAUGE_HEAT_FLUX);
		addPre23Msr(Intl.__("Heat Flux"),Measurements.HEAT_FLUX);
		addPre23Msr(Intl.__("Heat Transfer Coefficient"),Measurements.HEAT_TRANSFER_COEFFICIENT);
		addPre23Msr(Intl.__("Incident Heat Flux"),Measurements.INCIDENT_HEAT_FLUX);
		addPre23Msr(Intl.__("Inside Wall Temperature"),Measurements.INSIDE_WALL_TEMPERATURE);
		addPre23Msr(Intl.__("Mass Loss"),Measurements.MASS_LOSS);
		addPre23Msr(Intl.__("Normal Velocity"),Measurements.NORMAL_VELOCITY);
		addPre23Msr(Intl.__("Pressure Coefficient"),Measurements.PRESSURE_COEFFICIENT);
		addPre23Msr(Intl.__("Radiative Flux"),Measurements.RADIATIVE_FLUX);
		addPre23Msr(Intl.__("Radiometer"),Measurements.RADIOMETER);
		addPre23Msr(Intl.__("Wall Temperature"),Measurements.WALL_TEMPERATURE);
		addPre23Msr(Intl.__("Wall Thickness"),Measurements.WALL_THICKNESS);

		addPre23Msr(Intl.__("Heat Flow"),Measurements.HEAT_FLOW);
		addPre23Msr(Intl.__("Heat Release Rate"),Measurements.HRR);
		addPre23Msr(Intl.__("Mass Flow"),Measurements.MASS_FLOW);
		addPre23Msr(Intl.__("Volume Flow"),Measurements.VOLUME_FLOW);

		addPre23Msr(Intl.__("Layer Height"),Measurements.LAYER_HEIGHT);
		addPre23Msr(Intl.__("Lower Temperature"),Measurements.LOWER_TEMPERATURE);
		addPre23Msr(Intl.__("Path Obscuration"),Measurements.PATH_OBSCURATION);
		addPre23Msr(Intl.__("Upper Temperature"),Measurements.UPPER_TEMPERATURE);

		addPre23Msr(Intl.__("Time"),Measurements.TIME);
		addPre23Msr(Intl.__("Aspiration"),Aspirator.ASPIRATION);
	}

	/**
	 * A later entry with the same key would replace an earlier one; all keys listed above are
	 * distinct.
	 */
	private void addPre23Msr(String oldMsr, Measurement newMsr){
		d_pre23MsrMap.put(oldMsr,newMsr);
	}


	/**
	 * For isosurfaces on extra-species measurements that have contours, rebuilds every contour in
	 * the SI unit of the measurement's unit type, keeping the raw number. Example: a contour
	 * stored as 0.5 in another unit becomes 0.5 in that SI unit, with no conversion. The result is
	 * true if any of them was a mass flux in x, y or z.
	 */
	private boolean updatePre25ISOF(IsosurfaceMgr isofs){
		boolean warn = false;
		for(Isosurface isof : isofs){
			Measurement msr = isof.getMeasurement();
			if(msr.getSource() instanceof ExSpec){
				int unitType = msr.getUnitType();
				if(isof.getContours().size() > 0){
					int msrId = msr.getID();
					warn |= (msrId == ExSpec.MSR_MASS_FLUX_X || msrId == ExSpec.MSR_MASS_FLUX_Y || msrId == ExSpec.MSR_MASS_FLUX_Z);

					List<UnitDouble> oldContours = isof.getContours();
					List<UnitDouble> newContours = new ArrayList<UnitDouble>();
					for(UnitDouble udOld : oldContours){
						newContours.add(SIUS.newud(udOld.getValueNoUnit(),unitType));
					}
					isof.setContours(newContours);
				}
			}
		}
		return warn;
	}

	/**
	 * Points each collected input pin back at its sink and each output pin back at its source; a
	 * sink without an input pin is skipped.
	 */
	private void fixPre26SourceSinkRefs(){
		assert(d_pre26SignalSinks != null && d_pre26SignalSources != null);

		for(ISignalSink sink : d_pre26SignalSinks){
			IInPin pin = sink.getInputPin();
			if(pin != null){
				pin.setSink(sink);
			}
		}

		for(ISignalSource source : d_pre26SignalSources){
			for(IOutPin pin : source.getOutputPins()){
				pin.setSource(source);
			}
		}
	}

	/**
	 * Splits each legacy statistic into one new statistic per grid. Example: "HF" on grids A and B
	 * becomes "HF_A" and "HF_B", while a single-grid "HF" keeps its name. The converted
	 * record-stat codes are computed once and passed to every split, and the new manager takes the
	 * old one's domain.
	 */
	private StatisticMgr convertPre27Stats(StatisticMgr oldMgr){
		List<AMeasurementStat> oldStats = 
			new ArrayList<AMeasurementStat>(oldMgr.toCollection(AMeasurementStat.class));

		StatisticMgr newMgr = new StatisticMgr();
		for(AMeasurementStat oldStat : oldStats){
			boolean appendGridName = oldStat.getGrids().size() > 1;
			Collection<Integer> newRecordStats = convertPre27Stats(oldStat.getStats());
			for(Grid g : oldStat.getGrids()){
				IMeasurementStat newStat;
				String name = oldStat.getName();
				if(appendGridName){
					name += "_"+g.getName();
				}
				if(oldStat instanceof GasMeasurementStat){
					GasMeasurementStat old = (GasMeasurementStat)oldStat;
					newStat = new GasMsrStat(name,old.getMeasurement(),new StatGeom.GridGeom(g),newRecordStats);
				}else{
					SolidMeasurementStat old = (SolidMeasurementStat)oldStat;
					newStat = new SolidMsrStat(name,old.getMeasurement(),new StatGeom.GridGeom(g),old.getSurfaces(),newRecordStats);
				}
				newMgr.taskMakeUnique(newStat).run();
				newMgr.taskAdd(newStat).run();
			}
		}
		newMgr.setDomain(oldMgr.getDomain());
		return newMgr;
	}

	/**
	 * Maps old codes 0, 1 and 2 to 65536, 131072 and 262144 and drops any other code; for example
	 * {0, 2, 5} gives [65536, 262144] in set iteration order.
	 */
	private Collection<Integer> convertPre27Stats(Set<Integer> oldStats){
		Collection<Integer> newStats = new ArrayList<Integer>(oldStats.size());

		for(Integer oldStat : oldStats){
			switch(oldStat){
			case(0):
				newStats.add(65536);
				break;
			case(1):
				newStats.add(131072);
				break;
			case(2):
				newStats.add(262144);
				break;
			}
		}

		return newStats;
	}

	/**
	 * synchronize returns the objects that were out of sync with their map; they are collected so
	 * readModel can list them, and the list is created only on the first hit.
	 */
	private void fixPre27UniqueMap(APyroUniqueMap<? extends INamed> map){
		if(map instanceof eltabex.legacy.v28.domain.output.IsosurfaceMgr){
			// Legacy isosurface managers are converted separately
			return;
		}
		List<? extends INamed> outOfSync = map.synchronize();
		if(!outOfSync.isEmpty()){
			if(d_pre27InvalidNamedObjs == null){
				d_pre27InvalidNamedObjs = new ArrayList<INamed>();
			}
			d_pre27InvalidNamedObjs.addAll(outOfSync);
		}
	}

	/*
	 * Removes quantities that are no longer supported in FDS 5.2 and the
	 *  references to them.
	 */
	private void removeV28DeprecatedQuantities(Serialized ser){
		// The temporary model attaches ser so the removal task and the dependency query can run;
		// setDomain(null) detaches it below.
		PyroMod tempMod = new PyroMod(ser,false,false);

		List<Measurement> depMsrs = new ArrayList<Measurement>();
		// Only the radiant intensity measurement is deprecated here, fetched as the instance the
		// manager holds.
		depMsrs.add(ser.measurements.getExisting(Measurements.RADIANT_INTENSITY));

		ser.measurements.taskRemoveAll(depMsrs, null).run();

		new ArrayList<Object>(ser.measurements.toCollection());
		List<Object> msrSrcs = new ArrayList<Object>(depMsrs.size());
		for(Measurement msr : depMsrs){
			msrSrcs.add(msr.getSource());
		}
		// Dependents are found through each measurement's source. Each dependent has its reference
		// replaced with null, and a warning is added only when the quantity had dependents.
		DepSnapshot ss = tempMod.getReverseDependencies(msrSrcs);
		for(Measurement msr : depMsrs){
			Set<IDirectDependent> deps = ss.getDependents(msr.getSource());
			if(!deps.isEmpty()){
				d_warnings.addWarning(new Warning(
					String.format(Intl.__("The quantity, %s, is no longer supported in FDS 5.2."),msr.getDescription()),
					Intl.__("All references to this quantity have been removed.")));
				for(IDirectDependent dep : deps){
					dep.taskReplaceDep(msr, null).run();
				}
			}
		}

		ser.setDomain(null);

		// Remove isosurfaces that output particle quantities
		Set<Measurement> invalidIsofMsrs = 
			new IdentityHashSet<Measurement>();
		// The MPUV measurement of every particle is collected as the manager's own instance, so
		// the identity set matches the instances isosurfaces refer to.
		for(Particle part : ser.particles){
			invalidIsofMsrs.add(ser.measurements.getExisting(part.getMeasurement(Particle.MSR_MPUV)));
		}

		ArrayList<Isosurface> invalidIsof = new ArrayList<Isosurface>(ser.isosurfaces.size());
		for(Isosurface iso : ser.isosurfaces){
			Measurement msr = iso.getMeasurement();
			if(invalidIsofMsrs.contains(msr)){
				invalidIsof.add(iso);
			}
		}

		// The warning is added once, and only when at least one isosurface was removed.
		if(!invalidIsof.isEmpty()){
			ser.isosurfaces.taskRemoveAll(invalidIsof,null).run();
			d_warnings.addWarning(new Warning(
				Intl.__("Starting with FDS version 5.2, Isosurfaces can no longer output particle quantities."),
				Intl.__("Relevant Isosurfaces have been removed.")));
		}
	}

	/**
	 * Copies the measurement and contours of each legacy isosurface into a new current Isosurface.
	 */
	private IsosurfaceMgr convertPre28IsofMgr(eltabex.legacy.v28.domain.output.IsosurfaceMgr legMgr){
		IsosurfaceMgr newMgr = new IsosurfaceMgr();
		for(eltabex.legacy.v28.domain.output.Isosurface legIsof : legMgr){
			Isosurface newIsof = new Isosurface(legIsof.getMeasurement(),legIsof.getContours());
			newMgr.taskAdd(newIsof).run();
		}
		return newMgr;
	}

	/**
	 * Redirects stored class names to legacy or relocated classes by version range. The blocks are
	 * not chained, so a later block can override an earlier one; "eltabex.geom.Quad" is the
	 * exception, guarded by clazz == null, so versions below 31 keep the legacy Quad while 31 and
	 * 32 get the new one. Example: a version 30 file naming "eltabex.geom.Point" resolves to the
	 * new Point class.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Class resolveClass(ObjectStreamClass osc)throws IOException, ClassNotFoundException
	{
		String name = osc.getName();
		Class clazz = null;
		osc.getSerialVersionUID();

		if(d_version < 23){
			if(name.equals("eltabex.domain.measure.Measurement")){
				clazz = eltabex.legacy.v22.domain.measure.Measurement.class;
			}else if(name.equals("eltabex.domain.measure.ObjectMeasurement")){
				clazz = ObjectMeasurement.class;
			}
		}
		if(d_version < 27){
			if(name.equals("eltabex.domain.output.AMeasurementStat")){
				clazz = AMeasurementStat.class;
			}else if(name.equals("eltabex.domain.output.GasMeasurementStat")){
				clazz = GasMeasurementStat.class;
			}else if(name.equals("eltabex.domain.output.SolidMeasurementStat")){
				clazz = SolidMeasurementStat.class;
			}
		}
		if(d_version < 28){
			if(name.equals("eltabex.domain.output.Isosurface")){
				clazz = eltabex.legacy.v28.domain.output.Isosurface.class;
			}else if(name.equals("eltabex.domain.output.IsosurfaceMgr")){
				clazz = eltabex.legacy.v28.domain.output.IsosurfaceMgr.class;
			}
		}
		if(d_version < 29){
			if(name.equals("eltabex.domain.devices.measurers.LayerMeasurer")){
				clazz = eltabex.legacy.v29.domain.devices.measurers.LayerMeasurer.class;
			}
		}
		if(d_version < 31){
			if(name.equals("eltabex.domain.output.GasMsrStat$AreaGeom")){
				clazz = eltabex.legacy.v30.domain.output.GasMsrStat.AreaGeom.class;
			}else if(name.equals("eltabex.domain.output.GasMsrStat$VolumeGeom")){
				clazz = eltabex.legacy.v30.domain.output.GasMsrStat.VolumeGeom.class;
			}else if(name.equals("eltabex.domain.output.GasMsrStat$GridGeom")){
				clazz = eltabex.legacy.v30.domain.output.GasMsrStat.GridGeom.class;
			}else if(name.equals("eltabex.domain.output.AMsrStat")){
				clazz = AMsrStat.class;
			}else if(name.equals("eltabex.domain.output.SolidMsrStat")){
				clazz = eltabex.legacy.v30.domain.output.SolidMsrStat.class;
			}else if(name.equals("eltabex.domain.output.GasMsrStat")){
				clazz = eltabex.legacy.v30.domain.output.GasMsrStat.class;
			}else if(name.equals("eltabex.geom.Polygon")){
				clazz = Polygon.class;
			}else if(name.equals("eltabex.geom.Quad")){
				clazz = Quad.class;
			}else if(name.equals("eltabex.domain.geom.AAlignedFDSObject")){
				clazz = AAlignedFDSObject.class;
			}else if(name.equals("eltabex.domain.geom.AAlignedFDSObject$AAlignedFDSObjectFace")){
				clazz = AAlignedFDSObject.AAlignedFDSObjectFace.class;
			}else if(name.equals("eltabex.domain.geom.AARectangle")){
				clazz = AARectangle.class;
			}else if(name.equals("eltabex.domain.geom.AbstractFace")){
				clazz = AbstractFace.class;
			}else if(name.equals("eltabex.domain.geom.AbstractFDSObject")){
				clazz = AbstractFDSObject.class;
			}else if(name.equals("eltabex.domain.geom.AlignedBlock")){
				clazz = AlignedBlock.class;
			}else if(name.equals("eltabex.domain.geom.AlignedHole")){
				clazz = AlignedHole.class;
			}else if(name.equals("eltabex.domain.geom.AUnalignedFDSObject")){
				clazz = AUnalignedFDSObject.class;
			}else if(name.equals("eltabex.domain.geom.AUnalignedFDSObject$BlockFace")){
				clazz = AUnalignedFDSObject.BlockFace.class;
			}else if(name.equals("eltabex.domain.geom.FDSConvexPoly")){
				clazz = FDSConvexPoly.class;
			}else if(name.equals("eltabex.domain.geom.FDSConvexPoly$ConvexPolyFace")){
				clazz = FDSConvexPoly.ConvexPolyFace.class;
			}else if(name.equals("eltabex.domain.geom.Hole")){
				clazz = Hole.class;
			}else if(name.equals("eltabex.domain.geom.Hole$BlockFace")){
				clazz = Hole.BlockFace.class;
			}else if(name.equals("eltabex.domain.geom.IFace")){
				clazz = IFace.class;
			}else if(name.equals("eltabex.domain.geom.PartCloud")){
				clazz = PartCloud.class;
			}else if(name.equals("eltabex.domain.geom.Slab")){
				clazz = Slab.class;
			}else if(name.equals("eltabex.domain.geom.Slab$SlabFace")){
				clazz = Slab.SlabFace.class;
			}else if(name.equals("eltabex.domain.geom.Vent")){
				clazz = eltabex.legacy.v31.domain.geom.Vent.class;
			}else if(name.equals("eltabex.domain.geom.Vent$VentFace")){
				clazz = eltabex.legacy.v31.domain.geom.Vent.VentFace.class;
			}else if(name.equals("eltabex.domain.geom.Wall")){
				clazz = Wall.class;
			}else if(name.equals("eltabex.domain.geom.FDSComposite")){
				clazz = FDSComposite.class;
			}else if(name.equals("eltabex.domain.texture.ModelImage")){
				clazz = ModelImage.class;
			}else if(name.equals("eltabex.domain.texture.BufferModelImage")){
				clazz = BufferModelImage.class;
			}else if(name.equals("eltabex.domain.texture.FileModelImage")){
				clazz = FileModelImage.class;
			}else if(name.equals("eltabex.domain.boundcond.surf.LayeredSurfDesc")){
				clazz = LayeredSurfDesc.class;
			}
		}
		if(d_version < 33){
			if(name.equals("eltabex.geom.AABoxGeom")){
				clazz = AABoxGeom.class;
			}else if(name.equals("eltabex.geom.AARectangle")){
				clazz = melvotra.geometry.objs.AARectangle.class;
			}else if(name.equals("eltabex.geom.BlockGeom")){
				clazz = BlockGeom.class;
			}else if(name.equals("eltabex.geom.EmptyGeom")){
				clazz = EmptyGeom.class;
			}else if(name.equals("eltabex.geom.ExtrudedPoly")){
				clazz = ExtrudedPoly.class;
			}else if(name.equals("eltabex.geom.GeomGroup")){
				clazz = GeomGroup.class;
			}else if(name.equals("eltabex.geom.IGeom")){
				clazz = IGeom.class;
			}else if(name.equals("eltabex.geom.IPolygon")){
				clazz = IPolygon.class;
			}else if(name.equals("eltabex.geom.LineSeg")){
				clazz = LineSeg.class;
			}else if(name.equals("eltabex.geom.Mesh")){
				clazz = Mesh.class;
			}else if(name.equals("eltabex.geom.NGon")){
				clazz = NGon.class;
			}else if(name.equals("eltabex.geom.Point")){
				clazz = Point.class;
			}else if(name.equals("eltabex.geom.PolyLine")){
				clazz = PolyLine.class;
			}else if(name.equals("eltabex.geom.Quad") && clazz == null){
				clazz = melvotra.geometry.objs.Quad.class;
			}else if(name.equals("eltabex.geom.TransformedGeom")){
				clazz = TransformedGeom.class;
			}else if(name.equals("eltabex.geom.Triangle")){
				clazz = Triangle.class;
			}else if(name.equals("eltabex.geom.WallGeom")){
				clazz = WallGeom.class;
			}
		}
		// Names no version block handled go to the TEcI handler next, and the default class lookup
		// is used only if that also returns null.
		if(clazz == null){
			clazz = d_teciio.resolveClass(osc);
		}
		if(clazz == null){
			clazz = super.resolveClass(osc);
		}

		return clazz;
	}

	/**
	 * Applies the version-gated conversions in order, each block seeing what the previous ones
	 * returned, then replaces equal colors, points and strings with shared instances, and finally
	 * passes the result to the TEcI handler.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Object resolveObject(Object obj)
	{
		if(d_version < 23){
			if(obj instanceof ObjectMeasurement){
				ObjectMeasurement om = (ObjectMeasurement)obj;
				// A legacy object measurement is replaced by the measurement its source holds
				// under the same id.
				obj = om.getSource().getMeasurement(om.getID());
			}else if(obj instanceof eltabex.legacy.v22.domain.measure.Measurement){
				eltabex.legacy.v22.domain.measure.Measurement msr = (eltabex.legacy.v22.domain.measure.Measurement)obj;
				// A legacy measurement is swapped for the current one registered under its
				// description in d_pre23MsrMap.
				obj = d_pre23MsrMap.get(msr.getDescription());
				assert obj != null;
			}else if(obj instanceof Set){
				Set set = (Set)obj;
				if(!set.isEmpty() && set.iterator().next() instanceof Measurement){
					List<Measurement> msrs = new ArrayList<Measurement>(set);
					set.clear();
					set.addAll(msrs);
				}
			}else if(obj instanceof Map){
				Map map = (Map)obj;
				if(!map.isEmpty() && ((Map.Entry)map.entrySet().iterator().next()).getKey() instanceof Measurement){
					List<? extends Map.Entry<Measurement,?>> msrs = 
						new ArrayList<Map.Entry<Measurement,?>>(map.entrySet());
					map.clear();
					for(Map.Entry<Measurement,?> entry : msrs){
						map.put(entry.getKey(),entry.getValue());
					}
				}
			}
		}
		// Sources and sinks are recorded for fixPre26SourceSinkRefs; legacy v31 FDSObjects are not
		// recorded as sinks.
		if(d_version < 26){
			if(obj instanceof ISignalSource){
				d_pre26SignalSources.add((ISignalSource)obj);
			}
			if(obj instanceof ISignalSink && !(obj instanceof eltabex.legacy.v31.domain.geom.FDSObject)){
				d_pre26SignalSinks.add((ISignalSink)obj);
			}
		}
		// Old statistic managers are replaced outright, and any named-object map is checked for
		// sync.
		if(d_version < 27){
			if(obj instanceof StatisticMgr){
				obj = convertPre27Stats((StatisticMgr)obj);
			}
			if(obj instanceof APyroUniqueMap){
				fixPre27UniqueMap((APyroUniqueMap)obj);
			}
		}
		if(d_version < 28 && obj instanceof eltabex.legacy.v28.domain.output.IsosurfaceMgr){
			obj = convertPre28IsofMgr((eltabex.legacy.v28.domain.output.IsosurfaceMgr)obj);
		}
		if(d_version < 29){
			// Only the unit changes; the number is kept. Example: 2.0 in the old percent-per-metre
			// unit becomes 2.0 in the SI obscuration unit.
			if(obj instanceof UnitDouble){
				UnitDouble d = (UnitDouble)obj;
				if(d.getUnit().equals(d_pre29AspirationUnit)){
					obj = new UnitDouble(d.getValueNoUnit(), SIUS.unit(UnitSystem.ASPIRATION_OBSCURATION));
				}else if(d.getUnit().equals(d_pre29ObscurationUnitSIUS)){
					obj = new UnitDouble(d.getValueNoUnit(), SIUS.unit(UnitSystem.OBSCURATION));
				}else if(d.getUnit().equals(d_pre29ObscurationUnitEnglish)){
					obj = new UnitDouble(d.getValueNoUnit(), EnglishUS.unit(UnitSystem.OBSCURATION));
				}
			} else if(obj instanceof eltabex.legacy.v29.domain.devices.measurers.LayerMeasurer){
				obj = ((eltabex.legacy.v29.domain.devices.measurers.LayerMeasurer)obj).convert();
			} else if(obj instanceof LayerMeasurer.LayerPin){
				// Pins with the old lower temperature name get the lower
				//  temperature measurement
				LayerMeasurer.LayerPin pin = (LayerMeasurer.LayerPin)obj;
				// A layer pin named LTEMP is rebuilt with the same source and name but bound to
				// the lower temperature measurement.
				if(pin.getName().equals(Intl.__("LTEMP"))){
					obj = new LayerMeasurer.LayerPin(pin.getAttachedSource(),pin.getName(),Measurements.LOWER_TEMPERATURE);
				}
			}
		}
		if(d_version < 30){
			// Old static species measurements are mapped to the species measurements; others pass
			// through resolvePre30DepMsr unchanged.
			if(obj instanceof StaticMsr){
				obj = resolvePre30DepMsr((StaticMsr)obj);
			}else if(obj instanceof eltabex.legacy.v30.domain.output.GasMsrStat){
				obj = ((eltabex.legacy.v30.domain.output.GasMsrStat)obj).convert();
			}else if(obj instanceof eltabex.legacy.v30.domain.output.SolidMsrStat){
				obj = ((eltabex.legacy.v30.domain.output.SolidMsrStat)obj).convert();
			}
		}
		// Each legacy geometry, image or layered surface object is swapped for the object its
		// convert method returns.
		if(d_version < 31){
			if(obj instanceof AARectangle){
				obj = ((AARectangle)obj).convert();
			}else if(obj instanceof ModelImage){
				obj = ((ModelImage)obj).convert();
			}else if(obj instanceof LayeredSurfDesc){
				obj = ((LayeredSurfDesc)obj).convert();
			}
		}
		if(d_version < 32){
			// RefSpec instances are only recorded; they are kept as read.
			if(obj instanceof SolidReaction.Rate.RefSpec)
			{
				d_pre32RefSpecs.add((SolidReaction.Rate.RefSpec)obj);
			}
			else if(obj instanceof LiquidReaction)
			{
				LiquidReaction lr = (LiquidReaction)obj;
				// A liquid reaction without a heat is rebuilt with the same rate and byproduct
				// values plus a zero heat, and that new instance is both recorded and returned, so
				// identity lookups in warnPre32Mats find it.
				if(lr.d_byproducts.d_heat == null)
				{
					lr = new LiquidReaction(lr.d_rate, 
						new ReacByproducts(lr.d_byproducts.d_nuFuel, lr.d_byproducts.d_nuWater, lr.d_byproducts.d_nuResidue, lr.d_byproducts.getResidue(), SIUS.newud(0., UnitSystem.HEAT_OF_REACTION)));
					d_pre32InvalidReacs.add(lr);
					obj = lr;
				}
			}
		}

		// Share equal instances instead of keeping duplicates
		if(obj instanceof Color)
			obj = getExisting((Color)obj,d_colorMap);
		else if(obj instanceof UnitPoint3D)
			obj = getExisting((UnitPoint3D)obj,d_pointMap);
		else if(obj instanceof String)
			obj = getExisting((String)obj,d_strMap);
		else if(obj instanceof Point3d)
			obj = getExisting((Point3d)obj,d_point3dMap);

		// The TEcI handler runs last, so it sees the result of every conversion above.
		obj = d_teciio.resolveObject(obj);

		return obj;
	}
	
	/**
	 * The first object read becomes the canonical one; every later object equal to it is replaced
	 * by it. Example: two equal colors read in sequence both resolve to the first instance.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getExisting(T obj, Map<T,T> map)
	{
		if(map.containsKey(obj))
		{
			return map.get(obj);
		}
		else
		{
			map.put(obj, obj);
			return obj;
		}
	}

	/**
	 * Maps each old species measurement, compared with equals, to the current extra-species
	 * measurement; both SOOT and SOOT_VOLUME_FRACTION give the soot volume fraction, and unmatched
	 * measurements are returned as given.
	 */
	private Object resolvePre30DepMsr(StaticMsr msr){
		if(msr.equals(Measurements.CARBON_DIOXIDE)){
			return Measurements.getExSpecMsr(ExSpec.ID_CARBON_DIOXIDE, ExSpec.MSR_VOLUME_FRACTION);
		}else if(msr.equals(Measurements.CARBON_MONOXIDE)){
			return Measurements.getExSpecMsr(ExSpec.ID_CARBON_MONOXIDE, ExSpec.MSR_VOLUME_FRACTION);
		}else if(msr.equals(Measurements.FUEL)){
			return Measurements.getExSpecMsr(ExSpec.ID_FUEL, ExSpec.MSR_VOLUME_FRACTION);
		}else if(msr.equals(Measurements.HYDROGEN)){
			return Measurements.getExSpecMsr(ExSpec.ID_HYDROGEN, ExSpec.MSR_VOLUME_FRACTION);
		}else if(msr.equals(Measurements.NITROGEN)){
			return Measurements.getExSpecMsr(ExSpec.ID_NITROGEN, ExSpec.MSR_VOLUME_FRACTION);
		}else if(msr.equals(Measurements.OTHER)){
			return Measurements.getExSpecMsr(ExSpec.ID_OTHER, ExSpec.MSR_VOLUME_FRACTION);
		}else if(msr.equals(Measurements.OTHER_MASS_FRACTION)){
			return Measurements.getExSpecMsr(ExSpec.ID_OTHER, ExSpec.MSR_MASS_FRACTION);
		}else if(msr.equals(Measurements.OXYGEN)){
			return Measurements.getExSpecMsr(ExSpec.ID_OXYGEN, ExSpec.MSR_VOLUME_FRACTION);
		}else if(msr.equals(Measurements.OXYGEN_MASS_FRACTION)){
			return Measurements.getExSpecMsr(ExSpec.ID_OXYGEN, ExSpec.MSR_MASS_FRACTION);
		}else if(msr.equals(Measurements.SOOT)){
			return Measurements.getExSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_VOLUME_FRACTION);
		}else if(msr.equals(Measurements.SOOT_VOLUME_FRACTION)){
			return Measurements.getExSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_VOLUME_FRACTION);
		}else if(msr.equals(Measurements.SOOT_DENSITY)){
			return Measurements.getExSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_DENSITY);
		}else if(msr.equals(Measurements.WATER_VAPOR)){
			return Measurements.getExSpecMsr(ExSpec.ID_WATER_VAPOR, ExSpec.MSR_VOLUME_FRACTION);
		}else if(msr.equals(Measurements.WATER_VAPOR_MASS_FRAC)){
			return Measurements.getExSpecMsr(ExSpec.ID_WATER_VAPOR, ExSpec.MSR_MASS_FRACTION);
		}else{
			return msr;
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at run time, so the original throwable is thrown whatever its
		// type; T is inferred as an unchecked type at the call site, and the RuntimeException
		// return type lets callers write "throw sneakyThrow(t)".
		throw (T)thrown;
	}

	/**
	 * Filled by the migration steps in readModel and returned by getWarnings.
	 */
	private final WarningReport<Warning> d_warnings = new WarningReport<Warning>(Warning.class,
		Warning.getWarningInfoTypes(),Warning.getWarningInfoDescriptions(),Warning.WARNINGINFO_WARNING);

	/** The name of the revision for the model.*/
	private String d_revision;

	/** The version of the model being loaded. */
	private int d_version;

	/**
	 * Chosen in the constructor from the header and consulted last in both resolveClass and
	 * resolveObject.
	 */
	private final TeciIO d_teciio;

	/** Maps old measurement descriptions to the current measurements. */
	private Map<String,Measurement> d_pre23MsrMap = null;

	/**
	 * Both lists are created in readModel only for versions before 26 and are filled by
	 * resolveObject during the read.
	 */
	private List<ISignalSource> d_pre26SignalSources = null;
	private List<ISignalSink> d_pre26SignalSinks = null;

	/** Used later in readModel() to announce to user that objects were messed up. */
	private List<INamed> d_pre27InvalidNamedObjs = null;

	/**
	 * Pre-29 unit values are compared against these three units with equals in resolveObject and
	 * rebuilt in the current obscuration or aspiration units.
	 */
	private Unit d_pre29ObscurationUnitSIUS = Unit.ONE.divide(SI.METER).alternate("%/m");
	private Unit d_pre29ObscurationUnitEnglish = Unit.ONE.divide(NonSI.FOOT).label("%/ft");
	private Unit d_pre29AspirationUnit = Unit.ONE.alternate("%");

	// Reference rate specs read from the stream, used to find affected materials
	private Set<SolidReaction.Rate.RefSpec> d_pre32RefSpecs = null;

	/**
	 * Liquid reactions that were given a zero heat during the read, kept so warnPre32Mats can name
	 * the materials that use them.
	 */
	private Set<LiquidReaction> d_pre32InvalidReacs = null;

	/**
	 * Sharing caches used by getExisting, scoped to this stream; they hold every distinct value
	 * read, for as long as the stream exists.
	 */
	private final Map<UnitPoint3D,UnitPoint3D> d_pointMap = new HashMap<UnitPoint3D,UnitPoint3D>();
	private final Map<Point3d,Point3d> d_point3dMap = new HashMap<Point3d,Point3d>();
	private final Map<Color,Color> d_colorMap = new HashMap<Color,Color>();
	private final Map<String,String> d_strMap = new HashMap<String,String>();
}
