package eltabex.domain.signals;

import eltabex.domain.INamed;

/**
 * An output pin of a signal source; in pins connect to it.
 */
public interface IOutPin extends INamed {
	public ISignalSource getAttachedSource();

	public void setSource(ISignalSource source);

	public Object clone();

	/**
	 * @return a copy of this pin attached to <code>newSource</code>
	 */
	public Object clone(ISignalSource newSource);
}
