package eltabex.treeview;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;

import melvotra.util.EventChannel;
import melvotra.util.Events;

/**
 * Keeps the tree selection and the Mediator's selection model
 * in sync, in both directions.
 */
public class PyroTreeSelectionHandler
       implements TreeSelectionListener
{
 public PyroTreeSelectionHandler(PyroMod pMod, TreeSelectionModel tsm,
                                 PyroTreeModel ptm)
 {
  d_pyMod=pMod;
  d_tsm=tsm;
  d_ptm=ptm;
  // One permit guards against re-entry: selection changes made here fire valueChanged and mediator
  // updates that would otherwise echo back. tryAcquire never blocks, so a nested call just skips
  // its work.
  d_sema=new Semaphore(1);
  tsm.addTreeSelectionListener(this);
 }

 /**
 * Lock against updating
 */
 public boolean lock()
 { return d_sema.tryAcquire(); }

 /**
 * Unlock against updating
 */
 public void unlock()
 { d_sema.release(); }

 /**
 * Return true if the passed events contain added or removed objects,
 *        selection changes or a model change.
 */
 private boolean containsSelEvents(Events events)
 {
  for (EventChannel<?> channel : events.getAffectedChannels(Object.class)) {
      // Additions and removals count because they can change which tree paths the selected objects
      // have.
      if (channel.hasAddedObjs() || channel.hasRemovedObjs()
              || channel.containsChange(PyroMod.EVT_SEL)
              || channel.containsChange(PyroMod.EVT_MODEL_CHANGED))
      {
          return true;
      }
  }
  return false;
 }

 /**
 * Clears the tree selection when the incoming events affect
 * selection or the model, so that update can rebuild it later.
 */
 public void preUpdate(Events events)
 {
  // Make sure this is only done for relevant stuff.
  if (!containsSelEvents(events))
   return;
  // Skip if an update is already in progress.
  if (!lock())
   return;
  // Ok, just clear the selection of the tree.
  d_tsm.clearSelection();
  unlock();
 }

 /**
 * Update selection variables following a change.
 */
 public void update(Events events)
 {
  // Make sure this is only done for relevant stuff.
  if (!containsSelEvents(events))
   return;
  // Skip if an update is already in progress.
  if (!lock())
   return;
  final Set sel=d_pyMod.getSelectionModel().getSelected(Object.class);
  // The tree selection is rebuilt in full from the mediator's selection set.
  final TreePath[] newSel=new TreePath[sel.size()];
  Iterator iter=sel.iterator();
  int i=0;
  while (iter.hasNext())
  {
   final Object obj=iter.next();
   newSel[i++]=d_ptm.pathForObject(obj);
  }
  d_tsm.setSelectionPaths(newSel);
  unlock();
 }

 /**
 * Check if the object is in the model.
 */
 private boolean objectInModel(Object obj)
 {
  TVEntryPoint ep = TVEntryPoints.ep(obj);
  if (ep==null)
   return false;
  return ep.objectInModel(d_pyMod,obj);
 }

 public void valueChanged(TreeSelectionEvent evt)
 {
  // While dragging, tree selection changes are not passed to the mediator.
  if (d_ptm.isDragging()) // Ignore due to drag and drop.
   return;
  if (!lock()) // Ignore
   return;

  // If the first changed object is not in the model clear the selection
  TreePath[] changedNodes=evt.getPaths();
  if (changedNodes.length==0)
  {
   unlock();
   return;
  }
  // Only the first changed path is checked. If it is not in the model, the whole tree selection is
  // cleared and nothing reaches the mediator; the clear re-enters valueChanged, which then fails
  // to get the lock.
  if (!objectInModel(changedNodes[0].getLastPathComponent()))
  {
   d_tsm.clearSelection();
   unlock();
   return;
  }

  // Updates are paused so the mediator reports all deselects and selects together after
  // resumeUpdates. Deselects run first, so a facet selected by this event is not undone by its
  // parent's deselect.
  d_pyMod.pauseUpdates();

  // First deselect all removed objects
  for (int i=0; i<changedNodes.length; i++)
  {
   assert changedNodes[i]!=null;
   Object treeObj=changedNodes[i].getLastPathComponent();
   if (!evt.isAddedPath(i))
   {
    // Need to be careful to deselect only non-parent-selected facets
    if (treeObj instanceof FDSObject)
    {
     // A facet whose parent composite is selected stays selected, because its selection comes from
     // the parent.
     if (!objectsParentIsSelected((FDSObject)treeObj))
      ((FDSObject)treeObj).setSelected(false);
    }
    else
     d_pyMod.getSelectionModel().deselect(treeObj);
   }
  }
  // Select _all_ added objects
  for (int i=0; i<changedNodes.length; i++)
  {
   assert changedNodes[i]!=null;
   Object treeObj=changedNodes[i].getLastPathComponent();
   if (evt.isAddedPath(i))
   {
    if (treeObj instanceof FDSObject)
    {
     // SetSelected - even if parent selected. We CAN override the parent
     // selection of a facet with a facet selection. This is sensible.
     ((FDSObject)treeObj).setSelected(true);
    }
    else
     d_pyMod.getSelectionModel().select(treeObj);
   }
  }
  
  d_pyMod.resumeUpdates();
  unlock();
 }

 /**
 * Returns true if the parent of the passed facet is selected.
 */
 private boolean objectsParentIsSelected(FDSObject obj)
 {
  FDSComposite parent=obj.getParent();
  if (parent==null) return false;
  return parent.isSelected();
 }

 //==========================================================================
 // Members

 /** The mediator. **/
  private final PyroMod    d_pyMod;
 /** Tree selection model **/
 private final TreeSelectionModel d_tsm;
 /** Tree model. **/
 private final PyroTreeModel    d_ptm;
 /** The semaphore to lock against updating **/
 private final Semaphore     d_sema;
}
