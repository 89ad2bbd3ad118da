package eltabex.domain.controls;

import eltabex.domain.managers.ADepPyroUniqueMap;

/**
 * Holds the model's control bridges by unique name and tracks what depends on them.
 */
public class ControlMgr extends ADepPyroUniqueMap<ControlBridge> {
	static final long serialVersionUID = 1;

	public ControlMgr() {
		super(false);
	}

	@Override
	public Class<ControlBridge> getType() {
		return ControlBridge.class;
	}
}
