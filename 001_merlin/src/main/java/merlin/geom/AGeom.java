/*
 * Base search geometry holding the source given at construction, returned by getSource.
 */
package merlin.geom;

public abstract class AGeom implements SearchGeom
{
	private IGeomSource d_source;
	
	public AGeom(IGeomSource source)
	{
		d_source = source;
	}
	
	@Override
	public IGeomSource getSource() { return d_source; }

}
