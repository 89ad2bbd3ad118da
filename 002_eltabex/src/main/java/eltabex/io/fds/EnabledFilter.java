/*
 * Marks disabled pyro objects for filtering: shouldFilter returns true whenever isEnabled is
 * false.
 */
package eltabex.io.fds;

import eltabex.domain.IPyroObject;

import melvotra.util.IObjectFilter;

public class EnabledFilter implements IObjectFilter<IPyroObject>
{

	@Override
	public boolean shouldFilter(IPyroObject o)
	{		
		return !o.isEnabled();
	}

}
