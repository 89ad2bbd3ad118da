package eltabex.domain.output;

import eltabex.domain.managers.ADepPyroUniqueMap;

/**
 * Holds the model's measurement statistics by unique name and tracks what depends on them.
 */
public class StatisticMgr extends ADepPyroUniqueMap<IMeasurementStat> {
	static final long serialVersionUID = 1;

	public StatisticMgr() {
		super(false);
	}

	@Override
	public Class<IMeasurementStat> getType() {
		return IMeasurementStat.class;
	}
}
