package eltabex.domain.boundcond.surf;

import java.io.Serializable;

/**
 * What a surface does at the boundary (inert, burning, blowing, leaking, ...).
 */
public interface ISurfDesc extends Serializable {
	/**
	 * @return true when this description switches the mixture fraction combustion model on
	 */
	public boolean invokesMixFrac();
}
