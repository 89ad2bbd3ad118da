package eltabex.domain.devices;

import eltabex.domain.signals.ISignalSource;

/**
 * A device that gives signals (its measurements or its alarm).
 */
public interface ISourceDevice extends IDevice, ISignalSource {
}
