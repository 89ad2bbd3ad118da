package eltabex.domain.devices;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;

/**
 * A device at a point of a solid surface.
 */
public interface IAttachedPointDevice extends IDevice {
	/**
	 * @return the location as a free point
	 */
	public FreePointLoc getLocation();

	public AttachedPointLoc getAttachedLocation();

	public void setLocation(AttachedPointLoc loc);
}
