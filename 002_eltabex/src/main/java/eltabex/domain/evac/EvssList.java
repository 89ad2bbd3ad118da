package eltabex.domain.evac;

import eltabex.domain.managers.ADepPyroUniqueMap;

/**
 * The EVSS records of the model, by unique name.
 */
public class EvssList extends ADepPyroUniqueMap<Evss> {
	static final long serialVersionUID = 1;

	public EvssList() {
		super(false);
	}

	@Override
	public Class<Evss> getType() {
		return Evss.class;
	}
}
