package eltabex.domain.devices;

import melvotra.geometry.objs.AARectangle;

/**
 * A device that measures over an axis-aligned rectangle.
 */
public interface IAARectDevice extends IDevice {
	public AARectangle getRect();
}
