/*
 * Represents a leak of a given area between two zones and ties its life to theirs. It registers
 * both zones as dependencies. When either zone is replaced it accepts only null as a replacement,
 * so the dependency system removes the leak through the domain's leak manager.
 */
package eltabex.domain.zones;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public class Leak extends APyroObject implements Serializable, IDirectDependent
{
   final static long serialVersionUID = 1l;

   public final Zone zone1, zone2;
   public final UnitDouble area;

   public Leak( Zone zone1, Zone zone2, UnitDouble area )
   {
      this.zone1 = zone1;
      this.zone2 = zone2;
      this.area = area;
   }

   /**
    * Any zone other than zone1 yields zone1, including a zone that is not part of this leak.
    */
   public Zone otherZone( Zone zone )
   {
      if ( zone == zone1 ) return zone2;
      else return zone1;
   }

   @Override
   public boolean equals( Object obj )
   {
      if ( obj == this ) return true;
      if ( !(obj instanceof Leak) ) return false;
      Leak l = (Leak)obj;
      // Zone order is ignored, so a leak from A to B equals one from B to A with the same area;
      // the sum in hashCode is order-independent to match.
      if ( (zone1 == l.zone1 && zone2 == l.zone2) || (zone1 == l.zone2 && zone2 == l.zone1) )
         if ( area.equals(l.area) ) return true;
      return false;
   }

   @Override
   public int hashCode( )
   {
      return 232753806 + zone1.hashCode() + zone2.hashCode() + area.hashCode();
   }

   // IDirectDependent

   @Override
   public boolean takeDepSnapshot( DepSnapshot deps )
   {
      return deps.add( this, zone1, zone2 );
   }

   @Override
   public <T extends IPyroObject> void removeInvalidReplacements( T dep, Set<T> replacements )
   {
      // remove everything but null
      for ( Iterator<T> it = replacements.iterator(); it.hasNext(); )
         if ( it.next() != null ) it.remove();
   }

   @Override
   public Task taskReplaceDep( IPyroObject dep, IPyroObject replacement )
   {
      PyroMod domain = getDomain();
      // A leak outside any domain has no leak manager to be removed from, so an empty task is
      // returned.
      if ( domain == null ) return EmptyTask.INSTANCE;

      assert(replacement==null); // should only call us with null as well...
      return domain.getZoneLeakMgr().taskRemove( this, null );
   }
}
