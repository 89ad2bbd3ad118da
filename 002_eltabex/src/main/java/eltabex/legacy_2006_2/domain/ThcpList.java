package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.melvotra.util.EmptyTask;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 Domain manager for a list of ThcpRecord objects
 <p>
 */
public class ThcpList
	extends  APyroDomainManager<Integer,ThcpRecord> 
	implements Serializable
{
	/** serial ID */
	static final long serialVersionUID = 1L;

	//list of  objects
	private Vector<ThcpRecord> d_thcpList = new Vector<ThcpRecord>();


	// IDomainManager methods
	/**
	 Gets the objects as a collection
	 @return the properties collection
	 */
	public Collection<? extends ThcpRecord> toCollection()
	{
		return new PyroCollection<>(this);
	}


	/**
	 Gets an object using a key
	 @param index the key
	 @return the object
	 */
	public ThcpRecord get( Integer index )
	{
		// Keys are positions in the list, so removing a record shifts the keys of every later
		// record down by one. A key outside 0 to size()-1 throws ArrayIndexOutOfBoundsException,
		// and a null key throws NullPointerException when it is unboxed.
		return d_thcpList.elementAt( index );
	}


	/**
	 Gets the number of objects
	 @return the number of objects
	 */
	public int size()
	{
		return d_thcpList.size();
	}


	// local methods
	/**
	 Gets the objects as an array
	 @return the objects
	 */
	public ThcpRecord[] toArray()
	{
		return d_thcpList.toArray(new ThcpRecord[d_thcpList.size()]);
	}


	/**
	 Adds a thermocouple. Returns false if it is equivalent to an
	 existing thermocouple, or if its label is identical to the label
	 of an existing thermocouple.
	 @param newThcpRecord the thermocouple record to add
	 @return true if the thermocouple was added, else false
	 */
	protected boolean add( ThcpRecord newThcpRecord )
	{
		// A record is rejected if an existing one has the same location and quantity, or the same
		// label. Nothing is added and no event fires in that case.
		Iterator i=d_thcpList.iterator();

		// check for duplicates
		while( i.hasNext() )
		{
			// isDuplicate is called on the existing record, so a new record with a null location
			// or a null quantity never counts as a duplicate. It is then rejected only on a label
			// match.
			ThcpRecord rec = (ThcpRecord)i.next();
			if( rec.isDuplicate( newThcpRecord )
				|| rec.getLabel().equals( newThcpRecord.getLabel() ))
				return false;
		}

		// The base manager is updated before the list, and the event fires only after both, so
		// listeners always find the record in the list.
		super.add( newThcpRecord );
		d_thcpList.add( newThcpRecord );
		// fire an event
		fireDomainEvent( new PyroDomainEvent( this, newThcpRecord, ThcpRecord.class, PyroDomainEvent.OBJECT_ADDED ));
		return true;
	}


	/**
	 Adds a collection of  objects
	 @param objs the objects to be added
	 @return true if all objects were added, else false
	 */
	private boolean addAll( Collection<? extends ThcpRecord> objs )
	{
		pauseUpdates();
		// A rejected record only clears the result flag; the remaining records are still added.
		boolean result = true;
		for( ThcpRecord obj : objs )
			if( !add( obj ) ) result = false;
		resumeUpdates();
		return result;
	}


	/**
	 Removes an object from the list
	 @param obj the object to be removed
	 @return always true
	 */
	protected boolean remove( ThcpRecord obj )
	{
		// The event fires and true is returned even if the record was not in the list.
		super.remove( obj );
		d_thcpList.remove( obj );
		// fire a domain event to the listeners
		fireDomainEvent( new PyroDomainEvent( this, obj, ThcpRecord.class, PyroDomainEvent.OBJECT_REMOVED ));
		return true;
	}


	/**
	 Removes a collection of  objects
	 @param objs the objects to remove
	 @return true if all objects were removed, else false
	 */
	private boolean removeAll( Collection<? extends ThcpRecord> objs )
	{
		pauseUpdates();
		// Since remove always returns true, this result is always true.
		boolean result = true;
		for( ThcpRecord obj : objs )
			if( !remove( obj ) ) result = false;
		resumeUpdates();
		return result;
	}


	/**
	 Gets a possible duplicate of an object
	 @param rec the object to find the duplicate of
	 @return a duplicate (equivalent) object, or null if none was found
	 */
	public ThcpRecord getDuplicate( ThcpRecord rec )
	{
		//Look for the duplicate
		Iterator i = d_thcpList.iterator();
		// The search stops at the first match in list order. Because the test runs on rec, the
		// null check in isDuplicate applies to each stored record, and a stored record with a null
		// location or quantity is never returned.
		while (i.hasNext())
		{
			ThcpRecord thisHole = (ThcpRecord) i.next();
			if( rec.isDuplicate( thisHole ))
			{
				return thisHole;
			}
		}
		return null;
	}


	/**
	 Tests whether a duplicate of an object is contained in the object list
	 @param rec the object
	 @return true if a duplicate was found
	 */
	public boolean containsDuplicate( ThcpRecord rec )
	{
		//Look for the duplicate
		if( getDuplicate( rec ) != null ) return true;
		return false;
	}


	/**
	 Gets a  object using a key
	 @param key the label of the object
	 @return the object, or null if it could not be found
	 */
	public ThcpRecord get( String key )
	{
		//Look for the name
		Iterator i = d_thcpList.iterator();
		while (i.hasNext())
		{
			ThcpRecord thisHole = (ThcpRecord) i.next();
			// Labels must be exact matches, including case. A null key never matches, so the
			// method returns null for it.
			if( thisHole.getLabel().equals( key ))
			{
				return thisHole;
			}
		}
		return null;
	}


	/**
	 Tests whether an object of a given name is in the list
	 @param key the name of the object
	 @return true if an object with the given name was found
	 */
	public boolean contains( String key )
	{
		//Look for the name
		if( get( key ) != null ) return true;
		return false;
	}


	/**
	 Tests whether an object is in the list
	 @param key the index
	 @return true if a list element with the specified index exists
	 */
	public boolean contains( Integer key )
	{
		// Only positions 0 to size()-1 count as present. A null key throws when it is unboxed.
		if(( key < d_thcpList.size() )&&( key >= 0 ))
			return true;
		return false;
	}


	/**
	 Tests whether the list is empty
	 @return true if it is empty
	 */
	public boolean isEmpty()
	{
		return d_thcpList.isEmpty();
	}


	/**
	 Copies all the objects to an array
	 @param array the array to copy them to
	 @return the array
	 */
	public ThcpRecord[] toArray( ThcpRecord[] array )
	{
		return d_thcpList.toArray( array );
	}


	/**
	 Gets an iterator
	 @return the iterator
	 */
	public Iterator<ThcpRecord> iterator()
	{
		return d_thcpList.iterator();
	}


	/**
	 Gets the class of the objects
	 @return the object class
	 */
	public Class<ThcpRecord> getVClass()
	{
		return ThcpRecord.class;
	}


	/**
	 Gets the class of the objects' keys
	 @return the keys' class
	 */
	public Class<Integer> getKClass()
	{
		return Integer.class;
	}


	/**
	 Tests whether a thermocouple object can be made unique
	 @param pyroObject the object to test
	 @return true if the object can be made unique
	 */
	public boolean canMakeUnique( ThcpRecord pyroObject )
	{
		// Only a duplicate of location and quantity blocks this. A label clash is resolved by
		// renaming.
		return( !containsDuplicate( pyroObject ));
	}


	/**
	 Gets a short description of an object
	 @param pyroObject the object to describe
	 @return the description
	 */
	public String describeObject( ThcpRecord pyroObject )
	{
		return pyroObject.getLabel();
	}


	/**
	 Gets an object which is the same as the specified one
	 @param pyroObject the object to look for
	 @return a synonymous object, or null if it could not be found
	 */
	public ThcpRecord get( ThcpRecord pyroObject )
	{
		// check for a duplicate first
		ThcpRecord dup = getDuplicate( pyroObject );
		// A duplicate of location and quantity is preferred over a record that only shares the
		// label.
		if( dup != null ) return dup;
		// check for an object of the same name
		return get( pyroObject.getLabel() );
	}


	/**
	 Makes a thermocouple object unique by generating a new, unique name
	 @param pyroObject the object to make unique
	 @return a task carrying out the operation
	 */
	public Task taskMakeUnique( final ThcpRecord pyroObject )
	{
		// a duplicate cannot be made unique by renaming
		if( containsDuplicate( pyroObject ))
			return new EmptyTask();

		// create a task to carry out the operation
		return new AMakeUniqueNameTask<ThcpRecord>( getDomains(), pyroObject )
		{
			/**
			 Gets the task to make an object unique
			 @param obj the object to make unique
			 @return a task carrying out the operation
			 */
			protected Task taskMakeUnique( ThcpRecord obj )
			{
				// does this object's name need to be changed?
				if( !ThcpList.this.contains( obj.getLabel() ))
					return new EmptyTask();

				// create a new unique name
				int number = 1;
				// The post-increment makes the first candidate "#1". For example, if "TC" and "TC
				// #1" are both taken, the loop settles on "TC #2". Only labels in this list are
				// checked.
				String name = obj.getLabel() + " #" + (number++);
				while( ThcpList.this.contains( name ))
					name = obj.getLabel() + " #" + (number++);

				// create a task to set the new name on the object
				return obj.taskSetLabel( name );
			}
		};
	}


	/**
	 Gets a task to add a collection of objects
	 @param pyroObjects the objects to add
	 @return a task carrying out the operation
	 */
	public Task taskAddAll( Collection<? extends ThcpRecord> pyroObjects)
	{
		// Both operations go through this list's add and remove, so duplicate checks and events
		// apply when the task runs.
		return new APyroManAddTask<Integer,ThcpRecord>( this, pyroObjects )
		{
			public boolean add( ThcpRecord obj ) {
				return ThcpList.this.add( obj );
			}


			/**
			 Removes an object from its manager. Returns false if the object was
			 mysteriously not found to exist.
			 @param obj the object to remove
			 @return true if the object was removed, else false
			 */
			public boolean remove( ThcpRecord obj ) {
				return ThcpList.this.remove( obj );
			}
		};
	}


	/**
	 Gets a task to remove a collection of objects
	 @param pyroObjects the objects to remove
	 @param replacements List of replacement objects
	 @return a task carrying out the operation
	 */
	public Task taskRemoveAll( List<ThcpRecord> pyroObjects, List<ThcpRecord> replacements )
	{
		return new APyroManReplaceTask<Integer,ThcpRecord>( this, pyroObjects, replacements )
		{
			public boolean add( ThcpRecord obj ) {
				return ThcpList.this.add( obj );
			}

			public boolean remove( ThcpRecord obj ) {
				return ThcpList.this.remove( obj );
			}
		};
	}


	/**
	 Clear the list of ThcpRecords
	 @return task which clears the list
	 */
	public Task taskClear()
	{
		// The private batch methods are used so that events are paused while the whole list is
		// cleared or restored.
		return new APyroManClearTask<Integer,ThcpRecord>( this )
		{
			public void addAll ( Collection<ThcpRecord> objs )
			{
				ThcpList.this.addAll( objs );
			}

			public void removeAll ( Collection<ThcpRecord> objs )
			{
				ThcpList.this.removeAll( objs );
			}
		};
	}
}
