package eltabex.domain;

import melvotra.util.Task;

/**
 * A model object known by its name.
 */
public interface INamed extends IPyroObject {
	public String getName();

	/**
	 * @return the undoable task that gives this object the name <code>name</code>
	 */
	public Task taskSetName(String name);
}
