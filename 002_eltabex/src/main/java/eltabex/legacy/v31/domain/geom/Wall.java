/*
 * The older wall, turned into an Obstruction with the inherited wall geometry, the face surfaces,
 * solid options from its flags and the shared properties.
 */
package eltabex.legacy.v31.domain.geom;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;

public class Wall extends AUnalignedFDSObject {
	static final long serialVersionUID = 1L;

	private boolean d_thicken = false;
	private boolean d_permitHole = true;
	private boolean d_sawtooth = true;

	public eltabex.domain.geom.FDSObject convert() {
		Surface[] surfs = convertSurfs();
		Obstruction obst = new Obstruction(d_name, convertGeom(), surfs);
		// The defaults permit holes and keep sawtooth, which gives OPTION_PERMIT_HOLE alone.
		convertProps(obst, convertOptions(d_permitHole, d_thicken, d_sawtooth));
		return obst;
	}
}
