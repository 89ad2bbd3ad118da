package eltabex.domain.evac;

/**
 * An ENTR record: where agents enter the evacuation meshes.
 */
public class Entr extends AEvacObject {
	static final long serialVersionUID = 1;

	public Entr(String name) {
		super(name);
		d_props.put("XB", zeroXB());
	}
}
