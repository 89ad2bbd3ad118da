package merlin.data;

import java.io.Serializable;

public interface INameGenerator extends Serializable
{
	/** Returns the current name and moves on to the next. */
	public String nextName();

	/** Returns the name nextName will return, without moving on. */
	public String getCurrentName();

	public void reset();
}
