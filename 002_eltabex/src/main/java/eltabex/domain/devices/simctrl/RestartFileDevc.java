/*
 * A simulation-control device with no state of its own; equality needs a RestartFileDevc, or a
 * subclass, plus everything the base class compares.
 */
package eltabex.domain.devices.simctrl;

public class RestartFileDevc extends ASimCtrlDevice
{
	static final long serialVersionUID = 1L;

    public RestartFileDevc(String name)
    {
        super( name);
    }

    @Override
    public boolean equals( Object obj)
    {
        if ( obj instanceof RestartFileDevc && super.equals( obj)) {
            return true;
        } else {
            return false;
        }
    }
}
