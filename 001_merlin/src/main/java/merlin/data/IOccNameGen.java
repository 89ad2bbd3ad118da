package merlin.data;

import java.io.Serializable;

/**
 * Interface for stuff that has an occupant name generator
 */
public interface IOccNameGen extends Serializable
{
	/**
	 * return the next occupant name
	 */
	public String nextName(boolean addToQueue);
	
	/**
	 * Restarts the sequence that nextName draws from.
	 */
	public void reset();
}
