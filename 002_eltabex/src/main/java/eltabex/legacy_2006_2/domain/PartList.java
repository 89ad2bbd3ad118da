package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.domain.dependencies.APyroManReplaceDepOnTask;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.melvotra.util.Task;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

/**
 * Class:       PartList
 *
 * The responsibility of this class is to maintain a list of particle records
 */
public class PartList extends APyroDomainManager<String,PartRecord>
        implements Serializable,Cloneable
{
  static final long serialVersionUID = 1;

  /**
   * List of particle records
   */
  private Vector<PartRecord> d_partList = new Vector<PartRecord>();

  /**
   * Returns a Collection of objects managed by this domain manager.
   */
  public Collection<? extends PartRecord> toCollection()
  {
    return new PyroCollection<>(this);
  }

  /**
   * Creates a deep clone of a PartList
   */
  public Object clone()
  {
    // Records are cloned and appended directly to the new list, bypassing add(). No domain events
    // fire, and the base manager's add is not called for them.
    PartList temp = new PartList();

    for (int i = 0; i < d_partList.size(); i++ )
    {
      PartRecord tempRec = d_partList.elementAt(i);
      temp.d_partList.add((PartRecord)tempRec.clone());
    }
    return temp;
  }

   /**
    * accessor method for d_partList
    * @param index The array position of the particle record to return.
    * @return The particle record
    */
  public PartRecord get(int index)
  {
    // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size()-1.
    return d_partList.elementAt( index );
  }

 /**
 * Get the particle record referenced by a particle ID
 * @param id
 * @return The particle record referenced by particle ID, else null if not found.
    */
  public PartRecord get(String id)
  {
    // Linear, case-sensitive search that returns the first match. Every stored record must have a
    // non-null ID.
    for (int m = 0; m < d_partList.size(); m++)
    {
      PartRecord r = d_partList.get(m);
      if (r.getID().equals(id))
        return r;
    }
    return null;
  }

	  /**
	 * Determines if a particle with the specified ID exists in the list
	 * @param id
	 * @return True if particle record exists, otherwise False.
	    */
	public boolean contains(String id)
	{
	  for (int m = 0; m < d_partList.size(); m++)
	  {
	    PartRecord r = d_partList.get(m);
	    if (r.getID().equals(id))
	      return true;
	  }
	  return false;
	}


  /**
   * accessor method for d_partList
   * @return d_partList.size()
   */
  public int size() { return d_partList.size(); }

  /**
   * Returns an array representation of this part list
   * @return An array of PartRecords
   */
  public PartRecord[] toArray() {
	  return d_partList.toArray(new PartRecord[d_partList.size()]);
  }

  /**
   * Adds a particle record to d_partList
   * @param newPartRecord The particle record to add.
   * @return True if the particle record is added to d_partList, otherwise False.
   */
  protected boolean add(PartRecord newPartRecord)
  {
    // IDs are unique within the list. A duplicate is rejected before the base manager or listeners
    // see it.
    PartRecord oldPart = get(newPartRecord.getID());

    // if oldPart is not null, then a particle with the same name was found in the list
    if( oldPart != null )
      return false;

    //Part is not in the list, add it
    super.add(newPartRecord);
    boolean result = d_partList.add( newPartRecord );
    fireDomainEvent(new PyroDomainEvent(this, newPartRecord, PartRecord.class, PyroDomainEvent.OBJECT_ADDED));
    return result;
  }

  /**
   * Returns the names of all particle records stored in d_partList
   * @return A Vector of strings that contains all the particle record names.
   */
  public Vector<String> getAllNames()
  {
    Vector<String> names = new Vector<String>();

    // if the d_partList is empty, return the empty vector to the calling method
    if (size() == 0)
      return names;

    for ( int i = 0; i < size(); i++ )
      names.add( get( i ).getID() );
    return names;
  }

  /**
   * Removes the particle record specified from d_partList
   * @param rec The particle record to remove.
   * @return True if the particle record is removed, otherwise False.
   */
  protected boolean remove( PartRecord rec )
  {
    // The base manager's remove runs even when rec was not in the list; the removal event only when it was.
    boolean result = d_partList.remove( rec );
    super.remove(rec);
    if (result)
      fireDomainEvent(new PyroDomainEvent(this, rec, PartRecord.class, PyroDomainEvent.OBJECT_REMOVED));
    return result;
  }

  public boolean isEmpty()
  {
    return d_partList.isEmpty();
  }

  public PartRecord[] toArray(PartRecord[] array)
  {
    return d_partList.toArray(array);
  }

  public Iterator<PartRecord> iterator()
  {
    return d_partList.iterator();
  }

  public Class<PartRecord> getVClass()
  {
    return PartRecord.class;
  }

  public Class<String> getKClass()
  {
    return String.class;
  }

  public boolean canMakeUnique(PartRecord pyroObject)
  {
    // Any record can be given a unique name by renaming it.
    return true;
  }

  public Task taskMakeUnique(PartRecord pyroObject)
  {
    return new AMakeUniqueNameTask<PartRecord>(getDomains(),pyroObject)
    {
      protected Task taskMakeUnique(PartRecord obj)
      {
        // The new ID comes from getUniqueName over this list, starting from the record's current
        // ID.
        return obj.taskSetID(PartList.getUniqueName(PartList.this,obj.getID()));
      }
    };
  }

  public PartRecord get(PartRecord pyroObject)
  {
    return get(pyroObject.getID());
  }

  public String describeObject(PartRecord pyroObject)
  {
    return pyroObject.getID();
  }

  public Task taskAdd(PartRecord pyroObject)
  {
    // A single record is wrapped so it goes through the same add task as a batch.
    return taskAddAll(new VectorFromArray<PartRecord>(pyroObject));
  }

  public Task taskAddAll(final Collection<? extends PartRecord> pyroObjects)
  {
    return new APyroManAddTask<String,PartRecord>(this,pyroObjects)
    {
      // These overrides send the task's add and remove through this list, so the ID check and
      // events apply.
      public boolean add(PartRecord obj) { return PartList.this.add(obj); }
      public boolean remove(PartRecord obj) { return PartList.this.remove(obj); }
    };
  }

  public Task taskRemove(PartRecord pyroObject, PartRecord replacement)
  {
    return taskRemoveAll(new VectorFromArray<PartRecord>(pyroObject),
            new VectorFromArray<PartRecord>(replacement));
  }

  public Task taskRemoveAll(final List<PartRecord> pyroObjects, final List<PartRecord> replacements)
  {
    // Each removed record is paired with a replacement in the list of the same position.
    return new APyroManReplaceDepOnTask<String,PartRecord>(this,pyroObjects,replacements,getDomains())
    {
      public boolean add(PartRecord obj) { return PartList.this.add(obj); }
      public boolean remove(PartRecord obj) { return PartList.this.remove(obj); }
    };
  }
}
