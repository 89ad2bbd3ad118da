/*
 * Holds the unique map of devices, except for timers and any device that the clock test accepts:
 * add reports success for these without storing them. Looking up an existing clock always resolves
 * to the shared clock instance and skips the map.
 */
package eltabex.domain.devices;

import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.managers.ADepPyroUniqueMap;

public class DeviceManager extends ADepPyroUniqueMap<IDevice> {
	static final long serialVersionUID = -3790241886979659396L;
	
	public DeviceManager() {
		super(false);
	}

	@Override
	public Class<IDevice> getType() {
		return IDevice.class;
	}
	
	@Override
	protected boolean add(IDevice obj) {
		if (Clock.isClock(obj) || obj instanceof Timer) {
			// Returning true tells the caller the add succeeded, even though nothing was stored.
			return true; //ignore timers and clock from being added
		}
		
		return super.add(obj);
	}
	
	@Override
	public IDevice getExisting(IDevice d) {
		if(Clock.isClock(d))
			return Clock.INSTANCE;
		return super.getExisting(d);
	}
	
}
