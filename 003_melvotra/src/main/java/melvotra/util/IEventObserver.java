package melvotra.util;

/**
 * Told by an Events instance when its channels hold changes.
 */
public interface IEventObserver {
	void update(Events e);
}
