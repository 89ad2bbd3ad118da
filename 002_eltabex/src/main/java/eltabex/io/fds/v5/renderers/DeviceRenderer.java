/*
 * Turns detector, measurer, sprayer, aspiration and simulation-control objects into DEVC and CTRL
 * render records. Devices whose model objects are the same share one PROP record. The
 * collection-level render first indexes aspirator sampler lines by sampler and builds one
 * OR-plus-time-delay control chain per dry pipe. The per-object render then dispatches on type and
 * queues records instead of writing them. doneRendering writes, in order: the synthesized
 * controls, the PROP records, ramps and tables, samplers, aspirators and then every other device.
 * A sprinkler on a dry pipe is expanded into a link or gas measurer, a nozzle and generated logic
 * controls that join the dry pipe's chain.
 */
package eltabex.io.fds.v5.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.Ramp;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.DblGreaterThanOp;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IDeviceModel;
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
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.simctrl.ISimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.ISprayer;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.MeasurementMap;
import eltabex.io.fds.v5.common.GeomUtil;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.FilteredCollection;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Pair;

public class DeviceRenderer extends AFDS5UniqueRenderer
{
	/**
	 * Used only in doneRendering, to write the controls collected in d_addedControls.
	 */
	private final ControlRenderer d_ctrlRenderer;
	/**
	 * Creates DEVC and CTRL records keyed by output pins, returns the ID given to a pin, and
	 * records which record keys must later be filled from a connected input pin.
	 */
	private final PinConnectionRenderer d_pinConnections;
	
	/**
	 * Writes a Measurement into a record using the QUANTITY, PART_ID, SPEC_ID and MATL_ID keys.
	 */
	private final MeasurementMap d_measurementMap;

	/**
	 * PROP records keyed by the identity of the model objects they describe. Insertion order
	 * decides the order in which PROPs are written.
	 */
	private final Map<PropHasher, FDSRenderRecord> d_propMap;

	/**
	 * Reverse of d_propMap, keyed by record identity, so renderPropRef can find and drop a PROP
	 * record that was never filled.
	 */
	private final Map<FDSRenderRecord, PropHasher> d_revPropMap;
	
	/**
	 * Device records queued for output after all PROPs, ramps, tables, samplers and aspirators.
	 */
	private final List<Pair<IPyroObject, FDSRenderRecord>> d_devices;
	
	/**
	 * Sampler records, including one clone per additional aspirator; clones carry a null object.
	 */
	private final List<Pair<IPyroObject, FDSRenderRecord>> d_aspSamplers;
	
	private final List<Pair<IPyroObject, FDSRenderRecord>> d_asps;
	
	/**
	 * For each sampler, every aspirator line that draws from it. It is filled in render before any
	 * sampler record is built.
	 */
	private final Map<AspiratorSampler, List<ReverseSamplerLine>> d_aspSampAspMap;
	
	/**
	 * Pressure ramps collected while spray models are rendered, keyed by generated ramp ID and
	 * written once in doneRendering.
	 */
	private final Map<String, Ramp> d_ramps;
	
	/**
	 * Spray pattern tables collected for multi-jet spray models, keyed by generated table ID.
	 */
	private final Map<String, List<List<Double>>> d_tables;
	
	/**
	 * One OR/time-delay chain per dry pipe, keyed by pipe identity. Every pre-action sprinkler on
	 * that pipe joins the same chain.
	 */
	private final Map<DryPipe, DryPipeCtrl> d_dryPipeCtrlMap;
	
	/**
	 * Controls created here rather than supplied as input: dry-pipe chains plus the comparison,
	 * latch, NOT and AND controls of pre-action sprinklers.
	 */
	private final List<IControl> d_addedControls;
	
	@SuppressWarnings("unchecked")
	public DeviceRenderer( final FDSNameMap nameMap, 
		final PinConnectionRenderer pinConns,
		final MeasurementMap measurementMap,
		final ControlRenderer ctrlRenderer )
	{
		super( nameMap );
		
		d_pinConnections = pinConns;
		d_ctrlRenderer = ctrlRenderer;
		d_propMap = new LinkedHashMap<PropHasher, FDSRenderRecord>();
		d_revPropMap = new LinkedIdentityHashMap();
		d_measurementMap = measurementMap;
		d_devices = new ArrayList<Pair<IPyroObject, FDSRenderRecord>>();
		
		d_aspSamplers = new ArrayList<Pair<IPyroObject, FDSRenderRecord>>();
		d_asps = new ArrayList<Pair<IPyroObject, FDSRenderRecord>>();
		d_aspSampAspMap = new IdentityHashMap<AspiratorSampler, List<ReverseSamplerLine>>();
		
		d_ramps = new LinkedHashMap<String, Ramp>();
		d_tables = new LinkedHashMap<String, List<List<Double>>>();
		
		d_dryPipeCtrlMap = new IdentityHashMap<DryPipe, DryPipeCtrl>();
		d_addedControls = new ArrayList<IControl>();
	}

	@Override
	public void getPyroTypes(final Set<Class<? extends IPyroObject>> types)
	{
		types.add( IDevice.class );
		types.add( IDeviceModel.class );
	}

	/**
	 * Pairs an aspirator with one of its sampler lines, so a sampler can reach each aspirator that
	 * draws from it, together with that line's flowrate and delay.
	 */
	private static class ReverseSamplerLine
	{
		public final Aspirator d_aspirator;
		
		public final Aspirator.SamplerLine d_line;
		
		public ReverseSamplerLine( final Aspirator asp, final Aspirator.SamplerLine line )
		{
			d_line = line;
			d_aspirator = asp;
		}
	}
	
	@Override
	public boolean shouldRenderDependendedOn( final IPyroObject obj,
		final DepSnapshot deps )
	{
		boolean x = obj instanceof SprinklerLinkModel || obj instanceof SprayModel;
		if( x != true ) return true;
		
		boolean shouldWrite = false;
		final Set<IDirectDependent> dependents = deps.getDependents( obj );
		for( final IDirectDependent dep : dependents )
		{
			if( dep instanceof Sprinkler )
			{
				final Sprinkler s = (Sprinkler) dep;
				if( s.getDryPipe() != null ) shouldWrite = true;
			}
		}
		
		return shouldWrite;
	}
	
	@Override
	public boolean render( final IFDSRecordRenderer props, final Collection<? extends IPyroObject> objs )
	{
		for( final Aspirator asp : new FilteredCollection<Aspirator>( objs, Aspirator.class ) )
		{
			for( final Aspirator.SamplerLine line : asp.getSamplerLines() )
			{
				// A sampler drawn by several aspirators collects one ReverseSamplerLine per
				// aspirator line, in iteration order. The first entry becomes the sampler's own
				// record.
				List<ReverseSamplerLine> asps = d_aspSampAspMap.get( line.d_sampler );
				if( asps == null )
				{
					asps = new ArrayList<ReverseSamplerLine>();
					d_aspSampAspMap.put( line.d_sampler, asps );
				}
				asps.add( new ReverseSamplerLine( asp, line ) );
			}
			
			renderAspirator( asp );
		}
		
		for( final AspiratorSampler aspSamp : new FilteredCollection<AspiratorSampler>( objs, AspiratorSampler.class ) )
		{
			renderAspiratorSampler( aspSamp );
		}
		
		for( final DryPipe pipe : new FilteredCollection<DryPipe>( objs, DryPipe.class ) )
		{
			d_dryPipeCtrlMap.put( pipe, new DryPipeCtrl( pipe ) );
		}
		
		// Reports nothing rendered only if the base pass reports so and no aspirator or sampler
		// record was queued.
		if( !super.render( props, objs ) && d_asps.isEmpty() && d_aspSamplers.isEmpty() )
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	@Override
	protected void doneRendering( final IFDSRecordRenderer props )
	{
		d_ctrlRenderer.render( props, d_addedControls );
		
		// Push and pop bracket the PROP loop, so the multi-line setting does not leak into later
		// records. A PROP with ID, QUANTITY, RTI and ACTIVATION_TEMPERATURE has four properties
		// and is written multi-line; one with ID and BEAD_DIAMETER is not.
		props.props().pushProps();
		for( final FDSRenderRecord rec : d_propMap.values() )
		{
			props.props().setRenderMultiLine( rec.getProperties().size() > 3 );
			props.render( rec, null );
		}
		props.props().popProps();
		
		// Ramps and tables come only from spray models, written once each after every PROP that
		// names them.
		if( !d_ramps.isEmpty() ) RampRenderer.render( props, d_ramps );
		if( !d_tables.isEmpty() ) TableRenderer.render( props, d_tables );

		// commit devices that were created earlier than dependents
		for( final Pair<IPyroObject, FDSRenderRecord> rec : d_aspSamplers )
		{
			props.render( rec.v2, rec.v1 );
		}
		
		// Aspirator records follow the sampler records, and both precede the other queued devices.
		for( final Pair<IPyroObject, FDSRenderRecord> rec : d_asps )
		{
			props.render( rec.v2, rec.v1 );
		}
		
		// commit devices
		for( final Pair<IPyroObject, FDSRenderRecord> rec : d_devices )
		{
			props.render( rec.v2, rec.v1 );
		}
	}

	@Override
	protected boolean render( final IFDSRecordRenderer props, final IPyroObject o )
	{
		if( o instanceof IDeviceModel )
		{
			FDSRenderRecord rec = null;
			// A model gets its PROP record here even when no device uses it. That puts it in
			// d_propMap, so it is written in doneRendering.
			if( o instanceof SmokeLinkModel )
				rec = renderSmokeLinkModel( (SmokeLinkModel) o );
			else if( o instanceof SprinklerLinkModel )
				rec = renderSprinklerLinkModel( (SprinklerLinkModel) o );
			else if( o instanceof HeatLinkModel )
				rec = renderHeatLinkModel( (HeatLinkModel) o );
			else if( o instanceof SprayModel )
				rec = renderSprayModel( (SprayModel) o );
			return true;
		}
		
		final IDevice obj = (IDevice) o;
		
		if( obj instanceof LayerMeasurer )
			renderLayerMsr( (LayerMeasurer) obj );
		else if( obj instanceof ISimCtrlDevice )
		{
			// Simulation-control devices become CTRL records named under the CTRL namespace, with
			// latching turned off.
			final FDSRenderRecord rec = FDS5Const.newRenderRecord( "CTRL" );
			final String id = getNameMap().mapToName( "CTRL", obj );
			rec.setValue( "ID", id );
			rec.setValue( "LATCH", false, false );
			// pin will render ID
			d_pinConnections.markForInputRetrieval(
				((ISimCtrlDevice) obj).getInputPin(), rec, "CTRL_ID", "DEVC_ID" );
			// The remaining ISimCtrlDevice subtypes produce no record.
			if( obj instanceof KillDevice )
				renderKillDevice( rec, (KillDevice) obj );
			else if( obj instanceof RestartFileDevc )
				renderRestartFileDevice( rec, (RestartFileDevc) obj );
      else
        return false;
		}
		else if( obj instanceof ISprayer )
		{
			// Sprinklers may expand into several records (see renderPreActSprinkler); nozzles map
			// to a single DEVC.
			if( obj instanceof Nozzle )
				renderNozzle( d_ramps, d_tables, (Nozzle) obj );
			else if( obj instanceof Sprinkler )
				renderSprinkler( d_ramps, d_tables, (Sprinkler) obj );
      else
        return false;
		}
		else if( obj instanceof IDetector )
		{
			if( obj instanceof SprinklerLink )
				renderSprinklerLink( d_ramps, d_tables, (SprinklerLink) obj );
			else if( obj instanceof HeatDetector )
				renderHeatDetector( d_ramps, d_tables, (HeatDetector) obj );
			else if( obj instanceof SmokeDetector )
				renderSmokeDetector( d_ramps, d_tables, (SmokeDetector) obj );
			else if( obj instanceof Timer )
				renderTimer( (Timer) obj );
      else if( obj instanceof CableFailDetector )
        renderCableMeasurer( (CableFailDetector) obj );
      else
        return false;
		}
		else if( obj instanceof GasPointMeasurer )
		{
			if( obj instanceof Thermocouple )
				renderThemocouple( (Thermocouple) obj );
			else
				renderGasPointMeasurer( (GasPointMeasurer) obj );
		}
		else if( obj instanceof SolidPointMeasurer )
		{
			if( obj instanceof PressureCoeffMeasurer )
				renderPressCoeffMsr( (PressureCoeffMeasurer) obj );
			else if( obj instanceof InnerTempMeasurer )
				renderInnerTempMsr( (InnerTempMeasurer) obj );
			else if( obj instanceof GaugeHeatFluxMeasurer )
				renderGaugeHeatFluxMsr( (GaugeHeatFluxMeasurer) obj );
			else if( obj instanceof SolidDensityMeasurer )
				renderSolidDensityMsr( (SolidDensityMeasurer) obj );
			else
			{
				// A plain SolidPointMeasurer needs no PROP, so it is built inline with the shared
				// location and alarm rendering.
				final SolidPointMeasurer msr = (SolidPointMeasurer) obj;
				final FDSRenderRecord rec = newDevcRecord( msr.getOutputPins() );
				renderSolidPointMeasurer( rec, (SolidPointMeasurer) obj );
				d_devices.add(new Pair<IPyroObject, FDSRenderRecord>(msr, rec));
			}
		}
		else if( obj instanceof PathObscurationMeasurer )
		{
			renderPathObscurationMsr( (PathObscurationMeasurer) obj );
		}
		else if( obj instanceof FlowMeasurer )
		{
			renderFlowMeasurer( (FlowMeasurer) obj );
		}
		else if( obj instanceof AABoxMeasurer )
		{
			renderAABoxMeasurer( (AABoxMeasurer) obj );
		}
		else
		{
			return false;
		}
		
		return false;
	}
	
	/**
	 * Allocate a new DEVC record
	 */
	private FDSRenderRecord newDevcRecord( final Collection<? extends IOutPin> pins )
	{
		return d_pinConnections.generateRecord(
			"DEVC", "ID", pins.toArray( new IOutPin[0] ) ).v1;
	}
	
	/**
	 * Allocate a new DEVC record
	 */
	private FDSRenderRecord newDevcRecord( final IOutPin pin )
	{
		// Returns null when the flag is false. renderTimer checks for this and skips the timer.
		final Pair<FDSRenderRecord, Boolean> pr = d_pinConnections.generateRecord(
			"DEVC", "ID", pin );
		return pr.v2 ? pr.v1 : null;
	}
	
	/**
	 * Allocate a new DEVC record attached to some device
	 */
	private FDSRenderRecord newDevcRecord( final IDevice devc )
	{
		final FDSRenderRecord rec = FDS5Const.newRenderRecord( "DEVC" );
		final String id = getNameMap().generateName( "DEVC", devc.getName() );
		rec.setValue( "ID", id );
		return rec;
	}
	
	private void renderMeasurement( final FDSRenderRecord rec, final Measurement m )
	{
		d_measurementMap.renderMeasurement( rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", m );
	}
	
	private void addDevice( final IPyroObject devc, final FDSRenderRecord rec )
	{
		d_devices.add( new Pair<IPyroObject, FDSRenderRecord>( devc, rec ) );
	}
	
	private void renderLayerMsr( final LayerMeasurer measurer )
	{
		if ( measurer.measureHeight() )
		{
			addLayerRec( measurer, Measurements.LAYER_HEIGHT, measurer
				.getHeightInfo() );
		}
		if ( measurer.measureLowerTemp() )
		{
			addLayerRec( measurer, Measurements.LOWER_TEMPERATURE, measurer
				.getLowerTempInfo() );
		}
		if ( measurer.measureUpperTemp() )
		{
			addLayerRec( measurer, Measurements.UPPER_TEMPERATURE, measurer
				.getUpperTempInfo() );
		}
	}
	
	private void addLayerRec( final IBeamDevice measurer,
		final Measurement msr, final MeasureOutInfo pinInfo )
	{
		final FDSRenderRecord rec = newDevcRecord( pinInfo.getPins() );
		renderMeasurement( rec, msr );
		renderXB( rec, "XB", measurer.getBeam().getP1(), measurer.getBeam()
			.getP2() );
		// The alarm setpoint is converted using the unit type of this quantity's output pin.
		renderAlarm( rec, pinInfo.getPin().getUnitType(), pinInfo
			.getAlarmInfo() );
		addDevice( measurer, rec );
	}
	
	private void renderPathObscurationMsr( final PathObscurationMeasurer measurer )
	{
		final FDSRenderRecord rec = newDevcRecord( measurer.getOutputPins() );
		renderMeasurement( rec, measurer.getMeasurement() );
		renderXB( rec, "XB", measurer.getBeam().getP1(), measurer.getBeam()
			.getP2() );
		renderAlarm( rec, measurer.getMeasurement(), measurer.getMsrInfo()
			.getAlarmInfo() );
		addDevice( measurer, rec );
	}
	
	private void renderCableMeasurer( final CableFailDetector cm )
	{
		// The PROP name is the localized "<name> props" pattern. The key is the detector itself,
		// so each cable detector gets its own PROP, filled only when first created.
		final FDSRenderRecord propRec = getPropRecord( String.format(
			Intl.__("%s props"), cm.getName() ), cm );
		if( !arePropsSet( propRec ) )
		{
			final CableFailDetector.CableInfo ci = cm.getCableInfo();
			propRec.setValue( "QUANTITY", "CABLE TEMPERATURE" );
			propRec.setValue( "CABLE_MASS_PER_LENGTH", ci.massPerLength, false );
			propRec.setValue( "CABLE_FAILURE_TEMPERATURE", ci.failureTemp, false );
			propRec.setValue( "CABLE_DIAMETER", ci.diameter, false );
			propRec.setValue( "CABLE_JACKET_THICKNESS", ci.jacketThickness, false );
		}
		final FDSRenderRecord rec = newDevcRecord( cm.getOutputPins() );
		renderPropRef( rec, propRec );
		renderFreePointLoc( rec, cm.getLocation() );
		renderTripFlags( rec, cm.getTripFlags() );
		addDevice( cm, rec );
	}

	private void renderFlowMeasurer( final FlowMeasurer measurer )
	{
		final FDSRenderRecord rec = newDevcRecord( measurer.getOutputPins() );
		renderMeasurement( rec, measurer.getMeasurement() );
		// The direction suffix is appended to the quantity name the measurement map produced. A
		// positive-direction measurer whose quantity is Q writes "Q +"; the default direction
		// leaves Q unchanged.
		String quantName = rec.getString( "QUANTITY" );
		switch ( measurer.getFlowDir() )
		{
		case FlowMeasurer.FLOWDIR_POS:
			quantName += " +";
			break;
		case FlowMeasurer.FLOWDIR_NEG:
			quantName += " -";
			break;
		default:
			break;
		}
		rec.setValue( "QUANTITY", quantName );
		// XB comes from the measurer's axis-aligned rectangle rather than a beam or box.
		renderAARectangle( rec, "XB", measurer.getRect() );
		renderAlarm( rec, measurer.getMeasurement(), measurer.getMsrInfo()
			.getAlarmInfo() );
		addDevice( measurer, rec );
	}
	
	private void renderAABoxMeasurer( final AABoxMeasurer measurer )
	{
		final FDSRenderRecord rec = newDevcRecord( measurer.getOutputPins() );
		renderMeasurement( rec, measurer.getMeasurement() );
		renderAABox( rec, "XB", measurer.getBox() );
		renderAlarm( rec, measurer.getMeasurement(), measurer.getMsrInfo()
			.getAlarmInfo() );
		addDevice( measurer, rec );
	}
	
	private void renderRestartFileDevice( final FDSRenderRecord rec, final RestartFileDevc devc )
	{
		rec.setValue( "FUNCTION_TYPE", "RESTART" );
	}
	
	private void renderKillDevice( final FDSRenderRecord rec, final KillDevice device )
	{
		rec.setValue( "FUNCTION_TYPE", "KILL" );
	}
	
	private void renderTripFlags( final FDSRenderRecord rec, final int tripFlags )
	{
		rec.setValue( "INITIAL_STATE", TripFlags.initiallyOn( tripFlags ), false );
		rec.setValue( "LATCH", TripFlags.latch( tripFlags ), false );
	}
	
	private void renderAlarm( final FDSRenderRecord rec, final Measurement msr,
		final AlarmInfo ai )
	{
		renderAlarm( rec, msr.getUnitType(), ai );
	}
	
	private void renderAlarm( final FDSRenderRecord rec, final int unitType,
		final AlarmInfo ai )
	{
		if( ai != null )
		{
			rec.setValue( "SETPOINT",
				ai.setpoint.getValue( SIUS.unit( unitType ) ), true );
			renderTripFlags( rec, ai.tripFlags );
		}
		else
		{
			renderDefDeviceProps( rec );
		}
	}
	
	private void renderAspirator( final Aspirator aspirator )
	{
		final FDSRenderRecord rec = newDevcRecord( aspirator.getOutputPins() );
		rec.setValue( "QUANTITY", "aspiration" );
		renderFreePointLoc( rec, aspirator.getLocation() );
		rec.setValue( "BYPASS_FLOWRATE", aspirator.getBypassFlowrate(), true );
		
		renderAlarm( rec, aspirator.getMeasurement(), aspirator.getMsrInfo().getAlarmInfo() );
		d_asps.add( new Pair<IPyroObject, FDSRenderRecord>( aspirator, rec ) );
	}
	
	private void renderAspiratorSampler( final AspiratorSampler sampler )
	{
		// TODO: make sure this # is correct
		final Measurement msr = Measurements.getExSpecMsr( ExSpec.ID_SOOT, ExSpec.MSR_DENSITY );
		final FDSRenderRecord rec = newDevcRecord( sampler.getOutputPins() );
		renderMeasurement( rec, msr );
		renderFreePointLoc( rec, sampler.getLocation() );
		renderAlarm( rec, msr, sampler.getMsrInfo().getAlarmInfo() );
		d_aspSamplers.add( new Pair<IPyroObject, FDSRenderRecord>( sampler, rec ) );
		
		final List<ReverseSamplerLine> asps = d_aspSampAspMap.get( sampler );
		if( asps != null )
		{
			// Lists in d_aspSampAspMap are created only when their first entry is added.
			assert !asps.isEmpty();
			
			ReverseSamplerLine revLine = asps.get( 0 );
			// render built aspirator records before any sampler, so the aspirator's first output
			// pin already has a generated record when its ID is looked up.
			rec.setValue( "DEVC_ID", d_pinConnections.getID( revLine.d_aspirator.getOutputPins().get( 0 ) ) );
			rec.setValue( "FLOWRATE", revLine.d_line.d_flowrate, true );
			rec.setValue( "DELAY", revLine.d_line.d_delay, true );
			for( int m = 1; m < asps.size(); ++m )
			{
				// Each clone keeps the measurement, location and alarm of the first record. ID,
				// DEVC_ID, FLOWRATE and DELAY are then replaced for the next aspirator line.
				final FDSRenderRecord recDup = (FDSRenderRecord) rec.clone();
				final String newID = getNameMap().generateName( "DEVC", sampler.getName() );
				recDup.setValue( "ID", newID );
				revLine = asps.get( m );
				recDup.setValue( "DEVC_ID", d_pinConnections.getID( revLine.d_aspirator.getOutputPins().get( 0 ) ) );
				recDup.setValue( "FLOWRATE", revLine.d_line.d_flowrate, true );
				recDup.setValue( "DELAY", revLine.d_line.d_delay, true );
				// Clones have no domain object of their own, so the pair holds null.
				d_aspSamplers.add( new Pair<IPyroObject, FDSRenderRecord>( null, recDup ) );
			}
		}
	}
	
	private void renderThemocouple( final Thermocouple thermocouple )
	{
		final FDSRenderRecord propRec = getPropRecord( String.format(
			Intl.__("%s props"), thermocouple.getName() ), thermocouple );
		if( !arePropsSet( propRec ) )
		{
			propRec.setValue( "BEAD_DIAMETER", thermocouple.getBeadDiameter(),
				false );
			propRec.setValue( "BEAD_EMISSIVITY", thermocouple.getEmissivity(),
				false );
		}
		final FDSRenderRecord rec = newDevcRecord( thermocouple.getOutputPins() );
		renderPropRef( rec, propRec );
		renderGasPointMeasurer( rec, thermocouple );
		addDevice( thermocouple, rec );
	}
	
	private void renderGasPointMeasurer( final GasPointMeasurer measurer )
	{
		final FDSRenderRecord rec = newDevcRecord( measurer.getOutputPins() );
		renderGasPointMeasurer( rec, measurer );
		addDevice( measurer, rec );
	}
	
	private void renderGasPointMeasurer( final FDSRenderRecord rec,
		final GasPointMeasurer measurer )
	{
		renderMeasurement( rec, measurer.getMeasurement() );
		renderFreePointLoc( rec, measurer.getLocation() );
		renderAlarm( rec, measurer.getMeasurement(), measurer.getMsrInfo()
			.getAlarmInfo() );
	}
	
	private void renderGaugeHeatFluxMsr( final GaugeHeatFluxMeasurer measurer )
	{
		final FDSRenderRecord rec = newDevcRecord( measurer.getOutputPins() );
		
		if( measurer.getGaugeTemperature() != null )
		{
			final FDSRenderRecord propRec = getPropRecord( String.format(
				Intl.__("%s props"), measurer.getName() ), measurer );
			if( !arePropsSet( propRec ) ) propRec.setValue( "GAUGE_TEMPERATURE",
				measurer.getGaugeTemperature(), false );
			renderPropRef( rec, propRec );
		}
		
		renderSolidPointMeasurer( rec, measurer );
		
		addDevice( measurer, rec );
	}
	
	private void renderInnerTempMsr( final InnerTempMeasurer measurer )
	{
		final FDSRenderRecord rec = newDevcRecord( measurer.getOutputPins() );
		rec.setValue( "DEPTH", measurer.getDepth(), false );
		
		renderSolidPointMeasurer( rec, measurer );
		addDevice( measurer, rec );
	}
	
	private void renderSolidDensityMsr( final SolidDensityMeasurer measurer )
	{
		final FDSRenderRecord rec = newDevcRecord( measurer.getOutputPins() );
		rec.setValue( "DEPTH", measurer.getDepth(), false );
		
		renderSolidPointMeasurer( rec, measurer );
		addDevice( measurer, rec );
	}
	
	private void renderPressCoeffMsr( final PressureCoeffMeasurer measurer )
	{
		final FDSRenderRecord propRec = getPropRecord( String.format(
			Intl.__("%s props"), measurer.getName() ), measurer );
		if( !arePropsSet( propRec ) )
		{
			propRec.setValue( "CHARACTERISTIC_VELOCITY", measurer.getCharacteristicVel(), false );
		}
		final FDSRenderRecord rec = newDevcRecord( measurer.getOutputPins() );
		renderPropRef( rec, propRec );
		renderSolidPointMeasurer( rec, measurer );
		addDevice( measurer, rec );
	}
	
	private void renderSolidPointMeasurer( final FDSRenderRecord rec,
		final SolidPointMeasurer measurer )
	{
		renderMeasurement( rec, measurer.getMeasurement() );
		renderAttachedPointLoc( rec, measurer.getAttachedLocation() );
		renderAlarm( rec, measurer.getMeasurement(), measurer.getMsrInfo()
			.getAlarmInfo() );
	}
	
	private void renderTimer( final Timer timer )
	{
		final FDSRenderRecord rec = newDevcRecord( timer.getOutputPins().get( 0 ) );
		if( rec == null ) return;
		
		renderMeasurement( rec, Measurements.TIME );
		renderFreePointLoc( rec, new FreePointLoc() );
		renderAlarm( rec, Measurements.TIME, timer.getAlarmInfo() );
		addDevice( timer, rec );
	}

	private void renderSmokeDetector( final Map<String, Ramp> ramps,
		final Map<String, List<List<Double>>> tables, final SmokeDetector obj )
	{
		final FDSRenderRecord propRec = renderSmokeLinkModel(obj.getModel());
		final FDSRenderRecord rec = newDevcRecord( obj.getOutputPins().get( 0 ) );
		renderPropRef( rec, propRec );
		renderFreePointLoc( rec, obj.getLocation() );
		renderTripFlags( rec, obj.getTripFlags() );
		addDevice( obj, rec );
	}
	
	private FDSRenderRecord renderSmokeLinkModel( final SmokeLinkModel model )
	{
		final FDSRenderRecord propRec = getPropRecord(model);
		// QUANTITY and model parameters are written only when the shared PROP is first created.
		// Later detectors reuse it unchanged.
		if( !arePropsSet( propRec ) )
		{
			propRec.setValue("QUANTITY", "CHAMBER OBSCURATION");
			renderSmokeLinkModel( propRec, d_ramps, d_tables, model );
		}
		return propRec;
	}
	
	private void renderSmokeLinkModel( final FDSRenderRecord rec,
		final Map<String, Ramp> ramps,
		final Map<String, List<List<Double>>> tables,
		final SmokeLinkModel obj )
	{
		rec.setValue( "ACTIVATION_OBSCURATION", obj.getActivationObscuration(), false );
		if( obj.getSmokeSpecies() != null )
		{
			rec.setValue( "SPEC_ID", obj.getSmokeSpecies().getName() );
		}
		
		final SmokeLinkModel.ISpec spec = obj.getSpec();
		if( spec instanceof SmokeLinkModel.Cleary )
		{
			final SmokeLinkModel.Cleary cspec = (SmokeLinkModel.Cleary) spec;
			rec.setValue( "ALPHA_E", cspec.d_eAlpha, true );
			rec.setValue( "BETA_E", cspec.d_eBeta, true );
			rec.setValue( "ALPHA_C", cspec.d_cAlpha, true );
			rec.setValue( "BETA_C", cspec.d_cBeta, true );
		}
		else if( spec instanceof SmokeLinkModel.Heskestad )
		{
			final SmokeLinkModel.Heskestad hspec = (SmokeLinkModel.Heskestad) spec;
			rec.setValue( "LENGTH", hspec.d_length, true );
		}
	}
	
	private void renderHeatDetector( final Map<String, Ramp> ramps,
		final Map<String, List<List<Double>>> tables, final HeatDetector obj )
	{
		final FDSRenderRecord propRec = renderHeatLinkModel(obj.getModel());
		final FDSRenderRecord rec = newDevcRecord( obj.getOutputPins().get( 0 ) );
		renderPropRef( rec, propRec );
		renderFreePointLoc( rec, obj.getLocation() );
		renderTripFlags( rec, obj.getTripFlags() );
		addDevice( obj, rec );
	}
	
	private FDSRenderRecord renderHeatLinkModel( final HeatLinkModel model )
	{
		final FDSRenderRecord propRec = getPropRecord(model);
		if( !arePropsSet( propRec ) )
		{
			propRec.setValue( "QUANTITY", "LINK TEMPERATURE" );
			renderHeatLinkModel( propRec, d_ramps, d_tables, model );
		}
		return propRec;
	}
	
	private void renderHeatLinkModel( final FDSRenderRecord rec,
		final Map<String, Ramp> ramps,
		final Map<String, List<List<Double>>> tables, final HeatLinkModel obj )
	{
		// INITIAL_TEMPERATURE is omitted when the model has none.
		if( obj.getInitialTemp() != null )
		{
			rec.setValue( "INITIAL_TEMPERATURE", obj.getInitialTemp(), false );
		}
		rec.setValue( "ACTIVATION_TEMPERATURE", obj.getActivationTemp(), true );
		rec.setValue( "RTI", obj.getRti(), false );
	}
	
	private void renderSprinklerLink( final Map<String, Ramp> ramps,
		final Map<String, List<List<Double>>> tables, final SprinklerLink link )
	{
		final FDSRenderRecord propRec = renderSprinklerLinkModel( link.getModel() );
		final FDSRenderRecord rec = newDevcRecord( link.getOutputPins().get( 0 ) );
		renderPropRef( rec, propRec );
		renderFreePointLoc( rec, link.getLocation() );
		renderTripFlags( rec, link.getTripFlags() );
		addDevice( link, rec );
	}

	private void renderSprinkler( final Map<String, Ramp> ramps,
		final Map<String, List<List<Double>>> tables, final Sprinkler sprk )
	{
		if( sprk.getDryPipe() != null )
		{
			renderPreActSprinkler( ramps, tables, sprk );
		}
		else
		{
			renderSimpleSprinkler( ramps, tables, sprk );
		}
	}
	
	private void renderSimpleSprinkler( final Map<String, Ramp> ramps,
		final Map<String, List<List<Double>>> tables, final Sprinkler sprk )
	{
		final Sprinkler.LinkModel linkModel = sprk.getLinkModel();
		final SprayModel sprayModel = sprk.getSprayModel();
		
		FDSRenderRecord propRec;
		if( linkModel instanceof Sprinkler.TraditionalModel )
		{
			final Sprinkler.TraditionalModel tradLink = (Sprinkler.TraditionalModel) linkModel;
			propRec = getPropRecord( tradLink.d_link, sprayModel );
			if( !arePropsSet( propRec ) )
			{
				propRec.setValue( "QUANTITY", "SPRINKLER LINK TEMPERATURE" );
				renderSprinklerLinkModel( propRec, ramps, tables, tradLink.d_link );
				renderSprayModel( propRec, ramps, tables, sprayModel );
			}
		}
		else
		{
			propRec = renderSprayModel( sprayModel );
		}
		
		final FDSRenderRecord devcRec = newDevcRecord( sprk );
		renderPropRef( devcRec, propRec );
		renderFreePointLoc( devcRec, sprk.getLocation() );
		// Initial state and latch come from the link model, not from trip flags.
		devcRec.setValue( "INITIAL_STATE", linkModel.d_initState, false );
		devcRec.setValue( "LATCH", linkModel.d_latch, false );
		if( linkModel instanceof Sprinkler.QuantityModel )
		{
			final Sprinkler.QuantityModel quanModel = (Sprinkler.QuantityModel) linkModel;
			renderMeasurement( devcRec, quanModel.d_quantity );
			// The setpoint is converted to the SI unit of the quantity's unit type before writing.
			final Unit u = SIUS.unit( quanModel.d_quantity.getUnitType() );
			final double setPoint = quanModel.d_setPoint.getValue( u );
			devcRec.setValue( "SETPOINT", setPoint, false );
		}
		
		addDevice( sprk, devcRec );
	}
	
	private void renderPreActSprinkler( final Map<String, Ramp> ramps,
		final Map<String, List<List<Double>>> tables, final Sprinkler sprk )
	{
		// The nozzle and link get localized names derived from the sprinkler name, and both sit at
		// the sprinkler's location.
		final Nozzle nozzle = new Nozzle(
			String.format( Intl.__("%s_NOZZLE"), sprk.getName() ),
			sprk.getSprayModel(), sprk.getLocation() );
		
		final Sprinkler.LinkModel linkModel = sprk.getLinkModel();
		final String linkName = String.format( Intl.__("%s_LINK"), sprk.getName() );
		IOutPin linkOutPin;
		IDevice link;
		if( linkModel instanceof Sprinkler.TraditionalModel )
		{
			final SprinklerLinkModel model = ((Sprinkler.TraditionalModel) linkModel).d_link;
			final SprinklerLink sprkLink = new SprinklerLink( linkName, model,
				sprk.getLocation() );
			linkOutPin = sprkLink.getOutputPins().get( 0 );
			link = sprkLink;
		}
		else
		{
			final Sprinkler.QuantityModel model = (Sprinkler.QuantityModel) linkModel;
			// A quantity-based link becomes a gas-point measurer whose output is compared against
			// the setpoint. The comparison control's output replaces the measurer's pin as the
			// link signal.
			final GasPointMeasurer msr = new GasPointMeasurer( linkName,
				model.d_quantity, sprk.getLocation() );
			final DblGreaterThanOp op = new DblGreaterThanOp( model.d_setPoint );
			op.getInputPin().connect( msr.getOutputPins().get( 0 ) );
			linkOutPin = op.getOutputPins().get( 0 );
			link = msr;
			d_addedControls.add( op );
		}
		
		// The latch wraps the current link signal, so the link stays tripped once triggered.
		if( linkModel.d_latch )
		{
			final LatchCtrl ctrl = new LatchCtrl();
			ctrl.getInputPin().connect( linkOutPin );
			linkOutPin = ctrl.getOutputPins().get( 0 );
			d_addedControls.add( ctrl );
		}
		// With initial state true, the link signal is inverted by a NOT control.
		if( linkModel.d_initState )
		{
			final NotOp op = new NotOp();
			op.getInputPin().connect( linkOutPin );
			linkOutPin = op.getOutputPins().get( 0 );
			d_addedControls.add( op );
		}
		
		assert sprk.getDryPipe() != null;
		// The map is filled in render from the DryPipe objects of the same collection.
		final DryPipeCtrl ctrl = d_dryPipeCtrlMap.get( sprk.getDryPipe() );
		// Sprinklers on the same pipe all connect to the one OR input, so any link can start the
		// pipe's delay.
		ctrl.getInputPin().connect( linkOutPin );
		
		// The nozzle fires only when both the delayed dry-pipe signal and this sprinkler's own
		// link signal are true.
		final AndOp op = new AndOp();
		op.getInputPin().connect( ctrl.getOutputPins().get( 0 ) );
		op.getInputPin().connect( linkOutPin );
		nozzle.getInputPin().connect( op.getOutputPins().get( 0 ) );
		d_addedControls.add( op );
		
		// The generated link and nozzle are then rendered as ordinary devices.
		if( link instanceof SprinklerLink )
			renderSprinklerLink( ramps, tables, (SprinklerLink) link );
		else
			renderGasPointMeasurer( (GasPointMeasurer) link );
		
		renderNozzle( ramps,tables, nozzle );
	}
	
	private void renderNozzle( final Map<String, Ramp> ramps,
		final Map<String, List<List<Double>>> tables, final Nozzle nozzle )
	{
		final FDSRenderRecord propRec = renderSprayModel( nozzle.getSprayModel() );
		final FDSRenderRecord rec = newDevcRecord( nozzle );
		renderPropRef( rec, propRec );
		renderFreePointLoc( rec, nozzle.getLocation() );
		rec.setValue( "LATCH", false, false );
		renderDefDeviceProps( rec );
		rec.setValue( "QUANTITY", "CONTROL" );
		if( !nozzle.getInputPin().getConnections().isEmpty() )
		{
			final IOutPin outPin = nozzle.getInputPin().getConnections().iterator().next();
			// When the input comes from a device rather than a control, an intermediate AND CTRL
			// takes that device as its input, and the nozzle references the CTRL via CTRL_ID.
			if( outPin.getAttachedSource() instanceof IDevice )
			{
				final AndOp intCtrl = new AndOp();
				intCtrl.getInputPin().connect( outPin );
				final Pair<FDSRenderRecord, Boolean> intRes =
					d_pinConnections.generateRecord( "CTRL", "ID",
						intCtrl.getOutputPins().get( 0 ) );
				// When the returned flag is false, FUNCTION_TYPE, LATCH, INITIAL_STATE and the
				// nozzle's CTRL_ID are not set here.
				if( intRes.v2 )
				{
					intRes.v1.setValue( "FUNCTION_TYPE", "ALL" );
					intRes.v1.setValue( "LATCH", false, false );
					intRes.v1.setValue( "INITIAL_STATE", false, false );
					rec.setValue( "CTRL_ID", intRes.v1.getString( "ID" ) );
				}
				d_pinConnections.markForInputRetrieval( intCtrl.getInputPin(),
					intRes.v1, "INPUT_ID", "INPUT_ID" );
				addDevice( nozzle, rec );
			}
			else
			{
				// When the input comes from a control, the pin connection renderer fills CTRL_ID
				// or DEVC_ID later. In this branch the nozzle record is not queued in d_devices.
				d_pinConnections.markForInputRetrieval( nozzle.getInputPin(), rec, "CTRL_ID", "DEVC_ID" );
			}
		}
		else
		{
			addDevice( nozzle, rec );
		}
	}
	
	private FDSRenderRecord renderSprinklerLinkModel( final SprinklerLinkModel model )
	{
		final FDSRenderRecord propRec = getPropRecord(model);
		if( !arePropsSet( propRec ) )
		{
			propRec.setValue( "QUANTITY", "SPRINKLER LINK TEMPERATURE" );
			renderSprinklerLinkModel( propRec, d_ramps, d_tables, model );
		}
		return propRec;
	}
	
	private void renderSprinklerLinkModel( final FDSRenderRecord rec,
		final Map<String, Ramp> ramps,
		final Map<String, List<List<Double>>> tables,
		final SprinklerLinkModel obj )
	{
		if( obj.getInitialTemp() != null )
		{
			rec.setValue( "INITIAL_TEMPERATURE", obj.getInitialTemp(), false );
		}
		rec.setValue( "ACTIVATION_TEMPERATURE", obj.getActivationTemp(), true );
		rec.setValue( "RTI", obj.getRti(), false );
		// Beyond heat-link fields, sprinkler links also write C_FACTOR.
		rec.setValue( "C_FACTOR", obj.getCFactor(), false );
	}
	
	private FDSRenderRecord renderSprayModel( final SprayModel model )
	{
		final FDSRenderRecord propRec = getPropRecord(model);
		if( !arePropsSet( propRec ) )
		{
			renderSprayModel( propRec, d_ramps, d_tables, model );
		}
		return propRec;
	}
	
	private void renderSprayModel( final FDSRenderRecord rec,
		final Map<String, Ramp> ramps,
		final Map<String, List<List<Double>>> tables,
		final SprayModel obj )
	{
		// The PROP's ID is the base for naming the ramp and table this spray model may add.
		// PART_ID is the name-map entry for the model's particle.
		final String id = (String) rec.get( "ID" );
		rec.setValue( "PART_ID", getNameMap().getName( obj.getParticle() ) );
		rec.setValue( "OFFSET", obj.getSprayOffset(), false );
		renderFlowRate( rec, id, ramps, obj.getFlowRate() );
		renderJets( rec, id, tables, obj.getJets() );
	}

	private void renderFlowRate( final FDSRenderRecord rec, final String id,
		final Map<String, Ramp> ramps, final SprayModel.FlowRate rate )
	{
		if( rate instanceof SprayModel.ExplicitFlowRate )
		{
			final SprayModel.ExplicitFlowRate efr = (SprayModel.ExplicitFlowRate) rate;
			rec.setValue( "FLOW_RATE", efr.d_rate );
		}
		else if( rate instanceof SprayModel.PressurizedFlowRate )
		{
			final SprayModel.PressurizedFlowRate pfr = (SprayModel.PressurizedFlowRate) rate;
			rec.setValue( "K_FACTOR", pfr.d_kFactor, true );
			rec.setValue( "OPERATING_PRESSURE", pfr.d_opPressure, true );
		}
		else if( rate instanceof SprayModel.VaryingFlowRate )
		{
			final SprayModel.VaryingFlowRate vfr = (SprayModel.VaryingFlowRate) rate;
			// The ramp ID is derived from the PROP ID. The ramp is stored in the shared map and
			// written in doneRendering, and the PROP refers to it by that ID.
			final String rName = RampRenderer.createID(
				getNameMap(), id, "PRESSURE_RAMP" );
			ramps.put( rName, vfr.d_pressureRamp );
			rec.setValue( "PRESSURE_RAMP", rName, false );
			
			// In the varying case, K factor, operating pressure and flow rate are each optional.
			if( vfr.d_kFactor != null ) rec.setValue( "K_FACTOR", vfr.d_kFactor, true );
			if( vfr.d_opPressure != null ) rec.setValue( "OPERATING_PRESSURE", vfr.d_opPressure, true );
			if( vfr.d_rate != null ) rec.setValue( "FLOW_RATE", vfr.d_rate, true );
		}
		
		// Every flow-rate type passes its time function to FLOW_RAMP / FLOW_TAU.
		renderTimeFunc( rec, getNameMap(), ramps, id, rate.d_ramp, "FLOW_RAMP", "FLOW_TAU" );
	}
	
	private void renderJets( final FDSRenderRecord rec, final String id,
		final Map<String, List<List<Double>>> tables, final List<SprayModel.Jet> jets )
	{
		if( isSimpleJet( jets ) )
		{
			final SprayModel.Jet jet = jets.get( 0 );
			if( jet.d_velocity != null )
			{
				// A simple jet carries exactly one of velocity or orifice diameter.
				assert jet.d_orificeDiam == null;
				rec.setValue( "DROPLET_VELOCITY", jet.d_velocity, true );
			}
			else
			{
				assert jet.d_orificeDiam != null;
				rec.setValue( "ORIFICE_DIAMETER", jet.d_orificeDiam, true );
			}
			
			// SPRAY_ANGLE is the two latitude bounds written as one array.
			@SuppressWarnings("unchecked")
			final FDSArray<UnitDouble> sprayAngles = new FDSArray(
				jet.d_lat1, jet.d_lat2 );
			rec.setValue( "SPRAY_ANGLE", sprayAngles, false );
		}
		else if( !jets.isEmpty() )
		{
			final String tableName = TableRenderer.createID(
				getNameMap(), id, "SPRAY_PATTERN_TABLE" );
			final List<List<Double>> table =
				new ArrayList<List<Double>>( jets.size() );
			for( final SprayModel.Jet jet : jets )
			{
				// Each table row holds lat1, lat2, long1 and long2 in degrees, then velocity in SI
				// units, then the flow fraction. Every jet in this path must have a velocity.
				@SuppressWarnings("unchecked")
				final List<Double> jetData = Arrays.asList(
					jet.d_lat1.getValue( NonSI.DEGREE_ANGLE ),
					jet.d_lat2.getValue( NonSI.DEGREE_ANGLE ),
					jet.d_long1.getValue( NonSI.DEGREE_ANGLE ),
					jet.d_long2.getValue( NonSI.DEGREE_ANGLE ),
					jet.d_velocity.getValue( SIUS.unit( UnitSystem.VELOCITY ) ),
					jet.d_flowFrac );
				table.add( jetData );
			}
			tables.put( tableName, table );
			
			rec.setValue( "SPRAY_PATTERN_TABLE", tableName );
		}
	}
	
	private boolean isSimpleJet( final List<SprayModel.Jet> jets )
	{
		if( jets.size() != 1 ) return false;
		
		final SprayModel.Jet jet = jets.get( 0 );
		final double long1 = jet.d_long1.getValue( NonSI.DEGREE_ANGLE );
		final double long2 = jet.d_long2.getValue( NonSI.DEGREE_ANGLE );
		if( Math.abs( Math.abs( long1 - long2 ) - 360.0 ) < 1e-5 ) return true;
		else return false;
	}
	
	private void renderDefDeviceProps( final FDSRenderRecord rec )
	{
		rec.setValue( "INITIAL_STATE", false, false );
	}
	
	private void renderFreePointLoc( final FDSRenderRecord rec,
		final FreePointLoc loc )
	{
		renderLoc( rec, "XYZ", loc.d_location );
		final Vector3d orient = loc.d_orientation;
		
		@SuppressWarnings("unchecked")
		final FDSArray<Double> orientArr = new FDSArray(
			orient.x, orient.y, orient.z );
		rec.setValue( "ORIENTATION", orientArr, false );
		rec.setValue( "ROTATION", loc.d_rotation, false );
	}
	
	private void renderAttachedPointLoc( final FDSRenderRecord rec, final AttachedPointLoc loc )
	{
		renderLoc( rec, "XYZ", loc.d_location );
		final int ior = GeomUtil.toFDSVec( loc.d_faceNormal );
		rec.setValue( "IOR", ior, false );
		rec.setValue( "ROTATION", loc.d_rotation, false );
	}
	
	private <T extends INamed> FDSRenderRecord getPropRecord( final T... objs )
	{
		return getPropRecord( null, objs );
	}
	
	@SuppressWarnings("unchecked")
	private <T extends INamed> FDSRenderRecord getPropRecord( final String overrideName, final T... objs )
	{
		// Lookup uses the identity of each object in order. A new hasher equal to a stored one
		// finds the existing record.
		final PropHasher<T> hasher = new PropHasher<T>( objs );
		
		FDSRenderRecord rec = d_propMap.get( hasher );
		if( rec == null )
		{
			rec = FDS5Const.newRenderRecord( "PROP" );
			
			final String id;
			if( overrideName == null )
			{
				String baseID = "";
				for( final T obj : objs )
				{
					if( baseID.length() != 0 ) baseID += "_";
					baseID += obj.getName();
				}
				id = getNameMap().generateName( "PROP", baseID );
			}
			else
			{
				id = getNameMap().generateName( "PROP", overrideName );
			}
			rec.setValue( "ID", id );
		}
		
		// This runs on every call. Re-putting an existing key leaves its position in the
		// LinkedHashMap unchanged, so write order stays first-request order.
		d_propMap.put( hasher, rec );
		d_revPropMap.put( rec, hasher );
		return rec;
	}
	
	private boolean arePropsSet( final FDSRenderRecord rec )
	{
		final Map<String, Object> props = rec.getProperties();
		final boolean notSet = props.size() == 0 ||
			props.size() == 1 && props.keySet().iterator().next().equals( "ID" );
		return !notSet;
	}
	
	private void renderPropRef( final FDSRenderRecord devcRec,
		final FDSRenderRecord propRec )
	{
		if( arePropsSet( propRec ) )
		{
			devcRec.setValue( "PROP_ID", propRec.get( "ID" ) );
		}
		else
		{
			final PropHasher hasher = d_revPropMap.remove( propRec );
			d_propMap.remove( hasher );
		}
	}
	
	private static class PropHasher<T>
	{
		private final T[] d_objs;
		
		public PropHasher( final T... objs )
		{
			assert objs.length > 0;
			d_objs = objs;
		}
		
		@Override
		public int hashCode()
		{
			int code = 0;
			for( final T o : d_objs )
			{
				code += o.hashCode();
			}
			return code;
		}

		@Override
		public boolean equals( final Object obj )
		{
			if( !(obj instanceof PropHasher) ) return false;
			final PropHasher hasher = (PropHasher) obj;
			if( d_objs.length != hasher.d_objs.length ) return false;
			
			for( int m = 0; m < d_objs.length; ++m )
			{
				if( d_objs[m] != hasher.d_objs[m] ) return false;
			}
			
			return true;
		}
	}
	
	private class DryPipeCtrl
	{
		private final OrOp or;
		private final TimeDelayCtrl timeDelay;
		private final IOutPin d_outPin;
		private final IInPin d_inPin;
		
		public DryPipeCtrl( final DryPipe dryPipe )
		{
			or = new OrOp();
			
			d_inPin = or.getInputPin();
			timeDelay = new TimeDelayCtrl( dryPipe.getDelay() );
			timeDelay.getInputPin().connect( or.getOutputPins().get( 0 ) );
			d_outPin = timeDelay.getOutputPins().get( 0 );
			
			d_addedControls.add( or );
			d_addedControls.add( timeDelay );
		}
		
		public List<? extends IOutPin> getOutputPins()
		{
			return Arrays.asList( new IOutPin[] {d_outPin} );
		}
		
		public IInPin getInputPin()
		{
			return d_inPin;
		}
	}
}
