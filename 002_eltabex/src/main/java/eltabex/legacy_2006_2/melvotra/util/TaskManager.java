package eltabex.legacy_2006_2.melvotra.util;

/** The undo/redo history of a model. */
public class TaskManager extends melvotra.util.TaskManager {
}
