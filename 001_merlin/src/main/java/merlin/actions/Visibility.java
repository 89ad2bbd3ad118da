package merlin.actions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import merlin.data.Composite;
import merlin.data.EgressAgent;
import merlin.data.Floor;
import merlin.data.ICompElement;
import merlin.data.IEgressOccupiable;
import merlin.data.MerlinData;

import melvotra.util.IdentityHashSet;

/**
 * Contains helper methods for working with the visibility of objects
 */
public class Visibility
{
  /**
   * Elements from objsForAll end up shown and those from objsForAllButSelected hidden. An element
   * in both is shown if visible is true and hidden if false. For example, X in both with
   * visible=false is removed from the first set and ends hidden.
   */
  public static void setVisibility(MerlinData mdata, Collection<?> objsForAll, Collection<?> objsForAllButSelected, boolean visible)
  {
    // Identity sets collapse duplicates and stop recursion at elements already visited.
    Set<ICompElement> allObjsToProcess = new IdentityHashSet(objsForAll.size());
    Set<ICompElement> selObjsToProcess = new IdentityHashSet(objsForAllButSelected.size());

    // Collect all the visibility selectable objects
    for(Object obj : objsForAll)
      collectVisibilityHierarchy(allObjsToProcess, obj);

    // Collect all the visibility selectable objects
    for(Object obj : objsForAllButSelected)
      collectVisibilityHierarchy(selObjsToProcess, obj);

    // Remove any group types
    removeGroups(allObjsToProcess);
    removeGroups(selObjsToProcess);

    if(visible)
    {
      // Objects present in both sets end up visible
      selObjsToProcess.removeAll(allObjsToProcess);

      // Undo entries are added before any property changes because PropRestoreOp records the
      // current values when created.
      Undo.insertUndoEntry_propRestore(mdata, selObjsToProcess, MerlinData.VISIBILITY);
      Undo.insertUndoEntry_propRestore(mdata, allObjsToProcess, MerlinData.VISIBILITY);

      // Hide first, then show
      setVisibility(selObjsToProcess, false);
      setVisibility(allObjsToProcess, true);
    }
    else
    {
      // Objects present in both sets end up hidden
      allObjsToProcess.removeAll(selObjsToProcess);

      Undo.insertUndoEntry_propRestore(mdata, allObjsToProcess, MerlinData.VISIBILITY);
      Undo.insertUndoEntry_propRestore(mdata, selObjsToProcess, MerlinData.VISIBILITY);

      // Call in reverse order from the other way
      setVisibility(allObjsToProcess, true);
      setVisibility(selObjsToProcess, false);
    }
  }

  private static void collectVisibilityHierarchy(Set<ICompElement> visSet, Object obj)
  {
    // Objects that are not ICompElement are ignored. A failed add means the element was already
    // collected.
    if(!(obj instanceof ICompElement) || !visSet.add((ICompElement)obj))
      return;

    if(obj instanceof IEgressOccupiable)
    {
      // Recurse into the occupants
      IEgressOccupiable eobj = (IEgressOccupiable)obj;
      for(EgressAgent agent : eobj.getOccupants())
        collectVisibilityHierarchy(visSet, agent);
    }
    else if(obj instanceof Composite)
    {
      // If this is a composite element, we must unpack it
      for(ICompElement elem : (Collection<ICompElement>)((Composite)obj).getMembers())
        collectVisibilityHierarchy(visSet, elem);
    }
  }

  private static void removeGroups(Set<ICompElement> objs)
  {
    Iterator<ICompElement> iter = objs.iterator();
    while(iter.hasNext())
    {
      ICompElement cobj = iter.next();
      // Group composites are dropped after their members were collected, but Floors keep their own
      // visibility value.
      if(!(cobj instanceof Floor) && cobj instanceof Composite)
        iter.remove();
    }
  }

  private static void setVisibility(Set<ICompElement> objs, boolean vis)
  {
    Boolean visBool = vis ? Boolean.TRUE : Boolean.FALSE;

    Composite.setProperty(MerlinData.VISIBILITY, visBool, objs);
  }

}
