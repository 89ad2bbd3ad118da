package merlin.data;

import java.io.Serializable;

/**
 * Interface for stuff that has an occupancy count
 */
public interface IOccCount extends Serializable
{
}
