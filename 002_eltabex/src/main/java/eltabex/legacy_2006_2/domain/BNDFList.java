/*
 * Keeps boundary-file records keyed by their quantity string, so the list holds at most one record
 * per quantity, and mirrors each change into the base manager through super.add and super.remove.
 * Changes normally go through Task objects from taskAdd, taskAddAll, taskRemove and taskRemoveAll,
 * whose anonymous subclasses call back into the protected add and remove. A successful add fires
 * OBJECT_ADDED, every remove fires OBJECT_REMOVED, and toggling the output flag fires
 * OBJECT_CHANGED for the whole collection.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.melvotra.util.Task;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

public class BNDFList extends APyroDomainManager<String,BNDFRecord> implements Serializable
{
	static final long serialVersionUID = 1;
	
	private Hashtable<String,BNDFRecord> d_bndfs = new Hashtable<String,BNDFRecord>();
	/**
	 * Defaults to true, which the no-argument constructor keeps.
	 */
	protected boolean d_bOutputEnabled = true;
	
	public BNDFList()
	{}
	
	public BNDFList(boolean bOutputEnabled)
	{
		d_bOutputEnabled = bOutputEnabled;
	}
	
	public Collection<? extends BNDFRecord> toCollection()
	{
		return new PyroCollection<>(this);
	}
	
	public boolean isOutputEnabled()
	{
		return d_bOutputEnabled;
	}
	
	public void setOutputEnabled(boolean bOutputEnabled)
	{
		d_bOutputEnabled = bOutputEnabled;
		fireDomainEvent(new PyroDomainEvent(
							toCollection(),
						    BNDFRecord.class,
			   				PyroDomainEvent.OBJECT_CHANGED));
	}
	
	protected boolean add(BNDFRecord record)
	{
		// A second record with the same quantity is rejected: it returns false, fires no event and
		// leaves the base manager untouched.
		if ( d_bndfs.containsKey( record.getQuantity() ) )
		{
			return false;
		}
		else
		{
		  super.add( record );
		  d_bndfs.put( record.getQuantity(), record );
		  fireDomainEvent(new PyroDomainEvent(this,
											  record,
											  BNDFRecord.class,
											  PyroDomainEvent.OBJECT_ADDED));											  
		  return true;
		}
	}
	
	public BNDFRecord get(String quantity)
	{
		return d_bndfs.get(quantity);
	}
	
	protected boolean remove(BNDFRecord rec)
	{
		// The lookup is by quantity, so destroy runs on the instance held in the table, which
		// clears any misc-record values it owns.
		BNDFRecord existingRec = get(rec.getQuantity());
		if(existingRec != null)
		{
			existingRec.destroy();
		}

		// The base removal and the OBJECT_REMOVED event happen even if the quantity is absent;
		// only the return value reflects whether the table held it.
		super.remove(rec);
		fireDomainEvent(new PyroDomainEvent(this,
											rec,
											BNDFRecord.class,
											PyroDomainEvent.OBJECT_REMOVED));
		
		if ( d_bndfs.remove( rec.getQuantity() ) != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public BNDFRecord[] toArray()
	{
		// Order follows Hashtable iteration, not insertion order.
		return d_bndfs.values().toArray( new BNDFRecord[ d_bndfs.size() ]);
	}

	public BNDFRecord[] toArray(BNDFRecord[] array)
	{
		return d_bndfs.values().toArray( array );
	}
	
	
	public static BNDFList fromLegacy(eltabex.legacy_2006_2.legacy.BNDFList legacyList){
		
		BNDFList newList = new BNDFList();
		
		Iterator valueIt = legacyList.values().iterator();
		
		while(valueIt.hasNext()){
		
			// Each legacy value is cast to this package's BNDFRecord, so the legacy list must
			// already hold instances of it.
			BNDFRecord rec = (BNDFRecord)valueIt.next();
			newList.add(rec);
			
		}
		
		// Called after the adds, so one collection-wide OBJECT_CHANGED event follows the
		// per-record OBJECT_ADDED events.
		newList.setOutputEnabled(legacyList.isOutputEnabled());
		
		return newList;
		
	}
	
	public boolean contains(String quantity)
	{
		return d_bndfs.containsKey(quantity);
	}

	public Iterator<BNDFRecord> iterator()
	{
		return d_bndfs.values().iterator();
	}

	public int size()
	{
		return d_bndfs.size();
	}

	public Class<BNDFRecord> getVClass()
	{
		return BNDFRecord.class;
	}

	public Class<String> getKClass()
	{
		return String.class;
	}

	public BNDFRecord get(BNDFRecord pyroObject)
	{
		return d_bndfs.get( pyroObject.getQuantity() );
	}

	public String describeObject(BNDFRecord pyroObject)
	{
		return pyroObject.getQuantity();
	}

	public Task taskAdd(BNDFRecord pyroObject)
	{
		// A single record is wrapped in a vector so the add-all task handles both cases.
		return taskAddAll( new VectorFromArray<BNDFRecord>( pyroObject ) );
	}

	public Task taskAddAll(Collection<? extends BNDFRecord> pyroObjects)
	{
		return new APyroManAddTask<String,BNDFRecord>( this, pyroObjects )
		{
			public boolean add(BNDFRecord obj)
			{
				return BNDFList.this.add(obj);
			}

			public boolean remove(BNDFRecord obj)
			{
				return BNDFList.this.remove(obj);
			}
		};
	}

	public Task taskRemove(BNDFRecord pyroObject, BNDFRecord replacementObject)
	{
		return taskRemoveAll(
				new VectorFromArray<BNDFRecord>( pyroObject ),
				new VectorFromArray<BNDFRecord>( replacementObject ) );
	}

	public Task taskRemoveAll(
			List<BNDFRecord> pyroObjects,
			List<BNDFRecord> replacementObjects)
	{
		// The replace task gets add and remove bound to this list's protected methods, so both run
		// the duplicate check and the destroy step.
		return new APyroManReplaceTask<String,BNDFRecord>( this, pyroObjects, replacementObjects )
		{
			public boolean add(BNDFRecord obj)
			{
				return BNDFList.this.add(obj);
			}

			public boolean remove(BNDFRecord obj)
			{
				return BNDFList.this.remove(obj);
			}
		};
	}

	/**
	 * Records are never made unique here; taskMakeUnique returns null to match.
	 */
	public boolean canMakeUnique(BNDFRecord pyroObject)
	{
		return false;
	}

	public Task taskMakeUnique(BNDFRecord pyroObject)
	{
		return null;
	}

	public boolean isEmpty()
	{
		return d_bndfs.isEmpty();
	}
}
