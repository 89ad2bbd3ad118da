/*
 * Named particle type backed by a replaceable IParticleDesc. It supplies the per-object
 * measurements registered when the class loads, and an empty list when the description is
 * massless. Equality joins the base object's equality with the description. Dependency tracking
 * and the mixture-fraction flag are passed on to the description.
 */
package eltabex.domain.particle;

import java.util.Collections;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;
import eltabex.domain.measure.IMsrProducer;
import eltabex.domain.measure.ObjectMsr;
import eltabex.domain.measure.Util;
import eltabex.unitsystem.UnitSystem;

public class Particle	extends NamedPyroObject
						implements IMsrProducer, IDependent
{
	static final long serialVersionUID = 1;

	/**
	 * Measurement type ids 0 to 6; MAX_MSRS is their count and bounds the list built in
	 * getMeasurements.
	 */
	public static final int MSR_ACMPUA		= 0;
	public static final int MSR_CPUA		= 1;
	public static final int MSR_MASS_FLUX_X	= 2;
	public static final int MSR_MASS_FLUX_Y	= 3;
	public static final int MSR_MASS_FLUX_Z	= 4;
	public static final int MSR_MPUA		= 5;
	public static final int MSR_MPUV		= 6;
	public static final int MAX_MSRS		= 7;

	static {
		// Runs once when the class loads, so the seven measurement capabilities exist before any
		// Particle builds an ObjectMsr.
		registerMsrCaps();
	}

	// ----------------------------------------
	// MEMBERS
	// ----------------------------------------

	private String d_fyi;
	private IParticleDesc d_desc;

	// ----------------------------------------
	// CONSTRUCTION
	// ----------------------------------------

	public Particle(String name) {
		this(name, new GenericPartDesc());
	}

	public Particle(String name, IParticleDesc desc)
	{
		super(name);
		d_desc = desc;
	}

	public String getFYI() {
		// A null note reads as the empty string, so callers never get null.
		return (d_fyi == null) ? "" : d_fyi;
	}

	public void setFYI(String fyi)
	{
		d_fyi = fyi;
		changedEvt();
	}

	// ----------------------------------------
	// EQUALITY
	// ----------------------------------------

	@Override
	public Object clone()
	{
		Particle clone = null;
		try {
			// Any failure from super.clone is passed through unchanged by rethrow, so clone
			// declares no checked exception.
			clone = (Particle)super.clone();
		}
		catch(Throwable e) {
			throw rethrow(e);
		}
		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == this)
			return true;
		if(!super.equals(obj))
			return false;
		if(!propEquals(obj))
			return false;
		return true;
	}

	/**
	 * Compares only the descriptions, not the name or other base state; equals adds the base
	 * comparison on top.
	 */
	public boolean propEquals(Object obj)
	{
		if(obj == this)
			return true;
		if(!(obj instanceof Particle))
			return false;

		Particle part = (Particle)obj;
		if(!d_desc.equals(part.d_desc))
			return false;

		return true;
	}

	public int propHash()
	{
		return d_desc.hashCode();
	}

	public IParticleDesc getDescription() {
		return d_desc;
	}

	public void setDescription(IParticleDesc desc)
	{
		// The massless kind must not change, because ParticleList registers the measurements from
		// getMeasurements when the particle is added, and that list is empty for massless
		// descriptions.
		assert d_desc.isMassless() == desc.isMassless();
		d_desc = desc;
		changedEvt();
	}

	public boolean isMassless() {
		return d_desc.isMassless();
	}
	public boolean isWater() {
		return d_desc instanceof WaterPartDesc;
	}
	public boolean isFuel() {
		return d_desc instanceof FuelPartDesc;
	}
	public boolean isGeneric() {
		// Also true for fuel particles, since FuelPartDesc extends GenericPartDesc.
		return d_desc instanceof GenericPartDesc;
	}

	// ----------------------------------------
	// INSTANCE MEASUREMENTS
	// ----------------------------------------

	private static void registerMsrCaps()
	{
		// Accumulated mass per unit area
		registerMsrCaps(MSR_ACMPUA, Intl.__("Accumulated Mass Per Unit Area"),
			UnitSystem.SURFACE_DENSITY, 1, 8847377);

		// Cooling per unit area
		registerMsrCaps(MSR_CPUA, Intl.__("Cooling Per Unit Area"),
			UnitSystem.HEAT_FLUX, 1, 8847377);

		// Mass Flux
		registerMsrCaps(MSR_MASS_FLUX_X, Intl.__("Mass Flux of Droplets in X Direction"),
			UnitSystem.MASS_FLUX, 0, 23003328);
		registerMsrCaps(MSR_MASS_FLUX_Y, Intl.__("Mass Flux of Droplets in Y Direction"),
			UnitSystem.MASS_FLUX, 0, 23003328);
		registerMsrCaps(MSR_MASS_FLUX_Z, Intl.__("Mass Flux of Droplets in Z Direction"),
			UnitSystem.MASS_FLUX, 0, 23003328);

		// Mass per unit area
		registerMsrCaps(MSR_MPUA, Intl.__("Mass Per Unit Area"),
			UnitSystem.SURFACE_DENSITY, 1, 8847377);

		// Mass per unit vol
		registerMsrCaps(MSR_MPUV, Intl.__("Mass Per Unit Volume"),
			UnitSystem.DENSITY, 0, 20906177);
	}

	private static void registerMsrCaps(final int id, final String baseName,
			final int unitType, final int quantType,
			final int outputTypes)
	{
		// Every capability is registered under Particle.class with the "Particle" category label
		// and false as the final flag.
		ObjectMsr.registerCaps(Particle.class, id, Intl.__("Particle"), baseName,
				unitType, quantType, outputTypes, false);
	}

	@Override
	public List<ObjectMsr<Particle>> getMeasurements() {
		// Massless particles produce no measurements; otherwise Util builds the list for ids below
		// MAX_MSRS.
		return isMassless() ? Collections.EMPTY_LIST : Util.getMeasurements(this, MAX_MSRS);
	}

	public ObjectMsr getMeasurement(final int type) {
		// Returns null for massless particles instead of a measurement.
		return isMassless() ? null : new ObjectMsr<Particle>(this, type);
	}

	@Override
	public boolean takeDepSnapshot(final DepSnapshot deps)
	{
		// The description is this particle's only recorded dependency.
		return deps.add(this, d_desc);
	}

	@Override
	public boolean invokesMixFrac() {
		return d_desc.invokesMixFrac();
	}

	// Rethrows any throwable without wrapping it or declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
