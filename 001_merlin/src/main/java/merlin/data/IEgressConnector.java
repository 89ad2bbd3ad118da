package merlin.data;

import java.util.Collection;

import melvotra.geometry.IParametric3D;
import melvotra.units.UnitDouble;

/**
 * A connector links occupiables. isValid holds only when both ends are connected, and
 * getConnectedComps returns those ends.
 */
public interface IEgressConnector extends IEgressComp
{
    /**
     * Same as IEgressComp, but only returns true if both ends are connected.
     */
    @Override
    public boolean isValid();

    /**
     * Convenience to get this egress connector's connected occupiables.
     */
    public IEgressOccupiable[] getConnectedComps();

    /**
     * Convenience method to test if the connector is marked as an exit
     */
    public boolean isExit();

    /**
     * convenience to get the width; returns null if not specified (as UnitDouble)
     */
    public UnitDouble getUDWidth();

    /**
     * Returns an engineered geometry element that connects the given (connected) comp with the other comp of this connector.
     * The Z location is arbitrary. Only the shared area, e.g. a door, must be contained in the area.<br>
     * This is currently only required if the connected comps do not have a narrow, shared space.
     */
    public EgressRoom getExtraGeom(IEgressOccupiable originComp);

	/**
	 * Returns an edge or several edges of the connection which are shared with the connected component.
	 *
	 * @return A collection of line segments
	 */
	public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable originComp);
}
