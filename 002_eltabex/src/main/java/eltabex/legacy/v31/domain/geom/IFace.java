package eltabex.legacy.v31.domain.geom;

import eltabex.domain.boundcond.surf.Surface;

public interface IFace {
	public Surface getSurface();
}
