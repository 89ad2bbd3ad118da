/*
 * Cuts a set of rooms out of the other rooms whose stored geometry they reach, as one undoable
 * step. For each given room a spatial search collects nearby rooms. The results are inverted into
 * a map from each room to be cut to the rooms cutting it. Each target is then cut by all its
 * cutters. Its prior state is recorded for undo only if a cut changed it, and it is optionally
 * split into separate pieces.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.EgressRoom;
import merlin.data.IEgressComp;
import merlin.data.MerlinData;
import merlin.geom.GeomLocator;
import merlin.geom.IGeomSource;
import merlin.geom.SearchGeom;

import melvotra.geometry.AABox;
import melvotra.geometry.RTree;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;

public class SubtractAction
{
	/**
	 * The overloads without a flag default separate to true.
	 */
	public static void subtract(MerlinApp app, MerlinData data, EgressRoom... _rooms)
	{
		subtract(app, data, true, _rooms);
	}

	public static void subtract(MerlinApp app, MerlinData data, boolean separate, EgressRoom... _rooms)
	{
		subtract(app, data, separate, Arrays.asList(_rooms));
	}
	
	public static void subtract(MerlinApp app, MerlinData data, Collection<EgressRoom> _rooms)
	{
		subtract(app, data, true, _rooms);
	}

	public static void subtract(MerlinApp app, MerlinData data, boolean separate, Collection<EgressRoom> _rooms)
	{
		// Doubles as the exclusion set, so rooms passed in the same call never cut one another. A
		// passed Set is used as is, and anything else is copied into an identity set.
		final Set<EgressRoom> rooms = (_rooms instanceof Set ? (Set<EgressRoom>) _rooms : new IdentityHashSet<EgressRoom>(_rooms));
		Map<EgressRoom, List<EgressRoom>> intersectRooms = new LinkedIdentityHashMap<EgressRoom, List<EgressRoom>>();
		for (EgressRoom room : _rooms)
		{
			for (EgressRoom intersectee : findNearComponents(data, room, rooms))
			{
				// Example: moving A and B over C gives the entry C -> [A, B], so C is cut twice
				// but recorded for undo once.
				List<EgressRoom> subtractors = intersectRooms.get(intersectee);
				if (subtractors == null)
				{
					subtractors = new ArrayList<EgressRoom>();
					intersectRooms.put(intersectee, subtractors);
				}
				subtractors.add(room);
			}
		}
		
		if (!intersectRooms.isEmpty())
		{
			data.pauseUpdates();
			Undo.begin(Intl.__("Subtract"));
			boolean done = false;
			try
			{
				for (Map.Entry<EgressRoom, List<EgressRoom>> entry : intersectRooms.entrySet())
				{
					EgressRoom dest = entry.getKey();
					// Captured before any cut so the undo entry holds dest's uncut state.
					Object restoreObj = dest.getRestoreObj();
					boolean wasXformed = false;
					for (EgressRoom room : entry.getValue())
					{
						boolean modded = dest.sub(room); 
						wasXformed |= modded;
					}
					if (wasXformed)
					{
						Undo.insertUndoEntry_restore(data, dest, restoreObj, false);
						if (separate)
							SeparateGeom.separate(data, Arrays.asList(dest));
					}
				}
				done = true;
			}
			finally
			{
				// A failed cut ends the undo step too, rolling back what it recorded.
				Undo.end(data, done);
				data.resumeUpdates();
			}
		}
	}

	private static Set<EgressRoom> findNearComponents(MerlinData data, final IEgressComp comp, final Set<EgressRoom> exclusions)
	{
		final AABox compBB = comp.getBoundingBox();
		final Set<EgressRoom> nearComps = new IdentityHashSet<EgressRoom>();
		GeomLocator.GeomFinder finder = new GeomLocator.GeomFinder(new RTree.IRTreeTest()
		{
			public int testContainment(AABox testBox)
			{
				// The tree test compares each box against the query room's bounding box with a
				// 1e-06 tolerance.
				return compBB.contains(testBox, 1e-06);
			}
		}, new GeomLocator.GeomSearchResult()
		{
			@Override
			public boolean boundsWereHit(SearchGeom searchResult)
			{
				IGeomSource source = searchResult.getSource();
				// Skips the query room itself and the rooms being subtracted, and the identity set
				// drops duplicate hits on the same room.
				if (source instanceof EgressRoom && source != comp && !exclusions.contains(source))
					nearComps.add((EgressRoom) source);
				
				return true;
			}
			
			@Override
			public boolean wasGeomFound()
			{
				return !nearComps.isEmpty();
			}
		});

		data.geomLocation.getLocator().find(finder, true);
		
		return nearComps;
	}
}
