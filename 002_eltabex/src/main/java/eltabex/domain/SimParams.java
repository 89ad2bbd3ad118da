/*
 * Holds a whole simulation parameter set as one object made of seven nested blocks, plus a job
 * title and a Pers of global values. Most setters store their argument and then call changedEvt,
 * so each edit raises one change event; the background species, CO prediction, default surface and
 * smoke quantity can also be changed through Task objects the blocks build. clone copies every
 * block so a copy can be edited apart from its source, and readObject hooks reset fields for
 * EltaBex streams below version 31. setDomain hands the owner to every block, and dependency
 * snapshots run from SimParams into Misc (surfaces) and FileOutput (the smoke measurement source).
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.evac.Pers;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.MeasurementReplacer;
import eltabex.domain.measure.Measurements;
import eltabex.geom.Geometry;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.Task;

/**
 * IDependent lets dependency tracking reach the Misc and FileOutput blocks from this top-level
 * object.
 */
public class SimParams extends APyroObject implements IDependent
{
    /**
     * Format differences between saves are handled by the stream version checks in the readObject
     * methods, not by this id.
     */
    static final long serialVersionUID = 1L;
    
    
    //========================================================================
    // PUBLICLY ACCESSIBLE INNER CLASSES
    //

    public static class Time extends APyroObject implements Serializable
    {
        static final long serialVersionUID = 1L;

        /**
         * Both ranges start at zero in the SIUS time unit and differ only in the boolean flag
         * passed to above; the setters in this class do not consult them.
         */
        public static final UnitDoubleVR TIME_RANGE =
            UnitDoubleVR.above(0.0, SIUS.getInstance().getTimeUnit(), true);
        public static final UnitDoubleVR TIME_STEP_RANGE =
            UnitDoubleVR.above(0.0, SIUS.getInstance().getTimeUnit(), false);
        public static final IntVR WALL_INC_RANGE = IntVR.above(1, true);

        private UnitDouble d_startTime;
        private UnitDouble d_stopTime;
        /**
         * Stays null until setInitTimeStep is called, so getInitTimeStep can return null and
         * callers have to handle that.
         */
        private UnitDouble d_dt = null;
        private int d_wallIncrement;
        private boolean d_lockTimeStep;
        private boolean d_restrictTimeStep;
        /**
         * Evacuation timing values keyed by name; each Time owns its own map (see clone), while
         * the UnitDouble values inside are shared between clones.
         */
        private Map<String, Object> d_evacProps;
        
        public Time()
        {
            // Defaults: a run from 0 s to 10 s, wall increment 2, time-step restriction on and
            // lock off; the initial time step is left unset.
            d_startTime = new UnitDouble(0.0, SI.SECOND);
            d_stopTime  = new UnitDouble(10.0, SI.SECOND);
            d_lockTimeStep = false;
            d_restrictTimeStep = true;
            d_wallIncrement = 2;
            d_evacProps = initEvacProps();
        }

        @Override
        @SneakyThrows
        public Object clone()
        {
            Time clone = (Time)super.clone();
            clone.d_evacProps = new HashMap<String, Object>(d_evacProps);
            return clone;
        }

        
        //--------------------------------------------------------------------
        // MEMBS: General

        private static Map<String, Object> initEvacProps()
        {
            // Builds a fresh map on every call, so the constructor and old-stream reads never
            // share one map between instances; defaults are 0.01 s for the flow-field step and
            // 0.05 s for the steady-state step.
            Map<String, Object> evacProps = new HashMap<String, Object>();
            evacProps.put("EVAC_DT_FLOWFIELD", new UnitDouble(0.01, SI.SECOND));
            evacProps.put("EVAC_DT_STEADY_STATE", new UnitDouble(0.05, SI.SECOND));
            return evacProps;
        }
        
        private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
            // For EltaBex streams below version 31, the restrict flag and the evacuation map are
            // reset to the constructor defaults after default reading; a field missing from a
            // stream would otherwise be left false or null. Streams of any other type skip this
            // reset.
            in.defaultReadObject();
            if( (in instanceof EltaBexObjectInputStream) &&
                (((EltaBexObjectInputStream)in).getVersion() < 31) )
            {
                d_restrictTimeStep = true;
                d_evacProps = initEvacProps();
            }
        }
        

        //--------------------------------------------------------------------
        // MEMBS: DT locks
        
        public void setTimeStepLocks(boolean lock, boolean restrict)
        {
            // Both flags are written before the single changedEvt call, so one event covers the
            // pair.
            d_lockTimeStep = lock;
            d_restrictTimeStep = restrict;
            changedEvt();
        }
        
        public boolean lockTimeSteps()
        {
            return d_lockTimeStep;
        }
        
        public boolean restrictTimeSteps()
        {
            return d_restrictTimeStep;
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Wall increment
        
        public int getWallIncrement()
        {
            return d_wallIncrement;
        }

        public void setWallIncrement(int wallIncrement)
        {
            d_wallIncrement = wallIncrement;
            changedEvt();
        }

        
        //--------------------------------------------------------------------
        // ACCS: Run times

        public UnitDouble getStartTime()
        {
            return d_startTime;
        }

        public void setStartTime(UnitDouble startTime)
        {
            // Start and stop each fire their own event, so changing both raises two change events.
            d_startTime = startTime;
            changedEvt();
        }

        public UnitDouble getStopTime()
        {
            return d_stopTime;
        }

        public void setStopTime(UnitDouble stopTime)
        {
            d_stopTime = stopTime; 
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: DT
        
        public UnitDouble getInitTimeStep()
        {
            return d_dt;
        }
        
        public void setInitTimeStep(UnitDouble timeStep)
        {
            // Passing null returns the initial time step to the unset state it starts in.
            d_dt = timeStep;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Evacuation
        
        public void setEvacProp(String key, Object prop)
        {
            // Compares by reference, not equals: storing the same UnitDouble instance again is a
            // no-op, while a new UnitDouble with the same value replaces it and fires changedEvt.
            // A null for a missing key also matches, because get returns null, so nothing happens.
            if( d_evacProps.get(key) != prop )
            {
                d_evacProps.put(key, prop);
                changedEvt();
            }
        }
        
        public Object getEvacProp(String key)
        {
            // Returns null for an unknown key; initEvacProps fills only the two time-step keys.
            return d_evacProps.get(key);
        }
    }
    

    public static class Calculations extends APyroObject implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        /**
         * All three ranges are DoubleVR.UNBOUNDED, placing no limit on their values.
         */
        public static final DoubleVR SC_RANGE = DoubleVR.UNBOUNDED;
        public static final DoubleVR PR_RANGE = DoubleVR.UNBOUNDED;
        public static final DoubleVR CSMAG_RANGE = DoubleVR.UNBOUNDED;

        /**
         * Defaults: CFL and VN ranges 0.8 to 1.0, csmag 0.2, Prandtl and Schmidt numbers 0.5; of
         * the flags, only gpFlameExtinction starts true.
         */
        private boolean d_correctBaroclinicTorque = false;
        private boolean d_calcDNS = false;
        private boolean d_calcIsothermal = false;
        private boolean d_gpFlameExtinction = true;
        private boolean d_pressureCorrection = false;
        private double d_cflMin = 0.8;
        private double d_cflMax = 1.0;
        private double d_vnMin = 0.8;
        private double d_vnMax = 1.0;
        private double d_csmag = 0.2;
        private double d_prandtlNum = 0.5;
        private double d_schmidtNum = 0.5;
        
        @Override
        @SneakyThrows
        public Object clone()
        {
            // All fields are primitives, so the shallow copy from super.clone already separates
            // the clone fully.
            return super.clone();
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Mode of calculation

        public boolean calcDNS()
        {
            return d_calcDNS;
        }

        public void setCalcDNS(boolean calcDNS)
        {
            d_calcDNS = calcDNS;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Pressure correction

        public boolean getPressureCorrection()
        {
            return d_pressureCorrection;
        }

        public void setPressureCorrection(boolean correct)
        {
            d_pressureCorrection = correct;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Isothermal calc

        public boolean calcIsothermal()
        {
            return d_calcIsothermal;
        }

        public void setCalcIsothermal(boolean calcIsothermal)
        {
            d_calcIsothermal = calcIsothermal;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: GP flame extinction

        public boolean getGPFlameExtinction()
        {
            return d_gpFlameExtinction;
        }

        public void setGPFlameExtinction(boolean gpFlameExtinction)
        {
            d_gpFlameExtinction = gpFlameExtinction;
            changedEvt();
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: CFL
        
        public double[] getCflRange()
        {
            // Returns a new two-element array on each call, index 0 the minimum and index 1 the
            // maximum, so writing into it leaves the stored bounds unchanged.
            return new double[] { d_cflMin, d_cflMax };
        }
        
        public void setCflRange(double cflMin, double cflMax)
        {
            // Both bounds are in place before the single changedEvt call.
            d_cflMin = cflMin;
            d_cflMax = cflMax;
            changedEvt();
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Baroclinic Torque
        
        public boolean isCorrectBaroclinicTorque()
        {
            return d_correctBaroclinicTorque;
        }
        
        public void setCorrectBaroclinicTorque(boolean correctBaroclinicTorque)
        {
            d_correctBaroclinicTorque = correctBaroclinicTorque;
            changedEvt();
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Coefficients
        
        public double getCsmag()
        {
            return d_csmag;
        }
        
        public void setCsmag(double csmag)
        {
            d_csmag = csmag;
            changedEvt();
        }
        
        public double getPrandtlNum()
        {
            return d_prandtlNum;
        }
        
        public void setPrandtlNum(double prandtlNum)
        {
            d_prandtlNum = prandtlNum;
            changedEvt();
        }
        
        public double getSchmidtNum()
        {
            return d_schmidtNum;
        }
        
        public void setSchmidtNum(double schmidtNum)
        {
            d_schmidtNum = schmidtNum;
            changedEvt();
        }
        
        public double[] getVnRange()
        {
            // Same layout as getCflRange: a fresh array with the minimum at index 0 and the
            // maximum at index 1.
            return new double[] { d_vnMin, d_vnMax };
        }
        
        public void setVnRange(double vnMin, double vnMax)
        {
            d_vnMin = vnMin;
            d_vnMax = vnMax;
            changedEvt();
        }
    }
    

    public static class Environment extends APyroObject implements Serializable
    {
        static final long serialVersionUID = 1L;

        /**
         * Humidity is bounded on both ends, 0 to 100; the pressure and temperature ranges only set
         * a lower bound of zero, in pascal and kelvin.
         */
        public static final DoubleVR RELATIVE_HUMIDITY_RANGE =
            DoubleVR.between(0.0, 100.0, true, true);
        public static final UnitDoubleVR AMBIENT_PRESSURE_RANGE = 
            UnitDoubleVR.above(0.0, SI.PASCAL, true);
        public static final UnitDoubleVR TEMPERATURE_RANGE =
            UnitDoubleVR.above(0.0, SI.KELVIN, true);

        private double d_relHumidity = 40.0;
        private UnitPoint3D d_ambVel;
        private UnitDouble d_ambTemp;
        private UnitDouble d_ambPressure;
        private UnitDouble d_atmLapseRate;
        private UnitPoint3D d_gravityAccel;
        private UnitDouble d_groundLevel;
        
        public Environment()
        {
            // Defaults use SIUS units: still air, 20 in the temperature unit, 101325 Pa, zero
            // lapse rate, gravity of 9.81 along negative z, and ground level 0 m.
            SIUS si = SIUS.getInstance();
            
            d_ambVel = new UnitPoint3D(0.0, 0.0, 0.0, si.getVelocityUnit());
            d_ambTemp = new UnitDouble(20.0, si.getTempUnit());
            d_ambPressure = new UnitDouble(101325.0, SI.PASCAL);
            d_atmLapseRate = new UnitDouble(0.0, si.getAtmGradUnit());
            d_gravityAccel = new UnitPoint3D(0.0, 0.0, -9.81, si.getAccelUnit());
            d_groundLevel = new UnitDouble(0.0, SI.METER);
        }
        
        @Override
        @SneakyThrows
        public Object clone()
        {
            // The unit-value fields are shared with the clone; because the setters replace
            // references instead of changing values in place, a later set on one copy leaves the
            // other as it was.
            return super.clone();
        }
        
        
        //--------------------------------------------------------------------
        // MEMBS: General
        
        private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
            // For EltaBex streams below version 31 the ground level is reset to 0 m after default
            // reading, since a field absent from the stream would otherwise stay null.
            in.defaultReadObject();
            if( (in instanceof EltaBexObjectInputStream) &&
                (((EltaBexObjectInputStream)in).getVersion() < 31) )
            {
                d_groundLevel = new UnitDouble(0.0, SI.METER);
            }            
        }
        

        //--------------------------------------------------------------------
        // ACCS: Relative humidity

        public double getRelHumidity()
        {
            return d_relHumidity;
        }

        public void setRelHumidity(double relHumidity)
        {
            d_relHumidity = relHumidity;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Gravity
        
        public UnitPoint3D getGravityAccel()
        {
            return d_gravityAccel;
        }
        
        public void setGravityAccel(UnitPoint3D gravityAccel)
        {
            // The whole vector is replaced; there is no per-axis setter, so changing one component
            // means building a new UnitPoint3D.
            d_gravityAccel = gravityAccel;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Ambient condition

        public UnitDouble getAmbPressure()
        {
            return d_ambPressure;
        }

        public void setAmbPressure(UnitDouble ambPressure)
        {
            d_ambPressure = ambPressure;
            changedEvt();
        }

        public UnitDouble getAmbTemp()
        {
            return d_ambTemp;
        }

        public void setAmbTemp(UnitDouble ambTemp)
        {
            d_ambTemp = ambTemp;
            changedEvt();
        }

        public UnitPoint3D getAmbVel()
        {
            return d_ambVel;
        }

        public void setAmbVel(UnitPoint3D ambVel)
        {
            d_ambVel = ambVel;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Atmosphere 

        public UnitDouble getAtmLapseRate()
        {
            return d_atmLapseRate;
        }

        public void setAtmLapseRate(UnitDouble atmLapseRate)
        {
            d_atmLapseRate = atmLapseRate;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Ground

        public UnitDouble getGroundLevel()
        {
           return d_groundLevel; 
        }

        public void setGroundLevel(UnitDouble groundLevel)
        {
            d_groundLevel = groundLevel;
            changedEvt();
        }
    }
    

    public static class RadiationTransport extends APyroObject implements Serializable
    {
        static final long serialVersionUID = 1L;

        /**
         * ANGLE_NUM_RANGE starts at 0, while the time-step and angle-increment ranges start at 1;
         * the radiative fraction is limited to 0 through 1.
         */
        public static final UnitDoubleVR TEMPERATURE_RANGE =
            UnitDoubleVR.above(0.0, SI.KELVIN, true);
        public static final IntVR ANGLE_NUM_RANGE = IntVR.above(0, true);
        public static final IntVR TIME_STEP_RANGE = IntVR.above(1, true);
        public static final IntVR ANGLE_INCREMENT_RANGE = IntVR.above(1, true);
        public static final DoubleVR RADIATIVE_FRACTION_RANGE =
            DoubleVR.between(0.0, 1.0, true, true);
            
        /**
         * Radiation is on by default; the path length starts null (unset) and the absorption
         * coefficient starts at 0 per metre.
         */
        private boolean d_radiationOn = true;
        private int d_angleIncrement = 5;
        private boolean d_includeExtraFuelBands = false;
        private UnitDouble d_constAbsorptionCoef =
            new UnitDouble(0.0, SI.METER.pow(-1));
        private int d_numPolarAngles = 15;
        private int d_numSolidAngles = 100;
        private UnitDouble d_radCalcPathLen = null;
        private double d_radiativeLossFraction = 0.35;
        /**
         * This default is given in degrees Celsius, while TEMPERATURE_RANGE is expressed in
         * kelvin.
         */
        private UnitDouble d_assumedRadSourceTemp = new UnitDouble(900.0,  SI.CELSIUS);
        private int d_timeStepInc = 3;
        private boolean d_nonGrayGasAssumption = false;
        
        
        @Override
        @SneakyThrows
        public Object clone()
        {
            // UnitDouble fields are shared with the clone; the setters replace references, so
            // edits on one copy do not show in the other.
            return super.clone();
        }

        
        //--------------------------------------------------------------------
        // ACCS: Radiation on

        public boolean isRadiationOn()
        {
            return d_radiationOn;
        }

        public void setRadiationOn(boolean radiationOn)
        {
            d_radiationOn = radiationOn;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Angle increment

        public int getAngleIncrement()
        {
            return d_angleIncrement;
        }

        public void setAngleIncrement(int angleIncrement)
        {
            d_angleIncrement = angleIncrement;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Extra fuel

        public boolean isIncludeExtraFuelBands()
        {
            return d_includeExtraFuelBands;
        }

        public void setIncludeExtraFuelBands(boolean includeExtraFuelBands)
        {
            d_includeExtraFuelBands = includeExtraFuelBands;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Absorption

        public UnitDouble getConstAbsorptionCoef()
        {
            return d_constAbsorptionCoef;
        }

        public void setConstAbsorptionCoef(UnitDouble constAbsorptionCoef)
        {
            d_constAbsorptionCoef = constAbsorptionCoef;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Number of polar angles

        public int getNumPolarAngles()
        {
            return d_numPolarAngles;
        }

        public void setNumPolarAngles(int numPolarAngles)
        {
            d_numPolarAngles = numPolarAngles;
            changedEvt();
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Number of solid angles

        public int getNumSolidAngles()
        {
            return d_numSolidAngles;
        }

        public void setNumSolidAngles(int numSolidAngles)
        {
            d_numSolidAngles = numSolidAngles;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Radiation path length

        public UnitDouble getRadCalcPathLen()
        {
            return d_radCalcPathLen;
        }

        public void setRadCalcPathLen(UnitDouble radCalcPathLen)
        {
            // null returns the path length to the unset state it starts in.
            d_radCalcPathLen = radCalcPathLen;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Radiative fraction

        public double getRadiativeLossFraction()
        {
            return d_radiativeLossFraction;
        }

        public void setRadiativeLossFraction(double radiativeLossFraction)
        {
            d_radiativeLossFraction = radiativeLossFraction;
            // RADIATIVE_FRACTION_RANGE spans 0 to 1; the default 0.35 lies inside it, but this
            // setter stores any value unchecked.
            changedEvt();
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Assumed radiation source temperature

        public UnitDouble getAssumedRadSourceTemp()
        {
            return d_assumedRadSourceTemp;
        }

        public void setAssumedRadSourceTemp(UnitDouble assumedRadSourceTemp)
        {
            d_assumedRadSourceTemp = assumedRadSourceTemp;
            changedEvt();
        }
        
        
        public int getTimeStepInc()
        {
            return d_timeStepInc;
        }
        
        public void setTimeStepInc(int timeStepInc)
        {
            d_timeStepInc = timeStepInc;
            changedEvt();
        }
        
        
        public boolean isNonGrayGasAssumption()
        {
            return d_nonGrayGasAssumption;
        }

        public void setNonGrayGasAssumption(boolean nonGrayGasAssumption)
        {
            d_nonGrayGasAssumption = nonGrayGasAssumption;
            changedEvt();
        }
    }


    /**
     * File-output settings; among the nested blocks here it is the only one that overrides
     * isMixFracOnly, and it depends on the smoke measurement's source.
     */
    public static class FileOutput extends APyroObject
        implements Serializable, IDirectDependent
    {
        static final long serialVersionUID = 1L;
        
        public static final UnitDoubleVR TIME_RANGE_FILE_OUT =
            UnitDoubleVR.above(0.0, SIUS.getInstance().getTimeUnit(), true);
        public static final IntVR NUM_FRAMES_RANGE = IntVR.above(1, true);
        
        private boolean d_limitCSVColumns = true;
        /**
         * A null interval means no value is set for that output; every dt field except the restart
         * interval, which is 300 s, starts null.
         */
        private UnitDouble d_dtBoundaryFile = null;
        private UnitDouble d_dtDeviceFiles = null;
        private UnitDouble d_dtHeatReleaseRateFiles = null;
        private UnitDouble d_dtIsofFiles = null;
        private UnitDouble d_dtParticleFiles = null;
        private UnitDouble d_dtProfileDumpInterval = null;
        private UnitDouble d_dtRestartFile = new UnitDouble(300.0, SI.SECOND);
        private UnitDouble d_dtSliceFiles = null;
        /**
         * Defaults to 1000 frames; NUM_FRAMES_RANGE sets its lower bound at 1.
         */
        private int d_numOutputFrames = 1000;
        private boolean d_visualize3dSmoke = true;
        private Measurement d_smokeQuantity = null;
        /**
         * Private and never set to a non-null value in this class, so only deserialized data fills
         * it; convertPre28SpecToQuantity turns it into d_smokeQuantity and clears it.
         */
        private ExSpec d_smokeSpec; //BACKWARD: obsolete in v28
        private boolean d_writeSpeciesMassFile = false;
        private UnitDouble d_dtMassFiles = null;
        private boolean d_writePlot3dXYZFile = false;
        private UnitDouble d_dtPlot3dFile = null;
        
        @Override
        @SneakyThrows
        public Object clone()
        {
            // The smoke Measurement is shared by reference with the clone, so monitorsMeasure on
            // either copy matches the same measurement.
            return super.clone();
        }
        
        @Override
        public boolean isMixFracOnly()
        {
            // Delegates to the smoke measurement; with no smoke quantity set, the block reports
            // false.
            return (d_smokeQuantity != null
                ? d_smokeQuantity.isMixFracOnly()
                : false);
        }

        
        
        //--------------------------------------------------------------------
        // ACCS: Limit CSV Columns

        public boolean isLimitCSVColumns()
        {
            return d_limitCSVColumns;
        }
        
        public void setLimitCSVColumns(boolean limitCSVColumns)
        {
            d_limitCSVColumns = limitCSVColumns;
            changedEvt();
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Frequency of file output

        public UnitDouble getDtBoundaryFile()
        {
            return d_dtBoundaryFile;
        }

        public void setDtBoundaryFile(UnitDouble dtBoundaryFile)
        {
            d_dtBoundaryFile = dtBoundaryFile;
            changedEvt();
        }

        public UnitDouble getDtDeviceFiles()
        {
            return d_dtDeviceFiles;
        }

        public void setDtDeviceFiles(UnitDouble dtDeviceFiles)
        {
            d_dtDeviceFiles = dtDeviceFiles;
            changedEvt();
        }

        public UnitDouble getDtHeatReleaseRateFiles()
        {
            return d_dtHeatReleaseRateFiles;
        }

        public void setDtHeatReleaseRateFiles(UnitDouble dtHeatReleaseRateFiles)
        {
            d_dtHeatReleaseRateFiles = dtHeatReleaseRateFiles;
            changedEvt();
        }

        public UnitDouble getDtIsofFiles()
        {
            return d_dtIsofFiles;
        }

        public void setDtIsofFiles(UnitDouble dtIsofFiles)
        {
            d_dtIsofFiles = dtIsofFiles;
            changedEvt();
        }

        public UnitDouble getDtParticleFiles()
        {
            return d_dtParticleFiles;
        }

        public void setDtParticleFiles(UnitDouble dtParticleFiles)
        {
            d_dtParticleFiles = dtParticleFiles;
            changedEvt();
        }

        public UnitDouble getDtRestartFile()
        {
            return d_dtRestartFile;
        }

        public void setDtRestartFile(UnitDouble dtRestartFile)
        {
            d_dtRestartFile = dtRestartFile;
            changedEvt();
        }

        public UnitDouble getDtSliceFiles()
        {
            return d_dtSliceFiles;
        }

        public void setDtSliceFiles(UnitDouble dtSliceFiles)
        {
            d_dtSliceFiles = dtSliceFiles;
            changedEvt();
        }
        
        public UnitDouble getDtMassFiles()
        {
            return d_dtMassFiles;
        }
        
        public void setDtMassFiles(UnitDouble dtMassFiles)
        {
            d_dtMassFiles = dtMassFiles;
            changedEvt();
        }
        
        public UnitDouble getDtPlot3dFile()
        {
            return d_dtPlot3dFile;
        }
        
        public void setDtPlot3dFile(UnitDouble dtPlot3dFile)
        {
            d_dtPlot3dFile = dtPlot3dFile;
            changedEvt();
        }


        //--------------------------------------------------------------------
        // ACCS: Profile dump frequency

        public UnitDouble getDtProfileDumpInterval()
        {
            return d_dtProfileDumpInterval;
        }

        public void setDtProfileDumpInterval(UnitDouble dtProfileDumpInterval)
        {
            d_dtProfileDumpInterval = dtProfileDumpInterval;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: Number of output frames

        public int getNumOutputFrames()
        {
            return d_numOutputFrames;
        }
        
        public void setNumOutputFrames(int numOutputFrames)
        {
            d_numOutputFrames = numOutputFrames;
            changedEvt();
        }
        

        //--------------------------------------------------------------------
        // ACCS: SMOKEVIEW SMOKE
        
        public boolean isVisualize3dSmoke()
        {
            return d_visualize3dSmoke;
        }
        
        public void setVisualize3dSmoke(boolean visualize3dSmoke)
        {
            d_visualize3dSmoke = visualize3dSmoke;
            changedEvt();
        }
        
        // Smoke quantity (a measurement; replaces the pre-v28 species)
        
        public Measurement getSmokeQuantity()
        {
            return d_smokeQuantity;
        }
        
        public void setSmokeQuantity(Measurement msr)
        {
            // Stores any measurement, including null, without consulting isValidSmokeQuantity;
            // SetSmokeQuantityTask writes through here too.
            d_smokeQuantity = msr;
            changedEvt();
        }
        
        public static boolean isValidSmokeQuantity(Measurement msr)
        {
            // Only species mass-fraction measurements qualify; a null argument throws
            // NullPointerException.
            return msr.isSpecMassFraction();
        }
        
        public static Collection<Measurement> getValidSmokeQuantities(
            Measurements msrs)
        {
            // Keeps the iteration order of msrs; for example, three measurements of which only the
            // second is a mass fraction give a one-element list holding the second. The list is
            // sized to the input, so it never needs to grow.
            ArrayList<Measurement> valid = new ArrayList<Measurement>(msrs.size());
            
            for(Measurement msr : msrs)
            {
                if( isValidSmokeQuantity(msr) )
                    valid.add(msr);
            }
            
            return valid;
        }
        
        //BACKWARD: obsolete in v28
        public void convertPre28SpecToQuantity(Measurements msrs)
        {
            // No-op unless a legacy species was read. Its mass-fraction measurement is passed
            // through msrs.getExisting, and the result becomes the smoke quantity; the species is
            // then dropped, so a second call does nothing. No change event is fired.
            if( d_smokeSpec != null )
            {
                //#1 Obtain the measurement for this species
                Measurement tempMsr = d_smokeSpec.getMeasurement(ExSpec.MSR_MASS_FRACTION);
                
                //#2 Set it as the smoke quantity
                d_smokeQuantity = msrs.getExisting(tempMsr);
                
                //#3 Release the species
                d_smokeSpec = null;
            }
        }
        
        public boolean isWriteSpeciesMassFile()
        {
            return d_writeSpeciesMassFile;
        }
        
        public void setWriteSpeciesMassFile(boolean writeSpeciesMassFile)
        {
            d_writeSpeciesMassFile = writeSpeciesMassFile;
            changedEvt();
        }
        
        public boolean isWritePlot3dXYZFile()
        {
            return d_writePlot3dXYZFile;
        }
        
        public void setWritePlot3dXYZFile(boolean writePlot3dXYZFile)
        {
            d_writePlot3dXYZFile = writePlot3dXYZFile;
            changedEvt();
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: DEPS: IDirectDependent Implementation
        
        @Override
        public <T extends IPyroObject> void removeInvalidReplacements(
            T old, Set<T> objs)
        {
            // A fresh replacer bound to the domain and this block is built on each call; it reads
            // d_smokeQuantity when used, so no replacer is kept around between calls.
            SmokeMsrReplacer repl = new SmokeMsrReplacer(
                getDomain(), this);
            repl.removeInvalidReplacements(old, objs);
        }
        
        @Override
        public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
        {
            // Same per-call replacer; the task it returns comes from taskReplaceMsr below and
            // writes through setSmokeQuantity.
            SmokeMsrReplacer repl = new SmokeMsrReplacer(
                getDomain(), this);
            return repl.taskReplaceDep(old, replacement);
        }

        @Override
        public boolean takeDepSnapshot(DepSnapshot deps)
        {
            // The dependency is recorded on the measurement's source, not on the Measurement
            // itself; without a smoke quantity nothing is recorded and false is returned.
            if( d_smokeQuantity != null )
                return deps.add(this, d_smokeQuantity.getSource());
            else
                return false;
        }
        
        
        
        /**
         * A non-static inner class, so its hooks read the enclosing FileOutput's current smoke
         * quantity; the overrides fit MeasurementReplacer to that single field.
         */
        class SmokeMsrReplacer extends MeasurementReplacer
        {
            public SmokeMsrReplacer(PyroMod domain, IDirectDependent owner)
            {
                super(domain, owner);
            }
            
            @Override
            protected boolean monitorsMeasure(Measurement m)
            {
                // Uses equals, so an equal but distinct Measurement counts as the monitored one.
                return m.equals(d_smokeQuantity);
            }
            
            @Override
            protected boolean canReplaceMeasure(
                Measurement old, Measurement repl)
            {
                // The old measurement is ignored; any species mass-fraction replacement is
                // accepted.
                return isValidSmokeQuantity(repl);
            }

            @Override
            protected Task taskReplaceMsr(Measurement oldMsr, Measurement newMsr)
            {
                return new SetSmokeQuantityTask(FileOutput.this, oldMsr, newMsr);
            }
        }
    }
    


    public static class Particles extends APyroObject implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        public static final IntVR MAX_PARTICLES_PER_MESH = IntVR.above(0, false);

        private boolean d_porousFloor = true;
        /**
         * Defaults: porous floor on and 500000 particles per mesh.
         */
        private int d_maxParticlesPerMesh = 500000;
        
        
        @Override
        @SneakyThrows
        public Object clone()
        {
            // Primitive fields only, so the shallow copy from super.clone is complete.
            return super.clone();
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Porous floor

        public boolean isPourousFloor()
        {
            return d_porousFloor;
        }

        public void setPourousFloor(boolean pourousFloor)
        {
            d_porousFloor = pourousFloor;
            changedEvt();
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Max particles per mesh

        public int getMaxParticlesPerMesh()
        {
            return d_maxParticlesPerMesh;
        }

        public void setMaxParticlesPerMesh(int maxParticlesPerMesh)
        {
            d_maxParticlesPerMesh = maxParticlesPerMesh;
            changedEvt();
        }
    }
    
    
    public static class Misc extends APyroObject
        implements IDirectDependent, Serializable
    {
        static final long serialVersionUID = 1L;
        
        /**
         * Package-private with no setter here; changes go through taskSetBackgroundSpecies, whose
         * task writes this field and fires changedEvt.
         */
        String d_backgroundSpecies;

        private Surface d_surfDefault;
        private UnitPoint3D d_textureOrigin;
        /**
         * Package-private like the background species; SetPredictCOProdTask writes it directly.
         */
        boolean d_predictCOProd;
        private boolean d_forceMixFrac;
        
        private Map<String, Object> d_evacProps;
        
        /**
         * Transient: never written to a save, so it reads back as false; getAndClearResume
         * consumes it as a one-shot flag.
         */
        private transient boolean d_resume = false;
        
        public Misc(SurfaceManager surfMgr)
        {
            // The INERT surface from the manager becomes both the default surface and, through
            // initEvacProps, the evacuation default surface. The background species starts as AIR,
            // the texture origin at Geometry.UP3D_ZERO, CO prediction off and mixture fraction
            // forced on.
            d_backgroundSpecies = "AIR";
            d_surfDefault = surfMgr.get((Object)"INERT");
            d_textureOrigin = Geometry.UP3D_ZERO;
            d_predictCOProd = false;
            d_forceMixFrac = true;
            initEvacProps(surfMgr);
        }

        @Override
        @SneakyThrows
        public Object clone()
        {
            // The evacuation map is copied so the clone's setEvacProp does not reach the original;
            // Surface references inside are still shared.
            Misc clone = (Misc)super.clone();
            clone.d_evacProps = new HashMap<String, Object>(d_evacProps);
            return clone;
        }

        
        
        //--------------------------------------------------------------------
        // MEMBS: General
        
        public void initEvacProps(SurfaceManager surfMgr)
        {
            // Replaces the whole map, dropping any earlier evacuation values, and fires no change
            // event; the iteration counts are autoboxed Integers of 50.
            d_evacProps = new HashMap<String, Object>();
            d_evacProps.put("EVACUATION_MC_MODE", false);
            d_evacProps.put("PRESSURE_ITERATIONS", 50);
            d_evacProps.put("TIME_ITERATIONS", 50);
            d_evacProps.put("EVAC_SURF_DEFAULT", surfMgr.get((Object)"INERT"));
        }
        
        public void setResume(boolean val)
        {
            // No changedEvt here; the flag is transient state, not a saved parameter.
            d_resume = val;
        }
        
        public boolean getAndClearResume()
        {
            // Reads, then resets: after setResume(true) the first call returns true and every
            // later call returns false until setResume(true) is called again.
            boolean resume = d_resume;
            d_resume = false;
            return resume;
        }
        
        
        //--------------------------------------------------------------------
        // MEMBS: IDependent Implementation

        @Override
        public boolean takeDepSnapshot(DepSnapshot deps)
        {
            // The cast throws ClassCastException if setEvacProp stored a non-Surface under
            // EVAC_SURF_DEFAULT.
            Surface evacSurf = (Surface)getEvacProp("EVAC_SURF_DEFAULT");
            
            // The result is OR-ed so that both adds run and true is returned if either add reports
            // true; with both surfaces null, nothing is added and false is returned.
            boolean result = false;
            if( d_surfDefault != null )
                result |= deps.add(this, d_surfDefault);
            //Include evacuation surface
            if( evacSurf != null )
                result |= deps.add(this, evacSurf);
            
            return result;
        }

        @Override
        public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
        {
            // Identity comparison with the current default surface; for any other object, null is
            // returned and nothing is replaced.
            if( old != this.getSurfDefault() )
                return null; //not monitoring 'old'

            // The cast relies on removeInvalidReplacements keeping only Surface candidates.
            return taskSetSurfDefault((Surface)replacement);
        }

        
        //--------------------------------------------------------------------
        // ACCS: Mixture fraction only
        
        public boolean getForceMixFracFlag()
        {
            return d_forceMixFrac;
        }
        
        public void setForceMixFracFlag(boolean force)
        {
            d_forceMixFrac = force;
            changedEvt();
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Predict CO production
        
        public boolean predictCOProd()
        {
            return d_predictCOProd;
        }
        
        public Task taskSetPredictCOProd(boolean predict)
        {
            // Boxes the current flag as the old value and predict as the new one; this call itself
            // changes nothing.
            return new SetPredictCOProdTask(this, d_predictCOProd, predict);
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Background species
        
        public String getBackgroundSpecies()
        {
            return d_backgroundSpecies;
        }
        
        public Task taskSetBackgroundSpecies(String bgSpec)
        {
            // The current species is captured as the old value when the task is built; this call
            // itself changes nothing.
            return new SetBackgroundSpeciesTask(this, d_backgroundSpecies, bgSpec);
        }

        
        //--------------------------------------------------------------------
        // ACCS: Default surface
        
        public Surface getSurfDefault()
        {
            return d_surfDefault;
        }
        
        public void setSurfDefault(Surface surfDefault)
        {
            // Also the write path for SetSurfDefaultTask; the EVAC_SURF_DEFAULT map entry is
            // separate and stays as it is.
            d_surfDefault = surfDefault;
            changedEvt();
        }
        
        public void setEvacProp(String key, Object value)
        {
            // Reference comparison: setting PRESSURE_ITERATIONS to 50 when it already holds 50
            // does nothing, because autoboxed Integers from -128 to 127 are cached, but setting
            // 500 twice may fire changedEvt both times, since each boxing can yield a new Integer.
            // Booleans box to two shared constants.
            if( d_evacProps.get(key) != value )
            {
                d_evacProps.put(key, value);
                changedEvt();
            }
        }
        
        public Object getEvacProp(String key)
        {
            return d_evacProps.get(key);
        }
        
        @Override
        public <T extends IPyroObject> void removeInvalidReplacements(
            T old, Set<T> objs)
        {
            // Drops every candidate that is not a Surface, matching the cast in taskReplaceDep.
            Util.removeAllNotOfType(objs, Surface.class, true);
        }
        
        public Task taskSetSurfDefault(Surface surfDefault)
        {
            // The current surface is captured as the old value when the task is built, not when it
            // runs.
            return new SetSurfDefaultTask(this, d_surfDefault, surfDefault);
        }
        
        
        //--------------------------------------------------------------------
        // ACCS: Texture origin
        
        public UnitPoint3D getTextureOrigin()
        {
            return d_textureOrigin;
        }
        
        public void setTextureOrigin(UnitPoint3D textureOrigin)
        {
            // Replaced whole, like the other UnitPoint3D fields.
            d_textureOrigin = textureOrigin;
            changedEvt();
        }
    }
    
    
    
    //========================================================================
    // DOMAIN ATTRIBUTES
    //
    
    private String d_jobTitle = "";
    
    /**
     * Blocks needing no arguments are created here; Misc needs a SurfaceManager, so it and the
     * Pers globals are built in the constructor.
     */
    private Time d_time = new Time();
    private Calculations d_calcs = new Calculations();
    private Environment d_env = new Environment();
    private RadiationTransport d_radi = new RadiationTransport();
    private FileOutput d_fileOutput = new FileOutput();
    private Particles d_particles = new Particles();
    private Misc d_misc;
    private Pers d_persGlobals;
    
    
    //========================================================================
    // MEMBS: INITIALISATION
    //
    
    public SimParams(SurfaceManager surfMgr)
    {
        // No domain is set here; setDomain passes one to every block afterwards.
        d_misc = new Misc(surfMgr);
        d_persGlobals = initPers();
    }
    

    @Override
    public void setDomain(PyroMod owner)
    {
        // Each child gets the same owner as the parent; FileOutput passes getDomain to its
        // replacer, so its domain has to be set before replacement calls.
        super.setDomain(owner);
        d_time.setDomain(owner);
        d_calcs.setDomain(owner);
        d_env.setDomain(owner);
        d_radi.setDomain(owner);
        d_fileOutput.setDomain(owner);
        d_particles.setDomain(owner);
        d_misc.setDomain(owner);
        d_persGlobals.setDomain(owner);
    }

    
    //========================================================================
    // MEMBS: Object
    //
    
    @Override
    public boolean equals(Object obj)
    {
        // Compares the seven blocks and the Pers globals; the job title takes no part. None of the
        // nested blocks here overrides equals, so their comparison uses the inherited
        // implementation.
        if( !(obj instanceof SimParams) )
            return false;
        
        SimParams params = (SimParams)obj;
        return (((Object)params.d_time).equals(d_time) &&
            ((Object)params.d_calcs).equals(d_calcs) &&
            ((Object)params.d_env).equals(d_env) &&
            ((Object)params.d_radi).equals(d_radi) &&
            ((Object)params.d_fileOutput).equals(d_fileOutput) &&
            ((Object)params.d_particles).equals(d_particles) &&
            ((Object)params.d_misc).equals(d_misc) &&
            params.d_persGlobals.equals(d_persGlobals));
    }
    

    @Override
    @SneakyThrows
    public Object clone()
    {
        // Each block and the Pers globals are replaced by their own clones, so edits to the copy
        // do not reach the original; the job title String is shared and cannot be changed in
        // place.
        SimParams sp = (SimParams)super.clone();
        sp.d_time = (Time)d_time.clone();
        sp.d_calcs = (Calculations)d_calcs.clone();
        sp.d_env = (Environment)d_env.clone();
        sp.d_radi = (RadiationTransport)d_radi.clone();
        sp.d_fileOutput = (FileOutput)d_fileOutput.clone();
        sp.d_particles = (Particles)d_particles.clone();
        sp.d_misc = (Misc)d_misc.clone();
        sp.d_persGlobals = (Pers)d_persGlobals.clone();
        return sp;
    }

    
    //========================================================================
    // MEMBS: Globals
    //
    
    private static Pers initPers()
    {
        // A fresh Pers named globals; the constructor and old-stream reads both use it.
        return new Pers("globals");
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // EltaBex streams below version 31 get a fresh globals Pers after default reading,
        // replacing whatever was read for that field.
        if( (in instanceof EltaBexObjectInputStream) &&
            (((EltaBexObjectInputStream)in).getVersion() < 31) )
        {
            d_persGlobals = initPers();
        }
    }
    
    
    //========================================================================
    // ACCS
    //
    
    public String getJobTitle()
    {
        return d_jobTitle;
    }
    

    public void setJobTitle(String title)
    {
        d_jobTitle = title;
        changedEvt();
    }
    
    
    public Time getTime()
    {
        // Returns the live block, not a copy, so its setters change this SimParams directly; the
        // same holds for the other block getters.
        return d_time;
    }

    
    public Calculations getCalculations()
    {
        return d_calcs;
    }
    
    
    public Environment getEnvironment()
    {
        return d_env;
    }
    

    public RadiationTransport getRadiTransport()
    {
        return d_radi;
    }
    
    
    public FileOutput getFileOutput()
    {
        return d_fileOutput;
    }
    

    public Particles getParticles()
    {
        return d_particles;
    }
    
    
    public Misc getMisc()
    {
        return d_misc;
    }
    
    
    public Pers getPersGlobals()
    {
        return d_persGlobals;
    }
    
    
    //========================================================================
    // MEMBS: IDependent Implementation
    
    @Override
    public boolean takeDepSnapshot(DepSnapshot deps)
    {
        //FileOutput owns dependency to smoke measurement
        return deps.add(this, d_misc, d_fileOutput);
    }

    
    //========================================================================
    // MEMBS: Mixture fraction
    //
    
    @Override
    public boolean isMixFracOnly()
    {
        // True as soon as any block reports true, checked in this order with short-circuiting;
        // among the blocks here only FileOutput overrides isMixFracOnly, and the Pers globals are
        // not consulted.
        if( (d_calcs.isMixFracOnly()) ||
            (d_env.isMixFracOnly()) ||
            (d_fileOutput.isMixFracOnly()) ||
            (d_misc.isMixFracOnly()) ||
            (d_particles.isMixFracOnly()) ||
            (d_radi.isMixFracOnly()) ||
            (d_time.isMixFracOnly()) )
        {
            return true;
        }

        return false; 
    }
}
