package merlin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeSet;

import merlin.Intl;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.units.UnitDouble;

/**
 * Contains a collection of {@link Floor}s, where only a single floor is
 * active at a time.
 */
public class FloorComposite extends Composite<Floor>
{
static final long serialVersionUID = 1L;

	public static final Object ACTIVE_FLOOR_CHANGED = "FloorComposite.ACTIVE_FLOOR_CHANGED";

	private Floor d_activeFloor; // the currently active floor

	/**
	 * Keep clipping regions for each floor.
	 */
	private transient Map<Floor, ConvexHull> d_clippingRegions;

	public FloorComposite()
	{
		// The default floor is added here, so a new composite always has a floor and getActive is
		// non-null.
		super(Intl.__("Floors"));

		// ensure this is non-empty
		addDefFloor();
	}

	@Override
	public void restoreFrom(Object from)
	{
		pauseUpdates();
		super.restoreFrom(from);
		FloorComposite other = (FloorComposite) from;
		setActive(other.d_activeFloor);
		resumeUpdates();
	}

	private void addDefFloor()
	{
		// The default floor is at 0 m and unnamed, so its label comes from its z.
		Floor f = new Floor(new UnitDouble(0,SI.METER));
		pauseUpdates();
		add(f);
		// The new floor becomes active only when it is the sole member.
		if (getMembers().size() == 1)
			setActive(f);
		resumeUpdates();
	}

	@Override
	public void add(ICompElement obj)
	{
		pauseUpdates();
		// A new floor changes its neighbours' default ranges, so the whole cache is dropped.
		super.add(obj);
		invalidateClippingRegions();
		resumeUpdates();
	}

	@Override
	public boolean remove(ICompElement obj)
	{
		pauseUpdates();
		boolean removed = super.remove(obj);
		if (removed) {
			// never allow this to have 0 entries
			if (getMembers().isEmpty())
				addDefFloor();
			else if (d_activeFloor == obj)
				setActive((Floor) getMembers().iterator().next());
			invalidateClippingRegions();
		}
		resumeUpdates();
		return removed;
	}

	public Floor getActive()
	{
		return d_activeFloor;
	}

	public void setActive(Floor floor)
	{
		if (floor == d_activeFloor)
			return;
		pauseUpdates();
		if (d_activeFloor != null)
			d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
		d_activeFloor = floor;
		if (d_activeFloor != null)
			d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
		changedEvt(ACTIVE_FLOOR_CHANGED);
		resumeUpdates();
	}

	public void sortByLoc()
	{
		// sort by ascending loc
		TreeSet<Floor> tempset = new TreeSet<Floor>(new Comparator<Floor>() {
			@Override
			public int compare(Floor a, Floor b)
			{
				int res = a.getWorkingZ().compareTo(b.getWorkingZ());
				// never report equality so floors at the same z are all kept
				return res == 0 ? -1 : res;
			}
		});

		tempset.addAll(getMembers(Floor.class)); // add floors sorted by their Z
		pauseUpdates();
		// The same floor objects are re-added, so d_activeFloor still refers to a member.
		super.clear();
		addAll(tempset);
		resumeUpdates();
	}

	/**
	 * Looks in the existing floors for one that has the requested loc, returns it if found,
	 * or null otherwise.
	 */
	public Floor getFloor(UnitDouble loc)
	{
		// First match wins if several floors lie within 1e-6 of loc.
		for (Floor floor : getMembers(Floor.class))
			if (floor.getWorkingZ().epsilonEquals(loc, 1e-6))
				return floor;
		return null;
	}

	public void restoreFrom(Composite obj)
	{
		// Any other composite type is ignored without change.
		if (!(obj instanceof FloorComposite))
			return;
		pauseUpdates();
		super.clear();
		addAll(obj.getMembers());
		setActive(((FloorComposite) obj).d_activeFloor);
		resumeUpdates();
	}

	public void reset()
	{
		pauseUpdates();
		// Afterwards exactly one floor at 0 m exists and is active.
		clear();
		addDefFloor();
		resumeUpdates();
	}

	/**
	 * Recompute the clipping regions for all floors.
	 */
	private void generateClippingRegions()
	{
		// Cached until invalidateClippingRegions sets it to null. Anything that changes floor
		// membership, z or filters must call that.
		if (d_clippingRegions != null)
			return;

		d_clippingRegions = new IdentityHashMap<Floor, ConvexHull>();

		Collection<Floor> floors = getMembers(Floor.class);
		final Unit lengthUnit = Geometry.LENGTH_UNIT; // unit for all plane operations

		// make sure that all floors have valid z filters
		UnitDouble[] zs = null; // sorted floor zs
		for (Floor floor : floors)
		{
			UnitDouble[] minmax = floor.getZFilter();
			// The sorted z list is built once, from every floor, only if some floor lacks a bound.
			if (minmax[0] == null || minmax[1] == null)
			{
				// then we have to compute the sorted list of zs
				Collection<Floor> ofloors = getMembers(Floor.class);
				zs = new UnitDouble[ofloors.size()];
				int i = 0;
				for (Floor floor2 : ofloors)
					zs[i++] = floor2.getWorkingZ();
				Arrays.sort(zs);
				break;
			}
		}

		// create clipping regions; if user didn't specify a range then clip to the range between neighboring floors
		final double overlap = 1E-4; // small tolerance added to the clipping planes
		for (Floor floor : floors)
		{
			UnitDouble[] minmax = floor.getZFilter();
			UnitDouble zmin = minmax[0];
			UnitDouble zmax = minmax[1];

			if (zmin == null || zmax == null)
			{
				// see if this floor has a 'logical' default range
				assert (zs != null);
				// With several floors at the same z, any one of their indices may be returned.
				int i = Arrays.binarySearch(zs, floor.getWorkingZ());
				assert (i >= 0 && i < zs.length);
				// Floors at 0, 3 and 6 give these defaults: bottom z ≤ 3, middle 3 ≤ z ≤ 6, top z
				// ≥ 6. The lowest floor gets no lower plane and the highest no upper plane.
				if (zmin == null && i > 0)
					zmin = zs[i];
				if (zmax == null && i < zs.length - 1)
					zmax = zs[i + 1];
			}

			// create half-spaces using z min and max
			ArrayList<Plane3d> planes = new ArrayList<Plane3d>(2);
			if (zmin != null)
				planes.add(new Plane3d(0, 0, -1, zmin.getValue(lengthUnit) - overlap));
			if (zmax != null)
				planes.add(new Plane3d(0, 0, 1, -zmax.getValue(lengthUnit) + overlap));
			// With neither bound, for example a lone floor with no filter, the hull gets no
			// planes.
			d_clippingRegions.put(floor, new ConvexHull(planes));
		}
	}

	/**
	 * Retrieve the array of corresponding clipping regions for a list of floors.
	 *
	 * @param floors The floors for which to get clipping regions
	 * @return A parallel array of clipping region hulls, where the clip planes are specified in
	 * {@link Geometry#LENGTH_UNIT}. Each clipping region represents half spaces
	 * on the corresponding floor elevation/range. 
	 */
	public ConvexHull[] getClippingRegions(Floor... floors)
	{
		generateClippingRegions();

		ConvexHull[] regions = new ConvexHull[floors.length];
		for (int i = 0; i < floors.length; i++)
		{
			Floor floor = floors[i];
			ConvexHull hull = d_clippingRegions.get(floor);
			// Each floor must be a member. With assertions off, a non-member yields a null entry.
			assert (hull != null);
			regions[i] = hull;
		}
		return regions;
	}

	/**
	 * @see #getClippingRegions(Floor...)
	 */
	public ConvexHull getClippingRegion(Floor floor)
	{
		generateClippingRegions();
		ConvexHull hull = d_clippingRegions.get(floor);
		assert (hull != null);
		return hull;
	}

	/**
	 * Sets the clipping region data structures to null so they can be recomputed
	 * at a later point.
	 */
	protected void invalidateClippingRegions()
	{
		d_clippingRegions = null;
	}
}
