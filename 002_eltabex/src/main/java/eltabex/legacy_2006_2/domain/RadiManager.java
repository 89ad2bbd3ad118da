/*
 * Keeps one shared RadiRecord, set through setRadiRecord, and presents it as a manager that always
 * holds exactly one object. Adding a record copies its values and defaults into the held instance
 * instead of replacing the reference, and removing does nothing. The add and replace tasks
 * delegate to these methods and cannot be undone. The held record must be set before add or
 * contains is called.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Handles addition/removal and querying of the single {@link RadiRecord}.
 */

public class RadiManager extends APyroDomainManager<RadiRecord, RadiRecord>
{
    private RadiRecord d_radi;

    public RadiManager (PyroMod mediatr)
    {
	super ();
    }

    public void setRadiRecord (RadiRecord rr)
    {
	d_radi = rr;
    }

    /**
     * Clears the held record's values and defaults, replaces them with those of key, and lets that
     * record fire its change event, so every holder of the reference sees the new values.
     */
    protected boolean add (RadiRecord key)
    {
	d_radi.imprint (key, true);
	return true;
    }

    /**
     * The single record is never removed, so this only reports success to the tasks that call it.
     */
    protected boolean remove (RadiRecord key)
    {
	return true;
    }

    public Task taskAddAll (Collection<? extends RadiRecord>
			    pyroObjects)
    {
	return new APyroManAddTask
	    <RadiRecord, RadiRecord> (this, pyroObjects)
	{
	    public boolean canUndo ()
	    {
		return false;
	    }

	    public boolean add (RadiRecord key)
	    {
		return RadiManager.this.add (key);
	    }

	    public boolean remove (RadiRecord key)
	    {
		return RadiManager.this.remove (key);
	    }
	};
    }

    /**
     * Uses the same delegation as taskAddAll, so a replace only takes effect through add.
     */
    public Task taskRemoveAll (List<RadiRecord> listK,
			       List<RadiRecord> listV)
   {
       return new APyroManReplaceTask
	   <RadiRecord, RadiRecord> (this, listK, listV)
	{
	    public boolean canUndo ()
	    {
		return false;
	    }

	    public boolean add (RadiRecord key)
	    {
		return RadiManager.this.add (key);
	    }

	    public boolean remove (RadiRecord key)
	    {
		return RadiManager.this.remove (key);
	    }
	};
    }

    public boolean contains (RadiRecord key)
    {
	return d_radi.equals (key);
    }

    /**
     * Ignores key and always returns the held record.
     */
    public RadiRecord get (RadiRecord key)
    {
	return d_radi;
    }

    public boolean canMakeUnique (RadiRecord key)
    {
	return false;
    }

    public Task taskMakeUnique (RadiRecord key)
    {
	return null;
    }

    public String describeObject (RadiRecord key)
    {
	return null;
    }

    /**
     * Reports one object even when no record has been set yet.
     */
    public int size ()
    {
        return 1;
    }

    public boolean isEmpty ()
    {
        return false;
    }

    public RadiRecord [] toArray ()
    {
        return toArray (null);
    }

    /**
     * Reuses the given array only when its length is exactly 1; null or any other length, such as
     * 3, gets a new one-element array.
     */
    public RadiRecord [] toArray (RadiRecord [] arry)
    {
        if (arry != null && arry.length == 1)
            arry[0] = d_radi;
        else
            arry = new RadiRecord [] {d_radi};

        return arry;
    }

    public Class<RadiRecord> getVClass ()
    {
	return RadiRecord.class;
    }

    public Class<RadiRecord> getKClass ()
    {
	return RadiRecord.class;
    }

    public Collection<? extends RadiRecord> toCollection ()
    {
	return new PyroCollection <RadiRecord, RadiRecord> (this);
    }

    public Iterator<RadiRecord> iterator ()
    {
	return new RadiIterator (this);
    }

    /**
     * Captures the held record when created, returns it once from next and then reports no more;
     * if no record was set, it yields nothing.
     */
    private static class RadiIterator implements Iterator
    {
        /** The record still to be returned. */
        private RadiRecord d_radi;

        /** Constructor */
        public RadiIterator (RadiManager radiMan)
        {
            d_radi = radiMan.d_radi;
        }

        /**
         * @return {@inheritDoc}
         */

        public boolean hasNext ()
        {
            if (d_radi != null)
                return true;

            return false;
        }

        /**
         * @return {@inheritDoc}
         */

        public Object next ()
        {
            RadiRecord rr = d_radi;

            d_radi = null;

            return rr;
        }

        /**
         * Does nothing.
         */

        public void remove ()
        {
        }
    }

}
