package eltabex.domain.evac;

import eltabex.domain.managers.ADepPyroUniqueMap;

/**
 * The DOOR records of the model, by unique name.
 */
public class DoorList extends ADepPyroUniqueMap<Door> {
	static final long serialVersionUID = 1;

	public DoorList() {
		super(false);
	}

	@Override
	public Class<Door> getType() {
		return Door.class;
	}
}
