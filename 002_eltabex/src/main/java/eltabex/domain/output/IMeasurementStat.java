package eltabex.domain.output;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IGeomSrc;
import eltabex.domain.INamed;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;

/**
 * A statistic (mean, maximum, ...) of one measurement over a region or a set of surfaces.
 */
public interface IMeasurementStat extends INamed, IGeomSrc {
	public Measurement getMeasurement();

	/**
	 * @return the measurements of <code>msrs</code> that this kind of statistic can take
	 */
	public Set<Measurement> getValidMeasurements(Measurements msrs);

	public Set<Integer> getStats();

	public void setStats(Collection<Integer> stats);

	public Object clone();
}
