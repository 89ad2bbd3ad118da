package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

/**
 * A device at a free point of the domain.
 */
public interface IFreePointDevice extends IDevice {
	public FreePointLoc getLocation();

	public void setLocation(FreePointLoc loc);
}
