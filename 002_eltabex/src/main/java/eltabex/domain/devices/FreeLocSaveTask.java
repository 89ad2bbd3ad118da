package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

import melvotra.util.Task;

/**
 * Saves the location of a device before it is moved: the first run takes the new location, undo
 * puts the saved one back and redo the new one.
 */
public class FreeLocSaveTask implements Task {
	private final IFreePointDevice d_device;
	private final FreePointLoc d_before;
	private FreePointLoc d_after;

	public FreeLocSaveTask(IFreePointDevice device) {
		d_device = device;
		d_before = device.getLocation();
	}

	public void run() {
		if (d_after == null)
			d_after = d_device.getLocation();
		else
			d_device.setLocation(d_after);
	}

	public void undo() {
		d_device.setLocation(d_before);
	}

	public boolean canUndo() {
		return true;
	}

	public int getEst() {
		return 0;
	}
}
