package eltabex.legacy.v31.domain.geom;

import java.io.Serializable;

import eltabex.domain.boundcond.surf.Surface;

/**
 * A face of a geometric object as stored before version 31, holding the surface of the face.
 */
public abstract class AbstractFace implements IFace, Serializable {
	static final long serialVersionUID = 1L;

	protected Surface d_surface;

	public Surface getSurface() {
		return d_surface;
	}
}
