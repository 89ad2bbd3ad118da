package eltabex.mv;

/**
 * Display filter keys for the parts of a mesh that can be hidden.
 */
public class GridVis {
	/** The mesh boundary surfaces. */
	public static class Boundary {}

	/** The cell division lines. */
	public static class Divisions {}

	/** The outline of the mesh box. */
	public static class Outline {}
}
