package merlin.util;

import java.util.Comparator;

import merlin.data.EgressDoor;

/**
 * Orders doors by name; null (no door) comes first.
 */
public class EgressDoorNameComparator implements Comparator<EgressDoor>
{
	public int compare(EgressDoor d1, EgressDoor d2)
	{
		if (d1 == null || d2 == null)
			return d1 == d2 ? 0 : d1 == null ? -1 : 1;
		return d1.getName().compareTo(d2.getName());
	}
}
