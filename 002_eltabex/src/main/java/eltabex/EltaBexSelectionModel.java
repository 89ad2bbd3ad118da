/*
 * Tracks the user's selection in two stores. Objects in the FDSObject geometry tree carry their
 * own selected flag, while any other object is kept in a SetMetrics set and announced through the
 * model's EVT_SEL change event. Class-based queries pick a store by comparing the class with
 * FDSObject: subtypes search only the tree, supertypes such as Object combine both, and unrelated
 * classes use only the set. Tree searches start at the model's obstructions root and recurse
 * through composites. The bulk methods wrap their loops in pauseUpdates and resumeUpdates.
 */
package eltabex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SetMetrics;

/***
 * EltaBexSelectionModel
 *   Selection model for EltaBex objects.
 */
public class EltaBexSelectionModel
{
  private final SetMetrics d_selData = new SetMetrics();
  private final PyroMod    d_pyMod;

  public EltaBexSelectionModel(PyroMod pyMod)
  {
    d_pyMod = pyMod;
  }

  /**
   * An FDS object only gets its flag set, and no EVT_SEL event is sent from here. Any other object
   * goes into the set and fires the event for that object.
   */
  public void select(Object obj)
  {
    if (obj instanceof FDSObject) {
      ((FDSObject)obj).setSelected(true);
    } else {
      d_selData.add(obj);
      d_pyMod.getEvents().changed(obj, PyroMod.EVT_SEL);
    }
  }

  public void selectAll(Collection<? extends Object> objs)
  {
    d_pyMod.pauseUpdates();
    for (Object o : objs) {
      select(o);
    }
    d_pyMod.resumeUpdates();
  }

  public void deselect(Object obj)
  {
    if (obj instanceof FDSObject)
      ((FDSObject)obj).setSelected(false);
    else
    {
      d_selData.remove(obj);
      d_pyMod.getEvents().changed(obj, PyroMod.EVT_SEL);
    }
  }

  public void deselectAll(Collection<? extends Object> objs)
  {
    d_pyMod.pauseUpdates();
    for (Object o : objs) {
      deselect(o);
    }
    d_pyMod.resumeUpdates();
  }

  public void clearSelection()
  {
    d_pyMod.pauseUpdates();
    // Object.class takes the combination branch of getSelected, so this gathers the set's entries
    // and the topmost selected tree objects before deselecting each one.
    Set<Object> sel = getSelected(Object.class);
    deselectAll(sel);
    d_pyMod.getObstructions().setSelected(false);
    d_pyMod.resumeUpdates();
  }

  public boolean isSelected(Object obj)
  {
    return obj instanceof FDSObject ? ((FDSObject)obj).isSelected() :
                                      d_selData.contains(obj);
  }

  /**
   * A class that extends FDSObject takes the first branch, Object or another supertype of
   * FDSObject takes the second, and a class with no relation to FDSObject takes the last.
   */
  @SuppressWarnings("unchecked")
  public <T> Set<T> getSelected(Class<? extends T> clazz)
  {
    // Filtered form for all(one) FDS object(s)
    if (FDSObject.class.isAssignableFrom(clazz)) {
      // The unchecked casts hold because clazz extends FDSObject, and every element found is an
      // instance of clazz.
      List<FDSObject> objs = getSelObst((Class<? extends FDSObject>)clazz);
      return new LinkedIdentityHashSet<T>((List<T>)objs);
    }
    // Combination form for mixed objects both non-FDS and FDS
    else if (clazz.isAssignableFrom(FDSObject.class)) {
      Set<T> objs = d_selData.filter(clazz);
      // Selected tree objects are added into the very set that filter returned, so that set must
      // accept additions. The cast to Set<Object> only widens the generic type.
      getSelObst(d_pyMod.getObstructions(), (Set<Object>) objs, FDSObject.class);
      return objs;
    }
    // Non-FDS mapping form
    else
      return d_selData.filter(clazz);
  }

  public void setSelection(Collection<? extends Object> objs)
  {
    d_pyMod.pauseUpdates();
    clearSelection();
    selectAll(objs);
    d_pyMod.resumeUpdates();
  }

  public Set<Object> getSelection()
  {
    return getSelected(Object.class);
  }

  /**
   * For an FDSObject subtype, this is true only if the set is empty and at least one tree object
   * of that type is selected. For a supertype, it is true if only tree objects are selected or if
   * the set is exclusive for clazz. For an unrelated class, the set must be exclusive and nothing
   * in the tree may be selected.
   */
  public boolean isExclusive(@SuppressWarnings("rawtypes") Class clazz)
  {

    if (FDSObject.class.isAssignableFrom(clazz)) {
      if (d_selData.isEmpty() && !isFDSEmpty(clazz)) {
        return true;
      }
      else
        return false;
    }
    else if (clazz.isAssignableFrom(FDSObject.class)) {
      if ((d_selData.isEmpty() && !isFDSEmpty(FDSObject.class)) ||
          d_selData.isExclusive(clazz))
         return true;
      else
         return false;
    }
    else if (d_selData.isExclusive(clazz) && isFDSEmpty(FDSObject.class))
       return true;
    else
       return false;
  }

  public List<FDSObject> getSelObst()
  {
    return getSelObst(FDSObject.class);
  }
  public <T extends FDSObject>List<T> getSelObst(Class<? extends T> clazz)
  {
    List<T> obsts = new ArrayList<T>();
    getSelObst(d_pyMod.getObstructions(), obsts, clazz);
    return obsts;
  }

  /**
   * A node that matches clazz and is selected is added, and its children are not visited, so a
   * selected composite hides selected objects inside it. Example: a selected composite A holding a
   * selected child B yields [A] for FDSObject.class. For a clazz matching only B's type, A is
   * passed over and the walk reaches B.
   */
  private <T extends FDSObject> void getSelObst(FDSObject obj,
                                        Collection<? super T> selection,
                                        Class<? extends T> clazz)
  {
    if (clazz.isInstance(obj) && obj.isSelected())
      selection.add(clazz.cast(obj));
    else if (obj instanceof FDSComposite)
    {
      FDSComposite comp = (FDSComposite)obj;
      for (FDSObject child : comp)
        getSelObst(child, selection, clazz);
    }
  }

  /**
   * Returns at the first class that has any selection, and returns true if no classes are passed.
   * A supertype of FDSObject counts as non-empty if either store holds something.
   */
  public boolean isEmpty(Class... clazzes)
  {
    boolean empty = true;

    for (Class clazz : clazzes) {
      if (FDSObject.class.isAssignableFrom(clazz)) {
        if (!isFDSEmpty(clazz)) {
          empty = false;
          break;
        }
      } else if (clazz.isAssignableFrom(FDSObject.class)) {
         if (!isFDSEmpty(FDSObject.class) ||
             d_selData.getNum(clazz) > 0) {
           empty = false;
           break;
         }
      } else {
        if (d_selData.getNum(clazz) > 0) {
          empty = false;
          break;
        }
      }
    }
    return empty;
  }


  /**
   * Each class's count is added on its own, so no object is de-duplicated across the classes
   * passed.
   */
  public int getNum(Class... clazzes)
  {
    int count = 0;

    for (Class clazz : clazzes)
    {
      if (FDSObject.class.isAssignableFrom(clazz))
        count += getNumFDS(clazz);
      else if (clazz.isAssignableFrom(FDSObject.class))
      {
        count += getNumFDS(FDSObject.class);
        count += d_selData.getNum(clazz);
      }
      else
        count += d_selData.getNum(clazz);
    }
    return count;
  }

  public boolean isFDSEmpty(
      @SuppressWarnings("rawtypes") Class<? extends FDSObject> clazz)
  {
    if (getNumFDS(clazz) == 0)
      return true;
    else
      return false;
  }

  public int getNumFDS(
      Class<? extends FDSObject> clazz)
  {
    return getNumFDS(d_pyMod.getObstructions(), clazz);
  }

  /**
   * Uses the same conditions and early stop as the getSelObst walk, so getNumFDS(c) equals
   * getSelObst(c).size().
   */
  private int getNumFDS(FDSObject obj,
                        Class<? extends FDSObject> clazz)
  {
    if (clazz.isInstance(obj) && obj.isSelected())
      return 1;
    else if (obj instanceof FDSComposite){
      int count = 0;
      FDSComposite comp = (FDSComposite)obj;

      for (FDSObject child : comp)
        count += getNumFDS(child, clazz);

      return count;
    } else
      return 0;
  }

  @Override
  public String toString()
  {
    // Debug dump of the set's counts per domain class, plus the number of topmost selected tree
    // objects. The ISurface label reports Surface.class.
    StringBuffer buffer = new StringBuffer();

    buffer.append("EltaBexSelectionModel:"+hashCode()+" {\n");
    buffer.append("   Object.class         -->> " +d_selData.getNum(Object.class)        +"\n");
    buffer.append("   GridList.class       -->> " +d_selData.getNum(GridList.class)      +"\n");
    buffer.append("   Grid.class           -->> " +d_selData.getNum(Grid.class)          +"\n");
    buffer.append("   MaterialManager.class-->> " +d_selData.getNum(MaterialManager.class)+"\n");
    buffer.append("   Material.class       -->> " +d_selData.getNum(Material.class)      +"\n");
    buffer.append("   SurfaceManager.class -->> " +d_selData.getNum(SurfaceManager.class)+"\n");
    buffer.append("   ISurface.class       -->> " +d_selData.getNum(Surface.class)       +"\n");
    buffer.append("   ReactionList.class   -->> " +d_selData.getNum(ReactionList.class)  +"\n");
    buffer.append("   Reaction.class       -->> " +d_selData.getNum(Reaction.class)      +"\n");
    buffer.append("   FDSObject.class      -->> " +getSelObst(FDSObject.class).size()    +"\n");
    buffer.append("}\n");

    return buffer.toString();
  }
}
