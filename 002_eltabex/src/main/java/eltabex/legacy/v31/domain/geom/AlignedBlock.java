/*
 * The older axis-aligned solid block, turned into an Obstruction with a box geometry, the face
 * surfaces and solid options built from its three flags.
 */
package eltabex.legacy.v31.domain.geom;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;

public final class AlignedBlock extends AAlignedFDSObject {
	static final long serialVersionUID = 1L;

	private boolean d_thicken = false;
	private boolean d_permitHole = true;
	private boolean d_sawtooth = true;

	public Obstruction convert() {
		Surface[] surfs = convertSurfs();
		Obstruction obst = new Obstruction(d_name, convertGeom(), surfs);
		
		// With the defaults (holes permitted, no thickening, sawtooth on), the options come out as
		// OPTION_PERMIT_HOLE alone.
		convertProps(obst, convertOptions(d_permitHole, d_thicken, d_sawtooth));
		return obst;
	}
}
