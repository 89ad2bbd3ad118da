/*
 * Holds the settings of one particle type, turns them into a single "PART" input record, and
 * notifies listeners when they change. Each setter replaces one field and fires an OBJECT_CHANGED
 * domain event, and most then run an AChangePyroDepOnTask over this record's domains. imprint and
 * setToDefaults set many fields between pauseUpdates and resumeWithEvent, so they end with one
 * event instead of one per field. Deserialization reads fields by name, converts older field
 * layouts into unit-bearing values, and for older or foreign streams replaces out-of-range values
 * with those of a freshly built default record. A static table of minimum bounds, keyed by record
 * key, serves readObject and outside callers through getValueRange.
 */
package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnIDTask;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnTask;
import eltabex.legacy_2006_2.domain.dependencies.IPyroDependedOn;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.gui.IDomainEvent;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.IntValueRange;
import eltabex.legacy_2006_2.melvotra.util.Task;
import eltabex.legacy_2006_2.melvotra.util.ValueRange;

/** Particle records contain particle data.
  */
public class PartRecord extends ADomainObject<PyroMod> implements Serializable, Cloneable, IPyroDependedOn, IFDSRenderable
{
    /**
     * The serial version stays fixed at 1. Layout differences between stored files are handled
     * inside readObject by looking up fields by name.
     */
    static final long serialVersionUID = 1;
    /**
     * Default value of d_quantity. getInputRecords writes no QUANTITY key while the quantity
     * equals this string.
     */
    public static final String NO_QUANTITY = "none";

    /**
     * Name of the record. It also serves as the unique ID, and it is renamed through taskSetID,
     * not by plain assignment.
     */
    private String d_ID;
    private double d_gamma;
    private int    d_sample;
    private int    d_initDrop;
    private int    d_dropSec;
    private boolean    d_massless;
    private boolean    d_static;
    private boolean    d_fuel;
    private boolean    d_water;
    private boolean    d_initTempFDS;

    private String d_quantity;
    private String d_quantityScalar;
    private String d_quantityColor;

    /**
     * Each physical quantity keeps its value together with the unit it was entered in.
     * getInputRecords converts it to the FDS SI unit only when writing.
     */
    private UnitDouble d_udDensity;
    private UnitDouble d_udVapTemp;
    private UnitDouble d_udMeltTemp;
    private UnitDouble d_udSpecHeat;
    private UnitDouble d_udHeatVap;
    private UnitDouble d_udDiameter;
    private UnitDouble d_udHeatCombust;
    private UnitDouble d_udMassVol;
    private UnitDouble d_udAge;
    private UnitDouble d_udInitTemp;


    /**
     * Shared, immutable-after-load table of lower bounds keyed by the same strings that
     * getInputRecords writes. It holds nine entries, and the Hashtable grows past its initial
     * capacity of 2 by itself.
     */
    private final static Hashtable<String,ValueRange> d_ranges;

    /**
     * Every entry sets only a minimum, 0 or 1, and the unit-based ones check in FDS SI units. The
     * trailing flag differs between entries: AGE and DENSITY pass false, and the other unit-based
     * entries pass true.
     */
    static
    {
        FdsSISystem si = FdsSISystem.getInstance();

        d_ranges = new Hashtable<String,ValueRange>(2);
        d_ranges.put("NUMBER_INITIAL_DROPLETS", IntValueRange.createCheckedMin(0, true));
        d_ranges.put("DROPLETS_PER_SECOND", IntValueRange.createCheckedMin(1, true));
        d_ranges.put("AGE",
            UnitDoubleValueRange.createCheckedMin(0.0, si.getTimeUnit(), false));
        d_ranges.put("DENSITY", 
            UnitDoubleValueRange.createCheckedMin(0.0, si.getDensityUnit(), false));
        d_ranges.put("DIAMETER", 
            UnitDoubleValueRange.createCheckedMin(0.0, si.getDiameterUnit(), true));
        d_ranges.put("HEAT_OF_COMBUSTION", 
            UnitDoubleValueRange.createCheckedMin(0.0, si.getSpecEnergyUnit(), true));
        d_ranges.put("HEAT_OF_VAPORIZATION", 
            UnitDoubleValueRange.createCheckedMin(0.0, si.getSpecEnergyUnit(), true));
        d_ranges.put("MASS_PER_VOLUME", 
            UnitDoubleValueRange.createCheckedMin(0.0, si.getDensityUnit(), true));
        d_ranges.put("SPECIFIC_HEAT", 
            UnitDoubleValueRange.createCheckedMin(0.0, si.getSpecHeatUnit(), true));
    }

    /**
     * Returns null for any key not registered above, such as "GAMMA_D", so callers that call
     * checkValue on the result directly must use one of the nine keys.
     */
    public static ValueRange getValueRange(String field)
    {
        return d_ranges.get(field);
    }

    /**
     * d_ID is assigned first so that the change event fired at the end of setToDefaults already
     * carries the name. The zero values from initUDs are then replaced by the defaults.
     */
    public PartRecord(String name)
    {
        d_ID = name;
        initUDs();
        setToDefaults();
    }

    /**
     * After the base-class copy, imprint overwrites every field from this record, and the unit
     * values get fresh clones. As a result the copy and the original do not share UnitDouble
     * objects.
     */
    @Override
    public Object clone()
    {
        PartRecord clone = (PartRecord)super.clone();
        clone.imprint(this);
        return clone;
    }

    /**
     * Arguments that are not PartRecords are ignored without error. The ID goes through the same
     * rename task used by other callers, the strings are shared as they are, and each UnitDouble
     * is cloned so that later changes on either record stay separate. The whole copy ends in a
     * single change event with dependent updates.
     */
    public void imprint(Object obj)
    {
        if (!(obj instanceof PartRecord))
        {
            return;
        }

        pauseUpdates(false);

        PartRecord p = (PartRecord)obj;
        this.taskSetID(p.d_ID).run();

        this.d_gamma = p.d_gamma;
        this.d_sample = p.d_sample;
        this.d_initDrop = p.d_initDrop;
        this.d_dropSec = p.d_dropSec;
        this.d_massless = p.d_massless;
        this.d_static = p.d_static;
        this.d_fuel = p.d_fuel;
        this.d_water = p.d_water;
        this.d_initTempFDS = p.d_initTempFDS;

        this.d_quantity = p.d_quantity;
        this.d_quantityScalar = p.d_quantityScalar;
        this.d_quantityColor = p.d_quantityColor;

        this.d_udDensity = (UnitDouble)p.d_udDensity.clone();
        this.d_udVapTemp = (UnitDouble)p.d_udVapTemp.clone();
        this.d_udMeltTemp = (UnitDouble)p.d_udMeltTemp.clone();
        this.d_udSpecHeat = (UnitDouble)p.d_udSpecHeat.clone();
        this.d_udHeatVap = (UnitDouble)p.d_udHeatVap.clone();
        this.d_udDiameter = (UnitDouble)p.d_udDiameter.clone();
        this.d_udHeatCombust = (UnitDouble)p.d_udHeatCombust.clone();
        this.d_udMassVol = (UnitDouble)p.d_udMassVol.clone();
        this.d_udAge = (UnitDouble)p.d_udAge.clone();
        this.d_udInitTemp = (UnitDouble)p.d_udInitTemp.clone();

        resumeWithEvent(true);
    }

    /**
     * Gives every unit field a non-null zero in the FDS SI unit for its quantity. The constructor
     * calls this before setToDefaults.
     */
    public void initUDs()
    {
        UnitSystem fdsUS = FdsSISystem.getInstance();

        d_udDensity = new UnitDouble(0.0, fdsUS.getDensityUnit());
        d_udVapTemp = new UnitDouble(0.0, fdsUS.getTempUnit());
        d_udMeltTemp = new UnitDouble(0.0, fdsUS.getTempUnit());
        d_udSpecHeat = new UnitDouble(0.0, fdsUS.getSpecHeatUnit());
        d_udHeatVap = new UnitDouble(0.0, fdsUS.getSpecEnergyUnit());
        d_udDiameter = new UnitDouble(0.0, fdsUS.getDiameterUnit());
        d_udHeatCombust = new UnitDouble(0.0, fdsUS.getSpecEnergyUnit());
        d_udMassVol = new UnitDouble(0.0, fdsUS.getDensityUnit());
        d_udAge = new UnitDouble(0.0, fdsUS.getTimeUnit());
        d_udInitTemp = new UnitDouble(0.0, fdsUS.getTempUnit());
    }

    /**
     * Worked defaults: density 1000, vaporization temperature 100, specific heat 4.184, heat of
     * vaporization 2259, diameter 100, age 100000, initial temperature 20, gamma 2.4, 1000
     * droplets per second and 0 initial droplets. Because massless is true, a default record
     * writes only ID, MASSLESS, SAMPLING_FACTOR and AGE.
     */
    public void setToDefaults()
    {
        UnitSystem fdsUS = FdsSISystem.getInstance();

        pauseUpdates(false);
        d_udDensity = new UnitDouble(1000.0, fdsUS.getDensityUnit());
        d_udVapTemp = new UnitDouble(100.0, fdsUS.getTempUnit());
        d_udMeltTemp = new UnitDouble(0.0, fdsUS.getTempUnit());
        d_udSpecHeat = new UnitDouble(4.184, fdsUS.getSpecHeatUnit());
        d_udHeatVap = new UnitDouble(2259.0, fdsUS.getSpecEnergyUnit());
        d_udDiameter = new UnitDouble(100.0, fdsUS.getDiameterUnit());
        d_udHeatCombust = new UnitDouble(0.0, fdsUS.getSpecEnergyUnit());
        d_udMassVol = new UnitDouble(1.0, fdsUS.getDensityUnit());
        d_udAge = new UnitDouble(100000.0, fdsUS.getTimeUnit());
        d_udInitTemp = new UnitDouble(20.0, fdsUS.getTempUnit());
        d_gamma = 2.4;
        d_massless = true;
        d_static = false;
        d_fuel = false;
        d_water = false;
        d_sample = 1;
        d_quantity = NO_QUANTITY;
        d_quantityScalar = "TEMPERATURE";
        d_quantityColor = "RED";
        d_initDrop = 0;
        d_dropSec = 1000;
        d_initTempFDS = true;

        resumeWithEvent(true);
    }



    /**
     * Returns the rename as an unrun Task, so nothing changes until the caller runs it. The
     * anonymous subclass routes the task's final assignment back into this record's private setID.
     */
    public Task taskSetID(final String newID)
    {
        return new AChangePyroDepOnIDTask(this,newID,getDomains())
        {
            @Override
            public void setID(String newID)
            {
                PartRecord.this.setID(newID);
            }
        };
    }

    /**
     * Unlike the other setters, this fires its change event with updateDependents false, so no
     * AChangePyroDepOnTask runs for a rename.
     */
    private void setID(String name)
    {
        d_ID = name;
        fireChangeEvent(false);
    }

    /**
     * This setter and the ones below store their arguments without range checks; the bounds in
     * d_ranges are applied in this class only inside readObject. Each unit setter builds a new
     * UnitDouble and does not modify the old one, then fires a change event with dependent
     * updates.
     */
    public void setDensity(double density, Unit u)
    {
        d_udDensity = new UnitDouble(density, u);
        fireChangeEvent(true);
    }
    public void setVapTemp(double vapTemp, Unit u)
    {
        d_udVapTemp = new UnitDouble(vapTemp, u);
        fireChangeEvent(true);
    }
    public void setMeltTemp(double meltTemp, Unit u)
    {
        d_udMeltTemp = new UnitDouble(meltTemp, u);
        fireChangeEvent(true);
    }
    public void setSpecificHeat(double specHeat, Unit u)
    {
        d_udSpecHeat = new UnitDouble(specHeat, u);
        fireChangeEvent(true);
    }
    public void setHeatVap(double heatVap, Unit u)
    {
        d_udHeatVap = new UnitDouble(heatVap, u);
        fireChangeEvent(true);
    }
    public void setDiameter(double diameter, Unit u)
    {
        d_udDiameter = new UnitDouble(diameter, u);
        fireChangeEvent(true);
    }
    public void setGamma(double gamma)
    {
        d_gamma = gamma;
        fireChangeEvent(true);
    }
    public void setMassless(boolean massless)
    {
        d_massless = massless;
        fireChangeEvent(true);
    }
    public void setStatic(boolean isStatic)
    {
        d_static = isStatic;
        fireChangeEvent(true);
    }
    public void setFuel(boolean fuel)
    {
        d_fuel = fuel;
        fireChangeEvent(true);
    }
    public void setHeatCombust(double heatCombust, Unit u)
    {
        d_udHeatCombust = new UnitDouble(heatCombust, u);
        fireChangeEvent(true);
    }
    public void setWater(boolean water)
    {
        d_water = water;
        fireChangeEvent(true);
    }
    public void setSample(int sample)
    {
        d_sample = sample;
        fireChangeEvent(true);
    }
    public void setQuantity(String quantity)
    {
        d_quantity = quantity;
        fireChangeEvent(true);
    }
    public void setQuantityScalar(String quantity)
    {
        d_quantityScalar = quantity;
        fireChangeEvent(true);
    }
    public void setQuantityColor(String quantity)
    {
        d_quantityColor = quantity;
        fireChangeEvent(true);
    }
    public void setInitDrop(int initDrop)
    {
        d_initDrop = initDrop;
        fireChangeEvent(true);
    }
    public void setMassVol(double massVol, Unit u)
    {
        d_udMassVol = new UnitDouble(massVol, u);
        fireChangeEvent(true);
    }
    public void setDropSec(int dropSec)
    {
        d_dropSec = dropSec;
        fireChangeEvent(true);
    }
    public void setAge(double age, Unit u)
    {
        d_udAge = new UnitDouble(age, u);
        fireChangeEvent(true);
    }
    /**
     * Both branches have the same result: the initial temperature is replaced by a new value in
     * the given unit, followed by a change event.
     */
    public void setInitTemp(double temp, Unit u)
    {
        if (d_udInitTemp == null)
        {
            d_udInitTemp = new UnitDouble(temp, u);
        }
        else
        {
            d_udInitTemp = new UnitDouble(temp, u);
        }

        fireChangeEvent(true);
    }
    /**
     * Stores the given object itself instead of building a new one, so the caller and this record
     * then refer to the same UnitDouble.
     */
    public void setInitTemp(UnitDouble ud)
    {
        d_udInitTemp = ud;
        fireChangeEvent(true);
    }
    public void setInitTempFDS(boolean state)
    {
        d_initTempFDS = state;
        fireChangeEvent(true);
    }

    public String getID() { return d_ID; }
    public UnitDouble getDensity() { return d_udDensity; }
    public UnitDouble getVapTemp() { return d_udVapTemp; }
    public UnitDouble getMeltTemp() { return d_udMeltTemp; }
    public UnitDouble getSpecificHeat() { return d_udSpecHeat; }
    public UnitDouble getHeatVap() { return d_udHeatVap; }
    public UnitDouble getDiameter() { return d_udDiameter; }
    public double getGamma() { return d_gamma; }
    public boolean getMassless() { return d_massless; }
    public boolean getStatic() { return d_static; }
    public boolean getFuel() { return d_fuel; }
    public UnitDouble getHeatCombust() { return d_udHeatCombust; }
    public boolean getWater() { return d_water; }
    public int getSample() { return d_sample; }
    public String getQuantity() { return d_quantity; }
    public String getQuantityScalar() { return d_quantityScalar; }
    public String getQuantityColor() { return d_quantityColor; }
    /**
     * True only when at least one initial droplet is set and the particle has mass, which is the
     * same condition under which getInputRecords writes NUMBER_INITIAL_DROPLETS. For example,
     * initDrop 5 with massless false gives true, while the defaults (0 droplets, massless) give
     * false.
     */
    public boolean getInitDropFDS() 
    { 
        if ((getInitDrop() > 0) && !getMassless())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    public int getInitDrop() { return d_initDrop; }
    public UnitDouble getMassVol() { return d_udMassVol; }
    public int getDropSec() { return d_dropSec; }
    public UnitDouble getAge() { return d_udAge; }
    public UnitDouble getInitTemp() { return d_udInitTemp; }
    public boolean getInitTempFDS() { return d_initTempFDS; }

    /**
     * The same "PART" string serves as the record type and as getUniqueTypeKey, so all particle
     * records share one type key.
     */
    @Override
    public String getFDSType()
    {
        return "PART";
    }

    /**
     * Adds exactly one record to the given collection, with every unit value converted to the FDS
     * SI unit of its quantity. For example, massless false, fuel true and initDrop 0 write DENSITY
     * through FUEL, then HEAT_OF_COMBUSTION, WATER and DROPLETS_PER_SECOND, but no STATIC,
     * NUMBER_INITIAL_DROPLETS or MASS_PER_VOLUME.
     */
    @Override
    public void getInputRecords(Collection<FDSInputRecord> recs)
    {
        FDSInputRecord rec = new FDSInputRecord();
        rec.setType("PART");
        UnitSystem si = FdsSISystem.getInstance();

        rec.setValue("ID", getID());

        rec.setValue("MASSLESS", new Boolean(getMassless()));
        rec.setValue("SAMPLING_FACTOR", new Integer(getSample()));
        rec.setValue("AGE", new Double(getAge().getValue(si.getTimeUnit())));
        if (!getQuantity().equals(NO_QUANTITY))
        {
            rec.setValue("QUANTITY", getQuantity());
        }
        // Every physical property is written only for particles with mass. A massless record stops
        // after ID, MASSLESS, SAMPLING_FACTOR, AGE and an optional QUANTITY.
        if (!getMassless())
        {
            rec.setValue("DENSITY", new Double(getDensity().getValue(si.getDensityUnit())));
            rec.setValue("VAPORIZATION_TEMPERATURE", new Double(getVapTemp().getValue(si.getTempUnit())));
            rec.setValue("MELTING_TEMPERATURE", new Double(getMeltTemp().getValue(si.getTempUnit())));
            rec.setValue("SPECIFIC_HEAT", new Double(getSpecificHeat().getValue(si.getSpecHeatUnit())));
            rec.setValue("HEAT_OF_VAPORIZATION", new Double(getHeatVap().getValue(si.getSpecEnergyUnit())));
            rec.setValue("DIAMETER", new Double(getDiameter().getValue(si.getDiameterUnit())));
            rec.setValue("GAMMA_D", new Double(getGamma()));
            rec.setValue("FUEL", new Boolean(getFuel()));
            if (getFuel())
            {
                rec.setValue("HEAT_OF_COMBUSTION", new Double(getHeatCombust().getValue(si.getSpecEnergyUnit())));
            }
            rec.setValue("WATER", new Boolean(getWater()));
            if (getInitDrop() > 0)
            {
                rec.setValue("STATIC", new Boolean(getStatic()));
                rec.setValue("NUMBER_INITIAL_DROPLETS", new Integer(getInitDrop()));
                rec.setValue("MASS_PER_VOLUME", new Double(getMassVol().getValue(si.getDensityUnit())));
            }
            rec.setValue("DROPLETS_PER_SECOND", new Integer(getDropSec()));
            // An explicit initial temperature is written only when the FDS initial temperature is
            // switched off.
            if (!getInitTempFDS())
            {
                rec.setValue("INITIAL_TEMPERATURE", new Double(getInitTemp().getValue(si.getTempUnit())));
            }
        }

        recs.add(rec);
    }


    /**
     * Two records are equal only when the ID and every stored field match. The unit fields are
     * compared through UnitDouble.equals and the primitives with ==.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (obj instanceof PartRecord)
        {
            PartRecord rec = (PartRecord)obj;
            if (((PartRecord)obj).d_ID.equals(this.d_ID)             
                && ((PartRecord)obj).d_udInitTemp.equals(this.d_udInitTemp)
                && ((PartRecord)obj).d_udDensity.equals(this.d_udDensity)
                && ((PartRecord)obj).d_udVapTemp.equals(this.d_udVapTemp)
                && ((PartRecord)obj).d_udMeltTemp.equals(this.d_udMeltTemp)
                && ((PartRecord)obj).d_udSpecHeat.equals(this.d_udSpecHeat)
                && ((PartRecord)obj).d_udHeatVap.equals(this.d_udHeatVap)
                && ((PartRecord)obj).d_udDiameter.equals(this.d_udDiameter)
                && ((PartRecord)obj).d_gamma == this.d_gamma
                && ((PartRecord)obj).d_udHeatCombust.equals(this.d_udHeatCombust)
                && ((PartRecord)obj).d_sample == this.d_sample
                && ((PartRecord)obj).d_udMassVol.equals(this.d_udMassVol)
                && ((PartRecord)obj).d_initDrop == this.d_initDrop
                && ((PartRecord)obj).d_dropSec == this.d_dropSec
                && ((PartRecord)obj).d_udAge.equals(this.d_udAge)
                && ((PartRecord)obj).d_massless == this.d_massless
                && ((PartRecord)obj).d_static == this.d_static
                && ((PartRecord)obj).d_fuel == this.d_fuel
                && ((PartRecord)obj).d_water == this.d_water
                && ((PartRecord)obj).d_quantity.equals(this.d_quantity)
                && ((PartRecord)obj).d_quantityScalar.equals(this.d_quantityScalar)
                && ((PartRecord)obj).d_quantityColor.equals(this.d_quantityColor)
                && ((PartRecord)obj).d_initTempFDS == this.d_initTempFDS)
            {
                return true;
            }
        }

        return false;
    }


    /** read field values from object input stream, replacing invalid
      * values from older files with defaults
      */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        // Reading the fields by name lets a stream that lacks a field return the given default.
        // gf.defaulted then tells the two cases apart.
        ObjectInputStream.GetField gf = stream.readFields();
        d_ID = (String)gf.get("d_ID", null);
        d_gamma = gf.get("d_gamma", 0.0);

        d_udAge = (UnitDouble)gf.get("d_udAge", null);
        // Age has three stored forms: a UnitDouble, then the double d_ageReal, and last the int
        // d_age. An old stream holding only d_age = 30 gives UnitDouble(30.0) in the FDS time
        // unit, and one holding none of the three gives 0.
        if (gf.defaulted("d_udAge"))
        {
            // convert age stored in older field formats
            double secondAge = gf.get("d_ageReal", -1.0);
            if (gf.defaulted("d_ageReal"))
            {
                int firstAge = gf.get("d_age", 0);
                d_udAge = new UnitDouble(firstAge, 
                    FdsSISystem.getInstance().getTimeUnit());
            }
            else
            {
                d_udAge = new UnitDouble(secondAge, 
                    FdsSISystem.getInstance().getTimeUnit());
            }
        }

        UnitSystem fdsUS = FdsSISystem.getInstance();
        d_udDensity = (UnitDouble)gf.get("d_udDensity", null);
        // The presence of d_udDensity is taken as the sign of the unit-based layout, and in that
        // case the other seven are read as UnitDouble objects. Any of them missing from such a
        // stream stays null, which is why the range checks below test for null.
        if (!gf.defaulted("d_udDensity"))
        {
            d_udVapTemp = (UnitDouble)gf.get("d_udVapTemp", null);
            d_udMeltTemp = (UnitDouble)gf.get("d_udMeltTemp", null);
            d_udSpecHeat = (UnitDouble)gf.get("d_udSpecHeat", null);
            d_udHeatVap = (UnitDouble)gf.get("d_udHeatVap", null);
            d_udDiameter = (UnitDouble)gf.get("d_udDiameter", null);
            d_udHeatCombust = (UnitDouble)gf.get("d_udHeatCombust", null);
            d_udMassVol = (UnitDouble)gf.get("d_udMassVol", null);
        }
        else
        {
            // Older streams stored plain doubles, and these are taken to be in FDS SI units. A
            // missing field becomes 0.0, which the range repair below may then replace.
            d_udDensity = new UnitDouble(gf.get("d_density", 0.0),
                fdsUS.getDensityUnit());
            d_udVapTemp = new UnitDouble(gf.get("d_vapTemp", 0.0),
                fdsUS.getTempUnit());
            d_udMeltTemp = new UnitDouble(gf.get("d_meltTemp", 0.0),
                fdsUS.getTempUnit());
            d_udSpecHeat = new UnitDouble(gf.get("d_specificHeat", 0.0),
                fdsUS.getSpecHeatUnit());
            d_udHeatVap = new UnitDouble(gf.get("d_heatVap", 0.0),
                fdsUS.getSpecEnergyUnit());
            d_udDiameter = new UnitDouble(gf.get("d_diameter", 0.0),
                fdsUS.getDiameterUnit());
            d_udHeatCombust = new UnitDouble(gf.get("d_heatCombust", 0.0),
                fdsUS.getSpecEnergyUnit());
            d_udMassVol = new UnitDouble(gf.get("d_massVol", 0.0),
                fdsUS.getDensityUnit());
        }

        // A missing number or flag becomes 0 or false. For example, a stream without d_dropSec
        // yields 0, which fails the DROPLETS_PER_SECOND minimum of 1 in the repair branch.
        d_sample = gf.get("d_sample", 0);
        d_initDrop = gf.get("d_initDrop", 0);
        d_dropSec = gf.get("d_dropSec", 0);
        d_massless = gf.get("d_massless", false);
        d_static = gf.get("d_static", false);
        d_fuel = gf.get("d_fuel", false);
        d_water = gf.get("d_water", false);

        // A missing string becomes the empty string, not NO_QUANTITY.
        d_quantity = (String)gf.get("d_quantity", "");
        d_quantityScalar = (String)gf.get("d_quantityScalar", "");
        d_quantityColor = (String)gf.get("d_quantityColor", "");

        // Initial temperature and its FDS flag are restored from the stream. Files without them
        // get 0.0 in the FDS temperature unit and use the FDS initial temperature.
        d_udInitTemp = (UnitDouble)gf.get("d_udInitTemp", null);
        if (d_udInitTemp == null)
        {
            d_udInitTemp = new UnitDouble(0.0,fdsUS.getTempUnit());
        }
        // A missing flag defaults to true, so older files use the FDS initial temperature and the
        // 0.0 above is not written out.
        d_initTempFDS = gf.get("d_initTempFDS", true);

        // Range repair runs for any stream that is not a EltaBexObjectInputStream, and for those
        // reporting a version below 13. Newer EltaBex streams keep their values unchecked.
        if (!(stream instanceof EltaBexObjectInputStream)
            || stream instanceof EltaBexObjectInputStream
            && ((EltaBexObjectInputStream)stream).getVersion() < 13)
        {
            // A throwaway record built by the constructor supplies the default values, and its
            // UnitDoubles are taken over directly. For example, a stored d_initDrop of -3 fails
            // the minimum of 0 and becomes 0, and a d_dropSec of 0 becomes 1000. Vaporization and
            // melting temperature, initial temperature, gamma and sampling are not checked.
            PartRecord defRec = new PartRecord("default");
            if (!getValueRange("NUMBER_INITIAL_DROPLETS").checkValue(d_initDrop))
            {
                d_initDrop = defRec.d_initDrop;
            }
            if (!getValueRange("DROPLETS_PER_SECOND").checkValue(d_dropSec))
            {
                d_dropSec = defRec.d_dropSec;
            }
            // Age is checked without a null test because every path above assigns it a value.
            if (!getValueRange("AGE").checkValue(d_udAge))
            {
                d_udAge = defRec.d_udAge;
            }
            if ((d_udDensity != null) 
                && !getValueRange("DENSITY").checkValue(d_udDensity))
            {
                d_udDensity = defRec.d_udDensity;
            }
            if ((d_udDiameter != null) 
                && !getValueRange("DIAMETER").checkValue(d_udDiameter))
            {
                d_udDiameter = defRec.d_udDiameter;
            }
            if ((d_udHeatCombust != null) 
                && !getValueRange("HEAT_OF_COMBUSTION").checkValue(d_udHeatCombust))
            {
                d_udHeatCombust = defRec.d_udHeatCombust;
            }
            if ((d_udHeatVap != null) 
                && !getValueRange("HEAT_OF_VAPORIZATION").checkValue(d_udHeatVap))
            {
                d_udHeatVap = defRec.d_udHeatVap;
            }
            if ((d_udMassVol != null) 
                && !getValueRange("MASS_PER_VOLUME").checkValue(d_udMassVol))
            {
                d_udMassVol = defRec.d_udMassVol;
            }
            if ((d_udSpecHeat != null) 
                && !getValueRange("SPECIFIC_HEAT").checkValue(d_udSpecHeat))
            {
                d_udSpecHeat = defRec.d_udSpecHeat;
            }
        }
    }

    /**
     * Because the unique ID is the name, a rename through taskSetID also changes this record's
     * identity for callers that key on it.
     */
    @Override
    public String getUniqueID()
    {
        return getID();
    }

    @Override
    public String getTypeDescription()
    {
        return "Particle";
    }

    @Override
    public Object getUniqueTypeKey()
    {
        return getFDSType();
    }


    /**
     * Every change is reported as OBJECT_CHANGED with PartRecord.class as its type. The flag
     * decides whether the dependent update task runs afterwards.
     */
    private void fireChangeEvent(boolean updateDependents)
    {
        fireDomainEvent(new PyroDomainEvent(this, PartRecord.class, 
            PyroDomainEvent.OBJECT_CHANGED),updateDependents);
    }

    /**
     * Ends a pauseUpdates block with one OBJECT_CHANGED event. imprint and setToDefaults use it
     * after changing many fields.
     */
    private void resumeWithEvent(boolean updateDependents)
    {
        resumeUpdates(new PyroDomainEvent(this, PartRecord.class,
            PyroDomainEvent.OBJECT_CHANGED),updateDependents);
    }

    /**
     * Wraps both the base-class event delivery and the optional dependent task between
     * pauseUpdates and resumeUpdates. The task runs only after the event has been delivered, and
     * the result reports the base firing regardless of dependents.
     */
    public boolean fireDomainEvent(IDomainEvent event, boolean updateDependents)
    {
        pauseUpdates();
        boolean fired = super.fireDomainEvent(event);

        if (updateDependents)
        {
            new AChangePyroDepOnTask(this, getDomains()).run();
        }
        resumeUpdates();

        return fired;
    }

    /**
     * Lets the base class resume and deliver the event first. Only after that is the dependent
     * update task run, when it is requested.
     */
    public void resumeUpdates(IDomainEvent event, boolean updateDependents)
    {
        super.resumeUpdates(event);
        if (updateDependents)
        {
            new AChangePyroDepOnTask(this, getDomains()).run();
        }
    }

}
