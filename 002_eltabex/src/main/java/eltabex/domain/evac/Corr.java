package eltabex.domain.evac;

/**
 * A CORR record: a corridor or stair node between evacuation meshes.
 */
public class Corr extends AEvacObject {
	static final long serialVersionUID = 1;

	public Corr(String name) {
		super(name);
	}
}
