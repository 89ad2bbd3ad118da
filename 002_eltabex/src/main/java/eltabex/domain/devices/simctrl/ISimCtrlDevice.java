package eltabex.domain.devices.simctrl;

import eltabex.domain.devices.ISinkDevice;

/**
 * A device that controls the simulation run itself (stop it, dump a restart file).
 */
public interface ISimCtrlDevice extends ISinkDevice {
}
