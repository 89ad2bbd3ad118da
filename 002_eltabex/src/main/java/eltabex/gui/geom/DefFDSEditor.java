/*
 * Serves as a minimal FDSObjectDialog editor with no fields of its own. It only reports a title
 * and an object class, and can optionally ask the dialog to add its control-input and color rows.
 * Load, save and validation do nothing, and it offers no extra tabs.
 */
package eltabex.gui.geom;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSObject;

import melvotra.gui.guiPanel;
import melvotra.util.Pair;

public class DefFDSEditor<T extends FDSObject> implements FDSObjectDialog.IEditor<T> {
   private final Class<T>            d_clazz;
   private final String              d_title;
   private final boolean             d_color;
   private final boolean             d_control;

   /**
    * Shortcut that turns on both the control-input row and the color row.
    */
   public DefFDSEditor(Class<T> clazz, String title) {
      this(clazz, title, true, true);
   }

   public DefFDSEditor(Class<T> clazz, String title, boolean color, boolean control) {
      d_clazz = clazz;
      d_title = title;
      d_color = color;
      d_control = control;
   }

   @Override
   public String getDialogTitle() {
      return d_title;
   }

   @Override
   public Class<T> getType() {
      return d_clazz;
   }

   @Override
   public void load(PyroMod domain, Collection<? extends T> objs) {
      // Empty
   }

   @Override
   public void save(PyroMod domain, Collection<? extends T> objs) {
      // Empty
   }

   @Override
   public boolean validateData(boolean showWarn, boolean allowModify) {
      return true;
   }

   /**
    * Each requested row is added by the dialog, which returns the next free row. Threading that
    * value through places the color row after the control row and tells the caller where to
    * continue.
    */
   @Override
   public int add(FDSObjectDialog dlg, guiPanel panel, int row, int top,
                  int left, int bottom, int right)
   {
      if (d_control) {
         row = dlg.addControlInput(panel, row);
      }

      if (d_color) {
         row = dlg.addColor(panel, row);
      }

      return row;
   }

   @Override
   public List<Pair<String,guiPanel>> getExtraTabs() {
      return Collections.EMPTY_LIST;
   }
}
