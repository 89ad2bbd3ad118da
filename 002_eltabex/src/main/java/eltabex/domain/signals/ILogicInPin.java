package eltabex.domain.signals;

/**
 * An in pin that takes logic out pins.
 */
public interface ILogicInPin extends IInPin {
}
