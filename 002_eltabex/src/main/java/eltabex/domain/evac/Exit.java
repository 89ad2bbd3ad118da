package eltabex.domain.evac;

/**
 * An EXIT record: where agents leave the evacuation meshes.
 */
public class Exit extends AEvacObject {
	static final long serialVersionUID = 1;

	public Exit(String name) {
		super(name);
		d_props.put("XB", zeroXB());
		d_props.put("IOR", 0);
	}
}
