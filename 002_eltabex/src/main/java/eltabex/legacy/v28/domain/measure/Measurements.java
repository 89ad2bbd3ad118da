/*
 * Keeps the registry of measurement kinds for a model, seeded with clones of the predefined
 * measurement constants that are declared as public static fields. A HashMap from each measurement
 * to itself, d_map, holds the stored instances and mirrors every add and remove into the base
 * manager. Queries return filtered sets over those stored instances, and the add and delete tasks
 * route their changes back through this manager's own add and remove, so that the map and the base
 * manager stay in step. After deserialization of old streams, the time measurement is dropped and
 * the predefined set is re-added.
 */
package eltabex.legacy.v28.domain.measure;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.managers.APyroManager;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.StaticMsr;
import eltabex.domain.tasks.APyroManAddTask;
import eltabex.domain.tasks.APyroManDeleteTask;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.ANameSorter;

import melvotra.util.FilteredSet;
import melvotra.util.IObjectFilter;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * A list of quantities for a <code>Eltabex</code>.
 */
public class Measurements extends APyroManager<Measurement> 
{
	//-----------------------------------------------------------------
	// Constants
	
	/**Version.*/
	static final long serialVersionUID = 1L;
	
	/**
	 * Every public static Measurement field declared here is found by reflection in
	 * addAllPredefined and cloned into each new manager, so adding a public field of this type is
	 * enough to make it predefined.
	 */
	public static final StaticMsr ABSORPTION_COEFFICIENT = new StaticMsr(0, Intl.__("Absorption Coefficient"), UnitSystem.ABSORPTION_COEFFICIENT, 0, 18809057);
	public static final StaticMsr CARBON_DIOXIDE = new StaticMsr(1, Intl.__("Carbon Dioxide Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true);
	public static final StaticMsr CARBON_MONOXIDE = new StaticMsr(2, Intl.__("Carbon Monoxide Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true);
	public static final StaticMsr DENSITY = new StaticMsr(3, Intl.__("Density"), UnitSystem.DENSITY, 0, 20906465);
	public static final StaticMsr DIVERGENCE = new StaticMsr(4, Intl.__("Divergence"), UnitSystem.DIVERGENCE, 0, 18809057);
	public static final StaticMsr EXTINCTION_COEFFICIENT = new StaticMsr(5, Intl.__("Extinction Coefficient"), UnitSystem.EXTINCTION_COEFFICIENT, 0, 18809057, true);
	public static final StaticMsr FUEL = new StaticMsr(6, Intl.__("Fuel Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true);
	public static final StaticMsr H = new StaticMsr(7, Intl.__("H"), UnitSystem.H, 0, 18809057);
	public static final StaticMsr HRRPUV = new StaticMsr(8, Intl.__("Heat Release Rate per Unit Volume"), UnitSystem.HRRPUV, 0, 20906209);
	public static final StaticMsr HYDROGEN = new StaticMsr(9, Intl.__("Hydrogen Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true);
	public static final StaticMsr MIXTURE_FRACTION = new StaticMsr(10, Intl.__("Mixture Fraction"), UnitSystem.MIXTURE_FRACTION, 0, 18809057);
	public static final StaticMsr NITROGEN = new StaticMsr(11, Intl.__("Nitrogen Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true);
	public static final StaticMsr OTHER = new StaticMsr(12, Intl.__("Other Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true);
	public static final StaticMsr OXYGEN = new StaticMsr(13, Intl.__("Oxygen Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true);
	public static final StaticMsr OXYGEN_MASS_FRACTION = new StaticMsr(14, Intl.__("Oxygen Mass Fraction"), UnitSystem.MASS_FRACTION, 0, 18809057, true);
	public static final StaticMsr PRESSURE = new StaticMsr(15, Intl.__("Pressure"), UnitSystem.PRESSURE, 0, 23003361);
	public static final StaticMsr RADIANT_INTENSITY = new StaticMsr(16, Intl.__("Radiant Intensity"), UnitSystem.HEAT_FLUX, 0, 23003361);
	public static final StaticMsr SOOT = new StaticMsr(17, Intl.__("Soot Concentration"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true);
	public static final StaticMsr SOOT_VOLUME_FRACTION = new StaticMsr(18, Intl.__("Soot Volume Fraction"), UnitSystem.VOLUME_FRACTION, 0, 18809057, true);
	public static final StaticMsr SOOT_DENSITY = new StaticMsr(19, Intl.__("Soot Density"), UnitSystem.SOOT_DENSITY, 0, 20906209, true);
	public static final StaticMsr TEMPERATURE = new StaticMsr(20, Intl.__("Temperature"), UnitSystem.TEMPERATURE, 0, 18809313);
	public static final StaticMsr THERMOCOUPLE = new StaticMsr(21, Intl.__("Thermocouple"), UnitSystem.TEMPERATURE, 0, 18809057);
	public static final StaticMsr U_VELOCITY = new StaticMsr(22, Intl.__("U-Velocity"), UnitSystem.VELOCITY, 0, 18809057);
	public static final StaticMsr V_VELOCITY = new StaticMsr(23, Intl.__("V-Velocity"), UnitSystem.VELOCITY, 0, 18809057);
	public static final StaticMsr W_VELOCITY = new StaticMsr(24, Intl.__("W-Velocity"), UnitSystem.VELOCITY, 0, 18809057);
	public static final StaticMsr VELOCITY = new StaticMsr(25, Intl.__("Velocity"), UnitSystem.VELOCITY, 0, 18809057);
	public static final StaticMsr VISCOSITY = new StaticMsr(26, Intl.__("Viscosity"), UnitSystem.VISCOSITY, 0, 18809057);
	public static final StaticMsr VISIBILITY = new StaticMsr(27, Intl.__("Visibility"), UnitSystem.VISIBILITY, 0, 18809057, true);
	public static final StaticMsr WATER_VAPOR = new StaticMsr(28, Intl.__("Water Vapor"), UnitSystem.VOLUME_FRACTION, 0, 18809057, false);

	public static final StaticMsr ADIABATIC_SURFACE_TEMPERATURE = new StaticMsr(40, Intl.__("Adiabatic Surface Temperature"), UnitSystem.TEMPERATURE, 1, 458769);
	public static final StaticMsr BACK_WALL_TEMPERATURE = new StaticMsr(41, Intl.__("Back Wall Temperature"), UnitSystem.TEMPERATURE, 1, 458769);
	public static final StaticMsr BURNING_RATE = new StaticMsr(42, Intl.__("Burning Rate"), UnitSystem.BURNING_RATE, 1, 8847377);
	public static final StaticMsr CONVECTIVE_FLUX = new StaticMsr(43, Intl.__("Convective Flux"), UnitSystem.HEAT_FLUX, 1, 8847377);
	public static final StaticMsr GAS_TEMPERATURE = new StaticMsr(44, Intl.__("Gas Temperature"), UnitSystem.TEMPERATURE, 1, 458769);
	public static final StaticMsr GAUGE_HEAT_FLUX = new StaticMsr(45, Intl.__("Gauge Heat Flux"), UnitSystem.HEAT_FLUX, 1, 8847377);
	public static final StaticMsr HEAT_FLUX = new StaticMsr(46, Intl.__("Heat Flux"), UnitSystem.HEAT_FLUX, 1, 8847377);
	public static final StaticMsr HEAT_TRANSFER_COEFFICIENT = new StaticMsr(47, Intl.__("Heat Transfer Coefficient"), 22, 1, 8847377);
	public static final StaticMsr INCIDENT_HEAT_FLUX = new StaticMsr(48, Intl.__("Incident Heat Flux"), UnitSystem.HEAT_FLUX, 1, 8847377);
	public static final StaticMsr INSIDE_WALL_TEMPERATURE = new StaticMsr(49, Intl.__("Inside Wall Temperature"), UnitSystem.TEMPERATURE, 1, 458753);
	public static final StaticMsr MASS_LOSS = new StaticMsr(50, Intl.__("Mass Loss"), UnitSystem.SURFACE_DENSITY, 1, 8847377);
	public static final StaticMsr NORMAL_VELOCITY = new StaticMsr(51, Intl.__("Normal Velocity"), UnitSystem.VELOCITY, 1, 458769);
	public static final StaticMsr PRESSURE_COEFFICIENT = new StaticMsr(52, Intl.__("Pressure Coefficient"), UnitSystem.UNITLESS, 1, 458769);
	public static final StaticMsr RADIATIVE_FLUX = new StaticMsr(53, Intl.__("Radiative Flux"), UnitSystem.HEAT_FLUX, 1, 8847377);
	public static final StaticMsr RADIOMETER = new StaticMsr(54, Intl.__("Radiometer"), UnitSystem.HEAT_FLUX, 1, 8847377);
	public static final StaticMsr WALL_TEMPERATURE = new StaticMsr(55, Intl.__("Wall Temperature"), UnitSystem.TEMPERATURE, 1, 458769);
	public static final StaticMsr WALL_THICKNESS = new StaticMsr(56, Intl.__("Wall Thickness"), UnitSystem.LENGTH, 1, 458753);
	
	public static final StaticMsr HEAT_FLOW = new StaticMsr(70, Intl.__("Heat Flow"), UnitSystem.HEAT_RATE, 2, 2);
	public static final StaticMsr HRR = new StaticMsr(71, Intl.__("Heat Release Rate"), UnitSystem.HEAT_RATE, 2, 4);
	public static final StaticMsr MASS_FLOW = new StaticMsr(72, Intl.__("Mass Flow"), UnitSystem.MASS_FLOW, 2, 2);
	public static final StaticMsr VOLUME_FLOW = new StaticMsr(73, Intl.__("Volume Flow"), UnitSystem.VOLUME_FLUX, 2, 2);

	public static final StaticMsr LAYER_HEIGHT = new StaticMsr(90, Intl.__("Layer Height"), UnitSystem.LENGTH, 0, 8);
	public static final StaticMsr LOWER_TEMPERATURE = new StaticMsr(91, Intl.__("Lower Temperature"), UnitSystem.TEMPERATURE, 0, 8);
	public static final StaticMsr PATH_OBSCURATION = new StaticMsr(92, Intl.__("Path Obscuration"), UnitSystem.OBSCURATION, 0, 8, true);
	public static final StaticMsr UPPER_TEMPERATURE = new StaticMsr(93, Intl.__("Upper Temperature"), UnitSystem.TEMPERATURE, 0, 8);

	//-----------------------------------------------------------------
	// DATA
	
	/**Map of each measurement to itself, used for lookup of existing instances.*/
	private final Map<Measurement, Measurement> d_map = new HashMap<Measurement, Measurement>();
	
	//-----------------------------------------------------------------
	// CONSTRUCTOR
	
	/**
	 * Constructs this measurement list.
	 */
	public Measurements()
	{
		//add clones of all predefined measurements
		addAllPredefined();
	}
	
	/**
	 * Reports Measurement as the element type handled by this manager.
	 */
	@Override
	public Class<Measurement> getType()
	{
		return Measurement.class;
	}
	
	//-----------------------------------------------------------------
	// OBJECT IO
	
	/**
	 * Reads this object in.
	 * For streams older than version 22 the time measurement is removed and all predefined measurements are added.
	 * @param in					the object input stream
	 * @throws IOException			if an i/o error occurs
	 * @throws ClassNotFoundException	if the class is not found
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		//read in the object
		in.defaultReadObject();
		
		//rewrite static data if version is older than 22
		if (in instanceof EltaBexObjectInputStream)
		{
			// Only the project's own stream carries a version number, so streams of other types
			// skip the upgrade entirely.
			EltaBexObjectInputStream pysis = (EltaBexObjectInputStream)in;
			// Streams older than version 22 held a time measurement that this list no longer
			// keeps. Re-adding the predefined set after removing it inserts only clones not
			// already in d_map, because add rejects keys that are already present.
			if (pysis.getVersion() < 22)
			{
				//drop the time measurement and re-add the predefined ones
				remove(eltabex.domain.measure.Measurements.TIME);
				// Existing measurements equal to a predefined one are kept, and add returns false
				// for those clones.
				addAllPredefined();
			}
		}
	}
	
	/**
	 * Adds clones of all predefined quantities declared as public fields of this class.
	 */
	private void addAllPredefined()
	{
		// getFields returns all public fields, including inherited ones, in no guaranteed order,
		// so the add order does not follow the declaration order above.
		Field[] quanFields;
		quanFields = Measurements.class.getFields();
		try
		{
			for (Field field : quanFields)
			{
				// The fields are static, so the get call needs no instance. The type check skips
				// public fields that are not measurements, such as other constants.
				Object obj = field.get(null);
				if (obj instanceof Measurement)
				{
					// Cloning gives this manager its own instances instead of the shared static
					// constants.
					Measurement quan = (Measurement)field.get(null);
					
					//make a clone of the static quantity and add it
					add((Measurement)quan.clone());
				}
			}
		}
		catch (IllegalAccessException e)
		{
			// getFields returns only public fields, so access should not fail. The assert reports
			// a failure only when assertions are enabled; otherwise the loop simply ends early.
			assert(false);
		}
	}

	/**
	 * @param outputTypes	the bitmask output types
	 * @return			quantities that can output all of the output types
	 */
	public Set<Measurement> getQuantities(final int outputTypes)
	{
		// A filter returns true to leave a measurement out, so this keeps only measurements for
		// which canOutputAll accepts every bit of outputTypes.
		return getQuantities(new IObjectFilter<Measurement>()
		{
			@Override
			public boolean shouldFilter(Measurement o)
			{
				// For example, with a mask of two output bits, a measurement able to output only
				// one of them is left out.
				return !(o.canOutputAll(outputTypes));
			}
		});
	}
	
	/**
	 * @param outputTypes	the bitmask output types
	 * @param quantityTypes	the quantity types to accept
	 * @return			quantities of one of the quantity types that can output all of the output types
	 */
	public Set<Measurement> getQuantities(final int outputTypes, final int... quantityTypes)
	{
		// Both tests must pass for a measurement to be kept: it must match one of quantityTypes,
		// and it must support every output type in the mask.
		return getQuantities(new IObjectFilter<Measurement>()
		{
			@Override
			public boolean shouldFilter(Measurement o)
			{
				// A measurement whose type is not among quantityTypes is left out whatever its
				// output types are. With no quantity types given, isOneOf decides the result
				// alone.
				if (o.isOneOf(quantityTypes))
				{
					if (o.canOutputAll(outputTypes))
					{
						return false;
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * @param filter		the filter deciding which quantities to leave out
	 * @return				the quantities that pass the filter
	 */
	public Set<Measurement> getQuantities(IObjectFilter<Measurement> filter)
	{
		// Builds the result from the keys of d_map, which are the same instances as its values.
		return new FilteredSet<Measurement>(d_map.keySet(), Measurement.class, filter);
	}
	
	//-----------------------------------------------------------------
	// SORT
	
	/**
	 * Sorts the given measurement collection.
	 * @param measurements	the collection to sort
	 * @return				the sorted collection/set
	 */
	public static Collection<Measurement> sort(Collection<Measurement> measurements)
	{
		// Orders the measurements by their description text through the shared name sorter, and
		// returns whatever collection that sort produces.
		return theUtil.sort(new ANameSorter<Measurement>()
		{
			@Override
			protected String getName(Measurement o)
			{
				return o.getDescription();
			}
		}, measurements);
	}

	//-----------------------------------------------------------------
	// DESCRIBED
	
	@Override
	public String describeObject(Measurement pyroObject)
	{
		// The description doubles as the display name, matching the key used by sort.
		return pyroObject.getDescription();
	}
	
	//-----------------------------------------------------------------
	// MAKEABLE UNIQUE
	
	@Override
	public boolean canMakeUnique(Measurement pyroObject)
	{
		// Measurements are never made unique, so the matching task below is never needed.
		return false;
	}

	@Override
	public Task taskMakeUnique(Measurement pyroObject)
	{
		// Returns no task, in line with canMakeUnique always returning false.
		return null;
	}
	
	//-----------------------------------------------------------------
	// INSTANCE MANAGER
	
	@Override
	public Measurement getExisting(Measurement pyroObject)
	{
		// Looks up the stored instance equal to the argument under Measurement's equals and
		// hashCode, or returns null if none is held. For example, a fresh clone of DENSITY yields
		// the instance this manager stored.
		return d_map.get(pyroObject);
	}
	
	@Override
	public int size()
	{
		// The count and the iteration both come from d_map, not from the base manager's storage.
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
		// Duplicates under Measurement's equality are rejected, so the first stored instance stays
		// the canonical one.
		if (d_map.containsKey(obj))
		{
			return false;
		}
		// d_map is updated before the base manager, so lookups through getExisting already see the
		// new entry by the time super.add runs.
		d_map.put(obj, obj);
		super.add(obj);
		// Returns true only when the measurement was actually inserted.
		return true;
	}

	@Override
	protected boolean remove(Measurement obj)
	{
		// Something not held in d_map is reported as not removed, and the base manager is left
		// unchanged.
		if (d_map.remove(obj) == null)
			return false;
		super.remove(obj);
		return true;
	}
	
	//-----------------------------------------------------------------
	// TASKER
	
	@Override
	public Task taskAddAll(Collection<? extends Measurement> pyroObjects)
	{
		// The task's add and remove call this manager's versions, so every change the task makes
		// updates both d_map and the base manager.
		return new APyroManAddTask<Measurement>(this, pyroObjects)
		{
			@Override
			protected boolean add(Measurement obj)
			{
				return Measurements.this.add(obj);
			}

			@Override
			protected boolean remove(Measurement obj)
			{
				return Measurements.this.remove(obj);
			}
		};
	}

	@Override
	public Task taskRemoveAll(List<? extends Measurement> pyroObjects, List<? extends Measurement> replacements)
	{
		// Each given measurement is swapped for the instance actually stored, so the delete task
		// removes the exact objects held in d_map even when equal copies are passed in.
		List<Measurement> toRemove = new ArrayList<Measurement>(pyroObjects.size());
		for (Measurement m:pyroObjects)
		{
			toRemove.add(getExisting(m));
		}
		// Measurements take no replacements on deletion; callers must pass null.
		assert (replacements == null);
		// As with the add task, the task's add and remove go through this manager so that d_map
		// and the base manager change together.
		return new APyroManDeleteTask<Measurement>(this, toRemove)
		{
			@Override
			protected boolean add(Measurement obj)
			{
				return Measurements.this.add(obj);
			}

			@Override
			protected boolean remove(Measurement obj)
			{
				return Measurements.this.remove(obj);
			}
		};
	}
}
