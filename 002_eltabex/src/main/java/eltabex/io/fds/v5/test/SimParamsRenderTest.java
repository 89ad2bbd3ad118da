/*
 * Checks how the renderer copies a SimParams into the MISC, DUMP, RADI and TIME records of a
 * SingletonRecords holder. Each test builds a fresh SurfaceManager, a SimParams over it and a
 * renderer over an empty Measurements map. It may set values through the nested SimParams groups,
 * then calls fillSingletonRecords and reads the records back by their FDS keys. Untouched settings
 * must leave their keys absent, and set values must equal what the getters return. With radiation
 * switched off, no radiation parameter may appear even when it has been set.
 */
package eltabex.io.fds.v5.test;

import junit.framework.TestCase;

import org.jscience.physics.units.SI;

import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.measure.Measurements;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v5.MeasurementMap;
import eltabex.io.fds.v5.renderers.SimParamsRenderer;
import eltabex.io.fds.v5.renderers.SingletonRecords;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class SimParamsRenderTest extends TestCase {

	public SimParamsRenderTest(String name) {
		super(name);
	}
	
	/**
	 * Fails on the first key for which get() returns a non-null value; with no names given it
	 * checks nothing.
	 */
	private void assertLotsOfNull(FDSRenderRecord rec, String... names) {
		for (String key : names)
			assertNull(rec.get(key));
	}
	
	public void test_default_recMISC() {
		SurfaceManager surfMgr = new SurfaceManager();
		SimParams simParams = new SimParams(surfMgr);
		// An empty Measurements collection is enough here because only the singleton records are
		// inspected.
		SimParamsRenderer simParamsRend = new SimParamsRenderer(new MeasurementMap(new Measurements()));
		SingletonRecords sr = new SingletonRecords();
		
		// Rendering a SimParams that was never changed, so every listed MISC key is expected to
		// stay absent.
		simParamsRend.fillSingletonRecords(sr, simParams);
		FDSRenderRecord recMISC = sr.miscRec;

		assertEquals("MISC", recMISC.getType());
		assertLotsOfNull(recMISC, "BAROCLINIC", "CFL_MAX", "CFL_MIN", "CSMAG",
				"DNS", "GVEC", "HUMIDITY", "ISOTHERMAL", "LAPSE_RATE", "PR",
				"P_INF", "POROUS_FLOOR", "RADIATION", "RESTART", "RESTART", "SC",
				"SUPPRESSION", "SURF_DEFAULT", "TEXTURE_ORIGIN", "TMPA", "U0",
				"V0", "W0", "VN_MAX", "VN_MIN");
	}
	
	public void test_default_recDUMP() {
		SurfaceManager surfMgr = new SurfaceManager();
		SimParams simParams = new SimParams(surfMgr);
		SimParamsRenderer simParamsRend = new SimParamsRenderer(new MeasurementMap(new Measurements()));
		SingletonRecords sr = new SingletonRecords();
		
		simParamsRend.fillSingletonRecords(sr, simParams);
		FDSRenderRecord recDUMP = sr.dumpRec;
		
		assertEquals("DUMP", recDUMP.getType());
		assertLotsOfNull(recDUMP, "COLUMN_DUMP_LIMIT", "DT_BNDF", "DT_DEVC",
				"DT_HRR", "DT_ISOF", "DT_MASS", "DT_PART", "DT_PL3D", "DT_PROF",
				"DT_SLCF", "MAXIMUM_DROPLETS", "NFRAMES", "PLOT3D_QUANTITY", 
				"RENDER_FILE", "SMOKE3D", "MASS_FILE", "WRITE_XYZ");
	}

	public void test_default_recRADI() {
		SurfaceManager surfMgr = new SurfaceManager();
		SimParams simParams = new SimParams(surfMgr);
		SimParamsRenderer simParamsRend = new SimParamsRenderer(new MeasurementMap(
				new Measurements()));
		SingletonRecords sr = new SingletonRecords();
		
		// The RADI record is read from the holder as constructed, and the assertions check its
		// type and that no radiation key holds a value.
		FDSRenderRecord recRADI = sr.radiRec;

		// all radiation settings should be absent by default
		assertEquals("RADI", recRADI.getType());
		assertLotsOfNull(recRADI, "ANGLE_INCREMENT", "CH4_BANDS", "KAPPA0",
				"NMIEANG", "NUMBER_RADIATION_ANGLES", "PATH_LENGTH",
				"RADIATIVE_FRACTION", "RADTMP", "TIME_STEP_INCREMENT",
				"WIDE_BAND_MODEL");
	}
	
	public void test_rec_FileOn() {
		SurfaceManager surfMgr = new SurfaceManager();
		SimParams sp = new SimParams(surfMgr);

		SimParamsRenderer simParamsRend = new SimParamsRenderer(new MeasurementMap(new Measurements()));
		SingletonRecords sr = new SingletonRecords();

		// set the parameters to distinct values so we see some results.
		SimParams.FileOutput foutOn = sp.getFileOutput();
		SimParams.Particles partOn = sp.getParticles();
		SimParams.Time timeOn = sp.getTime();
		SimParams.Environment envOn = sp.getEnvironment();
		SimParams.Calculations calcOn = sp.getCalculations();
		SimParams.RadiationTransport radiOn = sp.getRadiTransport();
		SimParams.Misc miscOn = sp.getMisc();

		// Each output interval gets its own number of seconds (5 to 14), so if the renderer mapped
		// a getter to the wrong DUMP key, one of the equality checks below would fail.
		foutOn.setDtBoundaryFile(new UnitDouble(6, SI.SECOND));
		foutOn.setDtDeviceFiles(new UnitDouble(7, SI.SECOND));
		foutOn.setDtHeatReleaseRateFiles(new UnitDouble(8, SI.SECOND));
		foutOn.setDtIsofFiles(new UnitDouble(9, SI.SECOND));
		foutOn.setDtMassFiles(new UnitDouble(5, SI.SECOND));
		foutOn.setDtParticleFiles(new UnitDouble(10, SI.SECOND));
		foutOn.setDtPlot3dFile(new UnitDouble(14, SI.SECOND));
		foutOn.setDtProfileDumpInterval(new UnitDouble(11, SI.SECOND));
		foutOn.setDtRestartFile(new UnitDouble(12, SI.SECOND));
		foutOn.setDtSliceFiles(new UnitDouble(13, SI.SECOND));
		foutOn.setLimitCSVColumns(true);
		foutOn.setNumOutputFrames(4);
		foutOn.setVisualize3dSmoke(true);
		foutOn.setWritePlot3dXYZFile(true);
		foutOn.setWriteSpeciesMassFile(true);
		partOn.setMaxParticlesPerMesh(25);
		timeOn.setInitTimeStep(new UnitDouble(3, SI.SECOND));
		timeOn.setStopTime(new UnitDouble(2, SI.SECOND));
		envOn.setAmbTemp(new UnitDouble(15, SI.CELSIUS));
		// The lapse-rate unit is kelvin relabelled with the Celsius symbol and divided by metre,
		// giving a temperature change per metre of height.
		envOn.setAmbPressure(new UnitDouble(16, SI.PASCAL));
		envOn.setAtmLapseRate(new UnitDouble(17, SI.KELVIN.alternate(SI.CELSIUS
				.toString()).divide(SI.METER)));
		envOn.setRelHumidity(18.);
		envOn.setAmbVel(new UnitPoint3D(19., 20., 21., SI.METER
				.divide(SI.SECOND)));
		envOn.setGravityAccel(new UnitPoint3D(22., 23., 24., SI.METER
				.divide(SI.SECOND.pow(2))));
		calcOn.setCalcDNS(false);
		calcOn.setCalcIsothermal(true);
		calcOn.setCflRange(27., 28.);
		calcOn.setCorrectBaroclinicTorque(false);
		calcOn.setCsmag(26.);
		calcOn.setGPFlameExtinction(true);
		calcOn.setPrandtlNum(32.);
		calcOn.setSchmidtNum(31.);
		calcOn.setVnRange(29., 30.);
		radiOn.setAngleIncrement(34);
		radiOn.setAssumedRadSourceTemp(new UnitDouble(37.0, SI.CELSIUS));
		radiOn.setConstAbsorptionCoef(new UnitDouble(38., SI.METER.pow(-1)));
		radiOn.setIncludeExtraFuelBands(true);
		radiOn.setNonGrayGasAssumption(true);
		radiOn.setNumPolarAngles(36);
		radiOn.setNumSolidAngles(35);
		radiOn.setRadCalcPathLen(new UnitDouble(40., SI.METER));
		radiOn.setRadiationOn(true);
		radiOn.setRadiativeLossFraction(0.39);
		radiOn.setTimeStepInc(33);
		// The default surface comes from the same SurfaceManager the SimParams was built on, and
		// it is later checked by name under SURF_DEFAULT.
		miscOn.setSurfDefault(surfMgr.get(Surface.ADIABATIC));
		miscOn.setTextureOrigin(new UnitPoint3D(41., 42., 43., SI.METER));
		// These Misc setters return a task object, and run() is called on it before rendering.
		miscOn.taskSetPredictCOProd(true).run();
		miscOn.taskSetBackgroundSpecies("HYDROGEN").run();

		// The holder is filled twice, so the checks apply to the records after a repeated render
		// into records that are already populated.
		simParamsRend.fillSingletonRecords(sr, sp);
		simParamsRend.fillSingletonRecords(sr, sp);

		FDSRenderRecord recDUMP = sr.dumpRec;
		FDSRenderRecord recMISC = sr.miscRec;
		FDSRenderRecord recRADI = sr.radiRec;
		FDSRenderRecord recTIME = sr.timeRec;

		assertEquals(recDUMP.get("DT_BNDF"), foutOn.getDtBoundaryFile());
		assertEquals(recDUMP.get("DT_DEVC"), foutOn.getDtDeviceFiles());
		assertEquals(recDUMP.get("DT_HRR"), foutOn.getDtHeatReleaseRateFiles());
		assertEquals(recDUMP.get("DT_ISOF"), foutOn.getDtIsofFiles());
		assertEquals(recDUMP.get("DT_MASS"), foutOn.getDtMassFiles());
		assertEquals(recDUMP.get("DT_PART"), foutOn.getDtParticleFiles());
		assertEquals(recDUMP.get("DT_PL3D"), foutOn.getDtPlot3dFile());
		assertEquals(recDUMP.get("DT_PROF"), foutOn.getDtProfileDumpInterval());
		assertEquals(recDUMP.get("DT_RESTART"), foutOn.getDtRestartFile());
		assertEquals(recDUMP.get("DT_SLCF"), foutOn.getDtSliceFiles());
		// The (Object) cast makes the call resolve to assertEquals(Object, Object), with the
		// primitive getter result boxed for the comparison.
		assertEquals((Object) recDUMP.get("MASS_FILE"), foutOn.isWriteSpeciesMassFile());
		assertEquals((Object) recDUMP.get("WRITE_XYZ"), foutOn.isWritePlot3dXYZFile());
		assertEquals((Object) recDUMP.get("MAXIMUM_DROPLETS"), partOn
				.getMaxParticlesPerMesh());
		// The initial time step and stop time are written to the TIME record as DT and T_END, not
		// to MISC.
		assertEquals(recTIME.get("DT"), timeOn.getInitTimeStep());
		assertEquals(recTIME.get("T_END"), timeOn.getStopTime());
		assertEquals(recMISC.get("HUMIDITY"), envOn.getRelHumidity());
		assertEquals(recMISC.get("P_INF"), envOn.getAmbPressure());
		assertEquals(recMISC.get("TMPA"), envOn.getAmbTemp());
		// The ambient velocity is split into three scalar keys, U0, V0 and W0, one per component.
		assertEquals(recMISC.get("U0"), envOn.getAmbVel().xu());
		assertEquals(recMISC.get("V0"), envOn.getAmbVel().yu());
		assertEquals(recMISC.get("W0"), envOn.getAmbVel().zu());
		assertEquals(recMISC.get("LAPSE_RATE"), envOn.getAtmLapseRate());
		// Gravity is packed into a single FDSArray under GVEC, with indices 0, 1 and 2 holding the
		// x, y and z components.
		assertEquals(((FDSArray) recMISC.get("GVEC")).get(0), envOn
				.getGravityAccel().xu());
		assertEquals(((FDSArray) recMISC.get("GVEC")).get(1), envOn
				.getGravityAccel().yu());
		assertEquals(((FDSArray) recMISC.get("GVEC")).get(2), envOn
				.getGravityAccel().zu());
		assertEquals((Object) recMISC.get("CO_PRODUCTION"), miscOn.predictCOProd());
		assertEquals(recMISC.get("BACKGROUND_SPECIES"), miscOn
				.getBackgroundSpecies());
		// SURF_DEFAULT holds the surface's name, not the Surface object itself.
		assertEquals(recMISC.get("SURF_DEFAULT"), miscOn.getSurfDefault()
				.getName());
	};

	/**
	 * Like test_rec_FileOn(), but with the output options turned off.
	 */
	public void test_FileOff() {
		// Same setup as test_rec_FileOn, but here the flags are driven to their off states.
		SurfaceManager surfMgr = new SurfaceManager();
		SimParams sp = new SimParams(surfMgr);

		SimParamsRenderer simParamsRend = new SimParamsRenderer(new MeasurementMap(new Measurements()));
		SingletonRecords sr = new SingletonRecords();

		SimParams.FileOutput foutOff = sp.getFileOutput();
		SimParams.Particles partOff = sp.getParticles();
		// These groups are fetched but left unchanged, so their keys are expected to stay absent
		// below.
		sp.getTime();
		sp.getEnvironment();
		SimParams.Calculations calcOffLES = sp.getCalculations();
		SimParams.RadiationTransport radiOff = sp.getRadiTransport();
		sp.getMisc();

		foutOff.setLimitCSVColumns(false);
		foutOff.setVisualize3dSmoke(false);
		foutOff.setWritePlot3dXYZFile(false);
		foutOff.setWriteSpeciesMassFile(false);
		partOff.setPourousFloor(false);
		calcOffLES.setCorrectBaroclinicTorque(true);
		calcOffLES.setCalcIsothermal(false);
		calcOffLES.setGPFlameExtinction(false);
		radiOff.setRadiationOn(false);
		// The angle increment is set to 25 and then to 34. Neither value may reach the RADI
		// record, because radiation is switched off.
		radiOff.setAngleIncrement(25);
		radiOff.setAngleIncrement(34);
		radiOff.setAssumedRadSourceTemp(new UnitDouble(37., SI.CELSIUS));
		radiOff.setConstAbsorptionCoef(new UnitDouble(38., SI.METER.pow(-1)));
		radiOff.setIncludeExtraFuelBands(true);
		radiOff.setNonGrayGasAssumption(true);
		radiOff.setNumPolarAngles(36);
		radiOff.setNumSolidAngles(35);
		radiOff.setRadCalcPathLen(new UnitDouble(40., SI.METER));
		radiOff.setRadiativeLossFraction(0.39);
		radiOff.setTimeStepInc(33);

		simParamsRend.fillSingletonRecords(sr, sp);
		simParamsRend.fillSingletonRecords(sr, sp);

		FDSRenderRecord recDUMP = sr.dumpRec;
		FDSRenderRecord recMISC = sr.miscRec;
		FDSRenderRecord recRADI = sr.radiRec;
		FDSRenderRecord recTIME = sr.timeRec;

		// A false value for SMOKE3D, POROUS_FLOOR, SUPPRESSION, COLUMN_DUMP_LIMIT, BAROCLINIC or
		// RADIATION is still written, as the boxed false.
		assertEquals((Object) recDUMP.get("SMOKE3D"), foutOff.isVisualize3dSmoke());
		// With Time left at its defaults, no SYNCHRONIZE key is written.
		assertNull(recTIME.get("SYNCHRONIZE"));
		assertEquals((Object) recMISC.get("POROUS_FLOOR"), partOff.isPourousFloor());
		assertEquals((Object) recMISC.get("SUPPRESSION"), calcOffLES
				.getGPFlameExtinction());
		assertEquals((Object) recDUMP.get("COLUMN_DUMP_LIMIT"), foutOff
				.isLimitCSVColumns());
		assertEquals((Object) recMISC.get("BAROCLINIC"), calcOffLES
				.isCorrectBaroclinicTorque());
		assertEquals((Object) recMISC.get("RADIATION"), radiOff.isRadiationOn());

		assertLotsOfNull(recTIME, "DT", "TWFIN");
		assertLotsOfNull(recMISC, "CFL_MAX", "CFL_MIN", "CSMAG", "DNS", "GVEC",
				"HUMIDITY", "ISOTHERMAL", "LAPSE_RATE", "PR", "P_INF",
				"RESTART", "SC", "SURF_DEFAULT", "TEXTURE_ORIGIN", "TMPA",
				"U0", "V0", "W0", "VN_MAX", "VN_MIN");
		// Unlike SMOKE3D, the MASS_FILE and WRITE_XYZ flags set to false must be absent from DUMP
		// rather than written as false.
		assertLotsOfNull(recDUMP, "DT_BNDF", "DT_DEVC", "DT_HRR", "DT_ISOF",
				"DT_MASS", "DT_PART", "DT_PL3D", "DT_PROF", "DT_SLCF",
				"MAXIMUM_DROPLETS", "NFRAMES", "PLOT3D_QUANTITY",
				"RENDER_FILE", "MASS_FILE", "WRITE_XYZ");
		// Every radiation parameter was set above, yet with radiation off none of them may appear
		// in RADI.
		assertLotsOfNull(recRADI, "ANGLE_INCREMENT", "CH4_BANDS", "KAPPA0",
				"NMIEANG", "NUMBER_RADIATION_ANGLES", "PATH_LENGTH",
				"RADIATIVE_FRACTION", "RADTMP", "TIME_STEP_INCREMENT",
				"WIDE_BAND_MODEL");
		// Misc was never changed in this test, so its CO, default-surface and species keys stay
		// absent.
		assertLotsOfNull(recMISC, "CO_PRODUCTION", "SURF_DEFAULT",
				"BACKGROUND_SPECIES");
	};

	/**
	 * Tests that turning DNS on is rendered.
	 */
	public void test_CalcDNS() {
		SurfaceManager surfMgr = new SurfaceManager();
		SimParams sp = new SimParams(surfMgr);

		SimParamsRenderer simParamsRend = new SimParamsRenderer(new MeasurementMap(new Measurements()));
		SingletonRecords sr = new SingletonRecords();

		SimParams.Calculations calcDNS = sp.getCalculations();
		// Only the DNS flag is changed, to true.
		calcDNS.setCalcDNS(true);

		simParamsRend.fillSingletonRecords(sr, sp);
		simParamsRend.fillSingletonRecords(sr, sp);

		FDSRenderRecord recMISC = sr.miscRec;

		// DNS must be rendered and must equal the getter, which is true here.
		assertEquals((Object) recMISC.get("DNS"), calcDNS.calcDNS());
	}
}
