/*
 * Copies the global simulation settings from HEAD, MISC, TIME, DUMP and RADI records into the
 * sections of the container's SimParams, with process choosing one handler per record type. Each
 * handler reads its fields off the record, writes them through the matching section's setters and
 * then flags the SimParams object as added. MISC records also update an obstruction-default bit
 * mask kept in this parser, and they resolve default surfaces through the parsing info, so those
 * surfaces must be findable before MISC is handled. A missing velocity component or an unknown
 * surface stops the record with an exception, while an unknown background species or smoke
 * quantity only adds a warning.
 */
package eltabex.io.fds.v5.parsers;

import static eltabex.Intl.__;

import java.util.Set;

import eltabex.domain.ExSpecList;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.measure.Measurement;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class SimParamsParser extends AFDS5Parser {

    /**
     * Bit mask of default obstruction options. It starts with only the BNDF bit, and each MISC
     * record sets or clears both the BNDF and THICKEN bits, so the last MISC record processed
     * decides both.
     */
    private int d_obstDefaults = IObstruction.OPTION_BNDF_OBST;

    public SimParamsParser( FDS5ParsingInfo parsingInfo ) {
        super(parsingInfo);
    }

    /**
     * Reflects MISC records only after they have been processed; read before that, it returns the
     * starting mask.
     */
    public int getObstDefaults() {
        return d_obstDefaults;
    }

    @Override
    public void getRecordTypes( Set<String> types ){
        types.add("HEAD");
        types.add("MISC");
        types.add("TIME");
        types.add("DUMP");
        types.add("RADI");
    }

    /**
     * Only MISC and DUMP have fields listed here; any other type leaves the set unchanged.
     */
    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields){
        if( type.equals("MISC") ) {
            unsupportedFields.add("ASSUMED_GAS_TEMPERATURE");
            unsupportedFields.add("CONDUCTIVITY");
            unsupportedFields.add("H_FIXED");
            unsupportedFields.add("MW");
            unsupportedFields.add("NOISE");
            unsupportedFields.add("RAMP_GX");
            unsupportedFields.add("RAMP_GY");
            unsupportedFields.add("RAMP_GZ");
            unsupportedFields.add("SOLID_PHASE_ONLY");
        } else if( type.equals("DUMP") ) {
            unsupportedFields.add("FLUSH_FILE_BUFFERS");
        }
    }

    /**
     * Routes by exact, case-sensitive record type; a type outside the five handled ones falls
     * through and still returns true.
     */
    @Override
    public boolean process( FDSParseRecord rec ) throws FDSRecordFormatException {
        if( rec.getType().equals("HEAD") ) {
            return processHead(rec);
        } else if( rec.getType().equals("MISC") ) {
            return processMisc(rec);
        } else if( rec.getType().equals("TIME") ) {
            return processTime(rec);
        } else if( rec.getType().equals("DUMP") ) {
            return processDump(rec);
        } else if( rec.getType().equals("RADI") ) {
            return processRadi(rec);
        }

        return true;
    }

    private boolean processHead( FDSParseRecord rec )
            throws FDSRecordFormatException {
        SimParams params = getContainer().getSimParams();

        String title = rec.getString("TITLE");
        if( title != null ) {
            params.setJobTitle(title);
        }

        flagObjectAdded(params);

        return true;
    }

    private boolean processTime( FDSParseRecord rec )
            throws FDSRecordFormatException {
        SimParams.Time time = getContainer().getSimParams().getTime();

        time.setTimeStepLocks(
                rec.getBoolean("LOCK_TIME_STEP",true),
                rec.getBoolean("RESTRICT_TIME_STEP",true) );

        UnitDouble dt = rec.getUnitDouble("DT",true);
        time.setInitTimeStep(dt);

        UnitDouble startTime = rec.getUnitDouble("T_BEGIN",true);
        time.setStartTime(startTime);

        // When both TWFIN and T_END are present, TWFIN wins and T_END is never read.
        UnitDouble stopTime = null;
        if( rec.contains("TWFIN") ) {
            stopTime = rec.getUnitDouble("TWFIN",true);
        } else {
            stopTime = rec.getUnitDouble("T_END",true);
        }
        time.setStopTime(stopTime);

        time.setWallIncrement(rec.getInteger("WALL_INCREMENT",true));

        flagObjectAdded(getContainer().getSimParams());

        return true;
    }

    private boolean processMisc( FDSParseRecord rec )
            throws FDSRecordFormatException {
        SimParams.Calculations calc = getContainer().getSimParams().getCalculations();
        calc.setCorrectBaroclinicTorque(rec.getBoolean("BAROCLINIC",true));

        calc.setCflRange(
                rec.getDouble("CFL_MIN",true),
                rec.getDouble("CFL_MAX",true));

        calc.setCsmag(rec.getDouble("CSMAG",true));
        calc.setCalcDNS(rec.getBoolean("DNS",true));
        calc.setCalcIsothermal(rec.getBoolean("ISOTHERMAL",true));
        calc.setPrandtlNum(rec.getDouble("PR",true));
        calc.setSchmidtNum(rec.getDouble("SC",true));
        calc.setGPFlameExtinction(rec.getBoolean("SUPPRESSION",true));

        calc.setVnRange(
                rec.getDouble("VN_MIN",true),
                rec.getDouble("VN_MAX",true) );

        calc.setPressureCorrection(rec.getBoolean("PRESSURE_CORRECTION",true));

        SimParams.Environment env = getContainer().getSimParams().getEnvironment();
        // GVEC is read as an array and flattened into a three-slot array to build the gravity
        // vector; without GVEC the current gravity setting is left untouched.
        FDSArray<UnitDouble> gvec = rec.getArray("GVEC",true);
        if( gvec != null ) {
            UnitPoint3D gvec3 = new UnitPoint3D(gvec.toFlatArray(new UnitDouble[3]));
            env.setGravityAccel(gvec3);
        }

        env.setGroundLevel( rec.getUnitDouble("GROUND_LEVEL",true) );
        env.setRelHumidity( rec.getDouble("HUMIDITY",true) );
        env.setAtmLapseRate( rec.getUnitDouble("LAPSE_RATE",true) );
        env.setAmbPressure( rec.getUnitDouble("P_INF",true));
        env.setAmbTemp( rec.getUnitDouble("TMPA",true) );

        UnitDouble uo,vo,wo;
        uo = rec.getUnitDouble("U0",true);
        vo = rec.getUnitDouble("V0",true);
        wo = rec.getUnitDouble("W0",true);
        // All three prevailing-velocity components are required. If any of U0, V0 or W0 comes back
        // null, the whole MISC record is rejected with an exception, even though the settings
        // above have already been written.
        if( uo != null && vo!=null && wo!=null ) {
            env.setAmbVel( new UnitPoint3D(uo,vo,wo) );
        } else {
            throw new FDSRecordFormatException( rec, __("Prevailing velocity must have three values.") );
        }

        SimParams.Particles par = getContainer().getSimParams().getParticles();
        par.setPourousFloor(rec.getBoolean("POROUS_FLOOR",true));

        SimParams.RadiationTransport radi = getContainer().getSimParams().getRadiTransport();
        radi.setRadiationOn(rec.getBoolean("RADIATION",true));

        SimParams.Misc misc = getContainer().getSimParams().getMisc();
        // SURF_DEFAULT names a surface that must already be findable through the parsing info. An
        // unresolvable name throws, while an absent field keeps the current default.
        String defaultSurfKey = rec.getString("SURF_DEFAULT",true);
        if( defaultSurfKey != null ) {
            Surface defSurf = getParsingInfo().findSurface(defaultSurfKey);
            if( defSurf == null )
                throw new FDSRecordFormatException( rec,
                        "The specified default surface, \""+defaultSurfKey+",\" does not exist.");

            misc.setSurfDefault(defSurf);
        }

        String evacSurfKey = rec.getString("EVAC_SURF_DEFAULT",true);
        if( evacSurfKey != null ) {
            Surface evacSurf = getParsingInfo().findSurface(evacSurfKey);
            if( evacSurf == null )
                throw new FDSRecordFormatException( rec,
                        "The specified default surface, \""+evacSurfKey+",\" does not exist.");

            // The evacuation default has no dedicated setter; it is stored as an evac property
            // under the same key as the record field.
            misc.setEvacProp("EVAC_SURF_DEFAULT", evacSurf);
        }

        FDSArray<UnitDouble> texList = rec.getArray("TEXTURE_ORIGIN",true);
        if( texList != null ) {
            misc.setTextureOrigin( new UnitPoint3D(texList.toFlatArray(new UnitDouble[3])) );
        }

        // The setting is applied by building a task and running it on the spot.
        misc.taskSetPredictCOProd(rec.getBoolean("CO_PRODUCTION",true)).run();

        String bgSpec = rec.getString("BACKGROUND_SPECIES",true);
        // A species name that is not among the predefined ones only adds a warning and leaves the
        // current background species unchanged.
        if (!ExSpecList.PREDEFINED.containsKey(bgSpec)) {
            addWarning(rec,
                    String.format(__("Unknown background species, %s."), bgSpec),
                    __("Using default background species."));
        } else {
            misc.taskSetBackgroundSpecies(bgSpec).run();
        }

        // Example: with the mask holding only the BNDF bit, BNDF_DEFAULT false and
        // THICKEN_OBSTRUCTIONS true clear the BNDF bit and set the THICKEN bit, leaving just
        // THICKEN.
        boolean bndfDef = rec.getBoolean("BNDF_DEFAULT",true);
        boolean thickenDef = rec.getBoolean("THICKEN_OBSTRUCTIONS",true);
        if( bndfDef )
            d_obstDefaults |= IObstruction.OPTION_BNDF_OBST;
        else
            d_obstDefaults &= ~IObstruction.OPTION_BNDF_OBST;
        if( thickenDef )
            d_obstDefaults |= IObstruction.OPTION_THICKEN;
        else
            d_obstDefaults &= ~IObstruction.OPTION_THICKEN;

        // Flagging happens only after every setter has run, so a record that throws above is never
        // flagged.
        flagObjectAdded(getContainer().getSimParams());

        return true;
    }

    /**
     * Every RADI field maps one-to-one onto a setter of the radiation-transport section, the same
     * section whose on/off switch MISC's RADIATION field sets.
     */
    private boolean processRadi( FDSParseRecord rec )
            throws FDSRecordFormatException {
        SimParams.RadiationTransport radi = getContainer().getSimParams().getRadiTransport();

        radi.setAngleIncrement(rec.getInteger("ANGLE_INCREMENT",true));
        radi.setIncludeExtraFuelBands(rec.getBoolean("CH4_BANDS",true));
        radi.setConstAbsorptionCoef(rec.getUnitDouble("KAPPA0",true));
        radi.setNumPolarAngles(rec.getInteger("NMIEANG",true));
        radi.setNumSolidAngles(rec.getInteger("NUMBER_RADIATION_ANGLES",true));
        radi.setRadCalcPathLen(rec.getUnitDouble("PATH_LENGTH",true));
        radi.setRadiativeLossFraction(rec.getDouble("RADIATIVE_FRACTION",true));
        radi.setAssumedRadSourceTemp(rec.getUnitDouble("RADTMP",true));
        radi.setTimeStepInc(rec.getInteger("TIME_STEP_INCREMENT",true));
        radi.setNonGrayGasAssumption(rec.getBoolean("WIDE_BAND_MODEL",true));

        flagObjectAdded(getContainer().getSimParams());

        return true;
    }

    private boolean processDump( FDSParseRecord rec )
            throws FDSRecordFormatException {
        // DUMP fills the file-output section field by field. Its one write outside that section is
        // MAXIMUM_DROPLETS, which lands in the particle section.
        SimParams.FileOutput fout = getContainer().getSimParams().getFileOutput();

        fout.setLimitCSVColumns(rec.getBoolean("COLUMN_DUMP_LIMIT",true));
        fout.setDtBoundaryFile(rec.getUnitDouble("DT_BNDF",true));
        fout.setDtDeviceFiles(rec.getUnitDouble("DT_DEVC",true));
        fout.setDtHeatReleaseRateFiles(rec.getUnitDouble("DT_HRR",true));
        fout.setDtIsofFiles(rec.getUnitDouble("DT_ISOF",true));
        fout.setDtMassFiles(rec.getUnitDouble("DT_MASS",true));
        fout.setDtParticleFiles(rec.getUnitDouble("DT_PART",true));
        fout.setDtPlot3dFile(rec.getUnitDouble("DT_PL3D",true));
        fout.setDtProfileDumpInterval(rec.getUnitDouble("DT_PROF",true));
        fout.setDtRestartFile(rec.getUnitDouble("DT_RESTART",true));
        fout.setDtSliceFiles(rec.getUnitDouble("DT_SLCF",true));
        fout.setNumOutputFrames(rec.getInteger("NFRAMES",true));
        fout.setVisualize3dSmoke(rec.getBoolean("SMOKE3D",true));
        fout.setWriteSpeciesMassFile(rec.getBoolean("MASS_FILE",true));
        fout.setWritePlot3dXYZFile(rec.getBoolean("WRITE_XYZ",true));

        // The smoke quantity is optional. A null result from parseQuantity skips it, and a parsed
        // quantity that isValidSmokeQuantity rejects is dropped with a warning, leaving the
        // current smoke quantity in place.
        Measurement smokeQuant = parseQuantity(
                rec,
                "SMOKE3D_QUANTITY", null,
                "SMOKE3D_SPEC_ID", null,
                0,
                __("Ignoring custom smoke."),
                false,
                false);

        if( smokeQuant != null ) {
            if( !SimParams.FileOutput.isValidSmokeQuantity(smokeQuant) ) {
                addWarning( rec,
                        String.format(__("%s is not a valid Smoke3D quantity."), rec.getString("SMOKE3D_QUANTITY")),
                        __("Ignoring custom smoke."));
            } else {
                fout.setSmokeQuantity(smokeQuant);
            }
        }

        SimParams.Particles par = getContainer().getSimParams().getParticles();
        par.setMaxParticlesPerMesh(rec.getInteger("MAXIMUM_DROPLETS",true));

        flagObjectAdded(getContainer().getSimParams());

        return true;
    }
}
