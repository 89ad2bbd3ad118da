package melvotra.util;

/**
 * Marks objects that must be cloned, not shared, when the object holding them is copied.
 */
public interface ICloneRequired extends Cloneable {
}
