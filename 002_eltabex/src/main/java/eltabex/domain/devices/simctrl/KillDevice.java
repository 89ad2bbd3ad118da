/*
 * A simulation-control device with no state of its own; equality needs a KillDevice, or a
 * subclass, plus everything the base class compares.
 */
package eltabex.domain.devices.simctrl;

public class KillDevice extends ASimCtrlDevice
{
	static final long serialVersionUID = 1L;

    public KillDevice(String name)
    {
        super( name);
    }

    @Override
    public boolean equals( Object obj)
    {
        if ( obj instanceof KillDevice && super.equals( obj)) {
            return true;
        } else {
            return false;
        }
    }
}
