package eltabex.domain.evac;

/**
 * An EVAC record: agents placed initially in a region.
 */
public class Evac extends AEvacObject {
	static final long serialVersionUID = 1;

	public Evac(String name) {
		super(name);
		d_props.put("XB", zeroXB());
		d_props.put("NUMBER_INITIAL_PERSONS", 0);
	}
}
