package eltabex.legacy_2006_2.melvotra.util;

/**
 * An undoable change of the 2006 model.
 */
public interface Task extends melvotra.util.Task {
}
