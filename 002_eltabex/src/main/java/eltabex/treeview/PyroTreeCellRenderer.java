/*
 * Draws each tree node from its TVEntryPoint, which supplies the text, font, icon and disabled
 * icon, and greys the node out unless the entry point reports it both enabled and visible.
 */
package eltabex.treeview;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import eltabex.PyroMod;

/**
 * The PyroTreeView's cell renderer.
 */
public class PyroTreeCellRenderer extends DefaultTreeCellRenderer
{
 private final PyroTreeView d_treeView;
 private final PyroMod    d_mediator;


 /**
 * Construct a PyroTreeCellRenderer.
 */
 public PyroTreeCellRenderer(PyroTreeView ptv, PyroMod pMod)
 {
  super();
  d_treeView=ptv;
  d_mediator=pMod;
 }

 /**
 * Overide the Swing default renderer for tree cells.
 */
 public Component getTreeCellRendererComponent(JTree tree,
                                               Object value,
                                               boolean selected,
                                               boolean expanded,
                                               boolean leaf,
                                               int row,
                                               boolean hasFocus)
 {
  // An empty string is passed as the value so the base call sets selection colours and state
  // without turning the node into text; the real text is set below.
  super.getTreeCellRendererComponent(tree,"",selected,expanded,leaf,row,
                                     hasFocus);
  // Get the display text
  TVEntryPoint ep=((PyroTreeModel)d_treeView.getModel()).ep(value);
  if (ep==null)
  {
   // A node with no entry point is logged by class name and drawn with the empty text set above.
   System.err.println(value.getClass().getName());
   return this;
  }
  String name = ep.getName(d_mediator, value);
  setText(name);
  setFont(ep.getFont(d_mediator, value));
  Icon[] i = ep.getIcons(d_mediator, value);
  setIcon(i[0]);
  setDisabledIcon(i[1]);
  boolean enabled=true;
  enabled &= ep.isEnabled(d_mediator, value);
  enabled &= ep.isVisible(d_mediator, value);
  setEnabled(enabled);
  return this;
 }
}
