package melvotra.util;

/**
 * An object whose state can be saved and put back.
 */
public interface IMemorable {
	Memento memento();
	void restore(Memento memento);
}
