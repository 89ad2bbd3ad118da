package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;

import merlin.Intl;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Sets;

/**
 * Encapsulates a collection of IEgress objects on the same plane. Each floor
 * has a 1-d elevation and a user determined 'working' group.
 * The working group is used when creating new egress objects on this floor.
 */
public class Floor extends GeomComposite<ICompElement> implements ICompElement, IRestorable
{
static final long serialVersionUID = 1L;

	/**
	 * Fired when the user assigns a new working nav group.
	 */
	public static final Object WORKING_GROUP_CHANGED = "Floor.WORKING_GROUP_CHANGED";

	/**
	 * Fired when the user assigns a new working z value.
	 */
	public static final Object WORKING_Z = "Floor.WORKING_Z";

	public static final Object ZMIN_FILTER = "Floor.ZMIN_FILTER";

	public static final Object ZMAX_FILTER = "Floor.ZMAX_FILTER";

	public static final Set<Object> PROP_TYPES = Sets
			.appendHS(GeomComposite.PROP_TYPES, new Object[]{WORKING_Z, ZMIN_FILTER,
					ZMAX_FILTER});

	private UnitDouble d_defWorkingZ;

	private UnitDouble d_zminFilter;

	private UnitDouble d_zmaxFilter;

	private GeomComposite<ICompElement> d_workingNavGroup;

	public Floor(UnitDouble defWorkingZ)
	{
		this(null, defWorkingZ);
	}

	public Floor(String name, UnitDouble defWorkingZ)
	{
		super(name);
		// The floor's own visibility flag is used instead of its members', so hiding a floor
		// leaves each member's visibility setting as it is.
		setVisibilityRecursive(false); // visibility applies to the floor itself, not recursively to its members
		d_defWorkingZ = defWorkingZ;
		d_workingNavGroup = this; // initially the floor is the working nav group 
	}
	
	/**
	 * Reads the topology of the contained egress objects for data files of version 9 and later.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Only a MerlinOIS carries a file version. From any other stream only the default fields
		// are read and no topology records are consumed.
		if (in instanceof MerlinOIS) {
			int ver = ((MerlinOIS)in).getVersion();
			// Topology records follow the default fields, one per egress object. Files older than
			// version 9 carry none, so nothing is read for them.
			if (ver >= MerlinIO.VER_0009 && ver < MerlinIO.VER_0012) {
				// before version 12 the topology was read for the members of the working nav group
				for (IEgressObj obj : d_workingNavGroup.getDeepMembers(IEgressObj.class))
					obj.readTopology(in);
			} else if (ver >= MerlinIO.VER_0012) {
				// from version 12 on the topology is read for all egress objects of the floor
				for (IEgressObj obj : getDeepMembers(IEgressObj.class))
					obj.readTopology(in);
			}
			if (ver <= MerlinIO.VER_0007) // older files didn't store the visibility mode of the floor
				setVisibilityRecursive(false);
		}
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Writes one topology record for every deep egress object after the default fields. The
		// version 12 branch of readObject reads them back in getDeepMembers order, so that order
		// must not change.
		out.defaultWriteObject();
		// Save the topology of all egress objects deeply
		for (IEgressObj obj : getDeepMembers(IEgressObj.class))
			obj.writeTopology(out);
	}

	/**
	 * Same object criteria
	 */
	@Override
	public boolean equals(Object o)
	{
		// Identity only, so two floors with the same z and name are still distinct. This matches
		// the IdentityHashMap that FloorComposite keys by floor.
		return o == this;
	}

	/**
	 * The name is either computed on the fly or is provided by the user
	 */
	@Override
	public String getName()
	{
		String name = super.getName();
		if (name == null) {
			// An unnamed floor is labelled by its working z. Without a domain the label uses
			// metres, otherwise the domain's length unit, so the same floor is relabelled when the
			// unit system changes.
			MerlinData merlinData = getDomain();
			Unit lengthUnit = merlinData != null ? merlinData.getUnitSystem().getLength() : SI.METER;
			name = String.format(Intl.__("Floor %s"), Global.format(d_defWorkingZ.convert(lengthUnit)));
		}
		return name;
	}

	/**
	 * @return The name set by the user through the properties panel, or null, if no name has been set.
	 */
	public String getBaseName()
	{
		return super.getName();
	}

	public void setWorkingGeomGroup(GeomComposite<ICompElement> navGroup)
	{
		// Reassigning the current group fires no events.
		if (d_workingNavGroup == navGroup)
			return;
		// Events are batched. The old group is told first, then the floor, then the new group. A
		// null group is accepted, and then only the floor is notified.
		pauseUpdates();
		if (d_workingNavGroup != null)
			d_workingNavGroup.changedEvt(WORKING_GROUP_CHANGED);
		d_workingNavGroup = navGroup;
		changedEvt(WORKING_GROUP_CHANGED);
		if (d_workingNavGroup != null)
			d_workingNavGroup.changedEvt(WORKING_GROUP_CHANGED);
		resumeUpdates();
	}

	public GeomComposite<ICompElement> getWorkingGeomGroup()
	{
		return d_workingNavGroup;
	}

	public UnitDouble getWorkingZ()
	{
		return d_defWorkingZ;
	}

	public void setWorkingZ(UnitDouble workingZ)
	{
		d_defWorkingZ = workingZ;
		// Default clip ranges depend on the neighbouring floors' z, so the cache for every floor
		// is dropped, not only this floor's.
		invalidateClippingRegion();
		changedEvt();
	}

	/**
	 * Gets the currently defined elevation filter (i.e. the elevations at which
	 * objects belonging to this floor will be clipped to). Values may be null if
	 * no filter is set (the defaults should be computed on the fly using the current
	 * list of floors).
	 *
	 * @return [zmin, zmax] (or null values if not set).
	 */
	public UnitDouble[] getZFilter()
	{
		// A new array each call. A null entry means the range between neighbouring floors is used.
		return new UnitDouble[]{d_zminFilter, d_zmaxFilter};
	}

	/**
	 * Sets the z filter that will be used to clip the source floor. Null values
	 * means that the default value should be used.
	 *
	 * @param zmin
	 * @param zmax
	 */
	public void setZFilter(UnitDouble zmin, UnitDouble zmax)
	{
		d_zminFilter = zmin;
		d_zmaxFilter = zmax;
		invalidateClippingRegion();
		changedEvt();
	}
	
	/**
	 * Invalidate the clipping regions of floors.
	 */
	private void invalidateClippingRegion()
	{
		// A floor not yet in a domain has no cached regions to drop.
		if (getDomain() != null)
			getDomain().floors.invalidateClippingRegions();
	}

	@Override
	public void restoreFrom(Object from)
	{
		// Each setter below fires its own event and drops the clipping cache. Pausing merges them
		// into one update.
		pauseUpdates();
		super.restoreFrom(from);
		Floor other = (Floor) from;
		setWorkingGeomGroup(other.getWorkingGeomGroup());
		setWorkingZ(other.d_defWorkingZ);
		setZFilter(other.d_zminFilter, other.d_zmaxFilter);
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj()
	{
		// The snapshot is a clone, so later edits to this floor do not alter what restoreFrom
		// brings back.
		return clone();
	}

	/**
	 * In addition to normal Composite properties, a floor supports the following props:
	 * WORKING_Z, ZMIN_FILTER, ZMAX_FILTER
	 */
	@Override
	protected Set<Object> getCompositePropTypes()
	{
		return PROP_TYPES;
	}
	
	@Override
	public Object getProperty(Object type)
	{
		// Keys are compared by reference, so callers must pass these constants, not equal strings.
		if (type == WORKING_Z)
			return getWorkingZ();
		else if (type == ZMIN_FILTER)
			return d_zminFilter;
		else if (type == ZMAX_FILTER)
			return d_zmaxFilter;
		return super.getProperty(type);
	}

	@Override
	public <T> void setProperty(Object type, T value)
	{
		// Setting one bound keeps the other as it is. A null value reverts that bound to the
		// neighbour default.
		if (type == WORKING_Z)
			setWorkingZ((UnitDouble) value);
		else if (type == ZMIN_FILTER)
			setZFilter((UnitDouble)value,d_zmaxFilter);
		else if (type == ZMAX_FILTER)
			setZFilter(d_zminFilter,(UnitDouble)value);
		else
			super.setProperty(type, value);
	}
}
