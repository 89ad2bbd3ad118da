package eltabex.domain.signals;

/**
 * An out pin that gives an integer value.
 */
public interface IIntegerOutPin extends IOutPin {
}
