package eltabex.domain.signals;

import java.util.List;

import eltabex.domain.IPyroObject;

/**
 * A model object that gives control signals through its output pins.
 */
public interface ISignalSource extends IPyroObject {
	public List<? extends IOutPin> getOutputPins();
}
