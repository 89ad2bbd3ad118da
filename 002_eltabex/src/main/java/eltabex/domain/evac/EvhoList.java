package eltabex.domain.evac;

import eltabex.domain.managers.ADepPyroUniqueMap;

/**
 * The EVHO records of the model, by unique name.
 */
public class EvhoList extends ADepPyroUniqueMap<Evho> {
	static final long serialVersionUID = 1;

	public EvhoList() {
		super(false);
	}

	@Override
	public Class<Evho> getType() {
		return Evho.class;
	}
}
