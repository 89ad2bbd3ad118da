package eltabex.domain.output;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IGeomSrc;
import eltabex.domain.INamed;
import eltabex.domain.measure.Measurement;

/**
 * A statistic (mean, maximum, ...) of one measurement over a region or a set of surfaces.
 */
public interface IMeasurementStat extends INamed, IGeomSrc {
	public Measurement getMeasurement();

	public Set<Integer> getStats();

	public void setStats(Collection<Integer> stats);

	public Object clone();
}
