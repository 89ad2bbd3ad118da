package merlin.geom;

public interface ISnappable
{
	/**
	 * Collects search geometry suitable for snapping, given the parms that
	 * follow. This method, unlike {@link #getSearchGeom(SearchGeomCollector, long)},
	 * will search for geometry of the associated source and its children.
	 * 
	 * @param parms Hints used to limit the amount of search geometry gathered.
	 */
	public void getSearchGeom(IGeomSource source, SearchGeomCollector sgc,
		long parms);
	
	/**
	 * This overload has the same contract without an explicit source; unlike the other, it does
	 * not search children.
	 */
	public void getSearchGeom(SearchGeomCollector sgc, long parms);
}
