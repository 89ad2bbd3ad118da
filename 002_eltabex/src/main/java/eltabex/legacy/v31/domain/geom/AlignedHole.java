/*
 * The older axis-aligned hole, turned into a domain Hole with the same box geometry. It takes no
 * surfaces, and its solid options are 0.
 */
package eltabex.legacy.v31.domain.geom;

import java.awt.Color;

public final class AlignedHole extends AAlignedFDSObject {
	static final long serialVersionUID = 1L;

	private static final double ALPHA = 0.4;
	
	/**
	 * Semi-transparent gray: the alpha is 0.4 × 255, which truncates to 102.
	 */
	public static final Color DEF_COLOR = new Color(
			Color.GRAY.getRed(),
			Color.GRAY.getGreen(),
			Color.GRAY.getBlue(),
			(int) (ALPHA * 255));

	public eltabex.domain.geom.Hole convert() {
		eltabex.domain.geom.Hole obst = new eltabex.domain.geom.Hole(d_name, convertGeom());
		convertProps(obst, 0);
		return obst;
	}
}
