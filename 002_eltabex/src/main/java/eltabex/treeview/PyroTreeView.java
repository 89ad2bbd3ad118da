package eltabex.treeview;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import eltabex.Actions;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBexSelectionModel;
import eltabex.gui.guiUtil;

import melvotra.gui.AbstractDnDTree;
import melvotra.gui.BooleanAction;
import melvotra.gui.ContextMenuListener;
import melvotra.gui.ContextMenuModel;
import melvotra.gui.IDnDTreeModel;
import melvotra.gui.guiAction;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theTimer;

/**
 * The tree view based on a {@link PyroTreeModel}.
 * <p>
 *  The tree view assumes it uses the PyroTreeModel.
 * </p>
 */
public class PyroTreeView
  extends AbstractDnDTree
  implements ContextMenuModel, IEventObserver
{
  /** The mediator we are updating to. */
  private final PyroMod d_mediator;
  /** The tree model backing this view. */
  private final PyroTreeModel d_model = (PyroTreeModel)getModel();
  /** The object which maintains selection consistency for this tree. */
  private final PyroTreeSelectionHandler d_selectionHandler;
  private final FriendlyExpansionHack d_expansionHack;
  private final SelectionScroller d_selScroll;
  private AutoExpandAction d_autoExpandAction;
  private CollapseAllAction d_collapseAllAction;
  private ExpandAllAction d_expandAllAction;

  /**
   * Orders tree paths based on their containment.
   * <p>
   *  This is based only on containment, all siblings are ordered the same.
   * </p>
   */
  private class DescendentComp
    implements Comparator<TreePath>
  {
    private final boolean d_forward;

    public DescendentComp()
    {
      this(true);
    }

    public DescendentComp(boolean forward)
    {
      d_forward = forward;
    }

    public int compare(TreePath o1, TreePath o2)
    {
      if(o1.equals(o2))
        return 0;
      // Forward order puts ancestors before descendants; reverse order puts descendants first.
      int pos = d_forward?1:-1;
      if(o2.isDescendant(o1))
        return pos;
      if(o1.isDescendant(o2))
        return -pos;
      // Paths on different branches compare as 0, so only ancestor and descendant pairs are
      // ordered.
      return 0;
    }
  }

  /**
   * Constructs a fully configured tree view.
   */
  public PyroTreeView(PyroMod mediator)
  {
    super(new PyroTreeModel(mediator));
    d_mediator = mediator;
    // Selecting a path never expands it; expansion is driven by FriendlyExpansionHack when auto
    // expand is on.
    setExpandsSelectedPaths(false);
    setRootVisible(false);
    setShowsRootHandles(true);
    setScrollsOnExpand(true);
    setLargeModel(true);
    setSelectNodeOnCollapse(false);
    setCellRenderer(new PyroTreeCellRenderer(this, d_mediator));
    // A toggle count of 0 stops double-clicks from expanding nodes, leaving double-click to
    // MouseEditListener.
    setToggleClickCount(0);
    setEditable(true);
    setCellEditor(new PyroTreeCellEditor(d_mediator, this,
      (PyroTreeCellRenderer)getCellRenderer()));
    d_selectionHandler = new PyroTreeSelectionHandler(d_mediator,
      getSelectionModel(), (PyroTreeModel)getModel());
    d_expansionHack = new FriendlyExpansionHack(this, d_mediator);
    d_selScroll = new SelectionScroller(this, d_model);

    
    
    addMouseListener(new MouseEditListener());
    addMouseListener(new SelectionRemovalListener());
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "EditNode");
    getActionMap().put("EditNode", Actions.getEditNodeAction());
    addMouseListener(new ContextMenuListener(this));
    expandRootNodes();
  
    // Remove some of the inherited key bindings.
    getInputMap().put((KeyStroke)Actions.getCopyAction().getValue(Action.ACCELERATOR_KEY),
      "none");
    getInputMap().put((KeyStroke)Actions.getPasteAction().getValue(Action.ACCELERATOR_KEY),
      "none");
    getInputMap().put((KeyStroke)Actions.getCutAction().getValue(Action.ACCELERATOR_KEY),
      "none");
    
    // Registered last, because update() uses the handler, model, expansion and scroller fields set
    // above.
    d_mediator.getEvents().addObserver(this);
  }
  
  /**
   * Generates the context menu for this tree view.
   * <p>
   *  The point given is used to determine the object for which the context menu should be given.
   * </p>
   */
  public JPopupMenu getContextMenu(MouseEvent e)
  {
    if(!isEnabled()) return null;
    TreePath clickPath = getPathForLocation(e.getX(), e.getY());
    if(clickPath == null)
    {
      clearSelection();
      return null;
    }
    // Right-clicking an unselected node replaces the selection; right-clicking a selected one
    // keeps the whole multi-selection for the menu.
    if(!isPathSelected(clickPath))
      setSelectionPath(clickPath);
    // Identity set, so distinct objects that compare equal each stay in the menu's selection.
    Set selSet = new IdentityHashSet();
    TreePath[] selPaths = getSelectionModel().getSelectionPaths();
    for(int i=0; i<selPaths.length; i++)
      selSet.add(selPaths[i].getLastPathComponent());
    return Actions.getContextMenu(selSet);    
  }
  
  /**
   * Auto expansion starts disabled and is only switched on through AutoExpandAction.
   */
  private class FriendlyExpansionHack
  {
    private final PyroTreeView d_ptv;
    private boolean d_enableAutoExpand;

    public FriendlyExpansionHack(PyroTreeView ptv, PyroMod mediator)
    {
      d_ptv = ptv;
      d_enableAutoExpand = false;
    }

    public void setEnableSelectionTracking(boolean enabled)
    {
      d_enableAutoExpand = enabled;
    }

    /**
     * Indicates if this is tracking the selection state of the mediator.
     * <p>
     *  When enabled the following are done.
     *  <ul>
     *    <li>adding an object will cause the parent of the object to be
     *    expanded.</li>
     *    <li>selecting an object will cause its parent to be expanded, unless
     *    the parent is selected itself.</li>
     *  </ul>
     * </p>
     */
    public boolean isEnabledSelectionTracking()
    {
      return d_enableAutoExpand;
    }

    /**
     * Expand all paths associated with the given event.
     */
    public void update(Events events)
    {
      //Update the tree structure.
      PyroTreeModel model = (PyroTreeModel)d_ptv.getModel();
      
    // Only the first affected PyroMod channel is examined. Any such change refires the structure
    // from the root, and EVT_MODEL_CHANGED also turns off auto expansion for this event.
    boolean expandOthers = true;
    Iterator iterator = events.getAffectedChannels(PyroMod.class,
        new Class[0]).iterator();
      if(iterator.hasNext())
      {
        EventChannel channel = (EventChannel)iterator.next();
        TreePath rootPath = model.pathForObject(model.getRoot());
        model.fireTreeStructureChanged(new TreeModelEvent(this, rootPath));
        expandRootNodes();
        if(channel.containsChange(PyroMod.EVT_MODEL_CHANGED))
          expandOthers = false;
      }
      //Don't expand newly added objects.
      if(!expandOthers)
        return;

      //Auto expand when requested.
      if(d_enableAutoExpand)
      {
        // An identity set, so a parent shared by many added or selected objects is expanded only
        // once.
        Set<Object> toExpand = new IdentityHashSet();
        for(EventChannel channel : events.getAffectedChannels(Object.class,
          new Class[]{PyroMod.class}))
        {
          TVEntryPoint ep = TVEntryPoints.ep(channel.getObjectType());
          if(ep == null) continue;

          //Expand the parents of all added objects.
          for(Object o : channel.getAddedObjs())
          {
            Object parent = ep.getParent(PyroTreeView.this.d_mediator, o);
            if(parent == null) continue;
            toExpand.add(parent);
          }

          //Expand the parents of all selected objects.
          EltaBexSelectionModel selModel = PyroTreeView.this.d_mediator
                                                           .getSelectionModel();
          Set<Object> changed = channel.getChangedObjs(PyroMod.EVT_SEL);
          for(Object obj : changed)
          {
            if(!selModel.isSelected(obj)) continue;
            Object parent = ep.getParent(PyroTreeView.this.d_mediator, obj);
            // A parent that is itself selected is not expanded for its selected children.
            if(selModel.isSelected(parent)) continue;
            toExpand.add(parent);
          }
        }

        //Perform the actual expansion.
        for(Object obj : toExpand)
        {
          TreePath path = PyroTreeView.this.d_model.pathForObject(obj);
          if(path != null)
            PyroTreeView.this.expandPath(path);
        }
      }
    }
  }

  /**
   * Expands all of the root nodes for the tree.
   */
  private void expandRootNodes()
  {
    Object root = getModel().getRoot();
    // Walks from the last row down, so expanding row m shifts only rows after it. With three
    // collapsed root children, rows 2, 1 and 0 are still the third, second and first child when
    // each is expanded.
    for(int m=getModel().getChildCount(root)-1; m>=0; m--)
      expandRow(m);
  }
  
  /**
   * Scrolls as objects are selected in the tree so they are visible.
   * <p>
   *  When enabled, the new lead selection path is scrolled into view.
   * </p>
   */
  private static class SelectionScroller
    implements TreeSelectionListener
  {
    private final JTree d_tree;
    private final IDnDTreeModel d_model;
    private boolean d_enabled;

    public SelectionScroller(JTree tree, IDnDTreeModel model)
    {
      d_tree = tree;
      d_model = model;
      d_tree.addTreeSelectionListener(this);
      d_enabled = false;
    }

    /**
     * Setter for property 'Enabled'.  When enabled the new lead selection path
     * will be scrolled into view.
     */
    public void setEnabled(boolean enabled)
    {
      d_enabled = enabled;
    }

    /**
     * Getter for property 'Enabled'.  When enabled the new lead selection path
     * will be scrolled into view.
     *
     * @return Value for property 'Enabled'.
     */
    public boolean isEnabled()
    {
      return d_enabled;
    }

    /**
     * Called when the tree selection is changed.  This will scroll the new
     * lead selection path into view unless a drag is in progress.
     */
    public void valueChanged(TreeSelectionEvent e)
    {
      // Nothing scrolls while disabled, when the first path in the event was removed rather than
      // added, or while a drag is in progress.
      if(!d_enabled || !e.isAddedPath() || d_model.isDragging()) return;
      d_tree.scrollPathToVisible(e.getNewLeadSelectionPath());
    }
  }
  
  /**
   * Clears the active selection if there is no node at the click position.
   */
  private class SelectionRemovalListener
    extends MouseAdapter
  {
    public void mouseClicked(MouseEvent evt)
    {
      Pair<TreePath, Boolean> path = getExtendedPathForLocationEx(evt.getX(), evt.getY());
      // A click where no path is found clears the mediator selection, not just the tree's.
      if(path == null)
        d_mediator.getSelectionModel().clearSelection();
      else if(!path.v2 && evt.getButton() == MouseEvent.BUTTON1 &&
              !evt.isControlDown() && !evt.isShiftDown())
      {
        // Clear and select run between pauseUpdates and resumeUpdates, so they are grouped into
        // one update.
        d_mediator.pauseUpdates();
        d_mediator.getSelectionModel().clearSelection();
        d_mediator.getSelectionModel().select(path.v1.getLastPathComponent());
        d_mediator.resumeUpdates();
      }
    }
  }

  /**
   * Listens to a mouse click events and edits selected nodes.
   */
  private class MouseEditListener
    extends MouseAdapter
  {
    public void mouseClicked(MouseEvent evt)
    {
      TreePath clickPath = getPathForLocation(evt.getX(), evt.getY());
      if(clickPath == null) return;
      if(!getSelectionModel().isPathSelected(clickPath))
        return;
      // Only a double left-click inside the label bounds of an already selected node starts
      // editing.
      if(!getPathBounds(clickPath).contains(evt.getPoint())) return;
      if(evt.getButton() != MouseEvent.BUTTON1) return;
      if(evt.getClickCount() != 2) return;

      Actions.editSelectedNode();
    }
  }

  /**
   * Adjusts the model and view to reflect changes made to the
   * {@link PyroMod}.
   */
  public void update(Events events)
  {
      new theTimer();
      // If lock() reports failure the whole update is skipped; on success it is released at once
      // so preUpdate runs without holding it.
      if(!d_selectionHandler.lock()) return;
      d_selectionHandler.unlock();
      
      //Perform pre-view update tasks.
      d_selectionHandler.preUpdate(events);
      
      //Update the model views.
      d_selectionHandler.lock();
      // The model is updated before the expansion pass because that pass looks up tree paths in
      // the model. Both run while the selection handler is locked, and the handler's own update
      // runs only after unlock.
      d_model.update(events);
      d_expansionHack.update(events);
      
      d_selectionHandler.unlock();
      d_selectionHandler.update(events);
  }

  /**
   * Creates an action which renames the item which is selected if there is
   * only one.
   */
  public Action getRenameAction()
  {
    // Returns null unless exactly one path is selected, and callers must allow for that.
    if(getSelectionCount() == 1)
      return getRenameAction(getSelectionPath());
    return null;
  }

  public Action getRenameAction(TreePath tp)
  {
    TVEntryPoint ep = TVEntryPoints.ep(tp.getLastPathComponent());
    if(ep.canRename(d_mediator, tp.getLastPathComponent()))
      return new BeginRenameAction(tp);
    return null;
  }

  private class BeginRenameAction
    extends guiAction
  {
    private TreePath d_tp;

    private BeginRenameAction(TreePath tp)
    {
      super(Intl.__("Rename"));
      d_tp = tp;
    }

    public void actionPerformed(ActionEvent evt)
    {
      startEditingAtPath(d_tp);
    }
  }
  
  private boolean objectsParentIsSelected(Object obj)
  {
    obj = ((PyroTreeModel)getModel()).parentForObject(obj);
    if(obj != null)
      return d_mediator.getSelectionModel().isSelected(obj);
    return false;
  }

  public JToggleButton getAutoExpandButton()
  {
    // Created lazily. Constructing AutoExpandAction turns on selection tracking and scrolling, so
    // both stay off until this button is first requested.
    if(d_autoExpandAction == null)
      d_autoExpandAction = new AutoExpandAction(this);
    return guiUtil.createToolbarToggleButton(d_autoExpandAction);
  }

  public JButton getCollapseAllButton()
  {
    if(d_collapseAllAction == null)
      d_collapseAllAction = new CollapseAllAction();
    return guiUtil.createToolbarButton(d_collapseAllAction);
  }

  public JButton getExpandAllButton()
  {
    if(d_expandAllAction == null)
      d_expandAllAction = new ExpandAllAction();
    return guiUtil.createToolbarButton(d_expandAllAction);
  }

  private class CollapseAllAction
    extends AbstractAction
  {
    public CollapseAllAction()
    {
      // Needs a BasicTreeUI, or the cast throws ClassCastException. Collapse All reuses the
      // look-and-feel's expanded-node icon.
      super(Intl.__("Collapse All"), ((BasicTreeUI)getUI()).getExpandedIcon());
    }

    public void actionPerformed(ActionEvent e)
    {
      PyroTreeView.this.collapseAll(PyroTreeView.this.d_mediator);
    }
  }

  private class ExpandAllAction
    extends AbstractAction
  {
    public ExpandAllAction()
    {
      super(Intl.__("Expand All"), ((BasicTreeUI)getUI()).
        getCollapsedIcon());
    }

    public void actionPerformed(ActionEvent e)
    {
      PyroTreeView.this.expandAll(PyroTreeView.this.d_mediator);
    }
  }

  private static class AutoExpandAction
    extends BooleanAction
  {
    private PyroTreeView d_tv;
    public static final Icon ICON = guiUtil.loadTeciIcon("Refresh16.gif");

    public AutoExpandAction(PyroTreeView tv)
    {
      super(Intl.__("Auto Expand Selection"), true, ICON);
      d_tv = tv;
      d_tv.d_expansionHack.setEnableSelectionTracking(true);
      d_tv.d_selScroll.setEnabled(true);
    }

    public void actionPerformed(ActionEvent evt)
    {
      // Toggles from the tracker's current state. On enabling, each selected object is scrolled to
      // in turn, so with several selected the last one ends up in view.
      boolean newState = !d_tv.d_expansionHack.isEnabledSelectionTracking();
      d_tv.d_expansionHack.setEnableSelectionTracking(newState);
      d_tv.d_selScroll.setEnabled(newState);
      if(newState)
      {
        PyroMod md = d_tv.d_mediator;
        EltaBexSelectionModel sel = md.getSelectionModel();
        Set<Object> selObjs = sel.getSelected(Object.class);
        for(Object o : selObjs)
        {
          TreePath path = d_tv.d_model.pathForObject(o);
          if(path != null)
            d_tv.scrollPathToVisible(path);
        }
      }
    }
  }

  /**
   * Collapses all paths beneath the given node.
   */
  public void collapseAll(Object obj)
  {
    TVEntryPoint ep = TVEntryPoints.ep(obj);
    if(ep == null) return;
    Collection<?> children = ep.getChildren(d_mediator, obj);
    if(children.isEmpty()) return;
    // Descendants are collapsed before their parent, so reopening a node later shows its children
    // collapsed.
    for(Object child : children)
      collapseAll(child);
    // The mediator itself is never collapsed, only its descendants.
    if(obj != d_mediator)
    {
      TreePath path = d_model.pathForObject(obj);
      if(path != null)
        collapsePath(path);
    }
  }

  /**
   * Expands all paths beneath the given node.
   */
  public void expandAll(Object obj)
  {
    TVEntryPoint ep = TVEntryPoints.ep(obj);
    if(ep == null) return;
    Collection<?> children = ep.getChildren(d_mediator, obj);
    // Childless nodes and objects without an entry point are neither expanded nor descended into.
    if(children.isEmpty()) return;
    TreePath path = d_model.pathForObject(obj);
    if(path != null)
      expandPath(path);
    for(Object child : children)
      expandAll(child);
  }
}
