/*
 * Edits a vent's geometry as an axis-aligned rectangle plus a normal direction, which is chosen
 * from a combo box. Each combo item is a signed axis code, and a listener on the rectangle
 * editor's plane combo swaps in the codes for the current plane. load fills the rectangle first
 * and then the normal, and save writes them in the same order, because the normal is read and
 * written relative to the selected plane. A stored null normal means automatic. normalProp reports
 * it as the zero vector, and save turns the zero vector back into null.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.IGeomSrc;
import eltabex.domain.geom.Vent;

import melvotra.geometry.GeomConstants;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.PropertyUtil;

/**
 * The panel itself is returned as the editor's UI, with a single face.
 */
@SuppressWarnings("unchecked")
public class VentGeomEditor extends guiPanel implements IGeomEditor<Vent.VentGeom> {
  public static final String FACE_NAME = Intl.__("Face");
  
  // ComboBox indices for the normal direction choices
  private static final int NORMALIX = 0; // Automatic/undefined
  private static final int NEGIX = 1; //-x for x planes, -y for y planes, -z for z planes
  private static final int POSIX = 2;  //+x for x planes, +y for y planes, +z for z planes

  // Items are signed axis codes: 0 automatic, +-1 x, +-2 y, +-3 z
  private final Integer[] d_aiXNormals =
    new Integer[]{ new Integer(0), new Integer(-1), new Integer(1) };

  private final Integer[] d_aiYNormals =
    new Integer[]{ new Integer(0), new Integer(-2), new Integer(2) };

  private final Integer[] d_aiZNormals =
    new Integer[]{ new Integer(0), new Integer(-3), new Integer(3) };
  
  private final guiComboBox<Integer> d_cbNormal;
  private final AARectangleEditor d_rectEditor;

  public VentGeomEditor() {
    super(new GridBagLayout());
    
    // The combo starts with the x-plane codes, and the plane listener replaces them when the plane
    // changes.
    d_cbNormal = new guiComboBox(d_aiXNormals);
    d_cbNormal.setRenderer(new NormalListCellRenderer()); // use custom display strings

    d_rectEditor = new AARectangleEditor(true);
    // The normal direction of the vent face must be perpendicular to the plane of the
    // rectangle, so only two of the six directions make sense for a given plane.
    // Changing the plane swaps in that plane's choices, keeping the selected index.
    d_rectEditor.getPlaneCB().addItemListener(new ItemListener() {
      public void itemStateChanged(final ItemEvent evt) {
        // The index is captured before setItems replaces the list. Restoring it keeps the same
        // side, so +X at index 2 becomes +Y on the y plane.
        int orientation = d_cbNormal.getSelectedIndex();
        int plane = d_rectEditor.getPlaneCB().getSelectedIndex();
        if (plane == 0) {
          d_cbNormal.setItems(d_aiXNormals);
        }
        else if (plane == 1) {
          d_cbNormal.setItems(d_aiYNormals);
        }
        else {
          d_cbNormal.setItems(d_aiZNormals);
        }
        d_cbNormal.setSelectedIndex(orientation);
      }
    });
    
    guiLabel normalLbl = new guiLabel(Intl.__("Normal Direction:"));
    GridBagUtil.add(this, normalLbl,
                    0, 0,
                    1, 1,
                    0, 0, 6, 12,
                    GridBagConstraints.NONE,
                    0,
                    0,
                    GridBagConstraints.WEST);
    
    GridBagUtil.add(this, d_cbNormal,
                    1, 0,
                    1, 1,
                    0, 0, 6, 0,
                    GridBagConstraints.NONE,
                    0,
                    0,
                    GridBagConstraints.WEST);
    
    GridBagUtil.add(this, d_rectEditor,
                    0, 1,
                    2, 1,
                    0, 0, 0, 0,
                    GridBagConstraints.HORIZONTAL,
                    1.0, 0.0,
                    GridBagConstraints.WEST);
    
    GridBagUtil.addGlue(this);
  }

  //////////////////////////// IGeomEditor implementation ////////////////////////////
  public String[] getFaceNames() { return new String[]{ FACE_NAME }; }
  public int getNumFaces() { return 1; }
  public String getGeomName() { return Intl.__("Vent Geometry"); }
  public guiPanel getPanel() { return this; }

  public boolean validateData(Collection<? extends IGeomSrc> geoms,
                              boolean showWarn,
                              boolean allowModify)
  {
    // Only the rectangle is validated, because any normal choice is acceptable.
    return d_rectEditor.validateData(geoms, showWarn, allowModify);
  }

  // --------------------------------- load --------------------------
  private final PropertyUtil.IProp normalProp = new PropertyUtil.AProp<IGeomSrc,Vector3d>(IGeomSrc.class){
      public Object get(IGeomSrc obj) {
        Vent.VentGeom vg = (Vent.VentGeom)obj.getGeom();
        return (vg.normal == null) ? GeomConstants.VEC3D_ZERO : vg.normal;
      }
      public void set(IGeomSrc obj, Vector3d prop) {
        Vent.VentGeom vg = (Vent.VentGeom)obj.getGeom();
        obj.setGeom(new Vent.VentGeom(vg, prop, vg.fireSpread));
      }
    };
       
  public void load(Collection<? extends IGeomSrc> geoms) {
    // The rectangle is loaded first because getNormalIx depends on the plane combo's current
    // selection.
    d_rectEditor.load(geoms);
    
    Object normal = PropertyUtil.getProperty(normalProp, geoms);
    // Anything other than a Vector3d is treated as having no common normal, which leaves the combo
    // blank.
    if (! (normal instanceof Vector3d)) { normal = null; }

    if (normal == null) {
      d_cbNormal.setSelectedItem(null);
    }
    else if (((Vector3d)normal).equals(GeomConstants.VEC3D_ZERO)) {
      d_cbNormal.setSelectedIndex(NORMALIX);
    }
    else {
      Vector3d normalVal = (Vector3d) normal;
      d_cbNormal.setSelectedIndex(getNormalIx(normalVal));
    }
  }

  /**
   * Maps a normal to a combo index using only the sign of the component on the current plane's
   * axis. On the y plane, (0, -1, 0) gives NEGIX, and so does a zero y component. With no plane
   * selected, it returns -1, which selects nothing.
   */
  private int getNormalIx(Vector3d vec) {
    // 0 is automatic.
    switch(d_rectEditor.getPlaneCB().getSelectedIndex()) {
      case -1:
        return -1;
      case 0: {
        return (vec.x > 0.0) ? POSIX : NEGIX;
      }
      case 1: {
        return (vec.y > 0.0) ? POSIX : NEGIX;
      }
      case 2: {
        return (vec.z > 0.0) ? POSIX : NEGIX;
      }
      default: return -1;
    }
  }

  // --------------------------------- save --------------------------
  private Vector3d getNormal(int normalIx) {
    // NORMALIX is automatic.
    if (normalIx == NORMALIX) { return GeomConstants.VEC3D_ZERO; }

    switch (d_rectEditor.getPlaneCB().getSelectedIndex()) {
      case -1: return null;
      case 0:
        return (normalIx == POSIX) ? GeomConstants.VEC3D_XPOS : GeomConstants.VEC3D_XNEG;
      case 1:
        return (normalIx == POSIX) ? GeomConstants.VEC3D_YPOS : GeomConstants.VEC3D_YNEG;
      case 2:
        return (normalIx == POSIX) ? GeomConstants.VEC3D_ZPOS : GeomConstants.VEC3D_ZNEG;
      default: return null;
    }
  }

  public void save(Collection<? extends IGeomSrc> geoms) {
    // The rectangle is saved even when the normal is not written below.
    d_rectEditor.save(geoms);

    int normalIx = d_cbNormal.getSelectedIndex();
    // A blank combo (index -1), such as after loading differing normals, leaves every stored
    // normal untouched.
    if (normalIx >= 0) {
      Vector3d normal = getNormal(normalIx);
      // With no plane selected, the normals are not written.
      if (normal == null) { return; }
      
      // The zero vector (automatic) is stored as a null normal.
      if (normal.equals(GeomConstants.VEC3D_ZERO)) {
        normal = null;
      }

      PropertyUtil.setProperty(normalProp, normal, geoms);
    }
  }

  /**
   * Shows each signed axis code as a direction label, such as -2 as "-Y" and 0 as the automatic
   * text. A null value renders empty, which displays a blank selection, and any other code keeps
   * the default text.
   */
  private class NormalListCellRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected, boolean cellHasFocus)
    {
      JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      if (value == null) { label.setText(""); return label; }
      
      switch (((Integer)value).intValue()) {
        case -3: label.setText("-Z"); break;
        case -2: label.setText("-Y"); break;
        case -1: label.setText("-X"); break;
        case 0: label.setText(Intl.__("Automatic (Recommended)")); break;
        case 1: label.setText("+X"); break;
        case 2: label.setText("+Y"); break;
        case 3: label.setText("+Z"); break;
        default: break;
      }

      return label;
    }
  }
}
