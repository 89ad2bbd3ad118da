package eltabex.domain;

import eltabex.geom.PrimProps;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;

/**
 * This is the interface to make a normal object into a geom source (something
 * with geometry). please note: the isVisible is not the flag for skipping the
 * invisible provided by fds, but a "you don't want to see it" flag.
 */
public interface IGeomSrc extends IPyroObject {
	public DisplayGeom getDisplayGeom(DisplayProps props);

	public IGeom getGeom();

	/**
	 * @return false if this should not be rendered (in the 3D Viewer window)
	 */
	public boolean isVisible();

	public void setGeom(IGeom geom);

	/**
	 * @param visible
	 *            set <code>false</code> if you don't want to see this object
	 */
	public void setVisible(boolean visible);

	/**
	 * Whether holes are cut into the displayed geometry.
	 */
	static class DisplayProps {
		public final boolean cutHoles;

		public DisplayProps(boolean cutHoles) {
			this.cutHoles = cutHoles;
		}
	}

	static class DisplayGeom {
		/**
		 * Shared instance with no geometry and an empty props array.
		 */
		final public static DisplayGeom EMPTY = new DisplayGeom(
				EmptyGeom.INSTANCE, new PrimProps[0]);

		final public PrimProps[] props;
		final public IGeom geom;

		/**
		 * Wraps a single PrimProps in a one-element array.
		 */
		public DisplayGeom(IGeom geom, PrimProps props) {
			this(geom, new PrimProps[] { props });
		}

		public DisplayGeom(IGeom geom, PrimProps[] props) {
			this.props = props;
			this.geom = geom;
		}
	}
}
