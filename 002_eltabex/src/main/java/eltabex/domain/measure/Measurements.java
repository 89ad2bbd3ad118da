/*
 * Holds the project's set of measurements. It starts from the non-deprecated predefined static
 * measurements plus those of the mixture-fraction ExSpecs, and keeps them in a map from each
 * measurement to itself, so an equal query returns the stored instance. Every add and remove
 * passes through the overridden add and remove, which update that map and then the inherited
 * manager state; the tasks from taskAddAll and taskRemoveAll route their work back into those same
 * two methods. Deserialization upgrades older project data by version number. Reflection over the
 * public static fields drives both filling in predefined measurements and removeDeprecated.
 */
package eltabex.domain.measure;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.managers.APyroManager;
import eltabex.domain.tasks.APyroManAddTask;
import eltabex.domain.tasks.APyroManDeleteTask;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.ANameSorter;

import melvotra.util.FilteredSet;
import melvotra.util.IObjectFilter;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Measurements extends APyroManager<Measurement>
{
    static final long serialVersionUID = 1L;
        
    /**
     * shouldFilter returns false only when the measurement is one of quantityTypes and can output
     * all of outputTypes; every other measurement gets true.
     */
    public static class TypeFilter implements IObjectFilter<Measurement>
    {
        private final int outputTypes;
        private final int[] quantityTypes;
        
        public TypeFilter(int outputTypes, int... quantityTypes)
        {
            this.outputTypes = outputTypes;
            // The varargs array is kept as passed by the caller, without copying.
            this.quantityTypes = quantityTypes;
        }
        
        @Override
        public boolean shouldFilter(Measurement o) 
        {
            if(o.isOneOf(this.quantityTypes) && o.canOutputAll(this.outputTypes))
                return false;
            else
                return true;
        }
    }
    
    /**
     * RUNTIME retention is required because addMissingPredefs and removeDeprecated read this
     * annotation reflectively with getAnnotation; vFDS and vPyro themselves are not read in this
     * class.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface FDSDeprecated { String vFDS(); int vPyro(); }
    
    /**
     * Predefined measurements: each public static field holding a Measurement and lacking
     * FDSDeprecated is cloned into every newly constructed manager by addMissingPredefs, so a
     * field added here appears in new managers.
     */
    public final static StaticMsr 
        ABSORPTION_COEFFICIENT = new StaticMsr(0, 
            Intl.__("Absorption Coefficient"), UnitSystem.ABSORPTION_COEFFICIENT, 0, 18809057),
        CONDUCTIVITY = new StaticMsr(39677, 
            Intl.__("Conductivity"), UnitSystem.CONDUCTIVITY, 0, 18809057),
        DENSITY = new StaticMsr(3, 
            Intl.__("Density"), UnitSystem.DENSITY, 0, 20906465),
        DIVERGENCE = new StaticMsr(4, 
            Intl.__("Divergence"), UnitSystem.DIVERGENCE, 0, 18809057),
        ENTHALPY = new StaticMsr(303, 
            Intl.__("Enthalpy"), UnitSystem.ENTHALPY, 0, 20906209),
        EXTINCTION_COEFFICIENT = new StaticMsr(5, 
            Intl.__("Extinction Coefficient"), UnitSystem.EXTINCTION_COEFFICIENT, 0, 18809057, true),
        FED = new StaticMsr(751, 
            Intl.__("Fractional Effective Dose (FED)"), UnitSystem.UNITLESS, 0, 16777217, true),
        H = new StaticMsr(7, Intl.__("H"), UnitSystem.H, 0, 18809057),
        HRRPUV = new StaticMsr(8, 
            Intl.__("Heat Release Rate per Unit Volume"), UnitSystem.HRRPUV, 0, 20906209),
        ITERATION = new StaticMsr(2291, 
            Intl.__("Iteration"), UnitSystem.UNITLESS, 0, 1),
        MIXTURE_FRACTION = new StaticMsr(10, 
            Intl.__("Mixture Fraction"), UnitSystem.MIXTURE_FRACTION, 0, 18809057),
        OPTICAL_DENSITY = new StaticMsr(40845, 
            Intl.__("Optical Density"), UnitSystem.OPTICAL_DENSITY, 0, 18809057, true),
        PRESSURE = new StaticMsr(15, 
            Intl.__("Pressure"), UnitSystem.PRESSURE, 0, 23003361),
        RADIATIVE_HEAT_FLUX_GAS = new StaticMsr(30, 
            Intl.__("Radiative Heat Flux Gas"), UnitSystem.HEAT_FLUX, 0, 18808833),
        RELATIVE_HUMIDITY = new StaticMsr(29247, 
            Intl.__("Relative Humidity"), UnitSystem.RELATIVE_HUMIDITY, 0, 18809057),
        SPECIFIC_ENTHALPY = new StaticMsr(2106, 
            Intl.__("Specific Enthalpy"), UnitSystem.SPECIFIC_ENTHALPY, 0, 18809057),
        SPECIFIC_HEAT = new StaticMsr(2734, 
            Intl.__("Specific Heat"), UnitSystem.SPECIFIC_HEAT, 0, 18809057),
        TEMPERATURE = new StaticMsr(20, 
            Intl.__("Temperature"), UnitSystem.TEMPERATURE, 0, 18809313),
        THERMOCOUPLE = new StaticMsr(21, 
            Intl.__("Thermocouple"), UnitSystem.TEMPERATURE, 0, 18809057),
        U_VELOCITY = new StaticMsr(22, 
            Intl.__("U-Velocity"), UnitSystem.VELOCITY, 0, 18809057),
        V_VELOCITY = new StaticMsr(23, 
            Intl.__("V-Velocity"), UnitSystem.VELOCITY, 0, 18809057),
        W_VELOCITY = new StaticMsr(24, 
            Intl.__("W-Velocity"), UnitSystem.VELOCITY, 0, 18809057),
        VELOCITY = new StaticMsr(25, 
            Intl.__("Velocity"), UnitSystem.VELOCITY, 0, 18809057),
        VISCOSITY = new StaticMsr(26, 
            Intl.__("Viscosity"), UnitSystem.VISCOSITY, 0, 18809057),
        VISIBILITY = new StaticMsr(27, 
            Intl.__("Visibility"), UnitSystem.VISIBILITY, 0, 18809057, true),
        ADIABATIC_SURFACE_TEMPERATURE = new StaticMsr(40, 
            Intl.__("Adiabatic Surface Temperature"), UnitSystem.TEMPERATURE, 1, 458769),
        BACK_WALL_TEMPERATURE = new StaticMsr(41, 
            Intl.__("Back Wall Temperature"), UnitSystem.TEMPERATURE, 1, 458769),
        BURNING_RATE = new StaticMsr(42, 
            Intl.__("Burning Rate"), UnitSystem.BURNING_RATE, 1, 8847377),
        CONVECTIVE_FLUX = new StaticMsr(43, 
            Intl.__("Convective Heat Flux"), UnitSystem.HEAT_FLUX, 1, 8847377),
        GAS_TEMPERATURE = new StaticMsr(44, 
            Intl.__("Gas Temperature"), UnitSystem.TEMPERATURE, 1, 458769),
        GAUGE_HEAT_FLUX = new StaticMsr(45, 
            Intl.__("Gauge Heat Flux"), UnitSystem.HEAT_FLUX, 1, 8847377),
        HEAT_FLUX = new StaticMsr(46, 
            Intl.__("Heat Flux"), UnitSystem.HEAT_FLUX, 1, 8847377),
        HEAT_TRANSFER_COEFFICIENT = new StaticMsr(47, 
            Intl.__("Heat Transfer Coefficient"), 22, 1, 8847377),
        INCIDENT_HEAT_FLUX = new StaticMsr(48, 
            Intl.__("Incident Heat Flux"), UnitSystem.HEAT_FLUX, 1, 8847377),
        INSIDE_WALL_TEMPERATURE = new StaticMsr(49, 
            Intl.__("Inside Wall Temperature"), UnitSystem.TEMPERATURE, 1, 458753),
        MASS_LOSS = new StaticMsr(50, 
            Intl.__("Mass Loss"), UnitSystem.SURFACE_DENSITY, 1, 8847377),
        NORMAL_VELOCITY = new StaticMsr(51, 
            Intl.__("Normal Velocity"), UnitSystem.VELOCITY, 1, 458769),
        PRESSURE_COEFFICIENT = new StaticMsr(52, 
            Intl.__("Pressure Coefficient"), UnitSystem.UNITLESS, 1, 458769),
        RADIATIVE_FLUX = new StaticMsr(53, 
            Intl.__("Radiative Heat Flux"), UnitSystem.HEAT_FLUX, 1, 8847377),
        RADIOMETER = new StaticMsr(54, 
            Intl.__("Radiometer"), UnitSystem.HEAT_FLUX, 1, 8847377),
        SURFACE_DENSITY = new StaticMsr(57, 
            Intl.__("Surface Density"), UnitSystem.SURFACE_DENSITY, 1, 8847377),
        WALL_TEMPERATURE = new StaticMsr(55, 
            Intl.__("Wall Temperature"), UnitSystem.TEMPERATURE, 1, 458769),
        WALL_THICKNESS = new StaticMsr(56, 
            Intl.__("Wall Thickness"), UnitSystem.LENGTH, 1, 458753),
        HEAT_FLOW = new StaticMsr(70, 
            Intl.__("Heat Flow"), UnitSystem.HEAT_RATE, 2, 2),
        HRR = new StaticMsr(71, 
            Intl.__("Heat Release Rate"), UnitSystem.HEAT_RATE, 2, 4),
        MASS_FLOW = new StaticMsr(72, 
            Intl.__("Mass Flow"), UnitSystem.MASS_FLOW, 2, 2),
        VOLUME_FLOW = new StaticMsr(73, 
            Intl.__("Volume Flow"), UnitSystem.VOLUME_FLUX, 2, 2),
        LAYER_HEIGHT = new StaticMsr(90, 
            Intl.__("Layer Height"), UnitSystem.LENGTH, 0, 8),
        LOWER_TEMPERATURE = new StaticMsr(91, 
            Intl.__("Lower Temperature"), UnitSystem.TEMPERATURE, 0, 8),
        PATH_OBSCURATION = new StaticMsr(92, 
            Intl.__("Path Obscuration"), UnitSystem.OBSCURATION, 0, 8, true),
        UPPER_TEMPERATURE = new StaticMsr(93, 
            Intl.__("Upper Temperature"), UnitSystem.TEMPERATURE, 0, 8),
        TIME = new StaticMsr(45039256, 
            Intl.__("Time"), UnitSystem.TIME, 0, 1),
        TIME_STEP = new StaticMsr(36671, 
            Intl.__("Time Step"), UnitSystem.TIME, 0, 1),
        CPU_TIME = new StaticMsr(506, 
            Intl.__("CPU Time"), UnitSystem.TIME, 0, 1),
        WALL_CLOCK_TIME = new StaticMsr(598927, 
            Intl.__("Wall Clock Time"), UnitSystem.TIME, 0, 1),
        ACTUATED_SPRINKLERS = new StaticMsr(2100,
            Intl.__("Actuated Sprinklers"), UnitSystem.UNITLESS, 0, 1);
    
    @FDSDeprecated(vFDS = "5.2", vPyro = 28)
    public final static StaticMsr RADIANT_INTENSITY = new StaticMsr(16, 
        Intl.__("Radiant Intensity"), UnitSystem.HEAT_FLUX, 0, 23003361);

    /**
     * A single annotation on a multi-variable declaration applies to every field it declares, so
     * all fields from CARBON_DIOXIDE through WATER_VAPOR_MASS_FRAC count as deprecated:
     * addMissingPredefs skips them and removeDeprecated removes them.
     */
    @FDSDeprecated(vFDS = "5.2", vPyro = 30)
    public final static StaticMsr CARBON_DIOXIDE = new StaticMsr(1, 
        Intl.__("Carbon Dioxide Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true),
        
        CARBON_MONOXIDE = new StaticMsr(2, 
        Intl.__("Carbon Monoxide Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true),
        
        FUEL = new StaticMsr(6, 
            Intl.__("Fuel Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true),
        
        HYDROGEN = new StaticMsr(9, 
            Intl.__("Hydrogen Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true),

        NITROGEN = new StaticMsr(11, 
            Intl.__("Nitrogen Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true),

        OTHER = new StaticMsr(12, 
            Intl.__("Other Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true),

        OTHER_MASS_FRACTION = new StaticMsr(29, 
            Intl.__("Other Mass Fraction"), UnitSystem.MASS_FRACTION, 0, 18809057, true),
        
        OXYGEN = new StaticMsr(13, 
            Intl.__("Oxygen Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true),
        
        OXYGEN_MASS_FRACTION = new StaticMsr(14, 
            Intl.__("Oxygen Mass Fraction"), UnitSystem.MASS_FRACTION, 0, 18809057, true),
        
        SOOT = new StaticMsr(17, 
            Intl.__("Soot Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true),

        SOOT_VOLUME_FRACTION = new StaticMsr(18, 
            Intl.__("Soot Volume Fraction"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true),
        
        SOOT_DENSITY = new StaticMsr(19, 
            Intl.__("Soot Density"), UnitSystem.SOOT_DENSITY, 0, 20906209, true),
        
        WATER_VAPOR = new StaticMsr(28, 
            Intl.__("Water Vapor Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true),
        
        WATER_VAPOR_MASS_FRAC = new StaticMsr(31, 
            Intl.__("Water Vapor Mass Fraction"), UnitSystem.MASS_FRACTION, 0, 18809057, true);

    /**
     * Maps each stored measurement to itself, so getExisting can turn any equal measurement into
     * the instance actually held; all lookups rely on Measurement's equals and hashCode.
     */
    private final Map<Measurement, Measurement> d_map;
    
    public Measurements()
    {
        d_map = new HashMap<Measurement, Measurement>();
        // Deserialized managers do not run this constructor, so they depend on readObject to fill
        // in predefined measurements.
        addMissingPredefs();
    }
    
    @Override
    public Class<Measurement> getType()
    {
        return Measurement.class;
    }
    
    /**
     * Upgrades data read from older project versions. These steps run only for a
     * EltaBexObjectInputStream; a plain ObjectInputStream gets the stored set unchanged.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // The default read restores d_map before the version checks below touch it.
        in.defaultReadObject();
        
        if(in instanceof EltaBexObjectInputStream)
        {
            EltaBexObjectInputStream pyin = (EltaBexObjectInputStream)in;
            
            // Any project older than version 22 is also older than 30, so it first loses the entry
            // equal to TIME and then has addMissingPredefs re-add TIME as a fresh clone, because
            // TIME is not deprecated; a version 20 file therefore ends up holding the clone
            // instead of its stored TIME.
            if(pyin.getVersion() < 22)
                this.remove(TIME);
            
            if(pyin.getVersion() < 30)
                addMissingPredefs();
        }
    }
    
    /**
     * SneakyThrows lets checked exceptions from clone propagate without a throws clause.
     */
    @SneakyThrows
    private void addMissingPredefs()
    {
        // getFields returns only public fields, including inherited ones, so a non-public static
        // measurement would not be picked up here.
        Field[] quanFields = Measurements.class.getFields();
        
        try {
            for(Field field : quanFields)
            {
                if(field.getAnnotation(FDSDeprecated.class) != null)
                    continue;
                
                // Passing null reads the static value; the instanceof check skips public fields of
                // other types such as serialVersionUID.
                Object obj = field.get(null);
                if(obj instanceof Measurement)
                {
                    Measurement measurement = (Measurement)field.get(null);
                    // Each value is cloned so the shared static instance is never stored; add
                    // returns false and keeps the existing entry when an equal measurement is
                    // present, so repeated calls from readObject add only what is missing.
                    this.add((Measurement)measurement.clone());
                }
            }
        } 
        catch (IllegalAccessException e) { assert false; }
        
        for(ExSpec mixFracSpec : ExSpecList.MIXFRAC_EXSPECS)
        {
            // Each task is built and run immediately; its add goes through this manager's add, so
            // measurements already present are skipped.
            this.taskAddAll(mixFracSpec.getMeasurements()).run();
        }
    }
    
    /**
     * Walks the same public fields as addMissingPredefs but visits only FDSDeprecated ones,
     * removing the stored entry equal to each and counting only those actually present, so a
     * second call returns 0.
     */
    public int removeDeprecated()
    {
        int numRemoved = 0;
        Field[] quanFields = Measurements.class.getFields();
        
        try {
            for(Field field : quanFields)
            {
                if(field.getAnnotation(FDSDeprecated.class) == null)
                    continue;
                
                Object obj = field.get(null);
                if(obj instanceof Measurement)
                {
                    boolean removed = this.remove((Measurement)obj);
                    if(removed)
                        numRemoved++;
                }
            }
        } 
        catch (IllegalAccessException e) { assert false; }
        
        return numRemoved;
     
    }

    /**
     * Linear scan over the stored measurements for an ObjectMsr whose source is an ExSpec,
     * matching both the measurement id and the spec id; returns the first match, which is the
     * manager's own instance, or null.
     */
    public ObjectMsr<ExSpec> findExSpecMsr(int exspecID, int msrID)
    {
        for(Measurement msr : this)
        {
            if(msr instanceof ObjectMsr<?> && ((ObjectMsr<?>)msr).getSource() instanceof ExSpec)
            {
                @SuppressWarnings("unchecked")
                ObjectMsr<ExSpec> om = (ObjectMsr<ExSpec>)msr;
                if(om.getID() == msrID && om.getSource().getID() == exspecID)
                    return om;
            }
        }
        
        return null;
    }
    
    /**
     * Ignores any manager and asks ExSpecList for the spec directly, so the result is the spec's
     * own measurement and not necessarily the instance stored in a Measurements; with assertions
     * off, an unknown spec id yields null.
     */
    public static ObjectMsr<ExSpec> getExSpecMsr(int exspecID, int msrID)
    {
        ExSpec spec = ExSpecList.getMFSpec( exspecID );
        assert(spec != null);
        if(spec == null)
            return null;
        
        return spec.getMeasurement(msrID);
    }
    
    public Set<Measurement> getQuantities( final int outputTypes )
    {
         // Filters on output capability alone: a measurement gets true when it cannot output all
         // of outputTypes, whatever its quantity type.
         return getQuantities(new IObjectFilter<Measurement>()
         {
             @Override
             public boolean shouldFilter(Measurement o) 
             {
                 return !o.canOutputAll(outputTypes);
             }
         });
    }
    
    public Set<Measurement> getQuantities( int outputTypes, int... quantityTypes )
    {
        return getQuantities(new TypeFilter(outputTypes, quantityTypes));
    }
    
    public Set<Measurement> getQuantities( IObjectFilter<Measurement> filter )
    {
        // Built over the map's keys, which are the same instances as its values, with the filter
        // applied.
        return new FilteredSet(d_map.keySet(), Measurement.class, filter);
    }
    
    /**
     * Orders any collection of measurements by their description text through ANameSorter; no
     * manager is needed.
     */
    public static Collection<Measurement> sort(Collection<? extends Measurement> measurements)
    {        
        return theUtil.sort(new ANameSorter<Measurement>()
        {
            @Override
            protected String getName(Measurement o) 
            {
                return o.getDescription();
            }
        }, measurements);
    }
    
    @Override
    public String describeObject(Measurement pyroObject)
    {
        return pyroObject.getDescription();
    }

    /**
     * Pairs with taskMakeUnique returning null: no measurement is ever altered to make it unique.
     */
    @Override
    public boolean canMakeUnique(Measurement pyroObject)
    {
        //all measurements are unique
        return false;
    }

    @Override
    public Task taskMakeUnique(Measurement pyroObject)
    {
        return null;
    }

    @Override
    public Measurement getExisting(Measurement pyroObject)
    {
        // Returns the stored instance equal to the argument, or null when none is stored.
        return d_map.get(pyroObject);
    }

    @Override
    public int size()
    {
        // Size and iteration come from d_map rather than the inherited manager, so the add and
        // remove overrides must keep both in step.
        return d_map.size();
    }
    
    @Override
    public Iterator<Measurement> iterator() 
    {
        return d_map.values().iterator();
    }

    @Override
    protected boolean add(Measurement obj)
    {
        // The map check comes first so super.add only sees measurements new to this manager; a
        // duplicate leaves both untouched and returns false.
        if(d_map.containsKey(obj))
            return false;
        else
        {
            d_map.put(obj, obj);
            super.add(obj);
            return true;
        }
    }
    
    @Override
    protected boolean remove(Measurement obj)
    {
        // A null return from HashMap.remove means nothing equal was stored, so super.remove runs
        // only for a real removal.
        if(d_map.remove(obj) == null)
            return false;
        else
        {
            super.remove(obj);
            return true;
        }
    }
    
    @Override
    public Task taskAddAll( Collection<? extends Measurement> pyroObjects )
    {
        // The anonymous subclass sends the task's add and remove calls back to this manager's
        // overrides, so d_map and the inherited state change together.
        return new APyroManAddTask<Measurement>( this, pyroObjects )
        {
            @Override
            protected boolean add( Measurement obj )
            {
                return Measurements.this.add(obj);
            }
            
            @Override
            protected boolean remove( Measurement obj )
            {
                return Measurements.this.remove(obj);
            }
        };
    }
    
    @Override
    public Task taskRemoveAll( List<? extends Measurement> pyroObjects, 
                               List<? extends Measurement> replacements )
    {
        // Each request is swapped for the stored instance found by equality, so the delete task
        // works on that exact object; a measurement that is not stored becomes null in the list.
        List<Measurement> toRemove = new ArrayList<Measurement>(pyroObjects.size());
        for(Measurement m : pyroObjects)
            toRemove.add(getExisting(m));
        
        // Replacements are not supported; with assertions enabled, only null is accepted.
        assert(replacements == null);
        return new APyroManDeleteTask<Measurement>( this, toRemove )
        {
            @Override
            protected boolean add( Measurement obj )
            {
                return Measurements.this.add(obj);
            }
            
            @Override
            protected boolean remove( Measurement obj )
            {
                return Measurements.this.remove(obj);
            }
        };
    }
}
