package eltabex.legacy_2006_2;

import java.util.Iterator;
import java.util.Set;

import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.GridList;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.ReactionList;
import eltabex.legacy_2006_2.events.GridDomainEvent;
import eltabex.legacy_2006_2.events.MaterialDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.events.ReactionDomainEvent;
import eltabex.legacy_2006_2.melvotra.util.SetMetrics;

/**
 * <p>
 * Title: EltaBexSelectionModel
 * </p>
 * 
 * <p>
 * Description: This class manages a list of the currently selected objects in
 * EltaBex whose domains do not have FDSObjects. 'Selected' objects that have
 * FDSObject counterparts are not managed by the model. All other objects have
 * their selected state managed here.
 * </p>
 *
 */
public class EltaBexSelectionModel {

  /**
   * Holds the selected objects; filter, getNum and isExclusive answer per-class queries on it.
   */
  private final SetMetrics d_selData = new SetMetrics();

  private final PyroMod d_pyMod;

  /**
   * Constructor
   */
  public EltaBexSelectionModel( PyroMod pyMod ) {
    d_pyMod = pyMod;
  }

  /**
   * Selects the specified object and fires a domain event for it.
   */
  public void select( Object obj ) {

    // FDSObjects are rejected before any state change, so a failed call neither alters the
    // selection nor fires an event.
    if(obj instanceof FDSObject) {
      throw new IllegalArgumentException( "FDSObject selection is not handled "
        + "here!");
    }

    // save in the list
    d_selData.add( obj );

    // notify listeners
    // grids
    if(obj instanceof Grid) {
      // The same event is fired for select and deselect, and even when obj was already selected.
      // Listeners must ask isSelected for the new state.
      d_pyMod.fireDomainEvent( new GridDomainEvent( (Grid)obj, PyroDomainEvent.SELECTION_CHANGED ));
    }
    // materials
    else if(obj instanceof Material) {
      d_pyMod.fireDomainEvent( new MaterialDomainEvent( (Material)obj, PyroDomainEvent.SELECTION_CHANGED ));
    }
    // reactions
    else if(obj instanceof Reaction) {
      d_pyMod.fireDomainEvent( new ReactionDomainEvent( (Reaction)obj, PyroDomainEvent.SELECTION_CHANGED ));
    }
    // everything else
    else {
      d_pyMod.fireDomainEvent(
        new PyroDomainEvent( obj, obj.getClass(), PyroDomainEvent.SELECTION_CHANGED ) );
    }

  }

  /**
   * Removes the object from the list of selected objects and fires a domain
   * event for it.
   */
  public void deselect( Object obj ) {
    // Same rejection as select, again before the set is touched.
    if(obj instanceof FDSObject) {
      throw new IllegalArgumentException( "FDSObject selection is not handled "
        + "here!");
    }

    // remove it from our list
    d_selData.remove( obj );

    // notify listeners
    // grids
    if(obj instanceof Grid) {
      d_pyMod.fireDomainEvent( new GridDomainEvent( (Grid)obj, PyroDomainEvent.SELECTION_CHANGED ));
    }
    // materials
    else if(obj instanceof Material) {
      d_pyMod.fireDomainEvent( new MaterialDomainEvent( (Material)obj, PyroDomainEvent.SELECTION_CHANGED ));
    }
    // reactions
    else if(obj instanceof Reaction) {
      d_pyMod.fireDomainEvent( new ReactionDomainEvent( (Reaction)obj, PyroDomainEvent.SELECTION_CHANGED ));
    }
    // everything else
    else {
      d_pyMod.fireDomainEvent(
        new PyroDomainEvent( obj, obj.getClass(), PyroDomainEvent.SELECTION_CHANGED ) );
    }
  }

  /**
   * Clears all currently selected objects from this model.
   */
  public void clearSelection() {
    // Every object goes through deselect, so listeners get one event per cleared object.
    Set sel = getSelected( Object.class );
    for(Iterator itr = sel.iterator(); itr.hasNext();) {
      Object obj = itr.next();
      this.deselect( obj );
    }
  }

  /**
   * Returns if the specified object is selected.
   */
  public boolean isSelected( Object obj ) {
    return( d_selData.contains( obj ) );
  }

  /**
   * Returns the currently selected objects which are an instanceof the
   * specified class. Passing Object.class will cause all selected objects to
   * be returned.
   */
  public Set getSelected( Class clazz ) {
    // Matches by instanceof, so Object.class returns every selected object.
    return( d_selData.filter( clazz ) );
  }

  /**
   * Returns if only objects of this class are selected.
   */
  public boolean isExclusive( Class clazz ) {
    return( d_selData.isExclusive( clazz ) );
  }

  /**
   * Debugging method used to print contents of selModel.
   */
  @Override
  public String toString() {
    // Debug only. The counts cover the list classes and their element classes; any other selected
    // types appear only in the Object.class total.
    StringBuffer buf = new StringBuffer();

    buf.append( "EltaBexSelectionModel:" + this.hashCode() + " {\n" );
    buf.append( "   Object.class       -->> "
      + d_selData.getNum( Object.class ) + "\n" );
    buf.append( "   GridList.class     -->> "
      + d_selData.getNum( GridList.class ) + "\n" );
    buf.append( "   Grid.class         -->> "
      + d_selData.getNum( Grid.class ) + "\n" );
    buf.append( "   MaterialList.class -->> "
      + d_selData.getNum( MaterialList.class ) + "\n" );
    buf.append( "   Material.class     -->> "
      + d_selData.getNum( Material.class ) + "\n" );
    buf.append( "   ReactionList.class -->> "
      + d_selData.getNum( ReactionList.class ) + "\n" );
    buf.append( "   Reaction.class     -->> "
      + d_selData.getNum( Reaction.class ) + "\n" );
    buf.append( "}\n" );

    return( buf.toString() );
  }
}
