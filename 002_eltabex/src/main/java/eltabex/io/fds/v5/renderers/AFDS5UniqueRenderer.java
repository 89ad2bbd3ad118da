package eltabex.io.fds.v5.renderers;

/** A base class that supplies access to an FDSNameMap, so that objects can generate (export-safe) unique names for
 *  the exported files. 
 */

public abstract class AFDS5UniqueRenderer extends AFDS5Renderer {
	/**
	 * Subclasses draw generated IDs from this map through getNameMap().
	 */
	private final FDSNameMap		d_nameMap;
	
	public AFDS5UniqueRenderer(FDSNameMap nameMap) {
		d_nameMap = nameMap;
	}
	
	protected FDSNameMap getNameMap() { return d_nameMap; }
}
