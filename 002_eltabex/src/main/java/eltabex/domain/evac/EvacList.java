package eltabex.domain.evac;

import eltabex.domain.managers.ADepPyroUniqueMap;

/**
 * The EVAC records of the model, by unique name.
 */
public class EvacList extends ADepPyroUniqueMap<Evac> {
	static final long serialVersionUID = 1;

	public EvacList() {
		super(false);
	}

	@Override
	public Class<Evac> getType() {
		return Evac.class;
	}
}
