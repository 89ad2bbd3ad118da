package melvotra.util;

/**
 * An object known by an integer key, e.g. to the native renderer.
 */
public interface Keyable {
	Integer getKey();
}
