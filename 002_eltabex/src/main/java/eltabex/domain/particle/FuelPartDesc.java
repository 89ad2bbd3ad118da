/*
 * Particle description for fuel. It is the generic description with a FuelPyrolysis and reports
 * that it invokes the mixture fraction. Defaults match the generic ones: no colouring and 5000
 * drops per second.
 */
package eltabex.domain.particle;

public class FuelPartDesc extends GenericPartDesc
{
	static final long serialVersionUID = 1L;

	public FuelPartDesc() {
		super(new ThermalProps(), new FuelPyrolysis(), new SizeDistribution(),
				new Output(), null, 5000);
	}
	public FuelPartDesc(final ThermalProps thermalProps,
			final FuelPyrolysis pyrolysis, final SizeDistribution sizeDist,
			final Output output, final IColoring coloring, final int dropsPerSec) {
		super(thermalProps, pyrolysis, sizeDist, output, coloring, dropsPerSec);
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Both sides must be fuel descriptions; every field comparison is left to
		// GenericPartDesc.equals.
		if(obj instanceof FuelPartDesc && super.equals(obj))
			return true;
		return false;
	}
	@Override
	public int hashCode()
	{
		return super.hashCode() + 9632318;
	}

	@Override
	public boolean invokesMixFrac() {
		return true;
	}
}
