package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.Vector;

/** The drawing and FDS options of an object or face. */
public interface IFDSProperties {
	public boolean isSelected();
	public boolean isVisible();
	public boolean isSawtoothed();
	public boolean isThickened();
	public boolean permitsHoles();
	public Material getMaterial();
	public Color getColor();
	public Vector getEventsSeparatedByType();
}
