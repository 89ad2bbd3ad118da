/*
 * Immutable description of a particle type: thermal properties, pyrolysis, size distribution,
 * output settings, optional colouring and drop rate. Equality and hash code cover all six fields.
 * Only the pyrolysis is reported as a dependency, since its vapour species can be replaced.
 * Subclasses supply specialised pyrolysis and override the mixture-fraction flag.
 */
package eltabex.domain.particle;

import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;

import melvotra.util.theUtil;

public class GenericPartDesc implements IParticleDesc, IDependent
{
	static final long serialVersionUID = 1;

	public final ThermalProps d_thermalProps;
	public final Pyrolysis d_pyrolysis;
	public final SizeDistribution d_sizeDist;
	public final Output d_output;
	public final IColoring d_coloring;
	public final int d_dropsPerSec;

	public GenericPartDesc() {
		// Defaults: no colouring (null) and 5000 drops per second.
		this(new ThermalProps(), new Pyrolysis(), new SizeDistribution(),
				new Output(), null, 5000);
	}

	public GenericPartDesc(final ThermalProps props, final Pyrolysis pyro,
			final SizeDistribution sizeDist, final Output output, final IColoring coloring,
			final int dropsPerSec)
	{
		d_thermalProps = props;
		d_pyrolysis = pyro;
		d_sizeDist = sizeDist;
		d_output = output;
		d_coloring = coloring;
		d_dropsPerSec = dropsPerSec;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if(!(obj instanceof GenericPartDesc))
			return false;

		GenericPartDesc pd = (GenericPartDesc)obj;
		if(!d_thermalProps.equals(pd.d_thermalProps))
			return false;
		if(!d_pyrolysis.equals	(pd.d_pyrolysis))
			return false;
		if(!d_sizeDist.equals	(pd.d_sizeDist))
			return false;
		if(!d_output.equals	(pd.d_output))
			return false;
		// d_coloring may be null, as the default constructor shows, so it goes through theUtil's
		// null-tolerant compare and hash; the other fields are dereferenced directly and must be
		// non-null.
		if(!theUtil.equal(d_coloring, pd.d_coloring))
			return false;
		if(d_dropsPerSec != pd.d_dropsPerSec)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Sum of the field hashes plus a constant; it uses the same six fields as equals, so equal
		// descriptions hash alike.
		return 36973140 + d_thermalProps.hashCode() + d_pyrolysis.hashCode()
				+ d_sizeDist.hashCode() + d_output.hashCode()
				+ theUtil.hashCode(d_coloring) + d_dropsPerSec;
	}

	@Override
	public boolean isMassless() {
		return false;
	}

	@Override
	public boolean invokesMixFrac() {
		return false;
	}

	@Override
	public boolean takeDepSnapshot(final DepSnapshot deps)
	{
		// Registers only the pyrolysis object; the other parts hold no replaceable references.
		return deps.add(this, d_pyrolysis);
	}
}
