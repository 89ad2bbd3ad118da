package eltabex.domain.devices;

import eltabex.domain.signals.ISignalSink;

/**
 * A device driven by a control signal.
 */
public interface ISinkDevice extends IDevice, ISignalSink {
}
