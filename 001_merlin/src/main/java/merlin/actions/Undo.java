/*
 * Keeps a bounded undo and redo history of grouped edits to the Merlin data and exposes it as two
 * UI actions. Editing code brackets its changes with begin and end, and the insertUndoEntry_*
 * helpers record UndoOp entries (add, delete, memento restore, property restore) into the shared
 * CURRENT_OP. The outermost end pushes that group onto the undo stack and clears redo. undo and
 * redo move a group between the two stacks, pushing its reverse before performing it under the
 * data's write lock, then fire an UNDO_REDO event that the actions use to refresh their enabled
 * state and labels. All state is static, so there is one history per process.
 */
package merlin.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import melvotra.gui.Application;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;

public class Undo
{
  private static final int STACK_SIZE = 10;

  // These stacks contain entries that are CompositeUndo objects
  private static final BoundedStack<CompositeUndo> STACK_UNDO = new BoundedStack<CompositeUndo>(STACK_SIZE);
  /**
   * Both stacks must stay declared above the UI_HOOK fields: static fields initialise in textual
   * order, and the UndoAction and RedoAction constructors call canUndo/canRedo while those hooks
   * are being built.
   */
  private static final BoundedStack<CompositeUndo> STACK_REDO = new BoundedStack<CompositeUndo>(STACK_SIZE);

  /**
   * Group being filled between the outermost begin and its matching end; null outside any
   * operation and after insertEntry_breakChain, which makes accepting() false.
   */
  private static CompositeUndo CURRENT_OP         = null;
  /**
   * One marker per open begin, so its size is the nesting depth; each holds CURRENT_OP.marker() at
   * that begin (0 if there was no group), which end(mdata, false) passes to cancel.
   */
  private static final Stack<Integer> CURRENT_OP_MARKERS = new Stack<Integer>();
  /**
   * Cleared by insertEntry_breakChain and set again only when end pops the last marker, so begin
   * calls nested inside a broken operation do not start a new group.
   */
  private static boolean               ACCEPTING      = true;

  /**
   * Event channel name used for undo/redo changes
   */
  public static final Object UNDO_REDO = "Undo.UNDO_REDO";

  /**
   * Its class is what UndoAction and RedoAction test with isChannelAffected.
   */
  public static class UndoStatus {}
  /**
   * Event object for UNDO_REDO event channel
   */
  public static final UndoStatus UNDO_STATUS = new UndoStatus();

  public static final Icon ICON_UNDO = UIHook.loadIcon("melvotra/gui/graphics/Undo16.gif");
  /**
   * Building the hook constructs UndoAction, which registers on the app's data events, so
   * MerlinApp must already have its data when Undo is first loaded.
   */
  public static final UIHook UI_HOOK_UNDO = new UIHook(new UndoAction(), Intl.__("&Undo,Z,Undo last action,Undo last action"), ICON_UNDO);

  public static final Icon ICON_REDO = UIHook.loadIcon("melvotra/gui/graphics/Redo16.gif");
  public static final UIHook UI_HOOK_REDO = new UIHook(new RedoAction(), Intl.__("&Redo,Y,Redo last action,Redo last action"), ICON_REDO);

  public static boolean canUndo()
  {
    return STACK_UNDO.size() > 0;
  }

  public static String getUndoName()
  {
    // With a group titled "Move" on top this fills the translated "Undo %s" pattern to give "Undo
    // Move"; with an empty stack it is just the translated "Undo".
    return !canUndo() ? Intl.__("Undo") : String.format(Intl.__("Undo %s"), STACK_UNDO.peek().getName());
  }

  public static boolean canRedo()
  {
    return STACK_REDO.size() > 0;
  }

  public static String getRedoName()
  {
    return !canRedo() ? Intl.__("Redo") : String.format(Intl.__("Redo %s"), STACK_REDO.peek().getName());
  }
  
  private static void fireChangeEvt(MerlinData mdata)
  {
    mdata.getEvents().changed(UNDO_STATUS, UNDO_REDO);
  }

  public static void undo(MerlinData mdata)
  {
    // The write lock covers the whole pop-and-perform and is released in finally, including the
    // early return when there is nothing to undo.
    mdata.beginWrite();
    try
    {
      if(!canUndo())
        return;

      Application.getApp().beginWaitCursor();

      CompositeUndo opUndo = STACK_UNDO.pop();
      // The reverse is built before perform because reverses snapshot present state (RestoreOp
      // reads getRestoreObj, PropRestoreOp reads each property), which perform then overwrites.
      CompositeUndo opRedo = (CompositeUndo)opUndo.getReverseOp();

      STACK_REDO.push(opRedo);

      // Passing the selection lets add and restore entries reselect the objects they bring back.
      opUndo.perform(mdata.selection);
      fireChangeEvt(mdata);
      Application.getApp().endWaitCursor();
    }
    finally
    {
      mdata.endWrite();
    }
  }

  public static void redo(MerlinData mdata)
  {
    mdata.beginWrite();
    try
    {
      if(!canRedo())
        return;

      Application.getApp().beginWaitCursor();

      CompositeUndo opRedo = STACK_REDO.pop();
      // Same order as undo: the reverse is built before perform and goes back onto the undo stack.
      CompositeUndo opUndo = (CompositeUndo)opRedo.getReverseOp();

      STACK_UNDO.push(opUndo);

      opRedo.perform(mdata.selection);
      fireChangeEvt(mdata);
      Application.getApp().endWaitCursor();
    }
    finally
    {
      mdata.endWrite();
    }
  }

  private static void pushNewOp(CompositeUndo op)
  {
    STACK_UNDO.push(op);
    // A fresh edit drops the redo branch, whose groups were recorded against a state that no
    // longer exists.
    STACK_REDO.clear();
  }

  /**
   * Discards the whole undo/redo history and stops accepting entries
   * until the outermost pending operation ends.
   */
  public static void insertEntry_breakChain(MerlinData mdata)
  {
    // ACCEPTING is lowered only while a group is open; the remaining nested ends are then ignored
    // until the last one restores it. Called outside any operation, this just clears the history.
    if(accepting())
      ACCEPTING = false;

    // Just drop everything like an atomic time bomb
    STACK_UNDO.clear();
    STACK_REDO.clear();
    CURRENT_OP = null;
    fireChangeEvt(mdata);
  }

  private static void print(String what)
  {
  }

  /**
   * True only between an outermost begin and its end, when that begin created a group and no break
   * has happened since.
   */
  public static boolean accepting() { return ACCEPTING && CURRENT_OP != null; }

  /**
   * Insert this entry into the current undo stack
   */
  public static void insertEntry(MerlinData mdata, UndoOp op)
  {
    // Entries recorded outside begin/end, or after a break, are silently dropped.
    if(!accepting())
      return;

    print("insertEntry: " + op.toString());

    CURRENT_OP.insertEntry(op);
  }

  /**
   * Tells Undo system that you are starting an operation
   */
  public static void begin(String title)
  {
    // Only the outermost begin creates a group; nested begins reuse it, so one undo step covers
    // the whole nesting and nested titles are ignored.
    if(CURRENT_OP == null && ACCEPTING)
      CURRENT_OP = new CompositeUndo(title);

    int marker = CURRENT_OP == null ? 0 : CURRENT_OP.marker();
    CURRENT_OP_MARKERS.push(marker);

    if(accepting())
      print("begin()");
  }

  /**
   * Tells Undo system that you are done with operation. Commits
   * just the current operation.
   */
  public static void end(MerlinData mdata)
  {
    end(mdata, true);
  }

  /**
   * Tells Undo system that you are done with operation. Use the
   * commit parameter to determine if you want to commit or cancel.
   */
  public static void end(MerlinData mdata, boolean commit)
  {
    // Each end must match a begin: with no open marker Stack.pop throws EmptyStackException.
    int marker = CURRENT_OP_MARKERS.pop();

    // Popping the last marker re-enables recording after a break made inside this operation.
    if(CURRENT_OP_MARKERS.isEmpty())
      ACCEPTING = true;

    if(!accepting()) return;

    print("end()");

    // Cancelling rolls back only the entries added since the matching begin; entries from
    // enclosing levels stay.
    if(!commit)
    {
      mdata.beginWrite();
      try
      {
        CURRENT_OP.cancel(marker, null);
      }
      finally
      {
        mdata.endWrite();
      }
    }

    // Only the outermost end files the group; a group with no entries is dropped without an event,
    // so a no-op operation leaves both stacks untouched.
    if(CURRENT_OP_MARKERS.isEmpty())
    {
      // All operations have completed, so we can squirrel this away
      CompositeUndo opSave = CURRENT_OP;
      CURRENT_OP = null;

      if(!opSave.isEmpty())
      {
        opSave.complete();
        pushNewOp(opSave);
        fireChangeEvt(mdata);
      }
    }
  }

  public static void insertUndoEntry_delete(MerlinData mdata, Composite delFrom, Collection objs)
  {
    if(!accepting()) return;

    insertEntry(mdata, new DelOp(delFrom, objs));
  }

  public static void insertUndoEntry_delete(MerlinData mdata, Composite delFrom, Object... objs)
  {
    if(!accepting()) return;

    insertUndoEntry_delete(mdata, delFrom, Arrays.asList(objs));
  }

  public static void insertUndoEntry_add(MerlinData mdata, Collection nodes)
  {
    if(!accepting()) return;

    // Nodes that share a parent share one AddOp, so undoing adds them back and selects them all
    // (each AddOp makes its own nodes the selection).
    Map<Composite, List<Object>> byParent = new LinkedIdentityHashMap<Composite, List<Object>>();
    for(Object node : nodes)
    {
      // The parent is read from the hierarchy, so call this after the nodes are inserted. Nodes
      // whose parent is not a Composite get no entry.
      Object parent = mdata.hierarchy.getParent(node);
      if(parent instanceof Composite)
      {
        // getParent() should never return null
        if(!byParent.containsKey(parent))
          byParent.put((Composite)parent, new ArrayList<Object>());
        byParent.get(parent).add(node);
      }
    }
    // One AddOp per distinct parent: three nodes under A and one under B yield two entries.
    for(Map.Entry<Composite, List<Object>> entry : byParent.entrySet())
      insertEntry(mdata, new AddOp(entry.getKey(), entry.getValue()));
  }

  public static void insertUndoEntry_add(MerlinData mdata, Object... nodes)
  {
    if(!accepting()) return;

    insertUndoEntry_add(mdata, Arrays.asList(nodes));
  }

  public static void insertUndoEntry_restore(MerlinData mdata, Collection<? extends IRestorable> objs)
  {
    if(!accepting()) return;

    // Each object gets its own RestoreOp, snapshotted and tested for selection individually.
    for(IRestorable obj : objs)
      insertUndoEntry_restore(mdata, obj);
  }

  public static void insertUndoEntry_restore(MerlinData mdata, IRestorable obj)
  {
    if(!accepting()) return;

    // Snapshots obj through getRestoreObj and reads its selection now, so call this before
    // modifying obj.
    insertEntry(mdata, new RestoreOp(obj, obj.getRestoreObj(), mdata.selection.isSelected(obj)));
  }

  public static void insertUndoEntry_restore(MerlinData mdata, IRestorable obj, boolean wasSelected)
  {
    if(!accepting()) return;

    insertEntry(mdata, new RestoreOp(obj, obj.getRestoreObj(), wasSelected));
  }

  public static void insertUndoEntry_restore(MerlinData mdata, IRestorable obj, Object momento, boolean wasSelected)
  {
    if(!accepting()) return;

    // For callers that captured the memento themselves, before a change already applied.
    insertEntry(mdata, new RestoreOp(obj, momento, wasSelected));
  }

  public static void insertUndoEntry_propRestore(MerlinData mdata, Collection<ICompElement> objs, Object prop)
  {
    if(!accepting()) return;

    // PropRestoreOp reads each element's current prop value in its constructor, so record before
    // setting the property.
    insertEntry(mdata, new PropRestoreOp(prop, objs));
  }

  /**
   * Serializes obj with standard Java serialization into a new byte array; an IOException is
   * printed rather than thrown.
   */
  private static byte[] getBytesForObject(Serializable obj)
  {
    ByteArrayOutputStream memStream = new ByteArrayOutputStream();
    ObjectOutputStream    stream    = null;

    try
    {
      ObjectOutputStream oostream = new ObjectOutputStream(memStream);
      oostream.writeObject(obj);
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }

    return memStream.toByteArray();
  }

  /**
   * Reverse of getBytesForObject; returns null after printing the trace when reading fails or the
   * class cannot be found.
   */
  public static Serializable getObjectFromBytes(byte[] bytes)
  {
    ByteArrayInputStream memStream = new ByteArrayInputStream(bytes);
    ObjectInputStream    stream    = null;

    try
    {
      ObjectInputStream oistream = new ObjectInputStream(memStream);
      return (Serializable)oistream.readObject();
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }
    catch(ClassNotFoundException cnfe)
    {
      cnfe.printStackTrace();
    }

    return null;
  }

  //////////////////////////////////////////////////////////////////////////
  // Classes just below our calling interface, they mostly do work
  // for us internal to this class.

  public static interface UndoOp
  {
    /**
     * Applies the change; in AddOp and RestoreOp a null selModel skips the selection update.
     */
    public void perform(MerlinSelectionModel selModel);

    /**
     * Builds the op that undoes this one from state at the time of the call.
     */
    public UndoOp getReverseOp();
  }

  public static class AddOp implements UndoOp
  {
    private Composite  d_addTo;
    private Collection d_objs;

    public AddOp(Composite addTo, Collection objs)
    {
      d_addTo = addTo;
      d_objs  = objs;
    }

    public UndoOp getReverseOp()
    {
      return (new DelOp(d_addTo, d_objs));
    }

    public void perform(MerlinSelectionModel selModel)
    {
      d_addTo.addAll(d_objs);
      if(selModel != null)
      {
        // Clearing first makes exactly the re-added objects the selection.
        selModel.clear();
        selModel.selectAll(d_objs);
      }
    }

    public String toString()
    {
      return getClass().getName() + "[addTo=" + d_addTo.getName() + ",|objs|=" + d_objs.size() + "]";
    }

  }

  public static class DelOp implements UndoOp
  {
    private Composite  d_delFrom;
    private Collection d_objs;

    public DelOp(Composite delFrom, Collection objs)
    {
      d_delFrom = delFrom;
      d_objs    = objs;
    }

    public UndoOp getReverseOp()
    {
      return (new AddOp(d_delFrom, d_objs));
    }

    public void perform(MerlinSelectionModel selModel)
    {
      // Selection is cleared before removal so no removed object stays selected.
      selModel.clear();
      d_delFrom.removeAll(d_objs);
    }

    public String toString()
    {
      return getClass().getName() + "[delFrom=" + d_delFrom.getName() + ",|objs|=" + d_objs.size() + "]";
    }
  }

  public static class RestoreOp implements UndoOp
  {
    private IRestorable d_obj;
    private Object      d_momento;
    private boolean     d_select;

    public RestoreOp(IRestorable obj, Object momento, boolean select)
    {
      d_obj     = obj;
      d_momento = momento;
      d_select  = select;
    }

    public UndoOp getReverseOp()
    {
      // Snapshots the object's present state, so the reverse restores what perform is about to
      // overwrite.
      return (new RestoreOp(d_obj, d_obj.getRestoreObj(), d_select));
    }

    public void perform(MerlinSelectionModel selModel)
    {
      d_obj.restoreFrom(d_momento);

      // Only objects that were selected when recorded are reselected, and then as the sole
      // selection.
      if(selModel != null && d_select)
      {
        selModel.clear();
        selModel.select(d_obj);
      }
    }

    public String toString()
    {
      return getClass().getName() + "[obj=" + d_obj.getClass().getName() + ",momento=" + d_momento.getClass().getName() + "]";
    }

  }

  public static class PropRestoreOp implements UndoOp
  {
    private Object                            d_prop;
    private Collection<ICompElement>          d_objs;
    /**
     * Keyed by identity, holding each element's value at construction time.
     */
    private Map<ICompElement, Object> d_vals;

    public PropRestoreOp(Object prop, Collection<ICompElement> objs)
    {
      d_prop = prop;
      d_objs = objs;

      d_vals = new LinkedIdentityHashMap();
      for(ICompElement elem : d_objs)
        d_vals.put(elem, elem.getProperty(d_prop));
    }

    public UndoOp getReverseOp()
    {
      // A fresh snapshot of the same elements and property, taken before perform writes the older
      // values back.
      return (new PropRestoreOp(d_prop, d_objs));
    }

    public void perform(MerlinSelectionModel selModel)
    {
      // Writes back the values captured at construction; selModel is not used.
      for(ICompElement elem : d_objs)
        elem.setProperty(d_prop, d_vals.get(elem));
    }

  }

  private static class UndoAction extends AMerlinOp implements IEventObserver
  {
    public UndoAction()
    {
      MerlinApp.getApp().getData().getEvents().addObserver(this);

      // Initial state comes straight from the history, since no event has fired yet.
      setEnabled(Undo.canUndo());
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
      Undo.undo(data);
    }

    @Override
    public void update(Events evts)
    {
      if(evts.isChannelAffected(UndoStatus.class))
      {
        setEnabled(Undo.canUndo());

        // Name and both descriptions all get the same label, for example "Undo Move".
        String undoName = Undo.getUndoName();
        UI_HOOK_UNDO.setName(undoName);
        UI_HOOK_UNDO.setShortDesc(undoName);
        UI_HOOK_UNDO.setLongDesc(undoName);
      }
    }

  }

  private static class RedoAction extends AMerlinOp implements IEventObserver
  {
    public RedoAction()
    {
      MerlinApp.getApp().getData().getEvents().addObserver(this);

      setEnabled(Undo.canRedo());
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
      Undo.redo(data);
    }

    @Override
    public void update(Events evts)
    {
      if(evts.isChannelAffected(UndoStatus.class))
      {
        // Mirrors UndoAction.update, using the redo stack.
        setEnabled(Undo.canRedo());

        String redoName = Undo.getRedoName();
        UI_HOOK_REDO.setName(redoName);
        UI_HOOK_REDO.setShortDesc(redoName);
        UI_HOOK_REDO.setLongDesc(redoName);
      }
    }

  }

}
