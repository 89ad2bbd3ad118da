/*
 * Describes a zone as a named axis-aligned box with a color and a visibility flag, plus a
 * transient set of the leaks touching it that the leak manager fills. Each setter fires a change
 * event only when the value actually differs. The geometry methods convert the box to and from
 * block geometry in the LU units of Geometry.
 */
package eltabex.domain.zones;

import java.awt.Color;
import java.util.Collections;
import java.util.Set;

import eltabex.domain.IGeomSrc;
import eltabex.domain.NamedPyroObject;
import eltabex.geom.Geometry;
import eltabex.geom.PrimProps;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.BlockGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitAABox;
import melvotra.util.IdentityHashSet;

public class Zone extends NamedPyroObject implements IGeomSrc
{
   final static long serialVersionUID = 1l;

   public static final Color DEF_COLOR = new Color( 0.8f, 0.1f, 0.1f, 0.4f );

   private UnitAABox d_box;
   private boolean d_visible;
   private Color d_color;

   // transients
   private transient Set<Leak> d_leaks = null;

   // Constructors/fingerprinting

   public Zone( String id, UnitAABox box )
   {
      super( id );
      d_box = box;
      d_visible = true;
      d_color = DEF_COLOR;
   }

   public boolean isOuter( ) { return false; }

   public Set<Leak> getLeaks( ) { return d_leaks == null ? Collections.<Leak>emptySet() : d_leaks; }

   @Override
   public boolean equals( Object obj )
   {
      if ( obj == this ) return true;
      if ( !(obj instanceof Zone) ) return false;
      Zone z = (Zone)obj;
      // Visibility and leaks take no part in equality.
      if ( getName().equals(z.getName()) && d_box.equals(z.d_box) && d_color.equals(z.d_color) ) return true;
      return false;
   }

   @Override
   public Object clone( )
   {
      try
      {
         Zone z = (Zone)super.clone();
         // The copy starts with no leaks, so it does not share the original's leak set.
         z.d_leaks = null;
         return z;
      }
      catch ( Throwable t )
      {
         // Passes on any failure from cloning unchanged instead of wrapping it.
         throw sneakyThrow( t );
      }
   }

   // Property accessors (for gui)

   protected void addLeak( Leak l ) { if ( d_leaks == null ) d_leaks = new IdentityHashSet(); if ( d_leaks.add(l) ) changedEvt(); }

   protected void removeLeak( Leak l )
   {
      if ( d_leaks == null ) return;
      if ( d_leaks.remove(l) )
      {
         if ( d_leaks.isEmpty() ) d_leaks = null;
         changedEvt();
      }
   }

   public void getBounds( AABox bounds ) { bounds.add( d_box.getValue(Geometry.LU) ); }
   public UnitAABox getBox( ) { return d_box; }
   public void setBox( UnitAABox box )
   {
      if ( !d_box.equals(box) )
      {
         d_box = box;
         changedEvt( );
      }
   }

   public Color getColor( ) { return d_color; }
   public void setColor( Color c )
   {
      if ( !d_color.equals(c) )
      {
         d_color = c;
         changedEvt( );
      }
   }

   @Override
   public IGeom getGeom( )
   {
      // A new block is built from the box corners on each call, so later box changes do not alter
      // geometry returned earlier.
      return new BlockGeom( d_box.getMin(Geometry.LU), d_box.getMax(Geometry.LU), (short)0 );
   }

   @Override
   public void setGeom( IGeom geom )
   {
      // Only axis-aligned box geometry can reshape the zone; any other geometry is ignored and
      // fires no event.
      if ( geom instanceof AABoxGeom )
      {
         AABoxGeom last = (AABoxGeom)geom;
         d_box = new UnitAABox( last.min, last.max, Geometry.LU );
         changedEvt( );
      }
   }

   /** Return a description geometry of the domain object. */
   @Override
   public DisplayGeom getDisplayGeom( DisplayProps drawProps )
   {
      return new DisplayGeom( getGeom(), new PrimProps(d_color) );
   }
   @Override
   public boolean isVisible( ) { return d_visible; }
   @Override
   public void setVisible( boolean on )
   {
      if ( d_visible != on )
      {
         d_visible = on;
         changedEvt( );
      }
   }

   // rethrows any throwable unchanged without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
   {
      throw (T)thrown;
   }
}
