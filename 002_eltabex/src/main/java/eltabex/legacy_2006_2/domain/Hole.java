package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/** A hole cut through walls, along a line in plan. */
public class Hole extends AUnalignedFDSObject {
	static final long serialVersionUID = 1L;

	public Hole(UnitPoint2D start, UnitPoint2D end, UnitDouble bottom, UnitDouble top, UnitDouble thickness, String name) {
		super(start, end, bottom, top, thickness, name, null);
	}

	public String getTypeDescription() {
		return "Hole";
	}

	public String getFDSType() {
		return "HOLE";
	}

	public boolean isSolid() {
		return false;
	}
}
