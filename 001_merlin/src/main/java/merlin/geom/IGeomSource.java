/*
 * Lets a geometry source report whether it is currently visible.
 */
package merlin.geom;

public interface IGeomSource
{
	public boolean isVisible();
}
