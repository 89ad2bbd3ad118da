package eltabex.domain.evac;

import eltabex.domain.managers.ADepPyroUniqueMap;

/**
 * The CORR records of the model, by unique name.
 */
public class CorrList extends ADepPyroUniqueMap<Corr> {
	static final long serialVersionUID = 1;

	public CorrList() {
		super(false);
	}

	@Override
	public Class<Corr> getType() {
		return Corr.class;
	}
}
