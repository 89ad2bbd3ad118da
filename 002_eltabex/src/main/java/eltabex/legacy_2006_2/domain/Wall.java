package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/** A wall: a solid box along a line in plan. */
public class Wall extends AUnalignedFDSObject {
	static final long serialVersionUID = 1L;

	private boolean d_thicken = false;
	private boolean d_permitHole = true;
	private boolean d_sawtooth = true;

	public Wall(UnitPoint2D start, UnitPoint2D end, UnitDouble bottom, UnitDouble top, UnitDouble thickness, String name,
			Material mat) {
		super(start, end, bottom, top, thickness, name, mat);
	}

	public boolean isThickened() { return d_thicken; }
	public boolean permitsHole() { return d_permitHole; }
	public boolean isSawtoothed() { return d_sawtooth; }

	public String getTypeDescription() {
		return "Wall";
	}

	public boolean isSolid() {
		return true;
	}
}
