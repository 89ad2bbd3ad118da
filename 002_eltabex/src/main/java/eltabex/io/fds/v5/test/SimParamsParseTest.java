/*
 * Checks that SimParamsParser turns FDS 5 namelist records into the right SimParams values inside
 * a PyroMod container. Each test writes a record as text and turns it into an FDSParseRecord with
 * the inherited parseRecord. It then builds an expected section from a separate SimParams on the
 * same surface manager, setting only the values the record should change. Finally it calls process
 * and compares each getter of the container's section with the expected one. "On" tests give many
 * keywords with distinct numbers, so a value stored in the wrong field fails. "Off" tests give
 * false flags or an unrelated &HEAD record and expect the defaults.
 */
package eltabex.io.fds.v5.test;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.test.ParseTest;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.parsers.FDS5ParsingInfo;
import eltabex.io.fds.v5.parsers.SimParamsParser;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Unit tests for elements that fit into the domain category "SimParams".
 * @see ParseTest
 */

public class SimParamsParseTest extends ParseTest{

static{
  //Initializes the application once before any test runs.
  new EltaBex();
}

/**
 * Parser under test; it was built around d_container, so process writes its results into the
 * SimParams that d_container.getSimParams() returns.
 */
private SimParamsParser d_simParamsParser;
/**
 * Receives the parsed values, and its surface manager is shared with every expected SimParams so
 * that surface lookups and defaults line up.
 */
private PyroMod d_container;

/**
 * The FDS 5 record specs let parseRecord accept the &DUMP, &TIME, &MISC, &RADI, &SURF and &HEAD
 * groups used below.
 */
public SimParamsParseTest(String name){
	super(name, FDS5Const.getRecordSpecs());
}

/**
 * A new container and parser are built here, so each test starts from default SimParams rather
 * than from values left by another test. The container is passed in both of the last two positions
 * of FDS5ParsingInfo, and null in the first.
 */
protected void setUp() throws Exception{
	super.setUp();
	d_container = new PyroMod();
	d_simParamsParser = new SimParamsParser(
		new FDS5ParsingInfo(null, d_container, d_container));
}

/**
 * Each DT_ keyword gets its own value from 5 to 14 seconds, so if the parser stored, say, DT_HRR=8
 * in the device interval, the assertions would fail. The record has no COLUMN_DUMP_LIMIT or
 * SMOKE3D keyword, yet the expected object sets both flags true, so the parsed result must be true
 * there as well. QUANTITIES is parsed but not compared.
 */
public void testOutputOn(){
	String outputOn = "&DUMP DT_BNDF=6.00 DT_DEVC=7.00 DT_HRR=8.00 DT_ISOF="
		+ "9.00 DT_MASS=5.00 DT_PART=10.00 DT_PL3D=14.00 DT_PROF=11.00 DT_RESTART="
		+ "12.00 DT_SLCF=13.00 NFRAMES=4 MASS_FILE=.TRUE. WRITE_XYZ=.TRUE. QUANTITIES="
		+ "'W-VELOCITY', 'HRRPUV', 'TEMPERATURE', 'U-VELOCITY', 'V-VELOCITY'/";
	FDSParseRecord d_outputOnRecord = parseRecord(outputOn);

	// The expected object comes from a fresh SimParams, not from the container, so any field the
	// test leaves unset holds the constructor default, and the assertion checks that the parser
	// left that field at the same value.
	SimParams.FileOutput d_foutOn = new SimParams(d_container.getSurfaceMgr()).getFileOutput();
	d_foutOn.setDtBoundaryFile(new UnitDouble(6.0, SI.SECOND));
	d_foutOn.setDtDeviceFiles(new UnitDouble(7.0, SI.SECOND));
	d_foutOn.setDtHeatReleaseRateFiles(new UnitDouble(8.0, SI.SECOND));
	d_foutOn.setDtIsofFiles(new UnitDouble(9.0, SI.SECOND));
	d_foutOn.setDtMassFiles(new UnitDouble(5.0, SI.SECOND));
	d_foutOn.setDtParticleFiles(new UnitDouble(10.0, SI.SECOND));
	d_foutOn.setDtPlot3dFile(new UnitDouble(14.0, SI.SECOND));
	d_foutOn.setDtProfileDumpInterval(new UnitDouble(11.0, SI.SECOND));
	d_foutOn.setDtRestartFile(new UnitDouble(12.0, SI.SECOND));
	d_foutOn.setDtSliceFiles(new UnitDouble(13.0, SI.SECOND));
	d_foutOn.setLimitCSVColumns(true);
	d_foutOn.setNumOutputFrames(4);
	d_foutOn.setVisualize3dSmoke(true);
	d_foutOn.setWritePlot3dXYZFile(true);
	d_foutOn.setWriteSpeciesMassFile(true);

	// process declares FDSRecordFormatException; any such exception ends up in the catch below as
	// a test failure. Here the boolean result of process is not checked.
	try{
		d_simParamsParser.process(d_outputOnRecord);
		SimParams.FileOutput fout = d_container.getSimParams().getFileOutput();
		assertEquals(fout.getDtBoundaryFile(),
			d_foutOn.getDtBoundaryFile());
		assertEquals(fout.getDtDeviceFiles(),
			d_foutOn.getDtDeviceFiles());
		assertEquals(fout.getDtHeatReleaseRateFiles(),
			d_foutOn.getDtHeatReleaseRateFiles());
		assertEquals(fout.getDtIsofFiles(),
			d_foutOn.getDtIsofFiles());
		assertEquals(fout.getDtMassFiles(),
			d_foutOn.getDtMassFiles());
		assertEquals(fout.getDtParticleFiles(),
			d_foutOn.getDtParticleFiles());
		assertEquals(fout.getDtPlot3dFile(),
			d_foutOn.getDtPlot3dFile());
		assertEquals(fout.getDtProfileDumpInterval(),
			d_foutOn.getDtProfileDumpInterval());
		assertEquals(fout.getDtRestartFile(),
			d_foutOn.getDtRestartFile());
		assertEquals(fout.getDtSliceFiles(),
			d_foutOn.getDtSliceFiles());
		// NFRAMES=4 is expected to arrive as the integer frame count 4.
		assertEquals(fout.getNumOutputFrames(),
			d_foutOn.getNumOutputFrames());
		assertEquals(fout.isLimitCSVColumns(),
			d_foutOn.isLimitCSVColumns());
		assertEquals(fout.isVisualize3dSmoke(),
			d_foutOn.isVisualize3dSmoke());
		assertEquals(fout.isWritePlot3dXYZFile(),
			d_foutOn.isWritePlot3dXYZFile());
		assertEquals(fout.isWriteSpeciesMassFile(),
			d_foutOn.isWriteSpeciesMassFile());
	}
	catch(FDSRecordFormatException e){
		// A format error is reported only as a plain failure; the exception's message is not
		// passed on.
		fail("Test failed.");
	}
}

/**
 * Only COLUMN_DUMP_LIMIT and SMOKE3D are given, both false. The expected object also sets the XYZ
 * and species-mass flags false, though WRITE_XYZ and MASS_FILE are absent. The DT_ intervals and
 * frame count are not set, so they must stay at their defaults.
 */
public void testOutputOff(){
	String outputOff = "&DUMP COLUMN_DUMP_LIMIT=.FALSE. SMOKE3D=.FALSE. QUANTITIES='W-VELOCITY', "
		+ "'HRRPUV', 'TEMPERATURE', 'U-VELOCITY', 'V-VELOCITY'/";
	FDSParseRecord d_outputOffRecord = parseRecord(outputOff);

	SimParams.FileOutput d_foutOff = new SimParams(d_container.getSurfaceMgr()).getFileOutput();
	d_foutOff.setLimitCSVColumns(false);
	d_foutOff.setVisualize3dSmoke(false);
	d_foutOff.setWritePlot3dXYZFile(false);
	d_foutOff.setWriteSpeciesMassFile(false);

	try{
		d_simParamsParser.process(d_outputOffRecord);
		SimParams.FileOutput fout = d_container.getSimParams().getFileOutput();
		assertEquals(fout.getDtBoundaryFile(),
			d_foutOff.getDtBoundaryFile());
		assertEquals(fout.getDtDeviceFiles(),
			d_foutOff.getDtDeviceFiles());
		assertEquals(fout.getDtHeatReleaseRateFiles(),
			d_foutOff.getDtHeatReleaseRateFiles());
		assertEquals(fout.getDtIsofFiles(),
			d_foutOff.getDtIsofFiles());
		assertEquals(fout.getDtMassFiles(),
			d_foutOff.getDtMassFiles());
		assertEquals(fout.getDtParticleFiles(),
			d_foutOff.getDtParticleFiles());
		assertEquals(fout.getDtPlot3dFile(),
			d_foutOff.getDtPlot3dFile());
		assertEquals(fout.getDtProfileDumpInterval(),
			d_foutOff.getDtProfileDumpInterval());
		assertEquals(fout.getDtSliceFiles(),
			d_foutOff.getDtSliceFiles());
		assertEquals(fout.getNumOutputFrames(),
			d_foutOff.getNumOutputFrames());
		assertEquals(fout.isLimitCSVColumns(),
			d_foutOff.isLimitCSVColumns());
		assertEquals(fout.isVisualize3dSmoke(),
			d_foutOff.isVisualize3dSmoke());
		assertEquals(fout.isWritePlot3dXYZFile(),
			d_foutOff.isWritePlot3dXYZFile());
		assertEquals(fout.isWriteSpeciesMassFile(),
			d_foutOff.isWriteSpeciesMassFile());
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * TWFIN=2.00 is expected as a stop time of 2 s and DT=3.00 as an initial time step of 3 s.
 * SYNCHRONIZE is given but not compared.
 */
public void testTimeOn(){
	String timeOn = "&TIME TWFIN=2.00 DT=3.00 SYNCHRONIZE=.TRUE./";
	FDSParseRecord d_timeOnRecord = parseRecord(timeOn);

	SimParams.Time d_timeOn = new SimParams(d_container.getSurfaceMgr()).getTime();
	d_timeOn.setInitTimeStep(new UnitDouble(3.0, SI.SECOND));
	d_timeOn.setStopTime(new UnitDouble(2.0, SI.SECOND));
	try{
		// Unlike most tests, this one also requires process to return true for this &TIME record.
		assertTrue(d_simParamsParser.process(d_timeOnRecord));
		SimParams.Time time = d_container.getSimParams().getTime();
		assertEquals(time.getInitTimeStep(),
			d_timeOn.getInitTimeStep());
		assertEquals(time.getStopTime(),
			d_timeOn.getStopTime());
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * A &HEAD record carries no time keywords, so both time values must equal those of a fresh
 * SimParams.
 */
public void testTimeOff(){
	String timeOff = "&HEAD TITLE='Empty'/";
	FDSParseRecord d_timeOffRecord = parseRecord(timeOff);

	SimParams.Time d_timeOff = new SimParams(d_container.getSurfaceMgr()).getTime();
	try{
		d_simParamsParser.process(d_timeOffRecord);
		SimParams.Time time = d_container.getSimParams().getTime();
		assertEquals(time.getInitTimeStep(),
			d_timeOff.getInitTimeStep());
		assertEquals(time.getStopTime(),
			d_timeOff.getStopTime());
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * GVEC's three comma-separated numbers become one gravity vector (22, 23, 24) m/s². U0, V0 and W0
 * are gathered into one ambient velocity (19, 20, 21) m/s. TMPA is read in Celsius, P_INF in
 * pascals, and HUMIDITY as a bare double.
 */
public void testEnvironmentOn(){
	String envOn = "&MISC GVEC=22.00, 23.00, 24.00 HUMIDITY=18.00 LAPSE_RATE="
		+ "17.00 P_INF=16.00 TMPA=15.00 U0=19.00 V0=20.00 W0=21.00/";
	FDSParseRecord d_envOnRecord = parseRecord(envOn);

	SimParams.Environment d_envOn = new SimParams(d_container.getSurfaceMgr()).getEnvironment();
	d_envOn.setAmbTemp(new UnitDouble(15.0, SI.CELSIUS));
	d_envOn.setAmbPressure(new UnitDouble(16.0, SI.PASCAL));
	// The lapse-rate unit is kelvin given the Celsius symbol as an alternate label, divided by
	// meter. The parsed value must compare equal to a UnitDouble built with exactly this unit.
	d_envOn.setAtmLapseRate(
		new UnitDouble(17.0, SI.KELVIN.alternate(SI.CELSIUS.toString()).divide(SI.METER)));
	d_envOn.setRelHumidity(18.0);
	d_envOn.setAmbVel(new UnitPoint3D(19.0, 20.0, 21.0, SI.METER.divide(SI.SECOND)));
	d_envOn.setGravityAccel(new UnitPoint3D(22.0, 23.0, 24.0, SI.METER.divide(SI.SECOND.pow(2))));

	try{
		d_simParamsParser.process(d_envOnRecord);
		SimParams.Environment env = d_container.getSimParams().getEnvironment();
		// Boxing the doubles makes assertEquals compare them with Double.equals, an exact match
		// with no tolerance.
		assertEquals(Double.valueOf(env.getRelHumidity()),
			Double.valueOf(d_envOn.getRelHumidity()));
		assertEquals(env.getAmbPressure(),
			d_envOn.getAmbPressure());
		assertEquals(env.getAmbTemp(),
			d_envOn.getAmbTemp());
		assertEquals(env.getAmbVel(),
			d_envOn.getAmbVel());
		assertEquals(env.getAtmLapseRate(),
			d_envOn.getAtmLapseRate());
		assertEquals(env.getGravityAccel(),
			d_envOn.getGravityAccel());
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * Here the expected environment is built before the record is parsed. The &HEAD record touches no
 * environment keyword, so every field must match the defaults.
 */
public void testEnvironmentOff(){
	SimParams.Environment d_envOff = new SimParams(d_container.getSurfaceMgr()).getEnvironment();

	String envOff = "&HEAD TITLE='Empty'/";
	FDSParseRecord d_envOffRecord = parseRecord(envOff);
	try{
		d_simParamsParser.process(d_envOffRecord);
		SimParams.Environment env = d_container.getSimParams().getEnvironment();
		assertEquals(Double.valueOf(env.getRelHumidity()),
			Double.valueOf(d_envOff.getRelHumidity()));
		assertEquals(env.getAmbPressure(),
			d_envOff.getAmbPressure());
		assertEquals(env.getAmbTemp(),
			d_envOff.getAmbTemp());
		assertEquals(env.getAmbVel(),
			d_envOff.getAmbVel());
		assertEquals(env.getAtmLapseRate(),
			d_envOff.getAtmLapseRate());
		assertEquals(env.getGravityAccel(),
			d_envOff.getGravityAccel());
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * MAXIMUM_DROPLETS=25 is expected as 25 particles per mesh. The porous-floor flag is not in the
 * record and must stay at its default.
 */
public void testParticlesOn(){
	String partOn = "&DUMP MAXIMUM_DROPLETS=25/";
	FDSParseRecord d_partOnRecord = parseRecord(partOn);

	SimParams.Particles d_partOn = new SimParams(d_container.getSurfaceMgr()).getParticles();
	d_partOn.setMaxParticlesPerMesh(25);
	try{
		d_simParamsParser.process(d_partOnRecord);
		SimParams.Particles par = d_container.getSimParams().getParticles();
		assertEquals(par.getMaxParticlesPerMesh(),
			d_partOn.getMaxParticlesPerMesh());
		assertEquals(par.isPourousFloor(),
			d_partOn.isPourousFloor());
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * POROUS_FLOOR comes from a &MISC record, not from &DUMP, and false must reach the particles
 * section.
 */
public void testParticlesOff(){
	String partOff = "&MISC POROUS_FLOOR=.FALSE./";
	FDSParseRecord d_partOffRecord = parseRecord(partOff);

	SimParams.Particles d_partOff = new SimParams(d_container.getSurfaceMgr()).getParticles();
	d_partOff.setPourousFloor(false);

	try{
		d_simParamsParser.process(d_partOffRecord);
		SimParams.Particles par = d_container.getSimParams().getParticles();
		assertEquals(par.getMaxParticlesPerMesh(),
			d_partOff.getMaxParticlesPerMesh());
		assertEquals(par.isPourousFloor(),
			d_partOff.isPourousFloor());
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * CFL_MIN=27 and CFL_MAX=28 become the range [27, 28], and VN_MIN=29 and VN_MAX=30 become [29,
 * 30]. PR=32 is the Prandtl number, SC=31 the Schmidt number and CSMAG=26 a plain double. DNS,
 * BAROCLINIC and SUPPRESSION are absent. The expected object still sets DNS false, baroclinic
 * correction false and flame extinction true, so the parser must yield those same values.
 */
public void testCalculationsOn(){
	String calcOn = "&MISC CFL_MAX=28.00 CFL_MIN=27.00 CSMAG=26.00 ISOTHERMAL="
		+ ".TRUE. PR=32.00 SC=31.00 VN_MAX=30.00 VN_MIN=29.00 /";
	FDSParseRecord d_calcOnRecord = parseRecord(calcOn);

	SimParams.Calculations d_calcOn = new SimParams(d_container.getSurfaceMgr()).getCalculations();
	d_calcOn.setCalcDNS(false);
	d_calcOn.setCalcIsothermal(true);
	// Arguments are (minimum, maximum); the checks below read index 0 as CFL_MIN and index 1 as
	// CFL_MAX.
	d_calcOn.setCflRange(27.0, 28.0);
	d_calcOn.setCorrectBaroclinicTorque(false);
	d_calcOn.setCsmag(26.0);
	d_calcOn.setGPFlameExtinction(true);
	d_calcOn.setPrandtlNum(32.0);
	d_calcOn.setSchmidtNum(31.0);
	d_calcOn.setVnRange(29.0, 30.0);

	try{
		d_simParamsParser.process(d_calcOnRecord);
		SimParams.Calculations calc = d_container.getSimParams().getCalculations();
		assertEquals(calc.calcDNS(),
			d_calcOn.calcDNS());
		assertEquals(calc.calcIsothermal(),
			d_calcOn.calcIsothermal());
		assertEquals(Double.valueOf(calc.getCsmag()),
			Double.valueOf(d_calcOn.getCsmag()));
		assertEquals(calc.getGPFlameExtinction(),
			d_calcOn.getGPFlameExtinction());
		assertEquals(Double.valueOf(calc.getPrandtlNum()),
			Double.valueOf(d_calcOn.getPrandtlNum()));
		assertEquals(Double.valueOf(calc.getSchmidtNum()),
			Double.valueOf(d_calcOn.getSchmidtNum()));
		assertEquals(calc.isCorrectBaroclinicTorque(),
			d_calcOn.isCorrectBaroclinicTorque());
		assertEquals(Double.valueOf(calc.getCflRange()[0]),
			Double.valueOf(d_calcOn.getCflRange()[0]));
		assertEquals(Double.valueOf(calc.getCflRange()[1]),
			Double.valueOf(d_calcOn.getCflRange()[1]));
		assertEquals(Double.valueOf(calc.getVnRange()[0]),
			Double.valueOf(d_calcOn.getVnRange()[0]));
		assertEquals(Double.valueOf(calc.getVnRange()[1]),
			Double.valueOf(d_calcOn.getVnRange()[1]));
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * BAROCLINIC=.TRUE. must switch on baroclinic torque correction. SUPPRESSION=.FALSE. must turn
 * flame extinction off. Isothermal is set false in the expected object, while CSMAG, PR, SC and
 * both ranges stay at their defaults.
 */
public void testCalculationsOffLES(){
	String calcOffLES = "&MISC BAROCLINIC=.TRUE. SUPPRESSION=.FALSE./";
	FDSParseRecord d_calcOffLESRecord = parseRecord(calcOffLES);

	SimParams.Calculations d_calcOffLES = new SimParams(d_container.getSurfaceMgr()).getCalculations();
	d_calcOffLES.setCorrectBaroclinicTorque(true);
	d_calcOffLES.setCalcIsothermal(false);
	d_calcOffLES.setGPFlameExtinction(false);

	try{
		d_simParamsParser.process(d_calcOffLESRecord);
		SimParams.Calculations calc = d_container.getSimParams().getCalculations();
		assertEquals(calc.calcDNS(),
			d_calcOffLES.calcDNS());
		assertEquals(calc.calcIsothermal(),
			d_calcOffLES.calcIsothermal());
		assertEquals(Double.valueOf(calc.getCsmag()),
			Double.valueOf(d_calcOffLES.getCsmag()));
		assertEquals(calc.getGPFlameExtinction(),
			d_calcOffLES.getGPFlameExtinction());
		assertEquals(Double.valueOf(calc.getPrandtlNum()),
			Double.valueOf(d_calcOffLES.getPrandtlNum()));
		assertEquals(Double.valueOf(calc.getSchmidtNum()),
			Double.valueOf(d_calcOffLES.getSchmidtNum()));
		assertEquals(calc.isCorrectBaroclinicTorque(),
			d_calcOffLES.isCorrectBaroclinicTorque());
		assertEquals(Double.valueOf(calc.getCflRange()[0]),
			Double.valueOf(d_calcOffLES.getCflRange()[0]));
		assertEquals(Double.valueOf(calc.getCflRange()[1]),
			Double.valueOf(d_calcOffLES.getCflRange()[1]));
		assertEquals(Double.valueOf(calc.getVnRange()[0]),
			Double.valueOf(d_calcOffLES.getVnRange()[0]));
		assertEquals(Double.valueOf(calc.getVnRange()[1]),
			Double.valueOf(d_calcOffLES.getVnRange()[1]));
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * DNS=.TRUE. must set the DNS flag. SUPPRESSION=.FALSE. has the same effect as in the LES case.
 * Every other calculation setting is compared against defaults, including baroclinic correction,
 * which this record does not mention.
 */
public void testCalculationsOffDNS(){
	String calcOffDNS = "&MISC DNS=.TRUE. SUPPRESSION=.FALSE./";
	FDSParseRecord d_calcOffDNSRecord = parseRecord(calcOffDNS);

	SimParams.Calculations d_calcOffDNS = new SimParams(d_container.getSurfaceMgr()).getCalculations();
	d_calcOffDNS.setCalcDNS(true);
	d_calcOffDNS.setCalcIsothermal(false);
	d_calcOffDNS.setGPFlameExtinction(false);

	try{
		d_simParamsParser.process(d_calcOffDNSRecord);
		SimParams.Calculations calc = d_container.getSimParams().getCalculations();
		assertEquals(calc.calcDNS(),
			d_calcOffDNS.calcDNS());
		assertEquals(calc.calcIsothermal(),
			d_calcOffDNS.calcIsothermal());
		assertEquals(Double.valueOf(calc.getCsmag()),
			Double.valueOf(d_calcOffDNS.getCsmag()));
		assertEquals(calc.getGPFlameExtinction(),
			d_calcOffDNS.getGPFlameExtinction());
		assertEquals(Double.valueOf(calc.getPrandtlNum()),
			Double.valueOf(d_calcOffDNS.getPrandtlNum()));
		assertEquals(Double.valueOf(calc.getSchmidtNum()),
			Double.valueOf(d_calcOffDNS.getSchmidtNum()));
		assertEquals(calc.isCorrectBaroclinicTorque(),
			d_calcOffDNS.isCorrectBaroclinicTorque());
		assertEquals(Double.valueOf(calc.getCflRange()[0]),
			Double.valueOf(d_calcOffDNS.getCflRange()[0]));
		assertEquals(Double.valueOf(calc.getCflRange()[1]),
			Double.valueOf(d_calcOffDNS.getCflRange()[1]));
		assertEquals(Double.valueOf(calc.getVnRange()[0]),
			Double.valueOf(d_calcOffDNS.getVnRange()[0]));
		assertEquals(Double.valueOf(calc.getVnRange()[1]),
			Double.valueOf(d_calcOffDNS.getVnRange()[1]));
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * Each &RADI keyword has a distinct value so a crossed mapping fails. ANGLE_INCREMENT is 34 and
 * TIME_STEP_INCREMENT is 33. NUMBER_RADIATION_ANGLES=35 is the solid-angle count and NMIEANG=36
 * the polar-angle count. RADTMP=37 is read in Celsius, KAPPA0=38 per meter and PATH_LENGTH=40 in
 * meters. CH4_BANDS sets the extra fuel bands and WIDE_BAND_MODEL the non-gray gas flag. No
 * RADIATION keyword is given, yet radiation is expected to be on.
 */
public void testRadiationTransportOn(){
	String radiOn = "&RADI ANGLE_INCREMENT=34 CH4_BANDS=.TRUE. KAPPA0=38.00 NMIEANG="
		+ "36 NUMBER_RADIATION_ANGLES=35 PATH_LENGTH=40.00 RADIATIVE_FRACTION=0.3900 RADTMP="
		+ "37.00 TIME_STEP_INCREMENT=33 WIDE_BAND_MODEL=.TRUE./";
	FDSParseRecord d_radiOnRecord = parseRecord(radiOn);

	SimParams.RadiationTransport d_radiOn = new SimParams(d_container.getSurfaceMgr()).getRadiTransport();
	d_radiOn.setAngleIncrement(34);
	d_radiOn.setAssumedRadSourceTemp(new UnitDouble(37.0, SI.CELSIUS));
	d_radiOn.setConstAbsorptionCoef(new UnitDouble(38.0, SI.METER.pow(-1)));
	d_radiOn.setIncludeExtraFuelBands(true);
	d_radiOn.setNonGrayGasAssumption(true);
	d_radiOn.setNumPolarAngles(36);
	d_radiOn.setNumSolidAngles(35);
	d_radiOn.setRadCalcPathLen(new UnitDouble(40.0, SI.METER));
	d_radiOn.setRadiationOn(true);
	// The parsed text "0.3900" must become exactly the double .39, since the later check uses
	// Double.equals.
	d_radiOn.setRadiativeLossFraction(.39);
	d_radiOn.setTimeStepInc(33);

	try{
		// As in testTimeOn, process must also report true for this &RADI record.
		assertTrue(d_simParamsParser.process(d_radiOnRecord));
		SimParams.RadiationTransport radi = d_container.getSimParams().getRadiTransport();
		assertEquals(Double.valueOf(radi.getRadiativeLossFraction()),
			Double.valueOf(d_radiOn.getRadiativeLossFraction()));
		assertEquals(radi.isIncludeExtraFuelBands(),
			d_radiOn.isIncludeExtraFuelBands());
		assertEquals(radi.isNonGrayGasAssumption(),
			d_radiOn.isNonGrayGasAssumption());
		assertEquals(radi.isRadiationOn(),
			d_radiOn.isRadiationOn());
		assertEquals(radi.getAngleIncrement(),
			d_radiOn.getAngleIncrement());
		assertEquals(radi.getAssumedRadSourceTemp(),
			d_radiOn.getAssumedRadSourceTemp());
		assertEquals(radi.getConstAbsorptionCoef(),
			d_radiOn.getConstAbsorptionCoef());
		assertEquals(radi.getNumPolarAngles(),
			d_radiOn.getNumPolarAngles());
		assertEquals(radi.getNumSolidAngles(),
			d_radiOn.getNumSolidAngles());
		assertEquals(radi.getRadCalcPathLen(),
			d_radiOn.getRadCalcPathLen());
		assertEquals(radi.getTimeStepInc(),
			d_radiOn.getTimeStepInc());
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}

}

/**
 * Radiation is switched off by a RADIATION keyword in &MISC, not in &RADI. Every other radiation
 * field must keep its default.
 */
public void testRadiationTransportOff(){
	String radiOff = "&MISC RADIATION=.FALSE./";
	FDSParseRecord d_radiOffRecord = parseRecord(radiOff);

	SimParams.RadiationTransport d_radiOff = new SimParams(d_container.getSurfaceMgr()).getRadiTransport();
	d_radiOff.setRadiationOn(false);
	try{
		d_simParamsParser.process(d_radiOffRecord);
		SimParams.RadiationTransport radi = d_container.getSimParams().getRadiTransport();
		assertEquals(Double.valueOf(radi.getRadiativeLossFraction()),
			Double.valueOf(d_radiOff.getRadiativeLossFraction()));
		assertEquals(radi.isIncludeExtraFuelBands(),
			d_radiOff.isIncludeExtraFuelBands());
		assertEquals(radi.isNonGrayGasAssumption(),
			d_radiOff.isNonGrayGasAssumption());
		assertEquals(radi.isRadiationOn(),
			d_radiOff.isRadiationOn());
		assertEquals(radi.getAngleIncrement(),
			d_radiOff.getAngleIncrement());
		assertEquals(radi.getAssumedRadSourceTemp(),
			d_radiOff.getAssumedRadSourceTemp());
		assertEquals(radi.getConstAbsorptionCoef(),
			d_radiOff.getConstAbsorptionCoef());
		assertEquals(radi.getNumPolarAngles(),
			d_radiOff.getNumPolarAngles());
		assertEquals(radi.getNumSolidAngles(),
			d_radiOff.getNumSolidAngles());
		assertEquals(radi.getRadCalcPathLen(),
			d_radiOff.getRadCalcPathLen());
		assertEquals(radi.getTimeStepInc(),
			d_radiOff.getTimeStepInc());
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * SURF_DEFAULT='blah' refers to a surface by ID, so a surface named "blah" has to exist in the
 * container's surface manager before process runs.
 */
public void testMiscOn(){
	String surfOn = "&SURF ID='blah'/";
	// The &SURF record is only parsed here, never processed, and its result is discarded.
	parseRecord(surfOn);
	String miscOn = "&MISC SURF_DEFAULT='blah' CO_PRODUCTION=.TRUE. "
		+ "TEXTURE_ORIGIN=41.00, 42.00, 43.00 BACKGROUND_SPECIES='HYDROGEN'/";
	FDSParseRecord d_miscOnRecord = parseRecord(miscOn);

	SimParams.Misc d_miscOn = new SimParams(d_container.getSurfaceMgr()).getMisc();
	// The surface is added to the manager that the parser's container also uses. This happens
	// after the &MISC record is parsed but before process is called, and both the expected value
	// and the parser resolve "blah" through it.
	d_container.getSurfaceMgr().taskAdd(new Surface("blah")).run();
	d_miscOn.setSurfDefault(d_container.getSurfaceMgr().get((Object)"blah"));
	d_miscOn.setTextureOrigin(new UnitPoint3D(41.0, 42.0, 43.0, SI.METER));
	// Background species and CO production are set through a task object that is run at once; the
	// other Misc values use direct setters.
	d_miscOn.taskSetBackgroundSpecies("HYDROGEN").run();
	d_miscOn.taskSetPredictCOProd(true).run();

	try{
		d_simParamsParser.process(d_miscOnRecord);
		SimParams.Misc misc = d_container.getSimParams().getMisc();
		assertEquals(misc.getSurfDefault(),
			d_miscOn.getSurfDefault());
		assertEquals(misc.getTextureOrigin(),
			d_miscOn.getTextureOrigin());
		assertEquals(misc.getBackgroundSpecies(),
			d_miscOn.getBackgroundSpecies());
		assertEquals(misc.predictCOProd(),
			d_miscOn.predictCOProd());
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

/**
 * A &HEAD record leaves every Misc value unset. The default surface is expected to be the one that
 * a fresh container's surface manager holds under "INERT", so that entry has to exist without any
 * &SURF record.
 */
public void testMiscOff(){
	String miscOff = "&HEAD TITLE='Empty'/";
	FDSParseRecord d_miscOffRecord = parseRecord(miscOff);

	SimParams.Misc d_miscOff = new SimParams(d_container.getSurfaceMgr()).getMisc();
	d_miscOff.setSurfDefault(d_container.getSurfaceMgr().get((Object)"INERT"));
	try{
		d_simParamsParser.process(d_miscOffRecord);
		SimParams.Misc misc = d_container.getSimParams().getMisc();
		assertEquals(misc.getSurfDefault(),
			d_miscOff.getSurfDefault());
		assertEquals(misc.getTextureOrigin(),
			d_miscOff.getTextureOrigin());
		assertEquals(misc.getBackgroundSpecies(),
			d_miscOff.getBackgroundSpecies());
		assertEquals(misc.predictCOProd(),
			d_miscOff.predictCOProd());
	}
	catch(FDSRecordFormatException e){
		fail("Test failed.");
	}
}

}
