/*
 * Turns an ICompElement's properties into GUI editors and copies values between the two without
 * the editors knowing the element's fields. getEditorMap picks an editor for each property key,
 * loadValues fills those editors from the element, and saveData writes edited values back.
 * getEditorPanel and getEditorDialog only lay out a list of editors. Plain Double properties are
 * shown as unitless UnitDouble values on the way in and unwrapped on the way out, so one editor
 * type serves both kinds.
 */
package merlin.data;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IPropEditor;
import melvotra.gui.PropEditors;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.theUtil;

/** Interop for an ICompElement object and a GUI for given object. The goal is to convert an object into a map of property editors (e.g., text boxes),
 *  which can automatically be filled from an elements data and loaded once again into elements data (w/o the editor knowing the actual data fields).
 */
public class CompElementUtil
{
  /**
   * The editor is chosen by the runtime type of the property's current value. The two Floor filter
   * keys are checked by identity, and only when the value matched none of the earlier types. Keys
   * with no matching editor are printed to stderr and left out of the map, so callers must not
   * expect one entry per property.
   */
  public static Map<Object, IPropEditor> getEditorMap(ICompElement e)
  {
    Set<Object> propTypes = e.getPropTypes(false);
    Map<Object, IPropEditor> editors = new Hashtable<Object, IPropEditor>();
    for (Object type : propTypes) {
      Object value = e.getProperty(type);
      String name = type.toString();
      IPropEditor editor = null;
      if (value instanceof UnitDouble) {
        UnitDouble ud = (UnitDouble)value;
        editor = new PropEditors.UnitDoublePropEditor(name, new MerlinUDF(ud.getUnit(), UnitDoubleVR.UNBOUNDED));
      }
      else if (value instanceof Double) {  // plain doubles are edited as unitless values
        UnitDouble ud = new UnitDouble((Double)value, Unit.ONE);
        editor = new PropEditors.UnitDoublePropEditor(name, new MerlinUDF(ud.getUnit(), UnitDoubleVR.UNBOUNDED));
      }
      else if (value instanceof String) {
        editor = new PropEditors.StringPropEditor(name);
      }
      else if (value instanceof Point3d) {
        Unit lengtUnit = Geometry.LENGTH_UNIT;
        editor = new PropEditors.Point3dPropEditor(name, lengtUnit, MerlinUDF.class);
      }
      else if(value instanceof Boolean) {
        editor = new PropEditors.BoolPropEditor(name);
      }
      else if (type == Floor.ZMAX_FILTER) {
        MerlinUDF udf = new MerlinUDF(Geometry.LENGTH_UNIT, DoubleVR.UNBOUNDED);
        udf.aliasValue(null, new String[]{Intl.__("NEXT_FLOOR")});
        editor = new PropEditors.UnitDoublePropEditor(name, udf);
      }
      else if (type == Floor.ZMIN_FILTER) {
        MerlinUDF udf = new MerlinUDF(Geometry.LENGTH_UNIT, DoubleVR.UNBOUNDED);
        udf.aliasValue(null, new String[]{Intl.__("CURR_FLOOR")});
        editor = new PropEditors.UnitDoublePropEditor(name, udf);
      }
      else
        System.err.printf("no editor for [%s,%s]\n", type.toString(), value);
      if (editor != null)
        editors.put(type, editor);
    }
    return editors;
  }

  public static void loadValues(ICompElement e, Map<Object, IPropEditor> editors)
  {
    // Only keys present in the editor map are loaded, so properties that got no editor in
    // getEditorMap are skipped here too.
    for (Object type : editors.keySet()) {
      IPropEditor editor = editors.get(type);
      Object value = e.getProperty(type);
      if (value instanceof Double)  // editors expect a UnitDouble for plain doubles
        value = new UnitDouble((Double)value, Unit.ONE);
      editor.setValue(value);
    }
  }

  private static final int U = 0;
  private static final int L = 1;
  private static final int B = 2;
  private static final int R = 3;
  /**
   * Only the bottom and right sides can be padded, and only by 12. For example, the middle
   * component of a three-component editor in a non-final row gets bottom 12 and right 12. The same
   * component in the last row gets bottom 0. The last component of any editor gets right 0.
   */
  private static int padding(int border, boolean lr, boolean ud)
  {
    switch (border) {
      case U:  return 0;
      case L:  return 0;
      case B:  return ud ? 0 : 12;
      case R:  return lr ? 0 : 12;
      default: return 0;
    }
  }

  public static JComponent getEditorPanel(List<IPropEditor> editors)
  {
    guiPanel panel = new guiPanel(new GridBagLayout());
    // Editor m fills grid row m. Its components go in columns 0, 1, … with their own widths, so
    // editors with different component counts share the same column grid.
    for (int m = 0; m < editors.size(); m++) {
      IPropEditor editor = editors.get(m);
      boolean ud = m == editors.size()-1;
      for (int n = 0; n < editor.getNumComponents(); n++) {
        boolean lr = n == editor.getNumComponents()-1;
        GridBagUtil.add(panel, editor.getEditorComponent(n), n, m, editor.getComponentWidth(n), 1, padding(U,lr,ud),
          padding(L,lr,ud), padding(B,lr,ud), padding(R,lr,ud), GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      }
    }
    GridBagUtil.addGlue(panel);
    return panel;
  }

  public static guiDialog getEditorDialog(JFrame parent, List<IPropEditor> editors)
  {
    // The dialog only holds the panel. Copying edited values back into the element is left to
    // saveData.
    guiDialog dlg = new guiDialog(parent, "Editor", guiDialog.BUTTON_OK | guiDialog.BUTTON_CANCEL);
    Container contentPane = dlg.getDialogPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(getEditorPanel(editors), BorderLayout.CENTER);
    return dlg;
  }

  public static void saveData(ICompElement e, Map<Object, IPropEditor> editors)
  {
    for (Object type : editors.keySet()) {
      IPropEditor editor = editors.get(type);
      Object oldVal = e.getProperty(type);
      Object newVal = editor.getValue();
      // This cast relies on getEditorMap having given Double properties a UnitDouble editor.
      if (oldVal instanceof Double)   // compare plain doubles without their unit
        newVal = ((UnitDouble)newVal).getValueNoUnit();
      // Only values that differ are written, so untouched fields cause no setProperty call.
      if (!theUtil.equal(oldVal, newVal))
        e.setProperty(type, newVal);
    }
  }

}
