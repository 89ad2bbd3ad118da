package eltabex.legacy_2006_2.domain;

import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;

/** Helper class which finds EltaBex objects across several mods. */
public class PyroResourceFinder
{
	/** Find and return a EltaBex object in the set of MVC mediators by
	    the type and key.
	    @param objectType type of object to search for
	    @param searchKey search key
	    @param domains set of {@link PyroMod} instances to use to find
	                   the object.
	    @return instance <V> or <code>null</code> if no object is found.  If
	            more then one object is found, the first one found is returned. */
	public static <K, V extends IPyroObject>
	      V find(Class objectType, K searchKey, Set<PyroMod> domains)
	{
		// Mods are searched in the set's iteration order, so which match counts as first depends
		// on that order. Every mod must supply a manager for objectType.
		for (PyroMod mediator : domains)
		{
			IPyroManager<K, V> manager =
				mediator.getEltaBexManager(objectType);
			V object = manager.get(searchKey);
			if (object != null)
				return object;

		}
		
		return null;
	}
}
