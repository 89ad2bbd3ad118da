package melvotra.util;

/**
 * A saved state of an IMemorable.
 */
public interface Memento {
}
