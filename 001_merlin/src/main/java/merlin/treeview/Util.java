package merlin.treeview;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

/**
 * Helpers of the tree view.
 */
public class Util
{
	/** The tree entry point of a model object, or null when it has none. */
	public static TVEntryPoint getEP(Object obj)
	{
		if (!(obj instanceof IMerlinObj))
			return null;
		EntryPoint<?> ep = EntryPointFactory.get((IMerlinObj) obj);
		return ep != null ? ep.tvEntryPoint : null;
	}

	/** True when an ancestor of obj is selected. */
	public static boolean objectsParentIsSelected(MerlinData data, Object obj)
	{
		for (Object p = data.hierarchy.getParent(obj); p != null; p = data.hierarchy.getParent(p))
		{
			if (data.selection.isSelected(p))
				return true;
		}
		return false;
	}
}
