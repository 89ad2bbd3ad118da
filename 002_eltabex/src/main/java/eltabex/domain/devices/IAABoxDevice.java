package eltabex.domain.devices;

import melvotra.units.UnitAABox;

/**
 * A device that measures over an axis-aligned box.
 */
public interface IAABoxDevice extends IDevice {
	public UnitAABox getBox();
}
