package eltabex.legacy.v31.geom;

/**
 * A four-sided polygon as stored before version 31.
 */
public class Quad extends Polygon {
	private static final long serialVersionUID = 1L;
}
