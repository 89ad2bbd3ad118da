/*
 * Collects the rasterization objects added, removed or changed, together with a preview-mode flag,
 * into one event ready for dispatch. d_objs holds every object the event currently knows about,
 * and the add, remove and change calls check it first. An add and a remove of the same object in
 * one batch cancel out, or turn into a general change. eventDispatched empties the pending sets
 * but keeps d_objs, so the next batch starts from that membership. merge only combines events when
 * one of them carries a preview change.
 */
package eltabex.legacy_2006_2.events;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2006_2.domain.rasterization.FDSObjectRasterization;
import eltabex.legacy_2006_2.melvotra.gui.ADomainEvent;
import eltabex.legacy_2006_2.melvotra.gui.IDomainEvent;

/**
 * Domain event describing FDS object rasterizations that were added, removed or changed, and whether the
 * preview mode has changed.
 */
public class FDSRasterDomainEvent extends ADomainEvent
{
    /**
     * Distinct power-of-two flags, so they can be OR-ed together; for example 1|4 = 5 means a
     * general change and a visibility change.
     */
    public static final byte CHANGE_GENERAL = 1;
    public static final byte CHANGE_SELECTION = 2;
    public static final byte CHANGE_VISIBILITY = 4;

    
    public static class Change
    {
    	private byte d_changes;
    	private final FDSObjectRasterization d_obj;
    	
    	private Change( FDSObjectRasterization obj )
    	{
    		d_changes = 0;
    		d_obj = obj;
    	}

    	
    	/**
    	 * OR-ing keeps any earlier flags: SELECTION (2) after GENERAL (1) gives 3, and adding the
    	 * same flag twice leaves the value unchanged.
    	 */
    	private void addChange( byte change )
    	{
    		d_changes |= change;
    	}


		public FDSObjectRasterization getObject()
		{
			return d_obj;
		}

		
    	public int getChanges()
    	{
    		return d_changes;
    	}
    	
    	
    	public boolean isSelectionChanged()
    	{
    		return ( d_changes & CHANGE_SELECTION ) == CHANGE_SELECTION ? true : false;
    	}
    	
    	
    	public boolean isVisbilityChanged()
    	{
    		return ( d_changes & CHANGE_VISIBILITY ) == CHANGE_VISIBILITY ? true : false;
    	}
    	
    	
    	public boolean isChanged()
    	{
    		return ( d_changes & CHANGE_GENERAL ) == CHANGE_GENERAL ? true : false;
    	}
    }
    
    
    /**
     * Not cleared by eventDispatched, so it carries membership from one dispatch to the next and
     * decides whether later add, remove and change calls have any effect.
     */
    private final Set< FDSObjectRasterization > d_objs = new HashSet< FDSObjectRasterization >();
    private final Set< FDSObjectRasterization > d_objsAdded = new HashSet< FDSObjectRasterization >();
    private final Set< FDSObjectRasterization > d_objsRemoved = new HashSet< FDSObjectRasterization >();
    /**
     * Only holds objects that are in d_objs and not in d_objsAdded, because objectChanged and
     * objectRemoved keep it that way.
     */
    private final Map< FDSObjectRasterization, Change > d_changes = new HashMap< FDSObjectRasterization, Change >();
    private boolean d_previewChanged = false;
    
    
    /**
     * True if anything is pending; an empty event can be discarded.
     */
    public boolean hasChanges()
    {
    	if( d_previewChanged ) return true;
    	if( !d_objsAdded.isEmpty() ) return true;
    	if( !d_objsRemoved.isEmpty() ) return true;
    	if( !d_changes.isEmpty() ) return true;
    	return false;
    }
	
	
	public static FDSRasterDomainEvent previewModeChangedEvent()
	{
	    FDSRasterDomainEvent evt = new FDSRasterDomainEvent();
	    evt.previewModeChanged();
	    return evt;
	}

	
	public void previewModeChanged()
    {
    	d_previewChanged = true;
    }
	
	
	public boolean isPreviewModeChanged()
	{
		return d_previewChanged;
	}

	
	public void objectsAdded( FDSObjectRasterization... objs )
	{
	    for( FDSObjectRasterization obj : objs )
	    {
	        objectAdded( obj );                
	    }
	}
	
	
	public void objectsAdded( Collection< ? extends FDSObjectRasterization > objs )
	{
	    for( FDSObjectRasterization obj : objs )
	    {
	        objectAdded( obj );                
	    }
	}
	
	
	/**
	 * Only objects not already in d_objs count. An object removed earlier in this batch and then
	 * re-added is reported as a general change rather than an add, so it never sits in both the
	 * added and the removed sets.
	 */
	public void objectAdded( FDSObjectRasterization obj )
	{
	    if( d_objs.add( obj ) )
	    {
	        if( d_objsRemoved.remove( obj ) )
	        {
	            objectChanged( CHANGE_GENERAL, obj );
	        }
	        else
	        {
	            d_objsAdded.add( obj );
	        }
	    }
	}
	
	
	/**
	 * Returns the internal set, so eventDispatched also empties what callers hold.
	 */
	public Set< FDSObjectRasterization > getObjectsAdded()
	{
	    return d_objsAdded;
	}
	
	
	public void objectsRemoved( FDSObjectRasterization... objs )
	{
	    for( FDSObjectRasterization obj : objs )
	    {
	        objectRemoved( obj );                
	    }
	}
	
	
	public void objectsRemoved( Collection< ? extends FDSObjectRasterization > objs )
	{
	    for( FDSObjectRasterization obj : objs )
	    {
	        objectRemoved( obj );                
	    }
	}
	
	
	/**
	 * Ignored unless the object is known. Removing an object that was added in this batch just
	 * drops the add. Otherwise its pending Change is discarded and the removal is recorded.
	 */
	public void objectRemoved( FDSObjectRasterization obj )
	{
	    if( d_objs.remove( obj ) )
	    {
	        if( !d_objsAdded.remove( obj ) )
	        {
	            d_changes.remove( obj );
	            d_objsRemoved.add( obj );
	        }
	    }
	}
	
	
	public Set< FDSObjectRasterization > getObjectsRemoved()
	{
	    return d_objsRemoved;
	}
	
	
	public void objectsChanged( byte change, FDSObjectRasterization... objs )
	{
	    for( FDSObjectRasterization obj : objs )
	    {
	        objectChanged( change, obj );
	    }
	}

	
	public void objectsChanged( byte change, Collection< ? extends FDSObjectRasterization> objs )
	{
	    for( FDSObjectRasterization obj : objs )
	    {
	    	objectChanged( change, obj );
	    }
	}
	
	
	/**
	 * Ignored for unknown or newly added objects, since an add already covers them. A known object
	 * marked with SELECTION (2) and then VISIBILITY (4) ends up with one Change of 6.
	 */
	public void objectChanged( byte change, FDSObjectRasterization obj )
	{
	    if( d_objs.contains( obj ) && !d_objsAdded.contains( obj ) )
	    {
	        Change c = d_changes.get( obj );
	        if( c == null )
	        {
	            c = new Change( obj );
	            d_changes.put( obj, c );
	        }
	        c.addChange( change );
	    }
	}
	
	
	/**
	 * A live view of the map, emptied by eventDispatched.
	 */
	public Collection< Change > getChanges()
	{
	    return d_changes.values();
	}
	
	
	public void objectChanged( FDSObjectRasterization obj )
	{
		objectChanged( CHANGE_GENERAL, obj );
	}
    
    
	public void objectVisibilityChanged( FDSObjectRasterization obj )
	{
	    objectChanged( CHANGE_VISIBILITY, obj );
	}
	
	
	public void objectSelectionChanged( FDSObjectRasterization obj )
	{
	    objectChanged( CHANGE_SELECTION, obj );
	}
	
	
	/**
	 * Resets only the pending state; d_objs stays, so an object added before dispatch counts as
	 * known afterwards.
	 */
	public void eventDispatched()
	{
	    d_objsAdded.clear();
	    d_objsRemoved.clear();
	    d_changes.clear();
	    d_previewChanged = false;
	}
    

    /**
     * If nextEvent changed the preview mode, this event takes the flag and is the one kept. If
     * only this event changed it, nextEvent takes the flag and is kept instead. Otherwise both
     * events are kept. Only the flag moves between the two events.
     */
    public MergeResult merge( IDomainEvent nextEvent )
    {
    	if( !( nextEvent instanceof FDSRasterDomainEvent ) )
    	{
    		return MergeResult.keepBoth();
    	}
    	
    	FDSRasterDomainEvent evt = ( FDSRasterDomainEvent ) nextEvent;
    	if( evt.isPreviewModeChanged() )
    	{
    		previewModeChanged();
    		return MergeResult.keepCurrent();
    	}
    	else if( isPreviewModeChanged() )
    	{
    		evt.previewModeChanged();
    		return MergeResult.keepNext();
    	}
    	return MergeResult.keepBoth();
    }
    
    
    /**
     * Builds one line per non-empty category. A Change with several flags is counted in each
     * matching category, so flags 3 is counted under both Changed and Selection Changed. The
     * preview line reports the size of d_objs.
     */
    public String toString()
    {
    	String str = "";
    	if( !d_objsAdded.isEmpty() ) str = addMessage( str, d_objsAdded.size(), "Added" );
    	if( !d_objsRemoved.isEmpty() ) str = addMessage( str, d_objsRemoved.size(), "Removed" );
    	if( !d_changes.isEmpty() )
    	{
	    	int numChangedGeneral = countChanges( CHANGE_GENERAL );
	    	if( numChangedGeneral > 0 )
	    	{
	    		str = addMessage( str, numChangedGeneral, "Changed" );
	    	}
	    	int numChangedVisibility = countChanges( CHANGE_VISIBILITY );
	    	if( numChangedVisibility > 0 )
	    	{
	    		str = addMessage( str, numChangedVisibility, "Visibility Changed" );
	    	}
	    	int numChangedSelection = countChanges( CHANGE_SELECTION );
	    	if( numChangedSelection > 0 )
	    	{
	    		str = addMessage( str, numChangedSelection, "Selection Changed" );
	    	}
    	}
    	if( isPreviewModeChanged() )
    	{
    		str = addMessage( str, d_objs.size(), "Preview Mode Changed" );
    	}
    	return str;
    }
    
    
    /**
     * Puts the platform line separator only between entries, never before the first one.
     */
    private String addMessage( String str, int count, String type )
    {
	    if( str.length() > 0 )
		{
			str += System.getProperty( "line.separator" );
		}
		str += "FDSRasterDomainEvent: " + type + " (" + count + " objects)";
		return str;
    }
    
    
    /**
     * Counts the Changes that have every bit of type set.
     */
    private int countChanges( int type )
    {
    	int numChanges = 0;
    	for( Change c : d_changes.values() )
    	{
    		if( ( c.getChanges() & type ) == type ) numChanges++;
    	}
    	return numChanges;
    }
}
