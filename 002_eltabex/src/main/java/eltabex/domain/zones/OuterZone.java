package eltabex.domain.zones;

import eltabex.Intl;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitAABox;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * Outer zone area: always exists and is always zone 0. This zone cannot be renamed and has no geometry.
 */
public class OuterZone extends Zone
{
   final static long serialVersionUID = 1l;

   public OuterZone( )
   {
      // The outer zone has an empty box.
      super( Intl.__("ZONE0 (Outer Zone)"), new UnitAABox() );
      // contains no geom
   }

   @Override
   public boolean isOuter( ) { return true; }

   /**
    * All OuterZone instances are equal to each other, whatever their name or box.
    */
   @Override
   public boolean equals( Object obj ) { return obj instanceof OuterZone; }

   /**
    * Renaming is refused by returning a task that does nothing.
    */
   @Override
   public Task taskSetName( String id ) { return EmptyTask.INSTANCE; }

   @Override
   public IGeom getGeom( ) { return EmptyGeom.INSTANCE; }
}
