package eltabex.domain.evac;

/**
 * An EVSS record: an inclined surface (stairs, ramp) of an evacuation mesh.
 */
public class Evss extends AEvacObject {
	static final long serialVersionUID = 1;

	public Evss(String name) {
		super(name);
		d_props.put("XB", zeroXB());
	}
}
