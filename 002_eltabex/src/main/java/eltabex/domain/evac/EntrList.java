package eltabex.domain.evac;

import eltabex.domain.managers.ADepPyroUniqueMap;

/**
 * The ENTR records of the model, by unique name.
 */
public class EntrList extends ADepPyroUniqueMap<Entr> {
	static final long serialVersionUID = 1;

	public EntrList() {
		super(false);
	}

	@Override
	public Class<Entr> getType() {
		return Entr.class;
	}
}
