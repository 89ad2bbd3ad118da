package eltabex.gui;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JPopupMenu;

import eltabex.Actions;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.mv.KeySet;

import melvotra.util.FilteredSet;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;

/**
 * Helper class for {@link eltabex.mv.MouseController} which contains common selection logic shared by
 * all MouseControllers.
 *
 */
public class MouseSelectionLogic
{
  private final PyroMod d_mediator;
  private final Component d_parentComp;
  
  public MouseSelectionLogic(PyroMod mediator, Component parentComp)
  {
    d_mediator = mediator;
    d_parentComp = parentComp;
  }
  
  private Set<Object> filterObjects(final Object... hitObjects)
  {
    IObjectFilter<Object> filter = new IObjectFilter<Object>()
    {
      @Override
      public boolean shouldFilter(Object o)
      {
        // Null hits are dropped; the remaining hits are returned as a set.
        if(o == null)
          return true;
        return false;
      }
    };
    return new FilteredSet(Arrays.asList(hitObjects), Object.class, filter);
  }
  
  public void handleSelectionSingle(MouseEvent event, KeySet pressedKeys, Object... hitObjects)
  {
    Object selGeomObj = null;
    Set<Object> objs = filterObjects(hitObjects);
    if(!objs.isEmpty())
      selGeomObj = objs.iterator().next();
    
    if(event.getButton() == MouseEvent.BUTTON1)
    {
      // With no hit this is a one-element list holding null. handleSelectionClick skips the null,
      // so a plain click on empty space only clears the selection.
      handleSelectionClick(event, pressedKeys, Arrays.asList(selGeomObj));
      if(event.getClickCount() == 2)
        Actions.editSelectedNode();
    }
    else if(event.isMetaDown())
    {
      // Select the clicked object if it isn't selected yet
      if(selGeomObj != null && !d_mediator.getSelectionModel().isSelected(selGeomObj))
        handleSelectionClick(event, pressedKeys, Arrays.asList(selGeomObj));
      // Show the context menu
      Set selSet = d_mediator.getSelectionModel().getSelection();
      // The menu covers the whole selection, not just the clicked object.
      JPopupMenu menu = Actions.getContextMenu(selSet);
      if(menu != null)
        menu.show(d_parentComp, event.getX(), event.getY());
    }
  }
  
  public void handleSelectionMultiple(MouseEvent event, KeySet pressedKeys, Object... hitObjects)
  {
    Set<Object> objs = filterObjects(hitObjects);
    // select clicked object(s)
    handleSelectionClick(event, pressedKeys, objs);
    if(event.isMetaDown())
    {
      // Unlike the single case, the menu covers only the hit objects.
      JPopupMenu menu = Actions.getContextMenu(objs);
      if(menu != null)
        menu.show(d_parentComp, event.getX(), event.getY());
    }
  }
  
  /**
   * Given a list of objects that were hit as a result of a mouse click, 
   * selects or deselects the objects in the hit list.
   *   @param click the mouse click
   *   @param pressedKeys the keys currently held down
   *   @param hitObjects the objects that were hit
   */
  private void handleSelectionClick(MouseEvent click, KeySet pressedKeys, Collection<Object> hitObjects)
  {
    // Updates stay paused until the selection is rebuilt; every return path must resume them.
    d_mediator.pauseUpdates();
    
    // Without Ctrl the click replaces the selection; with Ctrl it toggles.
    if(!click.isControlDown())
      d_mediator.getSelectionModel().clearSelection();
    
    if(hitObjects == null)
    {
      d_mediator.resumeUpdates();
      return; // Nothing to do here
    }
    // Build the selection list
    FDSComposite root = d_mediator.getObstructions();
    boolean select = true;
    // Identity sets compare by reference. Each object is kept in at most one of the two sets.
    Set<Object> objsToSelect = new IdentityHashSet();
    Set<Object> objsToDeselect = new IdentityHashSet();
    for(Object obj : hitObjects)
    {
      if(obj == null)
        continue;
      
      select = true;
      if(obj instanceof FDSObject)
      {
        if(click.isAltDown())
        {
          // Alt-click selects the parent if object has a parent
          FDSObject parent = ((FDSObject)obj).getParent();
          if(parent != null)
            obj = parent;
        }
        if(click.isControlDown())
        {
          // ctrl-click: toggle
          // - if any parents were selected, then:
          //   - if last parent in sub-tree ("commit")
          //     - select: make sure everything but top parent / obj is selected
          //     - deselect: mark obj (should be noop) as deselected
          //   - if intermediate parent ("commit")
          //     - select: make sure siblings are selected, and child is deselected
          //     - deselect: noop
          //   - if no parents are selected
          //     - select: mark obj as selected
          //     - deselect: don't select
          // - all non-ctrl clicks commit the prior state already, so we don't have to worry
          FDSComposite[] pathFromRoot = FDSComposite.getPath((FDSObject)obj, root);
          boolean foundSelectedParent = false;
          // Example: path [A, B], A selected, the hit obj is a child of B. A and B are deselected,
          // A's other members and B's members that were not hit are selected, and obj is
          // deselected. The rest of A's subtree stays selected.
          if(pathFromRoot != null && !click.isAltDown())
          {
            List hitObjVector = Arrays.asList(hitObjects.toArray());
            for(int j = 0; j < pathFromRoot.length; ++j)
            {
              if(pathFromRoot[j].isSelected() || foundSelectedParent)
              {
                foundSelectedParent = true;
                objsToSelect.remove(pathFromRoot[j]);
                objsToDeselect.add(pathFromRoot[j]);
                // Ensure we commit the children as well
                for(FDSObject member : pathFromRoot[j])
                {
                  if(((j < pathFromRoot.length-1) && member != pathFromRoot[j+1]) 
                      ||
                      ((j == pathFromRoot.length-1) && !hitObjVector.contains(member)))
                  {
                    objsToDeselect.remove(member);
                    objsToSelect.add(member);
                  }
                }
              }
            }
            select = false;
          }
          if(!foundSelectedParent)
          {
            // With no selected ancestor, Ctrl-click toggles obj; after Alt this toggles the
            // parent.
            select = !(d_mediator.getSelectionModel().isSelected(obj));
          }
        }
      }
      else
      {
        if(click.isControlDown())
          select = !(d_mediator.getSelectionModel().isSelected(obj));
      }
      
      if(select)
      {
        objsToDeselect.remove(obj);
        // Only select things that are not grids, unless
        //   also holding down the G key
        if(!(obj instanceof Grid) || pressedKeys.isPressed(KeyEvent.VK_G))
          objsToSelect.add(obj);
      }
      else
      {
        objsToSelect.remove(obj);
        objsToDeselect.add(obj);
      }
    }
    // Update the selection
    d_mediator.getSelectionModel().deselectAll(objsToDeselect);
    d_mediator.getSelectionModel().selectAll(objsToSelect);
    d_mediator.resumeUpdates();
  }
  
}
