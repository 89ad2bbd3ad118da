package eltabex.domain.evac;

import eltabex.domain.managers.ADepPyroUniqueMap;

/**
 * The EXIT records of the model, by unique name.
 */
public class ExitList extends ADepPyroUniqueMap<Exit> {
	static final long serialVersionUID = 1;

	public ExitList() {
		super(false);
	}

	@Override
	public Class<Exit> getType() {
		return Exit.class;
	}
}
