package eltabex.domain.devices;

/**
 * Base class of the devices that give signals.
 */
public abstract class ASourceDevice extends ADevice implements ISourceDevice {
	static final long serialVersionUID = 1L;

	public ASourceDevice(String name) {
		super(name);
	}
}
