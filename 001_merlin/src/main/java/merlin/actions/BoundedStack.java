package merlin.actions;

import java.util.LinkedList;

/**
 * A stack that holds at most a given number of entries; pushing onto a full stack drops the
 * oldest entry.
 */
public class BoundedStack<T>
{
	private final int d_bound;
	private final LinkedList<T> d_items = new LinkedList<T>();

	public BoundedStack(int bound)
	{
		d_bound = bound;
	}

	public void push(T item)
	{
		d_items.addFirst(item);
		while (d_items.size() > d_bound)
			d_items.removeLast();
	}

	public T pop()
	{
		return d_items.removeFirst();
	}

	public T peek()
	{
		return d_items.getFirst();
	}

	public int size()
	{
		return d_items.size();
	}

	public void clear()
	{
		d_items.clear();
	}
}
