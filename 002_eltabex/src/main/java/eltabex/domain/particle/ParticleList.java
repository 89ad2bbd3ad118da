/*
 * Keyed collection of Particle objects that keeps the measurement registry in step. Adding a
 * particle registers its measurements, and removing one withdraws them. addDefaults seeds the
 * three standard particles: fuel, tracer and water.
 */
package eltabex.domain.particle;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.managers.ADepPyroUniqueMap;
import eltabex.domain.measure.Measurements;

@SuppressWarnings("serial")
public class ParticleList extends ADepPyroUniqueMap<Particle> implements Serializable, Cloneable
{
	static final long serialVersionUID = 1;

	/**
	 * Translated names of the default particles, resolved once when the class loads.
	 */
	public static final String FUEL = Intl.__("Fuel");
	public static final String WATER = Intl.__("Water");
	public static final String TRACER = Intl.__("Tracer");

	private final Measurements d_measurements;

	public ParticleList(final Measurements measurements) {
		super(false);
		d_measurements = measurements;
	}

	@Override
	public Class<Particle> getType() {
		return Particle.class;
	}

	public void addDefaults() {
		// Each add task is run at once, so the three particles are present, with their
		// measurements registered, when this returns.
		taskAdd(new Particle(FUEL	, new FuelPartDesc	())).run();
		taskAdd(new Particle(TRACER	, new TracerPartDesc())).run();
		taskAdd(new Particle(WATER	, new WaterPartDesc	())).run();
	}

	@Override
	protected boolean add(final Particle obj)
	{
		// Measurements are registered only if the base map accepted the particle; a rejected add
		// leaves the registry untouched.
		if(super.add(obj))
		{
			d_measurements.taskAddAll(obj.getMeasurements()).run();
			return true;
		}
		return false;
	}

	@Override
	protected boolean remove(final Particle obj)
	{
		// Measurements are withdrawn before the base removal and whatever its result; each task is
		// run immediately.
		d_measurements.taskRemoveAll(obj.getMeasurements(), null).run();
		return super.remove(obj);
	}
}
