package eltabex.domain.devices;

import eltabex.domain.INamed;

/**
 * Shared properties of devices (PROP record): link, detector and spray models.
 */
public interface IDeviceModel extends INamed {
}
