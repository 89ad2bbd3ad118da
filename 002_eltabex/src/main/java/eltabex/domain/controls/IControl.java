package eltabex.domain.controls;

import eltabex.domain.INamed;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

/**
 * A control (CTRL record): takes signals through its input pin and gives its result through its
 * output pins.
 */
public interface IControl extends INamed, ISignalSink, ISignalSource {
	/**
	 * @return true when no valid input is connected, so the control does nothing
	 */
	public boolean isNoop();
}
