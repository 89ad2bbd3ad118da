/*
 * Output statistic taken over solid surfaces: extends the measurement statistic with a set of
 * Surface references. The set takes part in equality and in dependency tracking. When a Surface is
 * replaced, the replacement task edits that same set in place. Changes made through setSurfaces
 * raise a change event so listeners see the new selection.
 */
package eltabex.domain.output;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.tasks.SetReplacementTask;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.util.IdentityHashSet;
import melvotra.util.Task;

public class SolidMsrStat extends AMsrStat
{
	static final long serialVersionUID = 1L;

	// ----------------------------------------
	// MEMBERS
	// ----------------------------------------

	private final Set<Surface> d_surfaces;



	// ----------------------------------------
	// CONSTRUCTION
	// ----------------------------------------

	public SolidMsrStat(final String name, final Measurement msr) {
		// Default geometry is the box from (0,0,0) to (1,1,1), with no surfaces and no statistics
		// selected.
		this(name, msr,
				new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0),
				Collections.<Surface> emptyList(), Collections.<Integer> emptyList());
	}

	public SolidMsrStat(final String name, final Measurement msr,
			final IGeom geom, final Collection<Surface> surfs,
			final Collection<Integer> stats)
	{
		super(name, msr, stats, geom);
		// Copies the given surfaces into a new identity set, so later changes to the caller's
		// collection do not reach this object.
		d_surfaces = new IdentityHashSet<Surface>(surfs);
	}

	public boolean equals(Object obj)
	{
		if(obj == this)
			return true;

		// The base class must agree first; the surface sets are compared only after that.
		if(!(obj instanceof SolidMsrStat) || !super.equals(obj))
			return false;

		SolidMsrStat sms = (SolidMsrStat)obj;
		if(!sms.d_surfaces.equals(d_surfaces))
			return false;

		return true;
	}

	public Set<Measurement> getValidMeasurements(final Measurements msrs) {
		// Asks for the quantities that match the arguments (1, 1); which measurements a solid
		// statistic accepts is decided entirely by Measurements.getQuantities.
		return msrs.getQuantities(1, 1);
	}

	// ----------------------------------------
	// ACCESSORS
	// ----------------------------------------

	public Set<Surface> getSurfaces() {
		// Read-only view of the live set: callers see later changes but cannot edit it directly.
		return Collections.unmodifiableSet(d_surfaces);
	}

	public void setSurfaces(final Collection<Surface> surfs) {
		// Clears and refills the existing set instead of replacing it, so references held
		// elsewhere stay valid; then fires the change event.
		d_surfaces.clear();
		d_surfaces.addAll(surfs);
		changedEvt();
	}

	// ----------------------------------------
	// IDependent
	// ----------------------------------------

	@Override
	public boolean takeDepSnapshot(final DepSnapshot deps)
	{
		boolean result = super.takeDepSnapshot(deps);
		// Non-short-circuit OR: both snapshots are always taken, and the result is true if either
		// call reports true.
		result |= deps.add(this, d_surfaces);
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(
		final T old, final Set<T> objs)
	{
		super.removeInvalidReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement)
	{
		// Surfaces are this class's own dependency, so it builds a task that swaps the entry in
		// d_surfaces; any other kind of object goes to the base class.
		if(old instanceof Surface)
			return new SetReplacementTask<Surface>(this, d_surfaces, old, replacement);
		return super.taskReplaceDep(old, replacement);
	}
}
