/*
 * The older wall-shaped hole, turned into a domain Hole that reuses the inherited wall geometry
 * and takes no surfaces or solid options.
 */
package eltabex.legacy.v31.domain.geom;

import java.io.Serializable;

public class Hole extends AUnalignedFDSObject {
	
	static final long serialVersionUID = 1L;

	public eltabex.domain.geom.Hole convert() {
		eltabex.domain.geom.Hole obst = new eltabex.domain.geom.Hole(d_name, convertGeom());
		convertProps(obst, 0);
		return obst;
	}

	public static class BlockFace extends AUnalignedFDSObject.BlockFace
			implements Serializable {
		static final long serialVersionUID = 1L;
	}
}
