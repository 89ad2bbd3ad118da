/*
 * Builds device objects from DEVC records, and builds the link and spray models those devices use
 * from PROP records obtained through the PropParser. process turns every PROP into its models
 * first, then sends each DEVC record by its QUANTITY to a parse method, and finally calls done().
 * Models are cached by PROP ID, so devices sharing a PROP share one model that is added to the
 * container once. Aspirator samplers are queued during DEVC parsing and linked to their aspirator
 * in done(), so the order of DEVC records does not matter. Output pins of explicitly named
 * signal-source devices are registered with the PinConnParser under the device ID, and records
 * that cannot be mapped to a device go back to the caller's unprocessed collection.
 */
package eltabex.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.INamed;
import eltabex.domain.Ramp;
import eltabex.domain.TimeFunction;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.CableFailDetector;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.IDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.ASprayer;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.managers.IPyroManager;
import eltabex.domain.managers.Util;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.measure.ObjectMsr;
import eltabex.domain.particle.Particle;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v5.common.GeomUtil;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.AARectangle;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitLineSeg3D;
import melvotra.units.UnitPoint3D;

/**
 * Parse device-related records.
 */
public class DeviceParser extends AFDS5Parser {
	/**
	 * Model caches keyed by PROP ID. Each parse*Model method consults its cache first, so a model
	 * is built and added to the container at most once per ID, however many DEVC records reference
	 * that PROP.
	 */
	private final Map<String, HeatLinkModel> d_heatLinkModels = new HashMap<>();
	private final Map<String, SmokeLinkModel> d_smokeLinkModels = new HashMap<>();
	private final Map<String, SprayModel> d_sprayModels = new HashMap<>();
	private final Map<String, SprinklerLinkModel> d_sprkLinkModels = new HashMap<>();
	/**
	 * Sampler DEVC records queued by parseAspiratorSampler; they are resolved in done() only after
	 * every aspirator has been added.
	 */
	private final List<FDSParseRecord> d_aspSamplerRecs = new ArrayList<>();
	/**
	 * The device name each queued sampler record was given, which may be a generated name.
	 */
	private final Map<FDSParseRecord, String> d_aspSamplerIDs = new IdentityHashMap<>();
	/**
	 * Receives the output pin names of named devices and the input references of generic nozzles.
	 */
	private final PinConnParser d_pinConns;
	/**
	 * Supplies PROP records by ID, plus the full set of PROPs that process walks through.
	 */
	private final PropParser d_propParser;

	/**
	 * Create an instance that will look up information in the parsingInfo and write information to the parsingInfo.
	 * 
	 * @param parsingInfo
	 *            Parsing info.
	 * @param pinConns
	 *            The pin connection parser
	 * @param propParser
	 *            Parses prop records
	 */
	public DeviceParser(FDS5ParsingInfo parsingInfo, PinConnParser pinConns, PropParser propParser) {
		super(parsingInfo);
		this.d_pinConns = pinConns;
		this.d_propParser = propParser;
	}

	/**
	 * Only DEVC is claimed here; PROP records are reached through d_propParser rather than being
	 * routed to this parser.
	 */
	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("DEVC");
	}

	/**
	 * No DEVC field is reported as unsupported.
	 */
	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
	}

	/**
	 * The order of steps is required: every PROP is turned into models first, so models exist even
	 * for PROPs that no DEVC uses, and done() runs last because it looks up aspirators that the
	 * DEVC loop adds.
	 */
	@Override
	public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed)
			throws FDSRecordFormatException {
		for (Map.Entry<String, FDSParseRecord> propEntry : d_propParser.getProps().entrySet())
			processProp(propEntry.getKey(), propEntry.getValue());
		// Non-DEVC records in the collection are ignored and are not added to unprocessed; only
		// DEVC records rejected by processDevc are.
		for (FDSParseRecord rec : recs)
			if (rec.getType().equals("DEVC"))
				if (!processDevc(rec))
					unprocessed.add(rec);
		done();
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// Not used; records are handled by process(Collection, Collection)
		return false;
	}

	@Override
	protected void done() throws FDSRecordFormatException {
		// Links each queued sampler to the aspirator named by its DEVC_ID, attaching the record's
		// FLOWRATE and DELAY to the link.
		for (FDSParseRecord rec : d_aspSamplerRecs) {
			String aspID = rec.get("DEVC_ID");
			// A sampler queued because it had FLOWRATE or DELAY but no DEVC_ID stays in the
			// container but is linked to no aspirator.
			if (aspID == null)
				continue;
			// The sampler is looked up under the name it was given in processDevc, which may be a
			// generated one, hence the identity map rather than re-reading ID.
			String samplerID = d_aspSamplerIDs.get(rec);
			UnitDouble flowrate = rec.get("FLOWRATE", true);
			UnitDouble delay = rec.get("DELAY", true);
			AspiratorSampler sampler = (AspiratorSampler) getContainer().getDevices().get(samplerID);
			Aspirator asp = (Aspirator) getContainer().getDevices().get(aspID);
			// A DEVC_ID that names no device is a format error for the sampler record.
			if (asp == null)
				throw new FDSRecordFormatException(rec, String.format(Intl.__("Could not find aspirator: %s"), aspID));
			asp.setSamplerLine(new Aspirator.SamplerLine(sampler, flowrate, delay));
		}
	}

	/**
	 * A single PROP can yield two models. For example, a PROP with PART_ID and QUANTITY "SPRINKLER
	 * LINK TEMPERATURE" produces both a SprayModel and a SprinklerLinkModel. Always returns true.
	 */
	protected boolean processProp(String id, FDSParseRecord rec) throws FDSRecordFormatException {
		if (rec.contains("PART_ID"))
			parseSprayModel(rec);
		// A PROP without QUANTITY yields no link model, though it may still have produced a spray
		// model above.
		String propType = rec.get("QUANTITY", false);
		if (propType != null)
			if (propType.equals("SPRINKLER LINK TEMPERATURE"))
				parseSprinklerLinkModel(rec);
			else if (propType.equals("LINK TEMPERATURE"))
				parseHeatLinkModel(rec);
			else if (propType.equals("spot obscuration") || propType.equals("CHAMBER OBSCURATION"))
				parseSmokeLinkModel(rec);
		return true;
	}

	/**
	 * Resolves the device's Measurement. QUANTITY on the DEVC wins over the PROP, and null is
	 * returned when neither has one. The key names are the same for both sources, except that
	 * MATL_ID is only read from a DEVC record. The inherited overload does the mapping with index
	 * 0.
	 */
	private Measurement parseQuantity(FDSParseRecord devcRec, FDSParseRecord propRec, String failAction,
			boolean quantityRequired, boolean throwError) throws FDSRecordFormatException {
		// Try DEVC record first; if not there, PROP
		FDSParseRecord quantitySource = devcRec;
		String deviceType = devcRec.get("QUANTITY", false);
		if (deviceType == null) {
			quantitySource = propRec;
			deviceType = propRec.get("QUANTITY", false);
			if (deviceType == null)
				return null;
		}

		String quantKey, partIdKey, specIdKey, matlIdKey;
		if (quantitySource.getType().equals("DEVC")) {
			quantKey = "QUANTITY";
			partIdKey = "PART_ID";
			specIdKey = "SPEC_ID";
			matlIdKey = "MATL_ID";
		} else {
			quantKey = "QUANTITY";
			partIdKey = "PART_ID";
			specIdKey = "SPEC_ID";
			matlIdKey = null;
		}

		return parseQuantity(quantitySource, quantKey, partIdKey, specIdKey, matlIdKey, 0, failAction,
				quantityRequired, throwError);
	}

	/**
	 * Returns true when the record was consumed, or when convertToReturn says so for a duplicate.
	 * Returns false to leave the record in the unprocessed collection.
	 */
	protected boolean processDevc(FDSParseRecord devcRec) throws FDSRecordFormatException {
		boolean idFab = false;
		String id = devcRec.get("ID");
		// A missing or blank ID gets a unique generated name. idFab then stops the device's pins
		// from being published under a name that no other record can refer to.
		if (id == null || id.trim().equals("")) {
			id = Util.getUniqueName(getContainer().getDevices(), Intl.__("DEVC"));
			idFab = true;
		}

		// Without PROP_ID the default PROP is used; an unknown PROP_ID is an error rather than a
		// fallback.
		String propID = devcRec.get("PROP_ID");
		FDSParseRecord propRec;
		if (propID == null)
			propRec = PropParser.getDefaultProp();
		else {
			propRec = d_propParser.getProp(propID);
			if (propRec == null)
				throw new FDSRecordFormatException(devcRec,
						String.format(Intl.__("PROP record, %s, could not be found."), propID));
		}

		// The quantity is resolved with the same DEVC-then-PROP precedence as parseQuantity, and a
		// record with neither is handed back with a warning.
		String deviceType = devcRec.get("QUANTITY", false);
		if (deviceType == null) {
			deviceType = propRec.get("QUANTITY", false);
			if (deviceType == null) {
				addWarning(devcRec, Intl.__("The device type could not be determined from the DEVC or PROP record."),
						Intl.__("Adding device to additional records section."));
				return false;
			}
		}

		IDevice device = null;
		// PART_ID on the PROP makes the device a sprayer whatever its quantity. For example,
		// "SPRINKLER LINK TEMPERATURE" with PART_ID gives a Sprinkler, and without it a
		// SprinklerLink.
		if (propRec.contains("PART_ID"))
			device = parseSprayer(devcRec, propRec, id, deviceType);
		else {
			// The string matches are exact and case-sensitive; "spot obscuration" is matched in
			// lower case and "CHAMBER OBSCURATION" in upper case.
			if (deviceType.equals("SPRINKLER LINK TEMPERATURE"))
				device = parseSprinklerLink(devcRec, propRec, id);
			else if (deviceType.equals("LINK TEMPERATURE"))
				device = parseHeatDetector(devcRec, propRec, id);
			else if (deviceType.equals("spot obscuration") || deviceType.equals("CHAMBER OBSCURATION"))
				device = parseSmokeDetector(devcRec, propRec, id);
			else if (deviceType.equals("aspiration"))
				device = parseAspirator(devcRec, propRec, id);
			else if (deviceType.equals("CABLE TEMPERATURE"))
				device = parseCableMeasurer(devcRec, propRec, id);
			else if (deviceType.startsWith("MASS FLOW") || deviceType.startsWith("HEAT FLOW")
					|| deviceType.startsWith("VOLUME FLOW"))
				device = parseFlowMeasurer(devcRec, propRec, id, deviceType);
			else {

				// With throwError false, a quantity that cannot be mapped yields null and the
				// record returns unprocessed without the unknown-device warning below.
				Measurement msr = parseQuantity(devcRec, propRec, Intl.__("Adding to additional records section."),
						true, false);

				if (msr == null) return false;

				// Soot density is split further by parseSootDensityDevice into a point measurer or
				// an aspirator sampler.
				if (msr.equals(Measurements.getExSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_DENSITY)))
					device = parseSootDensityDevice(devcRec, propRec, id);
				else if (msr.equals(Measurements.PATH_OBSCURATION))
					device = parsePathObscurationMeasurer(devcRec, propRec, id);
				else if (msr.equals(Measurements.LAYER_HEIGHT))
					device = parseLayerInfoMeasurer(devcRec, propRec, id, true, false, false);
				else if (msr.equals(Measurements.UPPER_TEMPERATURE))
					device = parseLayerInfoMeasurer(devcRec, propRec, id, false, true, false);
				else if (msr.equals(Measurements.LOWER_TEMPERATURE))
					device = parseLayerInfoMeasurer(devcRec, propRec, id, false, false, true);
				else if (GasPointMeasurer.isMeasurementValid(msr))
					device = parseGasPointMeasurer(devcRec, propRec, id, msr);
				else if (SolidPointMeasurer.isMeasurementValid(msr))
					device = parseSolidPointMeasurer(devcRec, propRec, id, msr);
				else if (AABoxMeasurer.isMeasurementValid(msr))
					device = parseAABoxMeasurer(devcRec, propRec, id, msr);
			}
		}

		// A null device comes from a measuring nozzle that was rejected, or from a measurement
		// that none of the checks accepted.
		if (device == null) {
			addWarning(devcRec, Intl.__("Unknown device type encountered."),
					Intl.__("Adding device to additional records section."));
			return false;
		}

		// Each output pin is named after the record ID so other records can refer to this device.
		// A Timer also publishes the shared clock pin under its own ID.
		if (!idFab && device instanceof ISignalSource) {
			ISignalSource source = (ISignalSource) device;
			for (IOutPin pin : source.getOutputPins()) {
				IOutPin finalPin = pin;
				d_pinConns.addOutputName(finalPin, id);
			}
			if (device instanceof Timer)
				d_pinConns.addOutputName(Clock.INSTANCE.getMsrInfo().getPin(), id);
		}
		// The Clock singleton is shared and is never added to the container, so it skips the
		// duplicate check and the add.
		if (device != Clock.INSTANCE) {
			int exists = existsStatus(devcRec, device, IDevice.class);
			// A non-VALID status means a device of this name already exists. convertToReturn decides
			// whether the record counts as processed.
			if (exists != VALID)
				return convertToReturn(exists);
			// taskAdd returns a task that is run at once, so the device is in the container before
			// the next record is parsed.
			getContainer().getDevices().taskAdd(device).run();
			flagObjectAdded(device);
		}
		return true;
	}

	/**
	 * When LATCH is set, inserts a LatchCtrl after the pin and returns the latch's output. If the
	 * pin cannot connect to the latch input, the original pin is returned unchanged.
	 */
	private IOutPin parseLatch(FDSParseRecord rec, IOutPin existing) {
		boolean latch = rec.getBoolean("LATCH", true);
		if (latch) {
			LatchCtrl ctrl = new LatchCtrl();
			if (!ctrl.getInputPin().canConnect(existing))
				return existing;
			ctrl.getInputPin().connect(existing);
			return ctrl.getOutputPins().get(0);
		} else
			return existing;
	}

	/**
	 * Same pattern as parseLatch, but INITIAL_STATE inserts a NotOp so the returned pin carries
	 * the inverted signal.
	 */
	private IOutPin parseInvert(FDSParseRecord rec, IOutPin existing) {
		boolean initState = rec.getBoolean("INITIAL_STATE", true);
		if (initState) {
			NotOp op = new NotOp();
			if (!op.getInputPin().canConnect(existing))
				return existing;
			op.getInputPin().connect(existing);
			return op.getOutputPins().get(0);
		} else
			return existing;
	}

	/**
	 * XB is read as an axis-aligned box, and the alarm setpoint takes the unit of the measurement.
	 */
	private IDevice parseAABoxMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, Measurement msr)
			throws FDSRecordFormatException {
		UnitAABox box = parseAABox(devcRec, "DEVC", "XB", true);
		AABoxMeasurer msrr = new AABoxMeasurer(id, msr, box);
		msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getMeasurement()));
		return msrr;
	}

	/**
	 * Splits the direction suffix from a flow quantity. For example, "MASS FLOW +" is trimmed,
	 * ends in '+', and gives quantity "MASS FLOW" with FLOWDIR_POS; plain "HEAT FLOW" gives
	 * FLOWDIR_BOTH.
	 */
	private FlowMeasurer parseFlowMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, String deviceType)
			throws FDSRecordFormatException {		
		
		// A trailing '+' or '-' selects the flow direction; otherwise both directions
		String trimmed = deviceType.trim();
		char lastChar = trimmed.charAt(trimmed.length() - 1);
		int flowDir;
		String quantity;
		switch (lastChar) {
		case '+':
			flowDir = FlowMeasurer.FLOWDIR_POS;
			quantity = trimmed.substring(0, trimmed.length() - 1).trim();
			break;
		case '-':
			flowDir = FlowMeasurer.FLOWDIR_NEG;
			quantity = trimmed.substring(0, trimmed.length() - 1).trim();
			break;
		default:
			flowDir = FlowMeasurer.FLOWDIR_BOTH;
			quantity = trimmed;
			break;
		}
		// Throws when the stripped quantity is not in the measurement map or is not a flow
		// measurement.
		Measurement msr = getMeasurementMap().getMeasurement(quantity, null);
		if (msr == null || !FlowMeasurer.isMeasurementValid(msr))
			throw new FDSRecordFormatException(devcRec, Intl.__("Invalid flow direction specified."));

		// The flow is measured through a plane, so XB must be flat on one axis.
		AARectangle rect = parseAARectangle(devcRec);
		
		FlowMeasurer msrr = new FlowMeasurer(id, msr, rect, flowDir);
		msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getMeasurement()));
		return msrr;
	}

	/**
	 * processDevc passes exactly one of the three flags as true. An alarm is attached only to the
	 * outputs that are enabled, each in its own pin's unit type.
	 */
	private IDevice parseLayerInfoMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, boolean height,
			boolean upperTemp, boolean lowerTemp) throws FDSRecordFormatException {
		UnitLineSeg3D beam = parseLineSeg3D(devcRec, "DEVC", "XB", true);
		LayerMeasurer msrr = new LayerMeasurer(id, height, upperTemp, lowerTemp, beam);
		if (height)
			msrr.getHeightInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getHeightInfo().getPin()));
		if (upperTemp)
			msrr.getUpperTempInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getUpperTempInfo().getPin()));
		if (lowerTemp)
			msrr.getLowerTempInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getLowerTempInfo().getPin()));
		return msrr;
	}

	private PathObscurationMeasurer parsePathObscurationMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec,
			String id) throws FDSRecordFormatException {
		UnitLineSeg3D beam = parseLineSeg3D(devcRec, "DEVC", "XB", true);
		PathObscurationMeasurer obj = new PathObscurationMeasurer(id, beam);
		obj.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, obj.getMeasurement()));
		return obj;
	}

	/**
	 * The three overloads reduce a pin or measurement to a unit type. Without SETPOINT there is no
	 * alarm and null is returned.
	 */
	private static AlarmInfo parseAlarm(FDSParseRecord devcRec, IDoubleOutPin pin) {
		return parseAlarm(devcRec, pin.getUnitType());
	}

	private static AlarmInfo parseAlarm(FDSParseRecord devcRec, Measurement msr) {
		return parseAlarm(devcRec, msr.getUnitType());
	}

	private static AlarmInfo parseAlarm(FDSParseRecord devcRec, int unitType) {
		Double val = devcRec.getDouble("SETPOINT", false);
		if (val == null) {
			return null;
		}
		// SETPOINT is read as a bare number and given the SI unit for the unit type. For example,
		// SETPOINT 60 on a temperature measurement becomes 60 in the SI temperature unit.
		Unit unit = SIUS.unit(unitType);
		UnitDouble setpoint = new UnitDouble(val, unit);
		return new AlarmInfo(setpoint, parseTripFlags(devcRec));
	}

	/**
	 * Builds a bit set. INITIAL_STATE and LATCH both true gives INIT_ON | LATCH, and neither gives
	 * 0.
	 */
	private static int parseTripFlags(FDSParseRecord devcRec) {
		int tripFlags = 0;
		if (devcRec.getBoolean("INITIAL_STATE", true))
			tripFlags |= TripFlags.INIT_ON;
		if (devcRec.getBoolean("LATCH", true))
			tripFlags |= TripFlags.LATCH;
		return tripFlags;
	}

	private CableFailDetector parseCableMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		// All cable properties come from the PROP record; only the location and trip flags come
		// from the DEVC.
		CableFailDetector.CableInfo ci = new CableFailDetector.CableInfo(
				propRec.getUnitDouble("CABLE_MASS_PER_LENGTH", true),
				propRec.getUnitDouble("CABLE_FAILURE_TEMPERATURE", true),
				propRec.getUnitDouble("CABLE_DIAMETER", true), propRec.getUnitDouble("CABLE_JACKET_THICKNESS", true));
		FreePointLoc loc = parseFreePointLoc(devcRec);
		CableFailDetector cm = new CableFailDetector(id, loc, ci);
		cm.setTripFlags(parseTripFlags(devcRec));
		return cm;
	}

	private Aspirator parseAspirator(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		UnitDouble bypassFlowrate = devcRec.get("BYPASS_FLOWRATE", true);
		FreePointLoc loc = parseFreePointLoc(devcRec);
		// The sampler line is not known yet; done() sets it once all samplers are parsed.
		Aspirator asp = new Aspirator(id, bypassFlowrate, loc);
		asp.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, asp.getMeasurement()));
		return asp;
	}

	private AspiratorSampler parseAspiratorSampler(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		FreePointLoc loc = parseFreePointLoc(devcRec);
		AspiratorSampler sampler = new AspiratorSampler(id, loc);
		sampler.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, sampler.getMeasurement()));
		// The record is queued together with its possibly generated ID so that done() can find
		// this exact sampler later.
		d_aspSamplerRecs.add(devcRec);
		d_aspSamplerIDs.put(devcRec, id);
		return sampler;
	}

	private IDevice parseSootDensityDevice(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		// Any one of FLOWRATE, DELAY or DEVC_ID marks a soot density device as an aspirator
		// sampler. For example, a record with only DEVC_ID becomes a sampler, and one with none of
		// the three becomes a gas point measurer.
		if (!devcRec.contains("FLOWRATE") && !devcRec.contains("DELAY") && !devcRec.contains("DEVC_ID"))
			return parseGasPointMeasurer(devcRec, propRec, id, Measurements.getExSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_DENSITY));
		else
			return parseAspiratorSampler(devcRec, propRec, id);
	}

	private IDevice parseGasPointMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, Measurement msr)
			throws FDSRecordFormatException {
		FreePointLoc loc = parseFreePointLoc(devcRec);

		// Thermocouple bead properties are read from the PROP, not from the DEVC.
		if (msr.equals(Measurements.THERMOCOUPLE)) {
			Thermocouple msrr = new Thermocouple(id, propRec.getUnitDouble("BEAD_DIAMETER", true),
					propRec.getDouble("BEAD_EMISSIVITY", true), loc);
			msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getMeasurement()));
			return msrr;
		} else if (msr.equals(Measurements.TIME)) {
			// Interpret as timer
			AlarmInfo ai = parseAlarm(devcRec, Measurements.TIME);
			// Special case: it's the clock
			if (ai == null)
				return Clock.INSTANCE;
			// The Timer takes only the initial-state bit from the parsed trip flags.
			Timer t = new Timer(id, ai.setpoint, TripFlags.initiallyOn(ai.tripFlags));
			return t;
		} else {
			GasPointMeasurer msrr = new GasPointMeasurer(id, msr, loc);
			msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getMeasurement()));
			return msrr;
		}
	}

	private IDevice parseSolidPointMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, Measurement msr)
			throws FDSRecordFormatException {
		// Solid-surface devices need IOR, so parseAttachedPointLoc fails for a record without one.
		AttachedPointLoc loc = parseAttachedPointLoc(devcRec);

		SolidPointMeasurer msrr;
		// Subclasses take their extra value from either the DEVC (DEPTH) or the PROP
		// (CHARACTERISTIC_VELOCITY, GAUGE_TEMPERATURE); anything else falls back to a plain
		// SolidPointMeasurer.
		if (msr.equals(Measurements.INSIDE_WALL_TEMPERATURE))
			msrr = new InnerTempMeasurer(id, devcRec.getUnitDouble("DEPTH", true), loc);
		else if (msr.equals(Measurements.PRESSURE_COEFFICIENT))
			msrr = new PressureCoeffMeasurer(id, propRec.getUnitDouble("CHARACTERISTIC_VELOCITY", true), loc);
		else if (msr.equals(Measurements.GAUGE_HEAT_FLUX))
			msrr = new GaugeHeatFluxMeasurer(id, propRec.getUnitDouble("GAUGE_TEMPERATURE", true), loc);
		else if (SolidDensityMeasurer.isMeasurementValid(msr))
			msrr = new SolidDensityMeasurer(id, (ObjectMsr) msr, devcRec.getUnitDouble("DEPTH", true), loc);
		else
			msrr = new SolidPointMeasurer(id, msr, loc);

		msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getMeasurement()));
		return msrr;
	}

	/**
	 * Chooses the activation mode. A sprinkler link activates by link temperature, CONTROL is
	 * driven by another device, and any other quantity activates by a measured setpoint.
	 */
	private ASprayer parseSprayer(FDSParseRecord devcRec, FDSParseRecord propRec, String id, String quantity)
			throws FDSRecordFormatException {
		if (quantity.equals("SPRINKLER LINK TEMPERATURE"))
			return parseSprinkler(devcRec, propRec, id);
		else if (quantity.equals("CONTROL"))
			return parseGenericNozzle(devcRec, propRec, id);
		else
			return parseMeasuringNozzle(devcRec, propRec, id);
	}

	private Sprinkler parseSprinkler(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {

		// Both models come from the same PROP and are normally already cached by processProp.
		SprinklerLinkModel linkModel = parseSprinklerLinkModel(propRec);
		SprayModel sprayModel = parseSprayModel(propRec);
		FreePointLoc loc = parseFreePointLoc(devcRec);
		Sprinkler.LinkModel linkMod = new Sprinkler.TraditionalModel(linkModel,
				devcRec.getBoolean("INITIAL_STATE", true), devcRec.getBoolean("LATCH", true));

		Sprinkler sprinkler = new Sprinkler(id, sprayModel, linkMod, loc);
		return sprinkler;
	}

	private Nozzle parseGenericNozzle(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		SprayModel sprayModel = parseSprayModel(propRec);
		FreePointLoc loc = parseFreePointLoc(devcRec);
		Nozzle nozzle = new Nozzle(id, sprayModel, loc);
		// Registers the nozzle's single input with d_pinConns, using the DEVC_ID and CTRL_ID field
		// names, so it can be connected once the named device or control is known.
		markSingleInputForRetrieval(devcRec, nozzle, d_pinConns, "DEVC_ID", "CTRL_ID");
		return nozzle;
	}

	private ASprayer parseMeasuringNozzle(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		SprayModel sprayModel = parseSprayModel(propRec);
		// Returns null when the quantity is unusable or SETPOINT is missing, which sends the
		// record back unprocessed.
		Measurement msr = parseQuantity(devcRec, propRec, "", false, false);
		if (msr == null || !Sprinkler.QuantityModel.isMeasurementValid(msr))
			return null;
		Double setPoint = devcRec.get("SETPOINT", true);
		if (setPoint == null)
			return null;
		// The setpoint is read as a bare number and given the SI unit of the measured quantity.
		UnitDouble setPointU = new UnitDouble(setPoint, SIUS.unit(msr.getUnitType()));
		FreePointLoc loc = parseFreePointLoc(devcRec);
		Sprinkler.LinkModel linkMod = new Sprinkler.QuantityModel(msr, setPointU,
				devcRec.getBoolean("INITIAL_STATE", true), devcRec.getBoolean("LATCH", true));

		Sprinkler sprk = new Sprinkler(id, sprayModel, linkMod, loc);
		return sprk;
	}

	private SprinklerLink parseSprinklerLink(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		// The link model is shared through the cache; the trip flags come from this DEVC only.
		SprinklerLinkModel model = parseSprinklerLinkModel(propRec);
		FreePointLoc loc = parseFreePointLoc(devcRec);
		SprinklerLink link = new SprinklerLink(id, model, loc);
		link.setTripFlags(parseTripFlags(devcRec));
		return link;
	}

	private IDetector parseSmokeDetector(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		SmokeLinkModel model = parseSmokeLinkModel(propRec);
		FreePointLoc loc = parseFreePointLoc(devcRec);
		IDetector det = new SmokeDetector(id, model, loc);
		det.setTripFlags(parseTripFlags(devcRec));
		return det;
	}

	private IDetector parseHeatDetector(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		HeatLinkModel model = parseHeatLinkModel(propRec);
		FreePointLoc loc = parseFreePointLoc(devcRec);
		IDetector det = new HeatDetector(id, model, loc);
		det.setTripFlags(parseTripFlags(devcRec));
		return det;
	}

	/**
	 * Adds the model to the container, flags it as added, and caches it under its name, which is
	 * the PROP ID used as the cache key.
	 */
	private <T extends INamed> void addModel(IPyroManager<T> mgr, Map<String, T> models, T model) {
		mgr.taskAdd(model).run();
		flagObjectAdded(model);
		models.put(model.getName(), model);
	}

	/**
	 * Returns the cached model when this PROP ID was already parsed, so repeated calls yield the
	 * same instance.
	 */
	private HeatLinkModel parseHeatLinkModel(FDSParseRecord rec) {
		String id = rec.get("ID");
		HeatLinkModel model = d_heatLinkModels.get(id);
		if (model != null)
			return model;

		UnitDouble initTemp = rec.get("INITIAL_TEMPERATURE", true);
		UnitDouble actTemp = rec.get("ACTIVATION_TEMPERATURE", true);
		UnitDouble rti = rec.get("RTI", true);
		model = new HeatLinkModel(id, rti, initTemp, actTemp);
		addModel(getContainer().getHeatLinkModels(), d_heatLinkModels, model);
		return model;
	}

	private SmokeLinkModel parseSmokeLinkModel(FDSParseRecord rec) {
		String id = rec.get("ID");
		SmokeLinkModel model = d_smokeLinkModels.get(id);
		if (model != null)
			return model;

		UnitDouble actObsc = rec.get("ACTIVATION_OBSCURATION", true);
		
		ExSpec smokeSpec = null;
		String specid = rec.get("SPEC_ID", false);
		// SPEC_ID is optional. When it names no species, a warning is added and smokeSpec stays
		// null, meaning default smoke is tracked.
		if (specid != null) {
			smokeSpec = findObject(ExSpec.class, specid);
			if (smokeSpec == null)
				addWarning(rec, String.format(Intl.__("Could not find custom smoke species, \"%s.\""), specid),
						String.format(Intl.__("Tracking default smoke.")));
		}

		SmokeLinkModel.ISpec spec;
		// Any one of the four Cleary coefficients selects the Cleary model, with the others read
		// from the record. For example, ALPHA_C alone is enough; otherwise the Heskestad model
		// with LENGTH is used.
		if (rec.contains("ALPHA_C") || rec.contains("ALPHA_E") || rec.contains("BETA_C") || rec.contains("BETA_E"))
			spec = new SmokeLinkModel.Cleary(rec.getDouble("ALPHA_C", true), rec.getDouble("BETA_C", true),
					rec.getDouble("ALPHA_E", true), rec.getDouble("BETA_E", true));
		else {
			UnitDouble len = rec.get("LENGTH", true);
			spec = new SmokeLinkModel.Heskestad(len);
		}

		model = new SmokeLinkModel(id, actObsc, smokeSpec, spec);
		addModel(getContainer().getSmokeLinkModels(), d_smokeLinkModels, model);
		return model;
	}

	private SprinklerLinkModel parseSprinklerLinkModel(FDSParseRecord rec) {
		String id = rec.get("ID");
		SprinklerLinkModel model = d_sprkLinkModels.get(id);
		if (model != null)
			return model;

		UnitDouble initTemp = rec.get("INITIAL_TEMPERATURE", true);
		UnitDouble actTemp = rec.get("ACTIVATION_TEMPERATURE", true);
		UnitDouble rti = rec.get("RTI", true);
		UnitDouble cfactor = rec.get("C_FACTOR", true);
		model = new SprinklerLinkModel(id, rti, initTemp, actTemp, cfactor);
		addModel(getContainer().getSprinklerLinkModels(), d_sprkLinkModels, model);
		return model;
	}

	/**
	 * A spray model requires PART_ID and a particle that the parsing info can find; either failure
	 * throws.
	 */
	private SprayModel parseSprayModel(FDSParseRecord rec) throws FDSRecordFormatException {
		String id = rec.get("ID");
		SprayModel model = d_sprayModels.get(id);
		if (model != null)
			return model;

		UnitDouble offset = rec.get("OFFSET", true);
		String partID = rec.get("PART_ID", false);
		if (partID == null)
			throw new FDSRecordFormatException(rec, String.format(Intl.__("%s was not specified."), "PART_ID"));
		Particle part = getParsingInfo().findParticle(partID);
		if (part == null)
			throw new FDSRecordFormatException(rec, String.format(Intl.__("Particle %s could not be found."), partID));
		SprayModel.FlowRate flowRate = parseFlowRate(rec);
		List<SprayModel.Jet> jets = parseJets(rec, id);
		model = new SprayModel(id, part, offset, flowRate, jets);
		addModel(getContainer().getSprayModels(), d_sprayModels, model);
		return model;
	}

	/**
	 * Counts the arguments that are not null; for example, (k, null, q) gives 2.
	 */
	@SafeVarargs
	private static <T> int countNonNull(T... vals) {
		int count = 0;
		for (T val : vals)
			if (val != null)
				++count;
		return count;
	}

	/**
	 * The flow rate comes from PRESSURE_RAMP if present, else FLOW_RATE if present, else K_FACTOR
	 * with OPERATING_PRESSURE. The same time function from FLOW_TAU or FLOW_RAMP applies in every
	 * case.
	 */
	private SprayModel.FlowRate parseFlowRate(FDSParseRecord rec) throws FDSRecordFormatException {
		TimeFunction timeFunc = parseTimeFunction(rec, "FLOW_TAU", "FLOW_RAMP", true);

		SprayModel.FlowRate rate;
		if (rec.contains("PRESSURE_RAMP")) {
			String rName = rec.getString("PRESSURE_RAMP");
			// The ramp maps a unitless value to a pressure, and an unknown ramp name throws.
			Ramp pressureRamp = getParsingInfo().getRamp(rName, UnitSystem.UNITLESS, UnitSystem.PRESSURE);
			if (pressureRamp == null)
				throw new FDSRecordFormatException(rec,
						String.format(Intl.__("The RAMP, \"%s\", does not exist."), rName));
			UnitDouble kFactor = rec.get("K_FACTOR", false);
			UnitDouble opPress = rec.get("OPERATING_PRESSURE", false);
			UnitDouble flowRate = rec.get("FLOW_RATE", false);
			// Any two of the three values are enough. For example, K_FACTOR with FLOW_RATE passes,
			// while K_FACTOR alone throws.
			int count = countNonNull(kFactor, opPress, flowRate);
			if (count < 2)
				throw new FDSRecordFormatException(rec, String.format(
						Intl.__("Sprinklers and nozzles with varying pipe pressure must specify at least two of\n"
								+ "these properties: %1$s, %2$s, and %3$s."),
						"K_FACTOR", "OPERATING_PRESSURE", "FLOW_RATE"));
			rate = new SprayModel.VaryingFlowRate(pressureRamp, opPress, kFactor, flowRate, timeFunc);
		} else if (rec.contains("FLOW_RATE")) {
			UnitDouble flowRate = rec.get("FLOW_RATE", false);
			rate = new SprayModel.ExplicitFlowRate(flowRate, timeFunc);
		} else {
			UnitDouble kFactor = rec.get("K_FACTOR", true);
			UnitDouble opPress = rec.get("OPERATING_PRESSURE", true);
			rate = new SprayModel.PressurizedFlowRate(opPress, kFactor, timeFunc);
		}

		return rate;
	}

	/**
	 * Builds the jets either from a spray pattern table or as one jet carrying the full flow.
	 */
	private List<SprayModel.Jet> parseJets(FDSParseRecord rec, String id) throws FDSRecordFormatException {
		if (rec.contains("SPRAY_PATTERN_TABLE")) {
			String tableID = rec.get("SPRAY_PATTERN_TABLE");
			List<List<Double>> table = getParsingInfo().getTable(tableID);
			if (table == null)
				throw new FDSRecordFormatException(rec, String.format(Intl.__("Table %s could not be found."), tableID));
			// Each table row needs at least six columns: columns 0 to 3 become spray angles,
			// column 4 the velocity, and column 5 the flow fraction. They are passed to Jet in the
			// order 4, 5, 2, 3, 0, 1.
			List<SprayModel.Jet> jets = new ArrayList<>(table.size());
			double totalFlowFrac = 0;
			for (List<Double> row : table) {
				if (row.size() < 6)
					throw new FDSRecordFormatException(rec,
							String.format(Intl.__("%s must have 6 columns."), "SPRAY_PATTERN_TABLE"));
				double flowFrac = row.get(5);
				if (flowFrac < 0.0 || flowFrac > 1.0)
					throw new FDSRecordFormatException(rec,
							Intl.__("Flow fraction must be between 0 and 1 inclusive."));
				SprayModel.Jet jet = new SprayModel.Jet(SIUS.newud(row.get(4), UnitSystem.VELOCITY), null, flowFrac,
						SIUS.newud(row.get(2), UnitSystem.SPRAY_ANGLE),
						SIUS.newud(row.get(3), UnitSystem.SPRAY_ANGLE),
						SIUS.newud(row.get(0), UnitSystem.SPRAY_ANGLE),
						SIUS.newud(row.get(1), UnitSystem.SPRAY_ANGLE));
				jets.add(jet);
				totalFlowFrac += flowFrac;
			}
			// Each fraction must lie in [0, 1], and the total may exceed 1 only by a small margin
			// for rounding. For example, 0.5 + 0.5000001 is accepted.
			if (totalFlowFrac > 1.00001)
				throw new FDSRecordFormatException(rec, Intl.__("Total flow fraction must be less than or equal to 1."));
			return jets;
		} else {
			// Velocity and orifice diameter are alternatives. The check uses contains because vel
			// was read with the true flag and may not come from the record. If both are given, the
			// diameter is dropped; if only the diameter is given, vel is cleared.
			UnitDouble vel = rec.get("DROPLET_VELOCITY", true);
			UnitDouble orificeDiam = rec.getUnitDouble("ORIFICE_DIAMETER", false);
			if (orificeDiam != null && rec.contains("DROPLET_VELOCITY")) {
				addWarning(rec,
						String.format(Intl.__("PROP %1$s specifies both %2$s and %3$s."), id, "ORIFICE_DIAMETER",
								"DROPLET_VELOCITY"),
						String.format(Intl.__("Ignoring %s."), "ORIFICE_DIAMETER"));
				orificeDiam = null;
			} else if (orificeDiam != null)
				vel = null;
			// The single jet uses the first two SPRAY_ANGLE entries and a flow fraction of 1.
			FDSArray<UnitDouble> angles = rec.getArray("SPRAY_ANGLE", true);
			return Arrays
					.asList(new SprayModel.Jet(vel, orificeDiam, 1.0, angles.get(0), angles.get(1)));
		}
	}

	/**
	 * The first axis on which both XB points agree gives the plane: 0 for x, 1 for y, 2 for z. For
	 * example, points (1,0,0) and (1,2,3) give axis 0 at x=1 with y from 0 to 2 and z from 0 to 3.
	 */
	private AARectangle parseAARectangle(FDSParseRecord rec) throws FDSRecordFormatException {
		UnitPoint3D[] xb = parseXB(rec, "DEVC", "XB", true);

		if (xb[0].x() == xb[1].x())
			return new AARectangle((byte) 0, xb[0].x(), xb[0].y(), xb[0].z(), xb[1].y(), xb[1].z());
		else if (xb[0].y() == xb[1].y())
			return new AARectangle((byte) 1, xb[0].y(), xb[0].x(), xb[0].z(), xb[1].x(), xb[1].z());
		else if (xb[0].z() == xb[1].z())
			return new AARectangle((byte) 2, xb[0].z(), xb[0].x(), xb[0].y(), xb[1].x(), xb[1].y());
		else
			throw new FDSRecordFormatException(rec, Intl.__("XB must specify a plane."));
	}

	/**
	 * A free point combines XYZ, ROTATION, and the first three ORIENTATION values as a direction
	 * vector.
	 */
	private FreePointLoc parseFreePointLoc(FDSParseRecord rec) throws FDSRecordFormatException {
		UnitPoint3D loc = parseLoc(rec, "DEVC", "XYZ", true);
		UnitDouble rot = rec.get("ROTATION", true);
		FDSArray<Double> orientArr = rec.getArray("ORIENTATION", true);
		Vector3d orient = new Vector3d(orientArr.get(0), orientArr.get(1), orientArr.get(2));
		return new FreePointLoc(loc, orient, rot);
	}

	/**
	 * An attached point takes its surface normal from IOR through GeomUtil, and throws when IOR is
	 * missing.
	 */
	private AttachedPointLoc parseAttachedPointLoc(FDSParseRecord rec) throws FDSRecordFormatException {
		UnitPoint3D loc = parseLoc(rec, "DEVC", "XYZ", true);
		UnitDouble rot = rec.get("ROTATION", true);
		Integer ior = rec.get("IOR");
		if (ior == null)
			throw new FDSRecordFormatException(rec, Intl.__("Device must specify orientation using IOR."));
		Vector3d normal = GeomUtil.toWorldVec(ior);
		return new AttachedPointLoc(loc, normal, rot);
	}

}
