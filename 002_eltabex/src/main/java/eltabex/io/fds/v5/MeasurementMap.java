package eltabex.io.fds.v5;

import java.util.HashMap;
import java.util.Map;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.measure.IMsrProducer;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.measure.ObjectMsr;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRenderRecord;

/**
 * Translates between Measurement objects and FDS quantity strings. Parsing accepts current names
 * and older aliases; writing uses one name per measurement.
 */
public class MeasurementMap
{
	public static final String CONTROL = "CONTROL";
	public static final String LINK_TEMPERATURE = "LINK TEMPERATURE";

	public static final String SPOT_OBSCURATION = "spot obscuration";
	public static final String CHAMBER_OBSCURATION = "CHAMBER OBSCURATION";

	public static final String SPRINKLER_LINK_TEMPERATURE = "SPRINKLER LINK TEMPERATURE";
	public static final String ASPIRATION = "aspiration";

	public static final String HEAT_FLOW = "HEAT FLOW";
	public static final String MASS_FLOW = "MASS FLOW";
	public static final String VOLUME_FLOW = "VOLUME FLOW";

	public static final String CABLE_TEMPERATURE = "CABLE TEMPERATURE";
	public static final String FDS_TIME = "TIME";
	
	private final Measurements d_msrmgr;
	/**
	 * Measurement to the quantity string written out. Parse-only aliases never appear here.
	 */
	private final Map<Measurement, String> d_measurementMap = new HashMap<Measurement, String>();
	
	/**
	 * Maps base static measurements to quantities. If there are multiple quantity
	 * names for a single measurement, the first name in the list is assigned to
	 * the measurement during writing, while all of the names are used for parsing.
	 */
	private final Map<String, Measurement> d_fdsNameMap = new HashMap<String, Measurement>();

	/**
	 * This map tracks quantities that consistently correspond to an object measurement,
	 * based upon the producer className and the identifier for the measurement in question.
	 * This is just used for parsing. Measurements are set into the map in this way:
	 * 
	 * d_objQuantLookupMap.get(quantity).d_idMsrMap.put(objectQuantity, measurement);
	 */
	private Map<String, FDSQuantToObjMsr> d_objQuantLookupMap = new HashMap<String, FDSQuantToObjMsr>();
	
	/**
	 * Constructor
	 * 
	 * @param msrmgr
	 */
	public MeasurementMap(final Measurements msrmgr)
	{
		d_msrmgr = msrmgr;

		// Names after the first are accepted only when parsing. For example,
		// "ABSORPTION_COEFFICIENT" is read, but "ABSORPTION COEFFICIENT" is what gets written.
		map(Measurements.ABSORPTION_COEFFICIENT, "ABSORPTION COEFFICIENT", "ABSORPTION_COEFFICIENT");
		map(Measurements.CONDUCTIVITY, "CONDUCTIVITY");
		map(Measurements.DENSITY, "DENSITY");
		map(Measurements.DIVERGENCE, "DIVERGENCE");
		map(Measurements.ENTHALPY, "ENTHALPY");
		map(Measurements.EXTINCTION_COEFFICIENT, "EXTINCTION COEFFICIENT", "extinction coefficient");
		map(Measurements.FED, "FED");
		map(Measurements.H, "H");
		map(Measurements.HRRPUV, "HRRPUV");
		map(Measurements.ITERATION, "ITERATION");
		map(Measurements.MIXTURE_FRACTION, "MIXTURE FRACTION", "MIXTURE_FRACTION");
		map(Measurements.OPTICAL_DENSITY, "OPTICAL DENSITY");
		map(Measurements.PRESSURE, "PRESSURE");
		map(Measurements.RADIATIVE_HEAT_FLUX_GAS, "RADIATIVE HEAT FLUX GAS");
		map(Measurements.RELATIVE_HUMIDITY, "RELATIVE HUMIDITY");
		map(Measurements.SPECIFIC_ENTHALPY, "SPECIFIC ENTHALPY");
		map(Measurements.SPECIFIC_HEAT, "SPECIFIC HEAT");
		map(Measurements.TEMPERATURE, "TEMPERATURE");
		map(Measurements.THERMOCOUPLE, "THERMOCOUPLE");
		map(Measurements.U_VELOCITY, "U-VELOCITY");
		map(Measurements.V_VELOCITY, "V-VELOCITY");
		map(Measurements.W_VELOCITY, "W-VELOCITY");
		map(Measurements.VELOCITY, "VELOCITY");
		map(Measurements.VISCOSITY, "VISCOSITY");
		map(Measurements.VISIBILITY, "VISIBILITY", "visibility");

		map(Measurements.ADIABATIC_SURFACE_TEMPERATURE, "ADIABATIC SURFACE TEMPERATURE", "ADIABATIC_SURFACE_TEMPERATURE");
		map(Measurements.BACK_WALL_TEMPERATURE, "BACK WALL TEMPERATURE", "BACK_WALL_TEMPERATURE");
		map(Measurements.BURNING_RATE, "BURNING RATE", "BURNING_RATE");
		map(Measurements.CONVECTIVE_FLUX, "CONVECTIVE HEAT FLUX", "CONVECTIVE_FLUX");
		map(Measurements.GAS_TEMPERATURE, "GAS TEMPERATURE");
		map(Measurements.GAUGE_HEAT_FLUX, "GAUGE HEAT FLUX", "GAUGE_HEAT_FLUX");
		map(Measurements.HEAT_FLUX, "NET HEAT FLUX", "HEAT_FLUX");
		map(Measurements.HEAT_TRANSFER_COEFFICIENT, "HEAT TRANSFER COEFFICIENT", "HEAT_TRANSFER_COEFFICIENT");
		map(Measurements.INCIDENT_HEAT_FLUX, "INCIDENT HEAT FLUX", "INCIDENT_HEAT_FLUX");
		map(Measurements.INSIDE_WALL_TEMPERATURE, "INSIDE WALL TEMPERATURE", "INSIDE_WALL_TEMPERATURE");
		map(Measurements.MASS_LOSS, "MASS LOSS", "MASS_LOSS");
		map(Measurements.NORMAL_VELOCITY, "NORMAL VELOCITY", "NORMAL_VELOCITY");
		map(Measurements.PRESSURE_COEFFICIENT, "PRESSURE COEFFICIENT", "PRESSURE_COEFFICIENT");
		map(Measurements.RADIATIVE_FLUX, "RADIATIVE HEAT FLUX", "RADIATIVE_FLUX");
		map(Measurements.RADIOMETER, "RADIOMETER");
		map(Measurements.SURFACE_DENSITY, "SURFACE DENSITY");
		map(Measurements.WALL_TEMPERATURE, "WALL TEMPERATURE", "WALL_TEMPERATURE");
		map(Measurements.WALL_THICKNESS, "WALL THICKNESS", "WALL_THICKNESS");
		
		map(Measurements.HEAT_FLOW, "HEAT FLOW");
		map(Measurements.HRR, "HRR");
		map(Measurements.MASS_FLOW, "MASS FLOW");
		map(Measurements.VOLUME_FLOW, "VOLUME FLOW");
		
		map(Measurements.LAYER_HEIGHT, "LAYER HEIGHT");
		map(Measurements.LOWER_TEMPERATURE, "LOWER TEMPERATURE");
		map(Measurements.PATH_OBSCURATION, "PATH OBSCURATION", "path obscuration");
		map(Measurements.UPPER_TEMPERATURE, "UPPER TEMPERATURE");

		map(Measurements.TIME, "TIME");
		map(Measurements.TIME_STEP, "TIME STEP");
		map(Measurements.CPU_TIME, "CPU TIME");
		map(Measurements.WALL_CLOCK_TIME, "WALL CLOCK TIME");
		
		map(Measurements.ACTUATED_SPRINKLERS, "ACTUATED SPRINKLERS");
		
		// Object measurements are registered after the static names, and legacy species names come
		// last. A string put into d_fdsNameMap later replaces any earlier mapping of that same
		// string.
		for (final Measurement m : msrmgr)
		{
			if (m instanceof ObjectMsr)
				mapObjectMeasurement((ObjectMsr) m);
		}
		
		addLegacyExSpecNames(msrmgr);
	}
	
	private void map(final Measurement measurement, final String... fdsNames)
	{
		assert(fdsNames.length > 0);
		
		// The instance the manager already holds is preferred, so lookups return the same object
		// the rest of the model uses.
		Measurement msr = d_msrmgr.getExisting(measurement);
		
		if (msr == null)
			msr = measurement;
		
		for (final String fdsName : fdsNames)
			d_fdsNameMap.put(fdsName, msr);
		
		// Only the first name is written. A measurement mapped twice keeps the name from the later
		// call.
		d_measurementMap.put(msr, fdsNames[0]);
	}
	
	/**
	 * Registers the measurements of a producer created after construction. Registering one again
	 * overwrites its entries.
	 */
	public void addMeasurementsFor(final IMsrProducer producer)
	{
		for (final ObjectMsr m : producer.getMeasurements())
			mapObjectMeasurement(m);
	}
	
	/**
	 * Maps an object measurement to quantity names.
	 * 
	 * @param msr
	 */
	private void mapObjectMeasurement(final ObjectMsr msr)
	{
		// Sources of any other type get no quantity name, so renderMeasurement would find none for
		// them.
		if (msr.getSource() instanceof ExSpec)
			addExSpecMsr(msr);
		else if (msr.getSource() instanceof Particle)
			addPartMsr(msr);
		else if (msr.getSource() instanceof Material)
			addMatlMsr(msr);
	}
	
	// Arguments are the ExSpec ID and the measurement ID within that ExSpec.
	private void addLegacyExSpecNames(final Measurements msr)
	{
		addLegExSpecName(msr, ExSpec.ID_CARBON_DIOXIDE, ExSpec.MSR_VOLUME_FRACTION, "carbon dioxide");
		addLegExSpecName(msr, ExSpec.ID_CARBON_MONOXIDE, ExSpec.MSR_VOLUME_FRACTION, "carbon monoxide");
		addLegExSpecName(msr, ExSpec.ID_FUEL, ExSpec.MSR_VOLUME_FRACTION, "fuel");
		addLegExSpecName(msr, ExSpec.ID_HYDROGEN, ExSpec.MSR_VOLUME_FRACTION, "hydrogen");
		addLegExSpecName(msr, ExSpec.ID_NITROGEN, ExSpec.MSR_VOLUME_FRACTION, "nitrogen");
		addLegExSpecName(msr, ExSpec.ID_OTHER, ExSpec.MSR_VOLUME_FRACTION, "other");
		addLegExSpecName(msr, ExSpec.ID_OTHER, ExSpec.MSR_MASS_FRACTION, "other mass fraction");
		addLegExSpecName(msr, ExSpec.ID_OXYGEN, ExSpec.MSR_VOLUME_FRACTION, "oxygen");
		addLegExSpecName(msr, ExSpec.ID_OXYGEN, ExSpec.MSR_MASS_FRACTION, "oxygen mass fraction");
		addLegExSpecName(msr, ExSpec.ID_SOOT, ExSpec.MSR_VOLUME_FRACTION, "soot", "soot volume fraction");
		addLegExSpecName(msr, ExSpec.ID_SOOT, ExSpec.MSR_DENSITY, "soot density");
		addLegExSpecName(msr, ExSpec.ID_WATER_VAPOR, ExSpec.MSR_VOLUME_FRACTION, "water vapor");
		addLegExSpecName(msr, ExSpec.ID_WATER_VAPOR, ExSpec.MSR_MASS_FRACTION, "WATER VAPOR", "water vapor mass fraction");
	}
	
	/**
	 * Legacy names are parse-only: they go into d_fdsNameMap but not into d_measurementMap.
	 */
	private void addLegExSpecName(final Measurements measurements, final int exSpecID, final int quant, final String... names)
	{
		final ObjectMsr<ExSpec> msr = measurements.findExSpecMsr(exSpecID, quant);
		
		assert(msr != null);
		
		for (final String name : names)
			d_fdsNameMap.put(name, msr);
	}
	
	private void addExSpecMsr(final ObjectMsr<ExSpec> msr)
	{
		// FDS typically uses the ExSpec name, but certain ExSpec types are
		// mapped to names used by default in FDS 5. The name to actually use
		// is stored in the nameToUse variable.
		final String nameToUse = getExSpecFDSName(msr.getSource());
		
		// IDs outside 0 to 8 get no mapping. A postfix of "" makes the bare object name a legacy
		// alias for mass fraction, and null means there is no legacy form. For example, a species
		// named "PROPANE" also parses from "PROPANE_VF" as volume fraction.
		switch (msr.getID())
		{
			case ExSpec.MSR_MASS_FRACTION:
				mapObjectMsr(msr, nameToUse, "MASS FRACTION", "");
				break;
				
			case ExSpec.MSR_VOLUME_FRACTION:
				mapObjectMsr(msr, nameToUse, "VOLUME FRACTION", "_VF");
				break;
				
			case ExSpec.MSR_MASS_FLUX_X:
				mapObjectMsr(msr, nameToUse, "MASS FLUX X", "_FLUX_X");
				break;
				
			case ExSpec.MSR_MASS_FLUX_Y:
				mapObjectMsr(msr, nameToUse, "MASS FLUX Y", "_FLUX_Y");
				break;
				
			case ExSpec.MSR_MASS_FLUX_Z:
				mapObjectMsr(msr, nameToUse, "MASS FLUX Z", "_FLUX_Z");
				break;
			
			case ExSpec.MSR_MASS_FLUX:
				mapObjectMsr(msr, nameToUse, "MASS FLUX", null);
				break;

			case ExSpec.MSR_DENSITY:
				mapObjectMsr(msr, nameToUse, "DENSITY", null);
				break;

			case ExSpec.MSR_VISIBILITY:
				mapObjectMsr(msr, nameToUse, "VISIBILITY", null);
				break;

			case ExSpec.MSR_OPTICAL_DENSITY:
				mapObjectMsr(msr, nameToUse, "OPTICAL DENSITY", null);
				break;
		}
	}

	/**
	 * Determines a name to use for the FDS exspec. This name is used in the
	 * quantity written to and read from the FDS files.
	 * 
	 * @param spec
	 * @return
	 */
	private String getExSpecFDSName(final ExSpec spec)
	{
		// For these IDs, the fixed name, not the species' own name, is the identifier a record
		// must carry. Any other ID returns null, and the species' own name is used instead.
		switch (spec.getID())
		{
			case ExSpec.ID_CARBON_DIOXIDE:
				return "carbon dioxide";
				
			case ExSpec.ID_CARBON_MONOXIDE:
				return "carbon monoxide";
				
			case ExSpec.ID_FUEL:
				return "fuel";
				
			case ExSpec.ID_HYDROGEN:
				return "hydrogen";
				
			case ExSpec.ID_NITROGEN:
				return "nitrogen";
				
			case ExSpec.ID_OTHER:
				return "other";
				
			case ExSpec.ID_OXYGEN:
				return "oxygen";
				
			case ExSpec.ID_SOOT:
				return "soot";
				
			case ExSpec.ID_WATER_VAPOR:
				return "water vapor";
		}
		
		return null;
	}
	
	private void addPartMsr(final ObjectMsr<Particle> om)
	{
		switch (om.getID())
		{
			case Particle.MSR_ACMPUA:
				mapObjectMsr(om, null, "AMPUA", "_AMPUA");
				break;
			
			case Particle.MSR_CPUA:
				mapObjectMsr(om, null, "CPUA", "_CPUA");
				break;
				
			case Particle.MSR_MASS_FLUX_X:
				mapObjectMsr(om, null, "DROPLET FLUX X", "_FLUX_X");
				break;
				
			case Particle.MSR_MASS_FLUX_Y:
				mapObjectMsr(om, null, "DROPLET FLUX Y", "_FLUX_Y");
				break;
				
			case Particle.MSR_MASS_FLUX_Z:
				mapObjectMsr(om, null, "DROPLET FLUX Z", "_FLUX_Z");
				break;
			
			case Particle.MSR_MPUA:
				mapObjectMsr(om, null, "MPUA", "_MPUA");
				break;
				
			case Particle.MSR_MPUV:
				mapObjectMsr(om, null, "MPUV", "_MPUV");
				break;
		}
	}
	
	private void addMatlMsr(final ObjectMsr<Material> msr)
	{
		switch (msr.getID())
		{
			case Material.MSR_MATL:
				// The material's own name is the quantity string, held in d_fdsNameMap rather than
				// in the per-object lookups.
				map(msr, msr.getSource().getName());
				break;

			case Material.MSR_SOLID_DENSITY:
				mapObjectMsr(msr, null, "SOLID DENSITY", null);
				break;
		}
	}
	
	private void mapObjectMsr(final ObjectMsr msr, final String nameToUse, final String fdsQuant, final String legacyQuantPostFix)
	{
		mapStandardObjMsr(msr, nameToUse, fdsQuant);
		
		if (legacyQuantPostFix != null)
			mapLegacyObjMsr(msr, legacyQuantPostFix);
	}
	
	/**
	 * Maps an object measurement using the standard FDS5 quantity names of
	 * the form: "QUANTITY <objectID>".
	 * 
	 * @param msr
	 * @param nameToUse
	 * @param fdsQuant
	 */
	private void mapStandardObjMsr(final ObjectMsr msr, final String nameToUse, final String fdsQuant)
	{
		// There is one lookup per quantity string, typed by the first producer that registers it.
		// Every producer sharing that quantity is treated as that type, because find picks the
		// identifier key from it.
		FDSQuantToObjMsr key = d_objQuantLookupMap.get(fdsQuant);
		
		if (key == null)
		{
			key = new FDSQuantToObjMsr(msr.getSource().getClass());
			d_objQuantLookupMap.put(fdsQuant, key);
		}

		String name = nameToUse;
		
		if (name == null)
			name = msr.getSource().getName();
		
		// Registering the same object name under the same quantity again replaces the earlier
		// measurement.
		key.d_idMsrMap.put(name, msr);
		// Only the quantity is recorded for writing; renderMeasurement writes the object
		// identifier separately.
		d_measurementMap.put(msr, fdsQuant);
	}
	
	/**
	 * Maps an object measurement using legacy formats for the measurement quantity such as
	 * "<objectID>_QUANTPOSTFIX".
	 * 
	 * @param om
	 * @param quantPostFix
	 */
	private void mapLegacyObjMsr(final ObjectMsr om, final String quantPostFix)
	{
		// For example, a particle named "WATER" with postfix "_MPUV" is parsed from the quantity
		// "WATER_MPUV".
		final String id = om.getSource().getName() + quantPostFix;
		d_fdsNameMap.put(id, om);
	}
	
	/**
	 * Maps object identifiers in FDS files to Measurements. Each FDSQuantToObjMsr
	 * object corresponds to a single FDS measurement name such as "MASS FLUX".
	 * The object identifier is read from the record using the key that matches
	 * the producer type.
	 */
	private static class FDSQuantToObjMsr
	{
		// The Java type that produces the measurement associated with this container.
		// This type is used by the find method to determine which key to use
		// to read the object identifier (e.g. Particle uses partIdKey).
		private final Class<? extends IMsrProducer> d_type;
		
		// Maps object IDs to measurements.
		private final Map<String, Measurement> d_idMsrMap;
		
		/**
		 * Constructor
		 * 
		 * @param type The IMsrProducer type for the objects being stored.
		 */
		public FDSQuantToObjMsr(final Class<? extends IMsrProducer> type)
		{
			d_type = type;
			d_idMsrMap = new HashMap<String, Measurement>(5);
		}
		
		/**
		 * Finds the measurement for the object identified in the given record.
		 * Returns null if the record has no identifier for this producer type.
		 * 
		 * @param rec
		 * @param partIdKey
		 * @param specIdKey
		 * @param matIdKey
		 * @return
		 * @throws FDSRecordFormatException If the identified object is unknown.
		 */
		public Measurement find(final FDSParseRecord rec, final String partIdKey, final String specIdKey, final String matIdKey) throws FDSRecordFormatException
		{
			// d_type alone decides which of the caller's keys names the object.
			String objIdKey = null;
			
			if (Particle.class.isAssignableFrom(d_type))
				objIdKey = partIdKey;
			else if (ExSpec.class.isAssignableFrom(d_type))
				objIdKey = specIdKey;
			else if (Material.class.isAssignableFrom(d_type))
				objIdKey = matIdKey;
			else
				assert(false);
			
			// A null key or a missing identifier returns null, so the caller can fall back to
			// static names. An identifier that is present but unknown throws instead.
			if (objIdKey == null)
				return null;
			
			final String objId = rec.getString(objIdKey);
			
			if (objId == null)
				return null;
			
			final Measurement result = d_idMsrMap.get(objId);
			
			if (result == null)
				throw new FDSRecordFormatException(rec, String.format(Intl.__("Could not find %1$s, %2$s."), objIdKey, objId));
				
			return result;
		}
		
		public Measurement find(final String objId)
		{
			return d_idMsrMap.get(objId);
		}
	}
	
	/**
	 * 
	 * @param rec
	 * @param quantKey
	 * @param partIdKey
	 * @param specIdKey
	 * @param matIdKey
	 * @param quantityRequired
	 * @return
	 * @throws FDSRecordFormatException 
	 */
	public Measurement parseMeasurement(final FDSParseRecord rec, final String quantKey, final String partIdKey,
		final String specIdKey, final String matIdKey, final boolean quantityRequired) throws FDSRecordFormatException
	{
		final String quantName = rec.getString(quantKey);
		
		if (quantName == null)
		{
			if (quantityRequired)
				throw new FDSRecordFormatException(rec, Intl.__("Quantity missing."));
			
			return null;
		}
		
		// See if this measurement can be found in the object quantity-based maps.
		final FDSQuantToObjMsr finder = d_objQuantLookupMap.get(quantName);
		
		// Object quantities are tried before static names. "DENSITY" with a species identifier
		// gives that species' density, while "DENSITY" without one falls back to the static
		// DENSITY measurement.
		if (finder != null)
		{
			final Measurement msr = finder.find(rec, partIdKey, specIdKey, matIdKey);
			
			if (msr != null)
				return msr;
		}
		
		final Measurement msr = d_fdsNameMap.get(quantName);
		
		if (msr != null)
			return msr;
		
		// Also reached when a quantity exists only per object and the record carries no identifier
		// for it.
		throw new FDSRecordFormatException(rec, String.format(Intl.__("Unknown quantity: %s"), quantName));
	}
	
	/**
	 * Finds the Measurement associated with the given FDS Quantity name. If a
	 * name cannot be found, null is returned.
	 * 
	 * @param quantity
	 * @param objId The identifier of the object, if known.
	 * @return
	 */
	public Measurement getMeasurement(final String quantity, final String objId)
	{
		// First, check static measurements.
		final Measurement msr = d_fdsNameMap.get(quantity);
		
		// This is the reverse of parseMeasurement's order: a name that is both static and
		// per-object, such as "DENSITY", always yields the static measurement here.
		if (msr != null)
			return msr;
		
		// Next, check object measurements.
		final FDSQuantToObjMsr finder = d_objQuantLookupMap.get(quantity);
		
		if (finder == null)
			return null;
		
		// Returns null when objId is null or not registered for this quantity.
		return finder.find(objId);
	}
	
	public void renderMeasurement(final FDSRenderRecord rec, final String quantKey, final String partIdKey,
		final String specIdKey, final String matIdKey, final Measurement m)
	{
		final String quantity = d_measurementMap.get(m);

		// Every rendered measurement must have been registered first. With assertions disabled, a
		// null quantity is passed to setValue.
		assert(quantity != null);
		rec.setValue(quantKey, quantity);
		
		// Set the object identifiers, if needed
		if (m instanceof ObjectMsr)
		{
			final ObjectMsr om = (ObjectMsr) m;
			final IMsrProducer producer = om.getSource();
			String producerIdKey = null;
			
			// Producers of other types write only the quantity. Material ID 0 measurements, whose
			// quantity is already the material name, also get that name under matIdKey.
			if (producer instanceof Material)
				producerIdKey = matIdKey;
			else if (producer instanceof Particle)
				producerIdKey = partIdKey;
			else if (producer instanceof ExSpec)
				producerIdKey = specIdKey;
			
			// Species with a fixed FDS name are written under that name, as their quantities are.
			String fdsName = (producer instanceof ExSpec) ? getExSpecFDSName((ExSpec) producer) : null;
			if (producerIdKey != null)
				rec.setValue(producerIdKey, fdsName != null ? fdsName : producer.getName());
		}
	}
	
	/**
	 * Finds the FDS name used to identify the measurement when writing to an
	 * FDS file. If no name is found, null is returned.
	 *  
	 * @param msr
	 * @return
	 */
	public String getFDSName(final Measurement msr)
	{
		// Returns only the written name, never a parse-only alias.
		return d_measurementMap.get(msr);
	}
}
