package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.Task;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

public class TimeActivationEventList extends AbstractActivationEventList implements ActivationEventList
{
	/** serial ID */
	static final long serialVersionUID = 1L;

	/** Treemap which has the time criteria as the key and the event as the value */
	private TreeMap<Object,ActivationEvent> d_mEvents = new TreeMap<Object,ActivationEvent>();

	/**
	 Ctor
	 @param domains domains this list is contained in
	 */
	public TimeActivationEventList( Set<PyroMod> domains )
	{
		super( 0, domains );
	}


	/**
	 Adds an event to the treemap
	 @param evt event to add
	 @return true if an event with the same criteria was replaced
	 */
	private boolean addEvent( ActivationEvent evt )
	{
		ADomainObject.addDomains( evt, getDomains() );
		// Events are keyed by time alone, so an event at the same time replaces the earlier one
		// whatever its action. The map iterates in ascending time order.
		if( d_mEvents.put( evt.getCriteria(), evt ) != null )
			return true;
		else
			return false;
	}


	/**
	 Removes an event from the treemap
	 @param evt
	 @return if remove was successful
	 */
	private boolean removeEvent( ActivationEvent evt )
	{
		ADomainObject.removeDomains( evt, getDomains() );
		// Removal is by time, so it removes whatever event is stored at that time, even if it is a
		// different object.
		if( d_mEvents.remove( evt.getCriteria() ) != null )
			return true;
		else
			return false;
	}


	/**
	 Grab all the events
	 @return Collection of ALL ActivationEvents
	 */
	public Collection getAllEvents()
	{
		// This is a live view in ascending time order; later adds and removes show through it.
		return d_mEvents.values();
	}


	/**
	 The number of events at this moment
	 @return Number of events
	 */
	public int size()
	{
		return d_mEvents.size();
	}


	/**
	 Generate a Vector of input records for all the events
	 @param baseRecord The base record to build off of
	 @param recordMap the map of ints to FDS input record strings for the specific record
	 @return Vector of FDSInputRecords
	 */
	public Collection getInputRecords( FDSInputRecord baseRecord, Map recordMap )
	{
		//grab all the events
		Collection events = getAllEvents();
		Iterator it = events.iterator();

		//create a vector of the ActivateSequences
		Vector<ActivateSequence> actSeqs = new Vector<ActivateSequence>();

		ActivateSequence currentSequence = new ActivateSequence();
		int action;
		int eventIndex = 0;

		//build the actSequences, cases to break sequences:
		//	1)sequence is complete
		//	2)second event of a sequence occurs after the first
		//	3)there are no existing sequences and the first event is deactive
		//	4)this is the last event in the list and there is no deactive event for the sequence
		while( it.hasNext() )
		{
			// Every event in this list must be a TimeActivationEvent, or this cast throws.
			TimeActivationEvent event = (TimeActivationEvent)it.next();

			action = event.getAction();

			//check  the action and add to the sequence
			if( action == 0 )
				currentSequence.setActivate( event );
			else
				currentSequence.setDeactivate( event );

			// && binds tighter than ||. For example, activate at 10, deactivate at 20, activate at
			// 30 gives {10,20} as a complete sequence, then {30} as an open sequence at the last
			// event. A leading deactivate at 5 becomes a sequence of its own. A trailing
			// deactivate with no open activation is not emitted.
			if( eventIndex == 0 && currentSequence.isFinished() ||  //either case 3
				currentSequence.isComplete() ||						//or case 1
				eventIndex == ( events.size() - 1 ) && currentSequence.isStarted() )	//or case 4
			{
				//in any of above cases, add this sequence to the list and reset it
				actSeqs.add( currentSequence );
				currentSequence = new ActivateSequence();
			}

			eventIndex++;
		}

		//initialize the return vector and add the first fdsInputRecord to it
		Vector<FDSInputRecord> returnRecords = new Vector<FDSInputRecord>();
		FDSInputRecord record;
		// When the base has none of these keys, it is filled in place and returned as the first
		// record. Otherwise a clone is filled and the caller's record is left unchanged.
		if( baseRecord.getValue( "T_OPEN" ) == null &&
			baseRecord.getValue( "T_CLOSE" ) == null &&
			baseRecord.getValue( "T_ACTIVATE" ) == null &&
			baseRecord.getValue( "T_DEACTIVATE" ) == null &&
			baseRecord.getValue( "HEAT_ACTIVATE" ) == null &&
			baseRecord.getValue( "HEAT_DEACTIVATE" ) == null &&
			baseRecord.getValue( "T_CREATE" ) == null &&
			baseRecord.getValue( "T_REMOVE" ) == null &&
			baseRecord.getValue( "HEAT_CREATE" ) == null &&
			baseRecord.getValue( "HEAT_REMOVE" ) == null )
		{
			//If we have nothing to reset just use the base record
			record = baseRecord;
		}
		else
		{
			//if we do have something to reset then copy all the base record's values into our temporary record
			record = cloneWithoutTimes( baseRecord );
		}

		//loop through each seq and add the appropriate values to record;
		//once done, add the record to the return vector and continue with a copy without time values
		for( int seqIndex=0; seqIndex < actSeqs.size(); seqIndex++ )
		{
			//Fill up the record with the TIME values
			ActivateSequence seq = actSeqs.get( seqIndex );
			// recordMap turns action 0 or 1 into the keyword to write. With no sequences, the
			// returned vector is empty and the base record is not in it.
			seq.fillRecord( record, recordMap );

			//Add the record to the output vector
			returnRecords.add( record );

			//reset the record by making a new clone of the record and removing the time values
			// Each later record keeps the previous record's other fields but carries only its own
			// sequence's times.
			record = cloneWithoutTimes( record );
		}

		return returnRecords;
	}

	/** Returns a clone of the record without any of its time and heat activation values. */
	private static FDSInputRecord cloneWithoutTimes( FDSInputRecord rec )
	{
		FDSInputRecord record = (FDSInputRecord)rec.clone();
		record.removeValue( "T_OPEN" );
		record.removeValue( "T_CLOSE" );
		record.removeValue( "T_ACTIVATE" );
		record.removeValue( "T_DEACTIVATE" );
		record.removeValue( "HEAT_ACTIVATE" );
		record.removeValue( "HEAT_DEACTIVATE" );
		record.removeValue( "T_CREATE" );
		record.removeValue( "T_REMOVE" );
		record.removeValue( "HEAT_CREATE" );
		record.removeValue( "HEAT_REMOVE" );
		return record;
	}


	/*
	Private class ActivateSequence, useful for holding an activate and it's associated deactivate
	*/
	private class ActivateSequence
	{
		/** events to activate and deactivate at */
		private TimeActivationEvent d_Act = null;
		private TimeActivationEvent d_Deact = null;
		private Unit seconds = SI.SECOND;

		/**
		 Constructor, all class variables start out null
		 */
		public ActivateSequence()
		{
			return;
		}


		/**
		 Check whether the sequence is finished, which is defined as:
		 -deactivate event is not null
		 @return is the deactivate event set
		 */
		public boolean isFinished()
		{
			if( d_Deact != null )
				return true;
			else
				return false;
		}


		/**
		 Check if the sequence has even been started, which means the activation event
		 has been set, thus not null
		 @return is the activation event set
		 */
		public boolean isStarted()
		{
			if( d_Act != null )
				return true;
			else
				return false;
		}


		/**
		 Check if this sequence is complete, meaning that both the activation and the
		 deactivation event are set
		 @return Is the sequence complete
		 */
		public boolean isComplete()
		{
			if( d_Act != null && d_Deact != null )
				return true;
			else
				return false;
		}


		/**
		 Set the Activate Event, if deactivation cannot follow, set deactivation to null
		 @param act ActivationEvent to set
		 */
		public void setActivate( TimeActivationEvent act )
		{
			//check if deact event is null first
			if( d_Deact != null )
			{
				//if not null compare it's time to the activation event, if the sequence is valid, set
				//the activation event
				double actTime = ((UnitDouble)act.getCriteria()).getValue( seconds );
				double deactTime = ((UnitDouble)d_Deact.getCriteria()).getValue( seconds );
				// An activation that is not strictly before the pending deactivation discards that
				// deactivation.
				if( actTime < deactTime )
				{
					d_Act = act;
				}
				else
				{
					d_Deact = null;
					d_Act = act;
				}
			}
			else
				d_Act = act;
		}


		/**
		 Set the deactivate event, if it cannot follow the activation, set activation to null
		 @param deact ActivationEvent to set
		 */
		public void setDeactivate( TimeActivationEvent deact )
		{
			//check to see if activate is null first, if yes, just add regardless
			if( d_Act != null )
			{
				//if not null, compare it's time to the deactivate's time
				double actTime = ((UnitDouble)d_Act.getCriteria()).getValue( seconds );
				double deactTime = ((UnitDouble)deact.getCriteria()).getValue( seconds );
				// A deactivation that is not strictly after the pending activation discards that
				// activation.
				if( actTime < deactTime )
				{
					d_Deact = deact;
				}
				else
				{
					d_Act = null;
					d_Deact = deact;
				}
			}
			else
				d_Deact = deact;
		}


		/**
		 Set the time in the specified record's (act && deact) KEYWORD to the
		 sequence's activate and deactivate times
		 @param record record to set the time in
		 @param recordMap map of integers to strings
		 */
		public void fillRecord( FDSInputRecord record, Map recordMap )
		{
			// A missing mapping for the action gives a null keyword.
			if( d_Act != null )
				record.setValue( (String)recordMap.get( new Integer( d_Act.getAction() )),
								 new Double( ((UnitDouble)d_Act.getCriteria()).getValue( seconds ) ));

			if( d_Deact != null )
				record.setValue( (String)recordMap.get( new Integer( d_Deact.getAction() )),
								 new Double( ((UnitDouble)d_Deact.getCriteria()).getValue( seconds ) ));
		}
	}


	/**
	  Clones this list
	@return The cloned list
	*/
	public Object clone()
	{
		//Initialize new list
		TimeActivationEventList returnList = (TimeActivationEventList)super.clone();
		// A new map is needed so the clone does not share, and later mutate, this list's map.
		// addEvent also adds this list's domains to each cloned event.
		returnList.d_mEvents = new TreeMap<Object,ActivationEvent>();

		//clone all events and add to new list
		Collection c = getAllEvents();
		Iterator it = c.iterator();
		while( it.hasNext() )
		{
			ActivationEvent evt = (ActivationEvent)it.next();
			returnList.addEvent( (ActivationEvent)evt.clone() );
		}

		return returnList;
	}


	/**
	 Check if these events are equal. Make sure all events are there
	 @param obj object to compare to
	 @return are these lists and their contents equal
	 */
	public boolean equals( Object obj )
	{
		if( !( obj instanceof TimeActivationEventList ))
			return false;

		TimeActivationEventList l = (TimeActivationEventList)obj;

		if( l.d_mEvents.size() != d_mEvents.size() )
			return false;

		//do a check the events one by one
		Iterator it = d_mEvents.values().iterator();
		Iterator it2 = l.d_mEvents.values().iterator();
		// Both maps iterate in time order, so the pairwise comparison does not depend on insertion
		// order.
		while( it.hasNext() )
		{
			Object evt = it.next();
			Object evt2 = it2.next();

			if( !(evt.equals( evt2 )) )
				return false;
		}
		return true;
	}


	/**
	 Get the remove task for an activation event
	 @param evt object to remove
	 @return the ARemoveTask on the event
	 */
	public Task taskRemoveEvent( ActivationEvent evt )
	{
		// Only a TimeActivationEvent can be passed; any other type throws ClassCastException here.
		return new ARemoveTask<TimeActivationEvent>( getDomains(), new VectorFromArray<TimeActivationEvent>( (TimeActivationEvent)evt ))
		{
			protected boolean remove( TimeActivationEvent obj )
			{
				return removeEvent( obj );
			}

			protected boolean add( TimeActivationEvent obj )
			{
				return addEvent( obj );
			}
		};
	}


	/**
	 Get the add task for an activation event
	 @param evt object to add
	 @return the AAddTask on the event
	 */
	public Task taskAddEvent( ActivationEvent evt )
	{
		return new AAddTask<TimeActivationEvent>( getDomains(), new VectorFromArray<TimeActivationEvent>( (TimeActivationEvent)evt ))
		{
			protected boolean remove( TimeActivationEvent obj )
			{
				return removeEvent( obj );
			}

			protected boolean add( TimeActivationEvent obj )
			{
				return addEvent( obj );
			}
		};
	}
}
