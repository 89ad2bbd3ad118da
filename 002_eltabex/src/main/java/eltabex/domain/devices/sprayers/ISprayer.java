package eltabex.domain.devices.sprayers;

import eltabex.domain.devices.IDevice;

/**
 * A device that sprays particles (sprinkler, nozzle).
 */
public interface ISprayer extends IDevice {
}
