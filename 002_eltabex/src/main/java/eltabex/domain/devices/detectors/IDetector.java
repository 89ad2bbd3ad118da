package eltabex.domain.devices.detectors;

import eltabex.domain.devices.ISourceDevice;

/**
 * A device that gives an alarm signal when it trips.
 */
public interface IDetector extends ISourceDevice {
	/**
	 * @return the trip flags (see TripFlags)
	 */
	public int getTripFlags();

	public void setTripFlags(int tripFlags);
}
