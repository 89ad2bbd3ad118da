package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import eltabex.legacy_2006_2.io.FDSInputRecord;

/** This is a very simple class that just describes a group of ramps with the
    same ID */
public class Ramp implements IFDSRenderable, Serializable, Cloneable
{
		static final long serialVersionUID = 1L;

		/** Name */
		private String d_name;
		/** Ramp records */
		private Collection<RampRecord> d_rampRecords;
	
		/** Simple constructor.  Argument
		    rampRecords is iterated and all elements are added to a new
			vector owned by this instance. */
		public Ramp(String name, Collection<RampRecord> rampRecords)
		{
			d_name = name;
			
			// The records are copied into a new Vector, so later changes to the caller's
			// collection do not reach this ramp. The RampRecord objects themselves are shared.
			d_rampRecords = new Vector<RampRecord>(rampRecords.size());
			d_rampRecords.addAll(rampRecords);
		}

		public Object clone() throws CloneNotSupportedException
		{
			// Unlike the constructor, cloning copies each RampRecord, so changes to the clone's
			// points do not affect this ramp.
			Ramp r = (Ramp) super.clone();
			
			Vector<RampRecord> newRecs =
				new Vector<RampRecord>(d_rampRecords.size());
			
			for (RampRecord rec : d_rampRecords)
				newRecs.add((RampRecord) rec.clone());

			r.d_rampRecords = newRecs;
			return r;
		}
		
		public boolean equals(Object o)
		{
			if (!(o instanceof Ramp))
				return false;
				
			Ramp r = (Ramp) o;
			if (!d_name.equals(r.getName()))
				return false;

			// Points are compared in order, so the same points in a different order make the ramps
			// unequal.
			if (!d_rampRecords.equals(r.d_rampRecords))
				return false;

			return true;
		}
	
		/** Return the name of this ramp */
		public String getName() { return d_name; }
		
		/** Set the name of all of the child records also
		    @param name to set */
		public void setName(String name)
		{
			d_name = name;
			// Each point carries its own name, which becomes the ID it writes, so the name is
			// pushed to every record.
			for (RampRecord rec : d_rampRecords)
				rec.setName(d_name);
		}
		
		/** Return collection of {@link RampRecord}'s */
		public Collection<RampRecord> getRecords() { return d_rampRecords; }
       
        /**
         * Return the FDS type of this object.
         *
         * @return type
         */
        
        public String getFDSType ()
        {
            return "RAMP";
        }

        /**
         * Render this object into a series of input records.
         *
         * @param recs collector of records created
         */

        public void getInputRecords (Collection<FDSInputRecord> recs)
        {
            Iterator it = getRecords ().iterator ();

            while (it.hasNext ())
            {
                RampRecord rec = (RampRecord) it.next ();
                rec.getInputRecords (recs);
            }
        }
}
