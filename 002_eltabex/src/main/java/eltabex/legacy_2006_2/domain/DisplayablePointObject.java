package eltabex.legacy_2006_2.domain;

import java.awt.Color;

import eltabex.legacy_2006_2.UnitPoint3D;

/** A device shown as a point in the model (thermocouple, sprinkler, detector). */
public interface DisplayablePointObject extends IPyroObject {
	public UnitPoint3D getLocation();
	public Color getColor();
	public int getPointSize();
}
