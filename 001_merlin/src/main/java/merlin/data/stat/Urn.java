package merlin.data.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * A set of values that draws return at random, each equally likely.
 */
public class Urn<T> implements Serializable
{
	static final long serialVersionUID = 1;

	private final List<T> d_values;

	public Urn(Collection<T> values)
	{
		d_values = new ArrayList<T>(values);
	}

	public T getValue(Random r)
	{
		return d_values.get(r.nextInt(d_values.size()));
	}

	public List<T> getValues()
	{
		return d_values;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Urn && d_values.equals(((Urn<?>) o).d_values);
	}

	@Override
	public int hashCode()
	{
		return d_values.hashCode();
	}

	@Override
	public String toString()
	{
		return d_values.toString();
	}
}
