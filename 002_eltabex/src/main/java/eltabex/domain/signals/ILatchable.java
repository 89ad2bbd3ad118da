package eltabex.domain.signals;

/**
 * A signal source that decides whether its logic out pins latch.
 */
public interface ILatchable extends ISignalSource {
	public boolean latches(ILogicOutPin pin);
}
