package eltabex.domain.signals;

/**
 * An out pin that gives a true/false value.
 */
public interface ILogicOutPin extends IOutPin {
	/**
	 * @return whether the signal stays on once it has turned on
	 */
	public boolean latches();
}
