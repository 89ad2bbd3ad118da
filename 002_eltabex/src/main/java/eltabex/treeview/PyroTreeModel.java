package eltabex.treeview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.managers.IPyroManager;

import melvotra.gui.IDnDTreeModel;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;
import melvotra.util.SortCache;
import melvotra.util.theUtil;

/**
 * The Model for the PyroTreeView, rooted at PyroMod.
 */
public class PyroTreeModel implements IDnDTreeModel
{
 /**
 * Construct a PyroTreeModel wrapper for Pyro
 */
 public PyroTreeModel(final PyroMod pMod)
 {
  // Create class physical variables.
  d_mediator=pMod;
  d_listeners=new ArrayList();
  d_dragging=false;
 }

 //==========================================================================
 // Methods from TreeModel

 /**
 * Get an entry-point object for the passed object.
 */
 public <T> TVEntryPoint<T> ep(T obj)
 {
  // All node behaviour is delegated to the entry point; a null entry point means the object is not
  // a tree node, and the methods below return a neutral value for it.
  return TVEntryPoints.ep(obj);
 }

 /**
 * Get the root object, PyroMod
 */
 public Object getRoot()
 {
  return d_mediator;
 }

 /**
 * Wipe all cached sort data
 */
 private void invalidateCaches()
 {
  d_caches.clear();
 }

 /**
 * Wipe the cached sort data of one manager
 */
 private void invalidateCache(IPyroManager mgr)
 {
  d_caches.remove(mgr);
 }

 /**
 * Wipe the childrens' cached sort data
 */
 private void invalidateChildCaches(final Collection parents)
 {
  // Caches are keyed by the parent whose children changed, so dropping those keys makes the next
  // getChild or getIndexOfChild rebuild that parent's order.
  d_caches.keySet().removeAll(parents);
 }

 /**
 * Return the sorting cache. Access it if it needs refresh.
 */
 private SortCache getSortCache(Object mgr)
 {
  // Caches are built lazily on first access; an object with no entry point gets null and nothing
  // is stored.
  SortCache cache=d_caches.get(mgr);
  if (cache==null)
  {
   TVEntryPoint ep = ep(mgr);
   if (ep!=null)
   {
    cache = ep.cacheChildren(d_mediator, mgr);
    d_caches.put(mgr,cache);
   }
  }
  return cache;
 }

 /**
 * See whether the passed object is a leaf node.
 */
 public boolean isLeaf(Object obj)
 {
  TVEntryPoint ep=ep(obj);
  if (ep==null)
   return false;
  return ep.isLeaf(d_mediator, obj);
 }

 /**
 * Return the number of children in this object.
 */
 public int getChildCount(Object obj)
 {
  TVEntryPoint ep=ep(obj);
  if (ep==null)
   return 0;
  return ep.getNumChildren(d_mediator, obj);
 }

 /**
 * Return the child at the specified index.
 */
 public Object getChild(final Object obj, final int index)
 {
  TVEntryPoint ep=ep(obj);
  if (ep==null)
   return null;
  if (ep.isLeaf(d_mediator, obj))
   return null;
  // With cached indexes, getChild and getIndexOfChild both read one SortCache, so they agree on
  // the sorted order; otherwise the entry point answers directly.
  if (ep.cacheIndexes(d_mediator, obj))
   return getSortCache(obj).get(index);
  return ep.getChild(d_mediator, obj, index);
 }

 /**
 * Return the index of the specified child.
 */
 public int getIndexOfChild(Object parent, Object child)
 {
  TVEntryPoint ep=ep(parent);
  if (ep==null)
   return -1;
  // -1 is the TreeModel answer for "not a child of this parent".
  if (ep.isLeaf(d_mediator, parent))
   return -1;
  if (ep.cacheIndexes(d_mediator, parent))
   return getSortCache(parent).indexOf(child);
  return ep.indexOfChild(d_mediator, parent, child);
 }

 /**
 * Handle the setting of the value. Renames the object at the
 * end of the path with the trimmed new name, if it is not blank
 * and the object can be renamed.
 */
 public void valueForPathChanged(final TreePath path, final Object newVal)
 {
  final Object obj=path.getLastPathComponent();
  // newVal is the editor's String; it is trimmed, so " Vent1 " becomes "Vent1", and an all-blank
  // name leaves the object unchanged.
  final String newName=((String)newVal).trim();
  if (newName.length()==0)
   return; // Reject blank names!
  TVEntryPoint ep=ep(obj);
  if (ep!=null && ep.canRename(d_mediator, obj))
   ep.setName(d_mediator, obj, newName);
 }

 //==========================================================================
 // Methods for the addition of tree model listeners

 /**
 * Add a TreeModelListener to the internal list.
 */
 public void addTreeModelListener(final TreeModelListener tml)
 { d_listeners.add(tml); }

 /**
 * Remove a TreeModelListener from the internal list.
 */
 public void removeTreeModelListener(final TreeModelListener tml)
 { d_listeners.remove(tml); }

 //==========================================================================
 // Methods implementing the interface to Mediator as a change listener

 /**
 * Updates the model when the mediator fires a change event. When
 * the tree is sorted, the update method needs to be aware of
 * when an object's value has changed, as its position may also
 * change.
 */
 public void update(Events events)
 {
  // Now, we decide what to do based on what has changed.
  {
   // A whole-model change drops every sort cache.
   for (EventChannel channel : events.getAffectedChannels(PyroMod.class))
    if (channel.containsChange(PyroMod.EVT_MODEL_CHANGED))
    {
     invalidateCaches();
    }
  }

  {
   // Caches are dropped before any event is fired, because listeners call back into getChild and
   // getIndexOfChild and must see the new order.
   for (EventChannel<? extends IPyroObject> channel : events.getAffectedChannels(IPyroObject.class))
   {
    Set<? extends IPyroObject> childrenChanged = channel.getChangedObjs(
      PyroMod.EVT_CHILDREN_ADDED,PyroMod.EVT_CHILDREN_REMOVED,
      PyroMod.EVT_ORDER_CHANGED);
    invalidateChildCaches(childrenChanged);
   }
  }

  // Step 1: Find if general structure changed.
  Set<Object> structuresChanged = new IdentityHashSet();
  Set<Object> nodesChanged = new IdentityHashSet();
  Set<Object> addedObjs = new IdentityHashSet();
  Set<Object> childrenAdded = new IdentityHashSet();
  boolean surfDefChanged=false;
  {
   for (EventChannel<? extends IPyroObject> channel : events.getAffectedChannels(IPyroObject.class))
   {
    // Reorders and removals are reported as structure changes of the changed parent, which
    // refreshes its subtree, rather than as removal events.
    structuresChanged.addAll(channel.getChangedObjs(PyroMod.EVT_ORDER_CHANGED,PyroMod.EVT_CHILDREN_REMOVED));
    addedObjs.addAll(channel.getAddedObjs());
    childrenAdded.addAll(channel.getChangedObjs(PyroMod.EVT_CHILDREN_ADDED));
    // Every change except selection refreshes the node; selection alone is handled by
    // PyroTreeSelectionHandler.
    Set<? extends IPyroObject> changedObjs = channel.getChangedNotOfType(PyroMod.EVT_SEL);
    nodesChanged.addAll(changedObjs);
   }

   // An object moved between parents in one event is reported changed, not added, so the parent
   // it joined changes structure.
   for (Object obj : nodesChanged)
    if (childrenAdded.contains(parentForObject(obj)))
     structuresChanged.add(parentForObject(obj));

   {
    // Any event on the SimParams.Misc channel sets the flag; the channel's contents are not
    // inspected.
    for (EventChannel channel : events.getAffectedChannels(SimParams.Misc.class))
    {
     surfDefChanged=true;
    }
   }
  }

  // Only the topmost added objects are announced; adding group G together with its child A fires
  // one insert for G, and A appears as part of G.
  addedObjs = pruneToHighestParents(addedObjs);
  for (TreeModelEvent evt : toInsertionTreeEvents(addedObjs))
  {
    fireTreeNodesInserted(evt);
  }

  // One structure change on an ancestor covers its descendants; objects with no path to the root
  // are skipped.
  structuresChanged = pruneToHighestParents(structuresChanged);
  for (Object obj : structuresChanged)
  {
   TreePath path = pathForObject(obj);
   if (path != null) {
     fireTreeStructureChanged(new TreeModelEvent(this, path));
   }
  }

  for (TreeModelEvent changeEvent : toGeneralTreeEvents(nodesChanged)){
    fireTreeNodesChanged(changeEvent);
  }

  if (surfDefChanged)
   fireTreeNodesChanged(new TreeModelEvent(this,pathForObject(d_mediator.getSurfaceMgr())));
 }

 /**
  * Keeps the objects that have no ancestor in the set. Example: {A, B, C}, where C's parent is B,
  * gives {A, B}. Empty input gives an empty set.
  */
 private Set<Object> pruneToHighestParents(Set<?> objs)
 {
  Set<Object> result = new IdentityHashSet(objs.size());
  for (Object obj : objs) {
    if (!containsParent(objs,obj)){
      result.add(obj);
    }
  }
  return result;
 }

 private boolean containsParent(Set<?> objs, Object obj)
 {
  // Walks all the way up, so any ancestor counts, not only the direct parent; stops at an object
  // with no entry point or no parent.
  while (obj != null) {
    TVEntryPoint ep = ep(obj);
    if (ep == null) {
      return false;
    }
    Object parent = ep.getParent(d_mediator, obj);
    if (parent != null && objs.contains(parent)) {
      return true;
    }
    obj = parent;
  }
  return false;
 }

 /**
 * Fire a tree structure changed event to the listeners.
 */
 protected void fireTreeStructureChanged(final TreeModelEvent evt)
 {
  for (int i=0; i<d_listeners.size(); i++)
   ((TreeModelListener)d_listeners.get(i)).treeStructureChanged(evt);
 }

 /**
 * Fire a change event for this object to all listeners.
 */
 protected void fireTreeNodesChanged(final TreeModelEvent evt)
 {
  for (int i=0; i<d_listeners.size(); i++)
   ((TreeModelListener)d_listeners.get(i)).treeNodesChanged(evt);
 }

 /**
 * Fire an insert event for this object to all listeners.
 */
 protected void fireTreeNodesInserted(final TreeModelEvent evt)
 {
  for (int i=0; i<d_listeners.size(); i++)
   ((TreeModelListener)d_listeners.get(i)).treeNodesInserted(evt);
 }

 /**
 * Fire a remove event for this object to all listeners.
 */
 protected void fireTreeNodesRemoved(final TreeModelEvent evt)
 {
  for (int i=0; i<d_listeners.size(); i++)
   ((TreeModelListener)d_listeners.get(i)).treeNodesRemoved(evt);
 }

 /**
 * Convert a set of tree-objects to a list of insertion TreeModelEvents,
 * one per parent, with the children ordered by index.
 */
 private <C,E> List<TreeModelEvent> toInsertionTreeEvents(Collection<E> objs)
 {
  return toAddRemoveTreeEvents(getParentChildMap(objs));
 }

 /**
 * Convert a set of tree-objects to a list of TreeModelEvents so
 * that these objects fire node-changed events. This method
 * properly propagates parent nodes.
 */
 private <E> List<TreeModelEvent> toGeneralTreeEvents(Collection<E> objs)
 {
  Map<Object,Set<E>> parentChildMap = getParentChildMap(objs);
  return toGeneralTreeEvents(parentChildMap);
 }

 /**
 * Convert a mapping of parent to children to a list of TreeModelEvents
 */
 private <E> List<TreeModelEvent> toGeneralTreeEvents(Map<?,Set<E>> parentChildMap)
 {
  final List<TreeModelEvent> events=new ArrayList<TreeModelEvent>(parentChildMap.size());
  for (Map.Entry<?,Set<E>> entry : parentChildMap.entrySet()) {
   final Object parent=entry.getKey();
   // Indices follow set iteration order here; only insertion events sort them.
   final Object[] children=entry.getValue().toArray();
   final TreePath parentPath=pathForObject(parent);
   final int[] childIxes=new int[children.length];
   for (int i=0; i<children.length; i++)
    childIxes[i]=getIndexOfChild(parent,children[i]);
   events.add(new TreeModelEvent(this,parentPath,childIxes,
                                 children));
  }
  return events;
 }

 /**
 * Convert a mapping of parent to children to a list of TreeModelEvents.
 * This method produces properly ordered adds/removes to a group.
 */
 private <E> List<TreeModelEvent> toAddRemoveTreeEvents(Map<?,Set<E>> parentChildMap)
 {
  final List<TreeModelEvent> events=new ArrayList<TreeModelEvent>(parentChildMap.size());
  for (Map.Entry<?,Set<E>> entry : parentChildMap.entrySet()) {
   final Object parent=entry.getKey();
   final Set<E> childSet=entry.getValue();
   final TreePath parentPath=pathForObject(parent);
   // The TreeMap orders children by ascending index, as TreeModelEvent expects. Example: children
   // at 5 and 2 give indexes [2, 5]. Children reporting the same index collapse into one entry.
   final SortedMap<Integer,Object> indexChildMap=new TreeMap<Integer,Object>();
   for (E child : childSet)
    indexChildMap.put(getIndexOfChild(parent,child),child);
   final int[] childIxes=theUtil.toIntArray(indexChildMap.keySet());
   final Object[] children=indexChildMap.values().toArray();
   events.add(new TreeModelEvent(this,parentPath,childIxes,children));
  }
  return events;
 }

 /**
 * Get parent objects from the passed children.
 */
 private <E> Set<Object> getParents(Collection<E> objs)
 {
  Set<Object> parents=new IdentityHashSet();
  for (E obj : objs) {
    final Object parent=parentForObject(obj);
    if (parent==null) continue;
    parents.add(parent);
  }
  return parents;
 }

 /**
 * Get a map from the parents of the passed objects to those objects.
 * All objects without parents are ignored.
 */
 private <E> Map<Object,Set<E>> getParentChildMap(Collection<E> objs)
 {
  // Grouped by identity, not equals, so distinct parents that compare equal stay separate. Objects
  // with a null parent are dropped.
  Map<Object,Set<E>> map=new IdentityHashMap<Object,Set<E>>();
  for (E obj : objs) {
    final Object parent=parentForObject(obj);
    if (parent==null) continue;
    Set<E> children=map.get(parent);
    if (children==null) {
      children=new IdentityHashSet<E>();
      map.put(parent,children);
    }
    children.add(obj);
  }
  return map;
 }

 /**
 * Create a tree event for the whole parent. This surgically removes
 * all parent.children and reinserts them by adding a set of
 * totally invalid children
 */
 private TreeModelEvent remEvent(Object parent)
 {
  Object[] allChilds = new Object[getChildCount(parent)];
  for (int i=0; i<allChilds.length; i++) {
    allChilds[i]=getChild(parent,i);
  }
  int[] modIx = new int[] {Integer.MIN_VALUE+1};
  return new TreeModelEvent(this,pathForObject(parent),modIx,allChilds);
 }

 /**
 * Create a tree event for the whole parent. This just
 * refreshes the entire set of children of the parent.
 */
 private TreeModelEvent sibsEvent(Object parent)
 {
  Object[] allChilds = new Object[getChildCount(parent)];
  int[] modIx = new int[allChilds.length];
  for (int i=0; i<allChilds.length; i++)
  {
   allChilds[i]=getChild(parent,i);
   modIx[i]=i;
  }
  return new TreeModelEvent(this,pathForObject(parent),modIx,allChilds);
 }

 /**
 * Create a tree event for the whole node.
 */
 private TreeModelEvent nodeEvent(Object obj)
 { return new TreeModelEvent(this,pathForObject(obj)); }

 /**
 * See if the passed object is contained in the tree.
 */
 private boolean isInTree(final Object obj)
 {
  if (ep(obj)!=null) return true;
  return false;
 }

 /**
 * Find a path
 */
 public TreePath pathForObject(final Object obj)
 {
  // Handle the special case of reqesting root path
  final Object root = getRoot();
  // The root is matched by identity and handled before any entry point lookup.
  if (obj==root) return new TreePath(obj);
  // Make sure the passed object is in the tree
  if (!isInTree(obj)) return null;
  // Iterate up through the parents building backwards list of objects
  ArrayList revPath=new ArrayList();
  Object pathObj=obj;
  // Collects obj, its parent, and so on, up to the first object with no parent.
  while (pathObj!=null)
  {
   revPath.add(pathObj);
   pathObj=parentForObject(pathObj);
  }
  // If the path gets to the root, all's well.
  if (!revPath.isEmpty() && revPath.get(revPath.size()-1)==root)
  {
   // Invert the list
   Object[] path=new Object[revPath.size()];
   for (int i=revPath.size()-1; i>=0; i--)
    path[revPath.size()-i-1]=revPath.get(i);
   // Return the inverted list
   return new TreePath(path);
  }
  // Otherwise, return null to indicate failure. Sorry.
  System.err.println("returning null tree path for: "+obj.getClass().getName());
  return null;
 }

 /**
 * Find the parent for an object
 */
 public Object parentForObject(Object obj)
 {
  TVEntryPoint ep=ep(obj);
  if (ep==null)
   return null;
  return ep.getParent(d_mediator, obj);
 }

 /**
 * Return true if this is a valid drop.
 */
 public boolean canDrop(final List selPaths, final Object target)
 {
  TVEntryPoint ep=ep(target);
  if (ep==null)
   return false;
  return ep.canDrop(d_mediator, selPaths, target);
 }

 /**
 * Drop into a parent at position pos.
 */
 public void drop(final List selPaths, final Object target, int insertPos)
 {
  TVEntryPoint ep = ep(target);
  if (ep == null)
   return;
  ep.drop(d_mediator, selPaths, target, insertPos);
 }

 /**
 * Drop into a child node or the parent.
 */
 public void drop(final List selPaths, final Object target)
 { drop(selPaths,target,0); }

 //==========================================================================
 // Fields

 /** The Mediator associated with this PyroTreeModel **/
 private final PyroMod d_mediator;
 /** Cache of sort data. **/
 private Map<Object, SortCache> d_caches = new IdentityHashMap<Object, SortCache>();
 /** The listeners **/
 private final List d_listeners;
 /** Flag set during drag and drop. **/
 private boolean d_dragging;
 
 
 /**
  * Set during drag and drop; the selection handler reads it to ignore tree selection changes while
  * dragging.
  */
 public void setDragging(boolean dragging){ d_dragging=dragging;}
 public boolean isDragging() { return d_dragging;}
 
 private static class TreeAddComparator  implements Comparator<TreeModelEvent> {
 
   public int compare(TreeModelEvent o1, TreeModelEvent o2){
   if (o2.getTreePath().isDescendant(o1.getTreePath())) {
          return 1;
   } else if (o1.getTreePath().isDescendant(o2.getTreePath())) {
        return -1;
   } else {
         return 0;
     }

   }
 }
}
