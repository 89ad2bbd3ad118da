package merlin.gui;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * A sorted set ordered by the elements' toString.
 */
public class ToStringSortedSet<T> extends TreeSet<T>
{
	public ToStringSortedSet(Collection<? extends T> items)
	{
		super(new Comparator<T>()
		{
			public int compare(T o1, T o2)
			{
				return o1.toString().compareTo(o2.toString());
			}
		});
		addAll(items);
	}
}
