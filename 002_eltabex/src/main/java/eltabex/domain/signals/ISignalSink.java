package eltabex.domain.signals;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.IDependent;

/**
 * A model object that takes a control signal through its input pin; it depends on what is
 * connected to it.
 */
public interface ISignalSink extends IPyroObject, IDependent {
	public IInPin getInputPin();
}
