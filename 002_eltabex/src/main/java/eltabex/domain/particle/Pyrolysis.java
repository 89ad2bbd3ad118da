/*
 * Melting and evaporation data for a particle type, with an optional vapour species. Evaporation
 * on requires a vaporisation temperature and heat of vaporisation; evaporation off leaves them
 * null, so equals and hashCode handle nulls. The vapour species is the only dependency and can be
 * swapped by a replacement task, which is why that field is not final.
 */
package eltabex.domain.particle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Pyrolysis implements Serializable, IDirectDependent
{
	static final long serialVersionUID = 1;

	// ----------------------------------------
	// MEMBERS
	// ----------------------------------------

	public final UnitDouble d_meltingTemp;

	private boolean d_evaporate;
	public final UnitDouble d_vapTemp; // dflt: 100C
	public final UnitDouble d_heatOfVap;
	private ExSpec d_vapSpec;

	// ----------------------------------------
	// CONSTRUCTION
	// ----------------------------------------

	public Pyrolysis() {
		// Defaults: melting at 0 °C, evaporation on, vaporisation at 100 °C, heat of vaporisation
		// 2259 in the SIUS unit given by id 46, and no vapour species.
		this(new UnitDouble(0, SI.CELSIUS), true, new UnitDouble(100, SI.CELSIUS), SIUS.newud(2259, 46), null);
	}

	protected Pyrolysis(final UnitDouble meltingTemp, final boolean evaporate,
		final UnitDouble vapTemp, final UnitDouble heatOfVap, final ExSpec vapSpecies
	)
	{
		d_meltingTemp = meltingTemp;
		d_evaporate = evaporate;
		d_vapTemp = vapTemp;
		d_heatOfVap = heatOfVap;
		d_vapSpec = vapSpecies;
		// Runs after the fields are set and only when assertions are enabled; it does not check
		// meltingTemp or the species.
		assert !evaporate || ((vapTemp != null) && (heatOfVap != null)):
			"If evaporation is turned on, the vaporazation temperature and " +
			"heat of vaporazation must be specified";
	}

	public static Pyrolysis evapOff(final UnitDouble meltingTemp) {
		// Evaporation off: temperature, heat and species are all null.
		return new Pyrolysis(meltingTemp, false, null, null, null);
	}

	public static Pyrolysis evapOn(final UnitDouble meltingTemp,
			final UnitDouble vapTemp, final UnitDouble heatOfVap,
			final ExSpec vapSpecies)
	{
		return new Pyrolysis(meltingTemp, true, vapTemp, heatOfVap, vapSpecies);
	}

	// ----------------------------------------
	// EQUALITY
	// ----------------------------------------

	@Override
	public boolean equals(final Object obj)
	{
		if(!(obj instanceof Pyrolysis))
			return false;

		Pyrolysis py = (Pyrolysis)obj;
		if(!d_meltingTemp.equals(py.d_meltingTemp))
			return false;
		if(d_evaporate != py.d_evaporate)
			return false;
		// These three fields may be null (evapOff, or the default species), hence the
		// null-tolerant comparisons here and in hashCode.
		if(!theUtil.equal(d_vapTemp, py.d_vapTemp))
			return false;
		if(!theUtil.equal(d_heatOfVap, py.d_heatOfVap))
			return false;
		if(!theUtil.equal(d_vapSpec, py.d_vapSpec))
			return false;

		return true;
	}
	@Override
	public int hashCode()
	{
		return 1648883510 + d_meltingTemp.hashCode() + theUtil.hashCode(d_evaporate)
				+ theUtil.hashCode(d_vapTemp) + theUtil.hashCode(d_heatOfVap) + theUtil.hashCode(d_vapSpec);
	}

	private void readObject(final ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// d_evaporate starts as true, and the value stored in the stream, where present,
		// overwrites it.
		d_evaporate = true;
		in.defaultReadObject();
	}

	// ----------------------------------------
	// ACCESSORS
	// ----------------------------------------

	public boolean evaporates() {
		return d_evaporate;
	}

	public ExSpec getVaporizationSpecies() {
		return d_vapSpec;
	}

	// ----------------------------------------
	// IDirectDependent
	// ----------------------------------------

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(
		final T old, final Set<T> objs)
	{
		// Passes the candidates to Util.removeAllNotOfType with ExSpec.class; d_vapSpec, an
		// ExSpec, is the only reference this object can swap.
		Util.removeAllNotOfType(objs, ExSpec.class, false);
	}
	@Override
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement)
	{
		// Only the current vapour species can be replaced; any other object gets a task that does
		// nothing.
		if(old != d_vapSpec)
			return EmptyTask.INSTANCE;
		return new AReplaceRefTask<ExSpec>(old, replacement) {
			@Override protected void set(final ExSpec obj) {
				// Replacement writes straight into d_vapSpec, so equals and hashCode change once
				// the task runs.
				d_vapSpec = obj;
			}
		};
	}
	@Override
	public boolean takeDepSnapshot(final DepSnapshot deps)
	{
		// May register a null species when none is set.
		return deps.add(this, d_vapSpec);
	}
}
