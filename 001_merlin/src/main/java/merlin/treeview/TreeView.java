/*
 * Shows the MerlinData object hierarchy as a Swing tree with a hidden root, built on
 * AbstractDnDTree, and keeps it in step with data events. The constructor builds the Model,
 * renderer, editor, selection handler, expansion helper and selection scroller, then registers
 * this view as an observer. From then on, update() passes each event batch to the model, the
 * expansion helper and the selection handler in that order, under the selection handler's lock.
 * Mouse listeners clear the selection on empty presses, open the property editor on a double-click
 * of a selected node, and supply the shared context menu. The auto-expand toggle switches the
 * expansion helper and the scroller on and off together.
 */
package merlin.treeview;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditProps;
import merlin.actions.Import;
import merlin.actions.UIHook;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.treeview.actions.BeginRename;

import melvotra.gui.AbstractDnDTree;
import melvotra.gui.BooleanAction;
import melvotra.gui.ContextMenuListener;
import melvotra.gui.ContextMenuModel;
import melvotra.gui.IDnDTreeModel;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Drawable representation of tree from {@link merlin.data.MerlinData}
 */

public class TreeView extends AbstractDnDTree implements ContextMenuModel,
    IEventObserver
{

    /*========================================================================
      private fields
    ========================================================================*/

    private MerlinData                   d_data;
    /**
     * Cast of getModel(), the Model handed to the superclass, used throughout to map data objects
     * to TreePaths.
     */
    private final Model                  d_model;
    private final SelectionHandler       d_selectionHandler;
    /**
     * Inner helper that also reaches into this view's d_data, d_model and expandRootNodes.
     */
    private final FriendlyExpansionHack  d_expansionHack;
    /**
     * Registers itself as a selection listener in its own constructor and starts disabled.
     */
    private final SelectionScroller      d_selScroll;
    /**
     * The three action fields are created lazily by their button getters, so repeated calls return
     * new buttons that share one action and its state.
     */
    private AutoExpandAction             d_autoExpandAction;
    private CollapseAllAction            d_collapseAllAction;
    private ExpandAllAction              d_expandAllAction;

    /*========================================================================
      public API
    ========================================================================*/

    /**
     * Construct tree of <code>data</code> with a simple selection handler.
     */

    public TreeView(MerlinData data)
    {
        // Model wraps the data before the JTree exists, so d_model can only be taken back from
        // getModel() afterwards.
        super(new Model(data));
        d_data = data;
        d_model = (Model)getModel();

        setExpandsSelectedPaths(false);
        setRootVisible(false);
        setShowsRootHandles(true);
        setScrollsOnExpand(true);
        setLargeModel(true);
        setSelectNodeOnCollapse(false);

        setCellRenderer(new CellRenderer(d_data));
        // A toggle click count of 0 means no click toggles expansion, which leaves double-clicks
        // to MouseEditListener.
        setToggleClickCount(0);

        //setup cell editing
        setEditable(true);
        // getCellRenderer() is read back here, so the renderer must be installed on the line above
        // first.
        setCellEditor(new CellEditor(d_data, this,
            (CellRenderer)getCellRenderer()));

        // Also serves as the lock that update() takes before touching the model.
        d_selectionHandler = new SelectionHandler(d_data,
            getSelectionModel(), (Model)getModel());

        d_expansionHack = new FriendlyExpansionHack(this, d_data);
        d_selScroll = new SelectionScroller(this, d_model);

        addMouseListener(new MouseEditListener());
        addMouseListener(new SelectionRemovalListener());
        addMouseListener(new ContextMenuListener(this));

        //make root nodes expand
        expandRootNodes(d_data.profiles);

        //register this as an observer
        d_data.getEvents().addObserver(this);

        //force minimum size of this GUI element
        setMinimumSize(new Dimension(200, 200));
    }

    /**
     * Each call builds a new toggle button, but all of them share one AutoExpandAction; creating
     * that action resets auto-expansion and scrolling to off.
     */
    public JToggleButton getAutoExpandButton()
    {
        if (d_autoExpandAction == null)
        {
            d_autoExpandAction = new AutoExpandAction(this);
        }
        return guiUtil.createToolbarToggleButton(d_autoExpandAction);
    }

    public JButton getCollapseAllButton()
    {
        if (d_collapseAllAction == null)
        {
            d_collapseAllAction = new CollapseAllAction();
        }
        return guiUtil.createToolbarButton(d_collapseAllAction);
    }

    public JButton getExpandAllButton()
    {
        if (d_expandAllAction == null)
        {
            d_expandAllAction = new ExpandAllAction();
        }
        return guiUtil.createToolbarButton(d_expandAllAction);
    }

    /**
     * Collapses post-order, children before obj, and skips d_data, which is the hidden root. JTree
     * expands a path's ancestors whenever it changes that path's expansion state, so collapsing a
     * child after its parent would reopen the parent. Leaves and objects without a model path are
     * passed over. Recursion depth equals the depth of the hierarchy.
     */
    public void collapseAll(IMerlinObj obj)
    {
        Collection<? extends IMerlinObj> children = obj.getChildren();
        if (!children.isEmpty())
        {
            for (IMerlinObj child : children)
            {
                collapseAll(child);
            }
            if (obj != d_data)
            {
                TreePath path = d_model.getPath(obj);
                if (path != null)
                {
                    collapsePath(path);
                }
            }
        }

    }

    /**
     * Expands pre-order, parent before children. Unlike collapseAll, d_data itself is not skipped;
     * leaves and objects without a model path are.
     */
    public void expandAll(IMerlinObj obj)
    {
        Collection<? extends IMerlinObj> children = obj.getChildren();
        if (!children.isEmpty())
        {
            TreePath path = d_model.getPath(obj);
            if (path != null)
            {
                expandPath(path);
            }
            for (IMerlinObj child : children)
            {
                expandAll(child);
            }
        }
    }

    /*========================================================================
      implement ContextMenuModel
    ========================================================================*/

    public JPopupMenu getContextMenu(MouseEvent e)
    {
        // A disabled tree shows no menu and leaves the selection untouched.
        if (!isEnabled())
        {
            return null;
        }

        TreePath path = getPathForLocation(e.getX(), e.getY());
        // A right-click on empty space clears the selection and shows nothing.
        if (path == null)
        {
            clearSelection();
            return null;
        }
        else if (!isPathSelected(path))
        {
            // An unselected row replaces the selection; a row already inside a multiple selection
            // keeps that selection as it is.
            setSelectionPath(path);
        }
        return MerlinApp.getContextMenu();
    }

    /*========================================================================
      private API
    ========================================================================*/

    private boolean contains(Object[] array, Object obj)
    {
        // Compares by identity, not equals(), so only the very same object matches; an empty array
        // matches nothing.
        for (Object o : array)
        {
            if (o == obj) { return true; }
        }
        return false;
    }

    /**
     * Expands each direct child of d_data except the excluded objects. Both callers pass
     * d_data.profiles, so that child is never expanded here while every other top-level node is.
     */
    private void expandRootNodes(Object... exclude)
    {
        //cause all but the excluded roots to be expanded
        Collection<? extends IMerlinObj> children = d_data.getChildren();
        for (IMerlinObj obj : children)
        {
            if (contains(exclude, obj)) { continue; }

            TreePath path = d_model.getPath(obj);
            if (path != null) { expandPath(path); }
        }
    }

    /*========================================================================
      implement IEventObserver
    ========================================================================*/

    @Override
    public void update(Events events)
    {
        // When lock() returns false the whole batch is dropped, including the model update. The
        // model goes first so the expansion helper can find paths for new objects. The lock is
        // released before the selection handler applies its part of the batch.
        if (d_selectionHandler.lock())
        {
            d_model.update(events);
            d_expansionHack.update(events);
            d_selectionHandler.unlock();
            d_selectionHandler.update(events);
        }
    }

    /*========================================================================
      listeners and other nested classes
    ========================================================================*/

    private class SelectionRemovalListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            // Only a press where getExtendedPathForLocation finds no path clears the selection;
            // presses on rows are left to JTree.
            if (getExtendedPathForLocation(e.getX(), e.getY()) == null)
            {
                getSelectionModel().clearSelection();
            }
        }
    }

    private class MouseEditListener extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            TreePath path = getPathForLocation(e.getX(), e.getY());

            // Opens the property editor only for a left-button double-click inside the bounds of a
            // row that is already selected.
            if (path != null && getSelectionModel().isPathSelected(path) &&
                getPathBounds(path).contains(e.getPoint()) &&
                e.getButton() == MouseEvent.BUTTON1 &&
                e.getClickCount() == 2)
            {
                EditProps.UI_HOOK.run();
            }
        }
    }

    /**
     * Listens to selection changes on <code>tree</code> and scrolls the
     * selected paths into view when <code>enabled</code> <code>true</code>.
     */

    private static class SelectionScroller
        implements TreeSelectionListener
    {
        private final JTree d_tree;
        private final IDnDTreeModel d_model;
        private boolean d_enable;

        /**
         * Scrolling stays off until setEnabled(true).
         */
        public SelectionScroller(JTree tree, IDnDTreeModel model)
        {
            d_tree = tree;
            d_model = model;
            d_tree.addTreeSelectionListener(this);
            d_enable = false;
        }

        public boolean isEnabled()
        {
            return d_enable;
        }

        public void setEnabled(boolean enable)
        {
            d_enable = enable;
        }

        public void valueChanged(TreeSelectionEvent e)
        {
            // Acts only when the event reports its first path as added and the model is not
            // dragging, so deselections and drags never move the view.
            if (d_enable && e.isAddedPath() && !d_model.isDragging())
            {
                d_tree.scrollPathToVisible(e.getNewLeadSelectionPath());
            }
        }

    }

    /**
     * Refreshes the tree on top level changes and, when enabled, expands the
     * paths of added and selected objects.
     */

    private class FriendlyExpansionHack
    {
        private final TreeView d_ptv;
        /**
         * Off until the auto-expand toggle turns it on; the structure refresh in update() runs
         * regardless of this flag.
         */
        private boolean d_enableAutoExpand;
        private MerlinData d_md;
        
        public FriendlyExpansionHack(TreeView ptv, MerlinData md)
        {
            d_ptv = ptv;
            d_md = md;
            d_enableAutoExpand = false;
        }

        public void setEnableSelectionTracking(boolean enable)
        {
            d_enableAutoExpand = enable;
        }

        public boolean isEnabledSelectionTracking()
        {
            return d_enableAutoExpand;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public void update(Events events)
        {
            Model model = (Model)d_ptv.getModel();
            Set<EventChannel> channels;
            EventChannel channel;
            TreePath path;

            //add or remove top level objects
            channels = (Set<EventChannel>)(Set)events.getAffectedChannels(MerlinData.class);
            Iterator<EventChannel> iter = channels.iterator();
            // Only the first MerlinData channel is read. Any change on it rebuilds everything
            // below the root and re-expands the top-level nodes other than profiles.
            if (iter.hasNext())
            {
                channel = iter.next();
                path = model.getPath(model.getRoot());
                model.fireTreeStructureChanged(new TreeModelEvent(this, path));
                expandRootNodes(d_md.profiles);

                //do not assume anything about tree if importing model
                if (channel.containsChange(Import.MODEL_IMPORTED) ||
                    channel.containsChange(MerlinData.MODEL_LOADED))
                {
                    // Returning here also skips the auto-expansion below, even when it is enabled.
                    return;
                }
            }

            //don't do any more expansions
            if (!d_enableAutoExpand)
            {
                return;
            }

            //add any items
            channels = (Set<EventChannel>)(Set)events.getAffectedChannels(Object.class, MerlinData.class);
            for (EventChannel chan: channels)
            {
                // The comparator orders parents shallowest first and merges duplicates, so adding
                // two children under one parent yields that parent's path once and expands it
                // once.
                SortedSet<TreePath> paths = new TreeSet<TreePath>(
                    new DescendentComp());

                for (Object obj: chan.getAddedObjs())
                {
                    // The parent of each added object is expanded so the new object becomes a
                    // visible row; objects with no parent are skipped.
                    obj = d_data.hierarchy.getParent(obj);
                    if (obj == null) { continue; }
                    path = d_model.getPath(obj);
                    if (path != null) { paths.add(path); }
                }

                for (TreePath p: paths)
                {
                    d_ptv.expandPath(p);
                }
                
                //make newly selected objects visible unless their parent is
                //selected as well
                for (Object obj: chan.getChangedObjs(MerlinData.SELECTION_CHANGED))
                {
                    // Reveals only objects that are now selected and whose parent is not also
                    // selected, so selecting a parent together with its subtree does not open
                    // every child.
                    if (d_data.selection.isSelected(obj) &&
                        !Util.objectsParentIsSelected(d_data, obj))
                    {
                        path = d_model.getPath(obj);
                        if (path != null)
                        {
                            d_ptv.makeVisible(path);
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles the selection tracker on the tree view.
     */

    private static class AutoExpandAction extends BooleanAction
    {
        private TreeView d_tv;
        /**
         * Loaded once for the class and shared by every instance.
         */
        public static final Icon ICON = 
            UIHook.loadIcon("melvotra/gui/graphics/Refresh16.gif");

        public AutoExpandAction(TreeView tv)
        {
            super(Intl.__("Auto Expand Selection"), false, ICON);
            d_tv = tv;
            // Matches the false initial state passed to BooleanAction.
            d_tv.d_expansionHack.setEnableSelectionTracking(false);
            d_tv.d_selScroll.setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Reads the current state from the expansion helper rather than the action, then sets
            // helper and scroller to the same value.
            boolean enable = !d_tv.d_expansionHack.isEnabledSelectionTracking();
            d_tv.d_expansionHack.setEnableSelectionTracking(enable);
            d_tv.d_selScroll.setEnabled(enable);
            if (enable)
            {
                // On enabling, scrolls to each selected object and its descendants in turn;
                // scrollPathToVisible also expands ancestors, so the view ends on whichever path
                // comes last.
                for (Object obj: d_tv.d_data.selection
                    .getSelectedWithChildren(Object.class))
                {
                    TreePath path = d_tv.d_model.getPath(obj);
                    if (path != null)
                    {
                        d_tv.scrollPathToVisible(path);
                    }
                }
            }
        }
    }

    private class ExpandAllAction extends AbstractAction
    {
        public ExpandAllAction()
        {
            // Uses the UI's collapsed-node icon; the cast requires the installed UI to be a
            // BasicTreeUI.
            super(Intl.__("Expand All"), 
                ((BasicTreeUI)getUI()).getCollapsedIcon());
        }

        public void actionPerformed(ActionEvent e)
        {
            TreeView.this.expandAll(TreeView.this.d_data);
        }

    }

    private class CollapseAllAction extends AbstractAction
    {

        public CollapseAllAction()
        {
            super(Intl.__("Collapse All"), 
                ((BasicTreeUI)getUI()).getExpandedIcon());
        }

        public void actionPerformed(ActionEvent e)
        {
            // Starts from d_data, which collapseAll itself leaves alone because the root is
            // hidden.
            TreeView.this.collapseAll(TreeView.this.d_data);
        }
    }
    
    /**
     * Builds a new BeginRename, bound to this view and obj, on every call.
     */
    public Action getRenameAction(IMerlinObj obj)
    {
        return new BeginRename(this, obj);
    }

    /**
     * Orders ancestors before their descendants; paths of equal length are ordered by their text,
     * then by hash code.
     */
    private static class DescendentComp implements Comparator<TreePath>
    {
        /**
         * Example: [root, A] against [root, A, B] gives 2 - 3 = -1, so the parent sorts first. A
         * result of 0 makes a TreeSet treat the paths as duplicates.
         */
        public int compare(TreePath o1, TreePath o2)
        {
            if (o1.equals(o2))
                return 0;
            int diff = o1.getPathCount() - o2.getPathCount();
            if (diff != 0)
                return diff;
            int cmp = o1.toString().compareTo(o2.toString());
            if (cmp != 0)
                return cmp;
            return Integer.compare(o1.hashCode(), o2.hashCode());
        }
    }
}
