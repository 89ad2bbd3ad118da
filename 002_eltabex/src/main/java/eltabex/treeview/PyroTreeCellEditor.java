/*
 * Lets a tree node be renamed in place when its TVEntryPoint allows it. The base editor is given
 * the entry point's display name instead of the node, while the node is kept in d_curVal so the
 * icon offset can be worked out from it later. Editing is offered only when exactly one node is
 * selected and the base editor's own trigger rules also pass.
 */
package eltabex.treeview;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

import eltabex.PyroMod;

/**
 * This is a cell editor for an individual tree cell.
 */
public class PyroTreeCellEditor extends DefaultTreeCellEditor
      implements TreeCellEditor
{
 private       Object    d_curVal;
 private final PyroMod d_mediator;
 
 public PyroTreeCellEditor(PyroMod pMod, PyroTreeView tree,
                    PyroTreeCellRenderer ren)
 {
  super(tree, ren);
  d_mediator=pMod;
 }
 public Component getTreeCellEditorComponent(JTree tree, Object value,
                                             boolean isSelected, boolean expanded,
                                             boolean leaf, int row)
 {
  TVEntryPoint ep=((PyroTreeModel)tree.getModel()).ep(value);
  if (ep==null)
   return null;
  String name = ep.getName(d_mediator, value);
  // This must be set before the super call, because the base editor calls determineOffset from
  // inside that call and determineOffset reads d_curVal.
  d_curVal = value;
  Component c=super.getTreeCellEditorComponent(tree, name, isSelected, expanded, leaf, row);
  Icon[] i = ep.getIcons(d_mediator, value);
  editingIcon = i[0];
  return c;
 }
 protected void determineOffset(JTree tree, Object value, boolean isSelected,
                                boolean expanded, boolean leaf, int row)
 {
  // The offset is taken from the node being edited, not from the display name passed to the base editor.
  TVEntryPoint ep=((PyroTreeModel)tree.getModel()).ep(d_curVal);
  editingIcon = ep.getIcons(d_mediator, d_curVal)[0];
  // For example, an icon gap of 4 and a 16-pixel icon give an offset of 20; with no icon the
  // offset is just the gap.
  offset = renderer.getIconTextGap() + (editingIcon!=null ? editingIcon.getIconWidth() : 0);
 }
 public boolean isCellEditable(final EventObject evt)
 {
  final PyroTreeView t=(PyroTreeView)tree;
  // Editability is judged on the single selected node, not on the node under the event, so zero or
  // several selected nodes never start an edit.
  if (t.getSelectionCount()!=1)
   return false;
  final Object sel=t.getSelectionPath().getLastPathComponent();
  final TVEntryPoint ep=((PyroTreeModel)t.getModel()).ep(sel);
  if (super.isCellEditable(evt) && ep!=null &&
      ep.canRename(d_mediator, sel))
   return true;
  return false;
 }
 private Object objectFor(final EventObject evt)
 {
  if (evt instanceof MouseEvent)
  {
   final MouseEvent mEvt=(MouseEvent)evt;
   TreePath hitPath=tree.getPathForLocation(mEvt.getX(),
                                            mEvt.getY());
   if (hitPath!=null)
    return hitPath.getLastPathComponent();
  }
  return null;
 }
}
