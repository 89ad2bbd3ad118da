package eltabex.domain.evac;

/**
 * An EVHO record: a region left free of the agents of an EVAC record.
 */
public class Evho extends AEvacObject {
	static final long serialVersionUID = 1;

	public Evho(String name) {
		super(name);
		d_props.put("XB", zeroXB());
	}
}
