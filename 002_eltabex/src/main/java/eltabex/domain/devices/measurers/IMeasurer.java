package eltabex.domain.devices.measurers;

import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.measure.Measurement;
import eltabex.domain.signals.ILatchable;

/**
 * A device that measures quantities; each one has its output and alarm pins, and the device
 * decides whether the alarms latch.
 */
public interface IMeasurer extends ISourceDevice, ILatchable {
	public int getNumMeasurements();

	public Measurement getMeasurement(int num);

	public MeasureOutInfo getMsrInfo(int num);
}
