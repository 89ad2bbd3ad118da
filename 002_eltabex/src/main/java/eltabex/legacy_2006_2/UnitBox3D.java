package eltabex.legacy_2006_2;

import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * An axis-aligned box given by its six bounds (the XB of an FDS 4 record).
 */
public class UnitBox3D {
	public UnitDouble minX, maxX, minY, maxY, minZ, maxZ;

	public UnitBox3D(UnitDouble minX, UnitDouble maxX, UnitDouble minY, UnitDouble maxY, UnitDouble minZ, UnitDouble maxZ) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		this.minZ = minZ;
		this.maxZ = maxZ;
	}
}
