package merlin.util;

import java.util.Comparator;

import merlin.data.OccProfile;

/**
 * Orders profiles by name.
 */
public class OccProfileNameComparator implements Comparator<OccProfile>
{
	public int compare(OccProfile p1, OccProfile p2)
	{
		return p1.getName().compareTo(p2.getName());
	}
}
