/*
 * Holds the set of leaks and keeps each zone's own leak set in step with it. Adding or removing a
 * leak here also adds it to or removes it from both of its zones. After deserialization the zones'
 * leak sets, which are transient, are rebuilt from the stored leaks.
 */
package eltabex.domain.zones;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.Intl;
import eltabex.domain.managers.ADepPyroSet;

import melvotra.util.Global;

public class LeakMgr extends ADepPyroSet<Leak>
{
   final static long serialVersionUID = 1l;

   // ADepPyroSet

   @Override
   public Class<Leak> getType( ) { return Leak.class; }

   @Override
   public String describeObject( Leak l )
   {
      return String.format( Intl.__("Leak: %s -> %s (%s)"), l.zone1.getName(), l.zone2.getName(), Global.format(l.area) );
   }

   // Custom read/write

   private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();

      // tie up our leaks
      for ( Leak l : this )
      {
         l.zone1.addLeak( l );
         l.zone2.addLeak( l );
      }
   }

   // Add/remove updates

   @Override
   protected boolean add( Leak l )
   {
      pauseUpdates( );
      // Zones are linked only when the set actually changed, so a duplicate add leaves the zones'
      // leak sets untouched.
      boolean rv = super.add( l );
      if ( rv )
      {
         l.zone1.addLeak( l );
         l.zone2.addLeak( l );
      }
      resumeUpdates( );
      return rv;
   }

   @Override
   protected boolean remove( Leak l )
   {
      pauseUpdates( );
      boolean rv = super.remove( l );
      if ( rv )
      {
         l.zone1.removeLeak( l );
         l.zone2.removeLeak( l );
      }
      resumeUpdates( );
      return rv;
   }

   // Leak finders

   public Leak getLeak( Zone z1, Zone z2 )
   {
      for ( Leak l : this )
      {
         // Matches either zone order and returns the first match, or null when no leak joins the
         // pair.
         if ( (l.zone1 == z1 && l.zone2 == z2) || (l.zone1 == z2 && l.zone2 == z1) ) return l;
      }
      return null;
   }
}
