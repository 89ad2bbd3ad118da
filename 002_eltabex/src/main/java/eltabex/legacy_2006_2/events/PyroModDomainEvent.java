package eltabex.legacy_2006_2.events;

import eltabex.legacy_2006_2.melvotra.gui.ADomainEvent;
import eltabex.legacy_2006_2.melvotra.gui.IDomainEvent;

/**
 * An event specifying that the model, its filename or the preferences have changed.
 */
public class PyroModDomainEvent extends ADomainEvent
{
    /** Filename has changed. */
    private static final int TYPE_FILENAME = 0x0001;
    
    /** Model has changed.  The combination of model and filename changing is interpreted as a new file being opened. */
    private static final int TYPE_MODEL = 0x0002;
    
    /** Preferences changed. */
    private static final int TYPE_PREFS = 0x0004;
    
    
    /** The combination of information in the event. */
    private final int d_type;
    
    
    /** Constructor.  Private; use the static factory methods. */
    private PyroModDomainEvent( int type )
    {
        d_type = type;
    }
    
    
    /** @return  new model event */
    public static PyroModDomainEvent newOpenInstance()
    {
        // Both bits are set, which isNewModelCreated reads as a newly opened file.
        return new PyroModDomainEvent( TYPE_FILENAME | TYPE_MODEL );
    }
    
    
    /**
     * @return  event indicating that the model has been saved - meaning the filename could have possibly changed
     */
    public static PyroModDomainEvent saveInstance()
    {
        // Only the filename bit is set, so a save never reports a new model by itself.
        return new PyroModDomainEvent( TYPE_FILENAME );
    }
    
    
    /** @return  event indicating the model has changed */
    public static PyroModDomainEvent modelChangedInstance()
    {
        return new PyroModDomainEvent( TYPE_MODEL );
    }
    
    
    /** @return  event indicating preferences have changed */
    public static PyroModDomainEvent prefsChangedInstance()
    {
        return new PyroModDomainEvent( TYPE_PREFS );
    }
    
    
    /** @return  true if the filename has changed */
    public boolean isFilenameChanged()
    {
        if( ( TYPE_FILENAME & d_type ) != 0 ) return true;
        return false;
    }
    
    
    /** @return  true if the model has changed */
    public boolean isModelChanged()
    {
        if( ( TYPE_MODEL & d_type ) != 0 ) return true;
        return false;
    }
    
    
    /** @return  true if preferences have changed */
    public boolean isPrefsChanged()
    {
        if( ( TYPE_PREFS & d_type ) != 0 ) return true;
        return false;
    }
    

    /**
     * Returns true if the content was new (i.e. the model has changed and the filename has changed).
     * @return  true if the model is new
     */
    public boolean isNewModelCreated()
    {
    	// Both bits must be present; either bit alone is not a new model.
    	int flag = TYPE_FILENAME | TYPE_MODEL;
        if( ( d_type & flag ) == flag ) return true;
        return false;
    }
    
    
    public MergeResult merge( IDomainEvent nextEvent )
    {
        if( nextEvent instanceof PyroModDomainEvent )
        {
            PyroModDomainEvent pde = ( PyroModDomainEvent ) nextEvent;
            // Flags OR together, so the merged event reports everything either event did. For
            // example, save (0x1) then model change (0x2) gives 0x3, which isNewModelCreated
            // reports as true.
            int flags = d_type | pde.d_type;
            // Both events are replaced by a single one, so which change came first is not kept.
            return MergeResult.replaceBoth( new PyroModDomainEvent( flags ) );
        }
        else
        {   
            return MergeResult.keepBoth();
        }
    }
    
    
    /**
     * Return a string to differentiate the event from other events.
     * @return  a string
     */
    public String toString()
    {
        String message = "PyroModDomainEvent: ";
        // When both bits are set only this message is produced, even if the preferences bit is
        // also set.
        if( isNewModelCreated() )
        {
            message += "New model created.  ";
        }
        else
        {
            if( isFilenameChanged() ) message += "Filename changed. ";
            if( isModelChanged() ) message += "Model changed. ";
            if( isPrefsChanged() ) message += "Preferences changed. ";
        }
        return message;
    }
}
