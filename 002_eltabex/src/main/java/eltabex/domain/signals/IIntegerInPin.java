package eltabex.domain.signals;

/**
 * An in pin that takes an integer out pin.
 */
public interface IIntegerInPin extends IInPin {
}
