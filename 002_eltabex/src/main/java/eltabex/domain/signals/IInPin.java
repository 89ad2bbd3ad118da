package eltabex.domain.signals;

import java.util.Set;

import eltabex.domain.dependencies.IDirectDependent;

/**
 * An input pin of a signal sink; it depends on the sources of the out pins connected to it.
 */
public interface IInPin extends IDirectDependent {
	public ISignalSink getAttachedSink();

	public void setSink(ISignalSink sink);

	public Set<? extends IOutPin> getConnections();

	public Set<ISignalSource> getConnectedSources();

	/**
	 * @return whether <code>pin</code> is of a kind this pin accepts
	 */
	public boolean isCompatible(IOutPin pin);

	/**
	 * @return whether <code>pin</code> can be connected now
	 */
	public boolean canConnect(IOutPin pin);

	public void connect(IOutPin pin);

	public boolean disconnect(IOutPin pin);

	public boolean disconnectAll();

	public Object clone();

	/**
	 * @return a copy of this pin attached to <code>newSink</code>
	 */
	public Object clone(ISignalSink newSink);
}
