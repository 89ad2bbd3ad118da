/*
 * Works like the disabled-object filter, except that a Reaction reporting isActive is kept
 * whatever its enabled flag.
 */
package eltabex.io.fds;

import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;

public class FDSEnabledFilter extends EnabledFilter
{
	@Override
	public boolean shouldFilter(IPyroObject o)
	{
		if (o instanceof Reaction && ((Reaction) o).isActive())
			return false;
		return super.shouldFilter(o);
	}
}
