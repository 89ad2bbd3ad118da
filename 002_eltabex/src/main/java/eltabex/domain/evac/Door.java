package eltabex.domain.evac;

/**
 * A DOOR record: a passage from one evacuation node to another.
 */
public class Door extends AEvacObject {
	static final long serialVersionUID = 1;

	public Door(String name) {
		super(name);
		d_props.put("XB", zeroXB());
		d_props.put("IOR", 0);
		d_props.put("EXIT_SIGN", true);
		d_props.put("KEEP_XY", false);
	}
}
