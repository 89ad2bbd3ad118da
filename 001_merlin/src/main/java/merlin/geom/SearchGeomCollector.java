package merlin.geom;

import java.util.ArrayList;
import java.util.Collection;

/** A class that sites on the boundary between merlin 3-space and the RTree
 * 2-space.  Each merlin entity visited by the search has the opportunity to
 * flush out the geometry that it would like to be treated as proximity targets.
 */
public class SearchGeomCollector {
	/** List of SearchGeom's associated with this entity. */
	private Collection<SearchGeom> d_searchGeom = new ArrayList<SearchGeom>();
	
	public Collection<SearchGeom> getGeom() {
		return d_searchGeom;
	}

	public void add(SearchGeom geom) {
		d_searchGeom.add(geom);
	}

	/** Clear the list of all contained geometry */
	public void clear() {
		d_searchGeom.clear();
	}

	/**
	 * This shares the other collector's list rather than copying it, so a later add or clear on
	 * either collector affects both.
	 */
	public void set(SearchGeomCollector collector) {
		d_searchGeom = collector.d_searchGeom;
	}
}
