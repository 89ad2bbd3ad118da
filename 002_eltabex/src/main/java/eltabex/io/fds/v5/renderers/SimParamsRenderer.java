/*
 * Copies the global simulation settings into shared singleton records instead of emitting records
 * of its own. fillSingletonRecords reads each settings group in turn (time, environment,
 * particles, calculations, radiation, file output, misc, person globals) and writes its keys into
 * the head, time, misc, dump, radiation or person record. Evacuation time steps and the person
 * record need evacuation to be enabled, and radiation details need radiation to be on. The smoke
 * quantity is written through the measurement map given to the constructor.
 */
package eltabex.io.fds.v5.renderers;

import java.awt.Color;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.evac.Pers;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v5.MeasurementMap;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class SimParamsRenderer extends AFDS5Renderer
{

	/**
	 * The measurement map is used only to render SMOKE3D_QUANTITY.
	 */
	public SimParamsRenderer(MeasurementMap msrMap)
	{
		d_msrMap = msrMap;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) 
	{
		types.add(SimParams.class);
	}

	@Override
	public void fillSingletonRecords(SingletonRecords sr, IPyroObject o)
	{
		SimParams sp = (SimParams)o;
		// Evacuation counts as enabled only when a domain exists and has FDS evacuation turned on,
		// so a null domain suppresses the evacuation-only keys below.
		boolean evac = sp.getDomain() != null && sp.getDomain().getFdsEvacEnabled();
		
		sr.headRec.setValue("TITLE", sp.getJobTitle(), false);
		
		SimParams.Time time = sp.getTime();
		sr.timeRec.setValue("T_BEGIN", time.getStartTime(), false);
		sr.timeRec.setValue("T_END", time.getStopTime(), false);
		sr.timeRec.setValue("DT", time.getInitTimeStep(), false);
		sr.timeRec.setValue("LOCK_TIME_STEP", time.lockTimeSteps(), false);
		sr.timeRec.setValue("RESTRICT_TIME_STEP", time.restrictTimeSteps(), false);
		sr.timeRec.setValue("WALL_INCREMENT", time.getWallIncrement(), false);
		// The two evacuation time steps are read by name from the evacuation properties of the
		// time group.
		if(evac)
		{
			sr.timeRec.setValue("EVAC_DT_FLOWFIELD", time.getEvacProp("EVAC_DT_FLOWFIELD"), false);
			sr.timeRec.setValue("EVAC_DT_STEADY_STATE", time.getEvacProp("EVAC_DT_STEADY_STATE"), false);
		}
		
		SimParams.Environment env = sp.getEnvironment();
		// Gravity is written as a single three-element GVEC array, while ambient velocity is split
		// into the separate scalars U0, V0 and W0.
		setUP3DValue(sr.miscRec, "GVEC", env.getGravityAccel());
		sr.miscRec.setValue("GROUND_LEVEL", env.getGroundLevel(), false);
		sr.miscRec.setValue("HUMIDITY", env.getRelHumidity(), false);
		sr.miscRec.setValue("LAPSE_RATE", env.getAtmLapseRate(), false);
		sr.miscRec.setValue("P_INF", env.getAmbPressure(), false);
		sr.miscRec.setValue("TMPA", env.getAmbTemp(), false);
		sr.miscRec.setValue("U0", env.getAmbVel().xu(), false);
		sr.miscRec.setValue("V0", env.getAmbVel().yu(), false);
		sr.miscRec.setValue("W0", env.getAmbVel().zu(), false);
		
		SimParams.Particles par = sp.getParticles();
		sr.miscRec.setValue("POROUS_FLOOR", par.isPourousFloor(), false);
		// Particle settings are split: the porous floor flag goes to the misc record, but the
		// per-mesh particle limit goes to the dump record as MAXIMUM_DROPLETS.
		sr.dumpRec.setValue("MAXIMUM_DROPLETS", par.getMaxParticlesPerMesh(), false);
		
		SimParams.Calculations calc = sp.getCalculations();
		sr.miscRec.setValue("BAROCLINIC", calc.isCorrectBaroclinicTorque(), false);
		// The CFL and VN ranges are arrays read as [min, max], so each must hold at least two
		// entries.
		sr.miscRec.setValue("CFL_MIN", calc.getCflRange()[0], false);
		sr.miscRec.setValue("CFL_MAX", calc.getCflRange()[1], false);
		sr.miscRec.setValue("CSMAG", calc.getCsmag(), false);
		sr.miscRec.setValue("DNS", calc.calcDNS(), false);
		sr.miscRec.setValue("ISOTHERMAL", calc.calcIsothermal(), false);
		sr.miscRec.setValue("PR", calc.getPrandtlNum(), false);
		sr.miscRec.setValue("SC", calc.getSchmidtNum(), false);
		sr.miscRec.setValue("SUPPRESSION", calc.getGPFlameExtinction(), false);
		sr.miscRec.setValue("VN_MIN", calc.getVnRange()[0], false);
		sr.miscRec.setValue("VN_MAX", calc.getVnRange()[1], false);
		sr.miscRec.setValue("PRESSURE_CORRECTION", calc.getPressureCorrection(), false);
		
		SimParams.RadiationTransport radi = sp.getRadiTransport();
		sr.miscRec.setValue("RADIATION", radi.isRadiationOn(), false);
		// The radiation record is filled only when radiation is on, while the RADIATION flag
		// itself is written to the misc record either way.
		if(radi.isRadiationOn())
		{
			sr.radiRec.setValue("ANGLE_INCREMENT", radi.getAngleIncrement(), false);
			sr.radiRec.setValue("CH4_BANDS", radi.isIncludeExtraFuelBands(), false);
			sr.radiRec.setValue("KAPPA0", radi.getConstAbsorptionCoef(), false);
			sr.radiRec.setValue("NMIEANG", radi.getNumPolarAngles(), false);
			sr.radiRec.setValue("NUMBER_RADIATION_ANGLES", radi.getNumSolidAngles(), false);
			sr.radiRec.setValue("PATH_LENGTH", radi.getRadCalcPathLen(), false);
			sr.radiRec.setValue("RADIATIVE_FRACTION", radi.getRadiativeLossFraction(), false);
			sr.radiRec.setValue("RADTMP", radi.getAssumedRadSourceTemp(), false);
			sr.radiRec.setValue("TIME_STEP_INCREMENT", radi.getTimeStepInc(), false);
			sr.radiRec.setValue("WIDE_BAND_MODEL", radi.isNonGrayGasAssumption(), false);
		}
		
		SimParams.FileOutput output = sp.getFileOutput();
		sr.dumpRec.setValue("COLUMN_DUMP_LIMIT", output.isLimitCSVColumns(), false);
		sr.dumpRec.setValue("DT_BNDF", output.getDtBoundaryFile(), false);
		sr.dumpRec.setValue("DT_DEVC", output.getDtDeviceFiles(), false);
		sr.dumpRec.setValue("DT_HRR", output.getDtHeatReleaseRateFiles(), false);
		sr.dumpRec.setValue("DT_ISOF", output.getDtIsofFiles(), false);
		sr.dumpRec.setValue("DT_MASS", output.getDtMassFiles(), false);
		sr.dumpRec.setValue("DT_PART", output.getDtParticleFiles(), false);
		sr.dumpRec.setValue("DT_PL3D", output.getDtPlot3dFile(), false);
		sr.dumpRec.setValue("DT_PROF", output.getDtProfileDumpInterval(), false); 
		sr.dumpRec.setValue("DT_RESTART", output.getDtRestartFile(), false);
		sr.dumpRec.setValue("DT_SLCF", output.getDtSliceFiles(), false);
		sr.dumpRec.setValue("NFRAMES", output.getNumOutputFrames(), false);
		sr.dumpRec.setValue("MASS_FILE", output.isWriteSpeciesMassFile(), false);
		sr.dumpRec.setValue("WRITE_XYZ", output.isWritePlot3dXYZFile(), false);
		sr.dumpRec.setValue("SMOKE3D", output.isVisualize3dSmoke(), false);
		// SMOKE3D_QUANTITY is written only when a smoke quantity is set. Its species key is
		// SMOKE3D_SPEC_ID, and the other two key slots are null.
		if (output.getSmokeQuantity() != null)
			d_msrMap.renderMeasurement(sr.dumpRec, "SMOKE3D_QUANTITY", null, "SMOKE3D_SPEC_ID", null, output.getSmokeQuantity());
		
		SimParams.Misc misc = sp.getMisc();
		// The default surface must be non-null, because its name is read directly.
		sr.miscRec.setValue("SURF_DEFAULT", misc.getSurfDefault().getName(), false);
		setUP3DValue(sr.miscRec, "TEXTURE_ORIGIN", misc.getTextureOrigin());
		sr.miscRec.setValue("CO_PRODUCTION", misc.predictCOProd(), false);
		sr.miscRec.setValue("BACKGROUND_SPECIES", misc.getBackgroundSpecies(), false);
		sr.miscRec.setValue("RESTART", misc.getAndClearResume(), false);
		
		// These evacuation keys are written whether or not evacuation is enabled, and
		// EVAC_SURF_DEFAULT must hold a Surface for the cast and name lookup to work.
		sr.miscRec.setValue("EVACUATION_MC_MODE", misc.getEvacProp("EVACUATION_MC_MODE"), false);
		sr.miscRec.setValue("EVAC_SURF_DEFAULT", ((Surface)misc.getEvacProp("EVAC_SURF_DEFAULT")).getName(), false);
		sr.miscRec.setValue("PRESSURE_ITERATIONS", misc.getEvacProp("PRESSURE_ITERATIONS"), false);
		sr.miscRec.setValue("TIME_ITERATIONS", misc.getEvacProp("TIME_ITERATIONS"), false);
		
		// Global PERS record only when evacuation is on and the globals differ from the defaults
		Pers p = sp.getPersGlobals();
		// A new Pers with the same name supplies the default values. The person record is filled
		// only if evacuation is on and at least one property in either global list differs from
		// those defaults. Otherwise the method returns here and persRec stays untouched, so
		// anything placed after this point is skipped in that case.
		Pers defaults = new Pers(p.getName());
		if(!evac || (Pers.diff(PersRenderer.GLOBAL_PROPS, p, defaults).isEmpty() && Pers.diff(PersRenderer.GLOBAL_PROPS_SPECIAL, p, defaults).isEmpty()))
			return;
		sr.persRec.setValue("ID", p.getName());
		// Each plain global property is copied by name, and the avatar and dead colors are then
		// written through renderColor with their RGB and color-name keys.
		for(String prop:PersRenderer.GLOBAL_PROPS)
			sr.persRec.setValue(prop, p.getProp(prop), false);
		renderColor(sr.persRec, true, (Color)p.getProp("AVATAR_COLOR"), "AVATAR_RGB", "AVATAR_COLOR", null);
		renderColor(sr.persRec, true, (Color)p.getProp("DEAD_COLOR"), "DEAD_RGB", "DEAD_COLOR", null);
	}
	
	/** Helper method, currently used for GVEC and TEXTURE_ORIGIN. */
	private static void setUP3DValue(FDSRenderRecord rec, String key, UnitPoint3D value)
	{
		// Packs the x, y and z unit values of the point, in that order, into one three-element
		// array, so GVEC or TEXTURE_ORIGIN becomes a single value rather than three keys.
		FDSArray<UnitDouble> vals=new FDSArray<UnitDouble>(value.xu(), value.yu(), value.zu());
		rec.setValue(key, vals, false);
	}

	/** Measurement Map. */
	private final MeasurementMap d_msrMap;

}
