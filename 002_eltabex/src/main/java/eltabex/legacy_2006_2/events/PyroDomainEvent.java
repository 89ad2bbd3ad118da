package eltabex.legacy_2006_2.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2006_2.melvotra.gui.ADomainEvent;
import eltabex.legacy_2006_2.melvotra.gui.IDomainEvent;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

/**
 * Basic domain event used by components in EltaBex.
 */
public class PyroDomainEvent< C, E > extends ADomainEvent
{
    /**
     * These values index TYPE_DESC, so a new type needs a description at the same position.
     */
    public static final int SELECTION_CHANGED = 0;
    public static final int VISIBILITY_CHANGED = 1;
    public static final int OBJECT_ORDER_CHANGED = 2;
    public static final int OBJECT_ADDED = 3;
    public static final int OBJECT_REMOVED = 4;
    public static final int OBJECT_CHANGED = 5;
    
    protected static final String TYPE_DESC[] = { "Selection Changed", "Visibility Changed", "Object Order Changed", "Added", "Removed", "Modified" };
    
    
    /** Objects related to the event. */
    private Set< E > d_objects = new HashSet< E >();

    
    /**
     * Null unless one of the parent/child constructors was used; the add and remove merge paths
     * dereference it.
     */
    private Map< C, Set< E > > d_parentChildMap;

    
    /** Type identifier for the event. */
    private final int d_eventType;
    
    
    /** Type of objects being used in the event. */
    private final Class< E > d_objType;
    
    
    /**
     * Constructor.
     * @param   obj        an object related to the event
     * @param   objType    type of the objects being passed to the event
     * @param   eventType  a type identifier for the event, used to differentiate events
     */
    public PyroDomainEvent( E obj, Class< E > objType, int eventType )
    {
        this( new VectorFromArray< E >( obj ), objType, eventType );
    }
    
    
	/**
	 * Constructor.
	 * @param   objects    objects related to the event
	 * @param   objType    type of the objects being passed to the event
	 * @param   eventType  a type identifier for the event, used to differentiate events
	 */
	public PyroDomainEvent( E[] objects, Class< E > objType, int eventType )
	{
        this( new VectorFromArray< E >( objects ), objType, eventType );
	}
    
	
	/**
	 * Constructor.
	 * @param   objects    objects related to the event
	 * @param   objType    type of the objects being passed to the event
	 * @param   eventType  a type identifier for the event, used to differentiate events
	 */
	public PyroDomainEvent( Collection< ? extends E > objects, Class< E > objType, int eventType )
	{
		// Add and remove events must go through the parent constructors so a parent map exists.
		// This check runs only when assertions are enabled.
		assert( eventType != OBJECT_ADDED && eventType != OBJECT_REMOVED );
		
		// collect the objects related to the event 
		d_objects.addAll( objects );
		
		// save the eventType for the event
		d_eventType = eventType;
		
		// save the object type
		d_objType = objType;
	}
 
	
	/**
	 * Constructor for events where children are added to or removed from a parent.
	 */
	public PyroDomainEvent( C parent, Collection< ? extends E > children, Class< E > objType, int eventType )
	{
		// save the object type
		d_objType = objType;
		
		// save the eventType for the event
		d_eventType = eventType;
		
		// For these events d_objects equals the union of the map's child sets, and the merge code
		// keeps the two consistent.
		d_parentChildMap = new HashMap< C, Set< E > >();
		d_parentChildMap.put( parent, new HashSet< E >( children ) );
		
		d_objects.addAll( children );
	}
	
	
	public PyroDomainEvent( C parent, E child, Class< E > objType, int eventType )
	{
		this( parent, Arrays.asList( child ), objType, eventType );
	}
   
    
    /**
     * Method for combining two events.  The value returned by merge determines the outcome of the combination operation.
     * @param   nextEvent  event to merge with the current event
     * @return  the merge result telling which of the current and passed events should be kept
     */
    public MergeResult merge( IDomainEvent nextEvent )
    {
    	if( nextEvent instanceof PyroDomainEvent< ?, ? > )
    	{
    		// cast the other event
    		PyroDomainEvent< C, E > evt = ( PyroDomainEvent< C, E > ) nextEvent;
    		// Merges only when this event's object type equals the next event's type or is a
    		// supertype of it.
    		if( d_objType.isAssignableFrom( evt.getObjectType() ) )
    		{
    			merge( evt );
    			// The private merge may empty either event, and an emptied event is dropped. For
    			// example, selection of {a} followed by removal of {a} empties the current event,
    			// so only the next is kept.
    			if( d_objects.isEmpty() && evt.d_objects.isEmpty() ) return MergeResult.keepNeither();
    			if( d_objects.isEmpty() ) return MergeResult.keepNext();
    			if( evt.d_objects.isEmpty() ) return MergeResult.keepCurrent();
    			// both contain objects
    			return MergeResult.keepBoth();
    		}
    	}
    	return MergeResult.keepBoth();
    }
	
	
	@SuppressWarnings( "unchecked" )
	private void merge( PyroDomainEvent< C, E > nextEvent )
	{
		switch( getEventType() )
		{
		case SELECTION_CHANGED:
		case VISIBILITY_CHANGED:
		case OBJECT_CHANGED:
			switch( nextEvent.getEventType() )
			{
			// An add after a change, selection or visibility event has nothing to combine.
			case OBJECT_ADDED:
				break;
				
			case OBJECT_REMOVED:
				// remove objects removed in the following event from the objects in this event
				d_objects.removeAll( nextEvent.d_objects );
				break;
				
			default:
				// For two events of the same type, the larger set absorbs the smaller, which is
				// then cleared. The union therefore survives in one event. On a tie the next event
				// takes the objects.
				if( getEventType() == nextEvent.getEventType() )
				{
					if( d_objects.size() > nextEvent.d_objects.size() )
					{
						d_objects.addAll( nextEvent.d_objects );
						nextEvent.d_objects.clear();
					}
					else
					{
						nextEvent.d_objects.addAll( d_objects );
						d_objects.clear();
					}
				}
			}
			break;
			
		case OBJECT_ADDED:
			switch( nextEvent.getEventType() )
			{
			case SELECTION_CHANGED:
			case VISIBILITY_CHANGED:
			case OBJECT_CHANGED:
				// remove objects changed in the following event that are still added by the
				// current events from the changes list to avoid processing
				nextEvent.d_objects.removeAll( d_objects );
				break;
				
			case OBJECT_ADDED:
				// Same size rule as for equal types, but merged through the parent map so the
				// per-parent grouping is preserved.
				if( nextEvent.d_objects.size() > d_objects.size() )
				{
					nextEvent.mergeParentChildMapWithExisting( d_parentChildMap );
					d_objects.clear();
					d_parentChildMap.clear();
				}
				else
				{
					mergeParentChildMapWithExisting( nextEvent.d_parentChildMap );
					nextEvent.d_objects.clear();
					nextEvent.d_parentChildMap.clear();
				}
				break;
				
			case OBJECT_REMOVED:
				// children added here and removed by nextEvent cancel each other out
				cancelParentChildMapWithExisting( nextEvent );
				break;
			}
			break;
			
		case OBJECT_REMOVED:
			switch( nextEvent.getEventType() )
			{
			case OBJECT_ADDED:
				// A child removed and then re-added under the same parent cancels out of both
				// events.
				cancelParentChildMapWithExisting( nextEvent );
				break;
				
			case OBJECT_REMOVED:
				if( nextEvent.d_objects.size() > d_objects.size() )
				{
					nextEvent.mergeParentChildMapWithExisting( d_parentChildMap );
					d_objects.clear();
					d_parentChildMap.clear();
				}
				else
				{
					mergeParentChildMapWithExisting( nextEvent.d_parentChildMap );
					nextEvent.d_objects.clear();
					nextEvent.d_parentChildMap.clear();
				}
				break;
			}
			break;
			
		default:
			if( getEventType() == nextEvent.getEventType() )
			{
				if( d_objects.size() > nextEvent.d_objects.size() )
				{
					d_objects.addAll( nextEvent.d_objects );
					nextEvent.d_objects.clear();
				}
				else
				{
					nextEvent.d_objects.addAll( d_objects );
					d_objects.clear();
				}
			}
		}
	}
	
	private void mergeParentChildMapWithExisting( Map< C, Set< E > > parentToChildMap )
	{
		for( Map.Entry< C, Set< E > > entry : parentToChildMap.entrySet() )
		{
			C parent = entry.getKey();
			Collection< E > addedChildren = entry.getValue();
			
			Set< E > children = d_parentChildMap.get( parent );
			if( children == null )
			{
				// The set is cloned so the two events never share a child set. The cast relies on
				// every child set being a HashSet, which the parent constructor and this clone
				// ensure.
				children = ( Set< E > ) ( ( HashSet< E > ) addedChildren ).clone();
				d_parentChildMap.put( parent, children );
			}
			else
			{
				children.addAll( addedChildren );
			}
			
			d_objects.addAll( addedChildren );
		}
	}
	
	private void removeParentChildMapWithExisting( Map< C, Set< E > > parentToChildMap )
	{
		for( Map.Entry< C, Set< E > > entry : parentToChildMap.entrySet() )
		{
			C otherParent = entry.getKey();
			Collection< E > otherChildren = entry.getValue();
			
			Collection< E > thisChildren = d_parentChildMap.get( otherParent );
			if( null == thisChildren )
				continue;
			
			thisChildren.removeAll( otherChildren );
			if( thisChildren.isEmpty() )
			{
				d_parentChildMap.remove( otherParent );
			}
		}
		rebuildAffectedObjects();
	}
	
	private void cancelParentChildMapWithExisting( PyroDomainEvent< C, E > event )
	{
		// Both events are rebuilt only if at least one child actually cancelled.
		boolean clearEmptyParents = false;
		for( Map.Entry< C, Set< E > > entry : event.d_parentChildMap.entrySet() )
		{
			C otherParent = entry.getKey();
			Collection< E > otherChildren = entry.getValue();
			
			Collection< E > thisChildren = d_parentChildMap.get( otherParent );
			if( null == thisChildren )
				continue;
			
			// Matches are collected first and removed from otherChildren after the loop, because
			// removing from a collection while iterating it would throw
			// ConcurrentModificationException.
			List< E > childrenRemovedFromThis = new ArrayList< E >( otherChildren.size() );
			
			for( E otherChild : otherChildren )
			{
				if( thisChildren.remove( otherChild ) )
				{
					childrenRemovedFromThis.add( otherChild );
					clearEmptyParents = true;
				}
			}
			
			otherChildren.removeAll( childrenRemovedFromThis );
		}
		
		if( clearEmptyParents )
		{
			clearEmptyParents();
			event.clearEmptyParents();
		}
	}
	
	private void clearEmptyParents()
	{
		// Builds a new map instead of removing entries while iterating the live one.
		Map< C, Set< E > > newParentToChildMapThis = new HashMap< C, Set< E > >( d_parentChildMap.size() );
		for( Map.Entry< C, Set< E > > entry : d_parentChildMap.entrySet() )
		{
			if( !entry.getValue().isEmpty() )
			{
				newParentToChildMapThis.put( entry.getKey(), entry.getValue() );
			}
		}
		d_parentChildMap = newParentToChildMapThis;
		
		rebuildAffectedObjects();
	}
	
	/**
	 * Recomputes d_objects from the parent map, so objects cancelled out of every parent also
	 * leave the object set.
	 */
	private void rebuildAffectedObjects()
	{
		Set< E > newObjects = new HashSet< E >( d_objects.size() );
		for( Map.Entry< C, Set< E > > entry : d_parentChildMap.entrySet() )
		{
			newObjects.addAll( entry.getValue() );
		}
		d_objects = newObjects;
	}

	/**
     * Returns an event type identifier associated with the event.  The event type identifier is useful in
     * the merge method of IDomainEvent to differentiate event types that need to be merged.
     * @return  an event type identifier
     */
    public int getEventType()
    {
    	return d_eventType;
    }
		
	
	/**
	 * Return the type of an object related to the event, which also defines the type of the objects returned
	 * by the method getObjects() of the event.
	 * @return  the type of the objects related to the event
	 */
	public Class< E > getObjectType()
	{
		return d_objType;
	}
	
	/**
     * Returns objects related to the event.
     * @return  the objects related to the event
     */
    public Collection< E > getObjects()
    {
    	// Returns the internal set; callers share it with merge.
    	return d_objects;
    }
    
    
    public Map< C, Set< E > > getParentChildMap()
    {
    	return d_parentChildMap;
    }
    
    
    public String toString()
    {
        // An event type outside 0 to 5 makes this index throw ArrayIndexOutOfBoundsException.
        return d_objType.getSimpleName() + "DomainEvent: " + TYPE_DESC[ getEventType() ] + " (" + d_objects.size() + " objects)";
    }
}
