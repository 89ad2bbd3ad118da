/*
 * Keeps the zones in a unique map that is created holding an outer zone. getOuter finds that zone
 * by a linear scan and returns null if none is present.
 */
package eltabex.domain.zones;

import eltabex.domain.managers.ADepPyroUniqueMap;

public class ZoneMgr extends ADepPyroUniqueMap<Zone>
{
   final static long serialVersionUID = 1l;

   // Constructors

   public ZoneMgr( )
   {
      super( false );

      add( new OuterZone() );
   }

   // ADepPyroUniqueMap

   @Override
   public Class<Zone> getType( ) { return Zone.class; }

   // accessors

   public OuterZone getOuter( )
   {
      for ( Zone z : this ) if ( z instanceof OuterZone ) return (OuterZone)z;
      return null;
   }
}
