package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import melvotra.geometry.AABox;

/**
 * Interface for any connectable egress objects. Objects can have a set of topological connections to other objects, and this
 * interface provides methods for enumerating connections, adding and removing connections, the supported types for those
 * connections, and whether there are open spots for further connections.
 */
public interface IEgressObj extends IMerlinObj
{
    /**
     * This states that an object is not in an invalid state.
     */
    public boolean isValid();

    /**
     * These are the supported connections types for this topological object.
     */
    public Class<? extends IEgressObj>[] getTopoTypes();

    /**
     * Get the connected objects.
     */
    public Collection<? extends IEgressObj> getConnections();

    /**
     * Reports whether a further connection of the given type can still be added.
     */
    public boolean hasOpenSpots(Class<? extends IEgressObj> cls);

    /**
     * Remove an object from the connections
     */
    public void disconnectFrom(IEgressObj connector);

    /**
     * Add to the connections.
     */
    public void connectTo(IEgressObj connector);

    public AABox getTopoSearchBox();

    // serialization of the topological connections
    public void writeTopology(ObjectOutputStream os) throws IOException;

    /**
     * Must consume exactly what writeTopology wrote. Floor reads the records of all its egress
     * objects back to back from the same stream.
     */
    public void readTopology(ObjectInputStream is) throws IOException, ClassNotFoundException;

}
