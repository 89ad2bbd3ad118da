/*
 * Modal dialog that collects a name and a starting point for a new material, without creating
 * anything itself. The starting point is either an existing material used as a template or a blank
 * prototype of a chosen type (solid or liquid). When the manager already holds materials, two
 * radio buttons pick between the two combos. Otherwise only the type combo is shown. After OK, the
 * caller reads getName and getBaseMat and copies the base's pyrolysis and thermal properties.
 */
package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.managers.Util;
import eltabex.gui.comboboxes.MaterialComboBox;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;

public class NewMaterialDlg extends guiDialog {
  private MaterialManager   d_matMgr = null;
  private guiTextField      d_name = null;
  private guiComboBox<Material> d_baseMat = null;
  /**
   * d_baseMat lists the manager's existing materials as templates. d_surfType lists freshly built
   * prototype materials, one for each type.
   */
  private guiComboBox<Material> d_surfType = null;

  public NewMaterialDlg(MaterialManager matMgr,Material init) {
    super(Application.getApp().getActiveFrame(),Intl.__("New Material"),BUTTON_OK | BUTTON_CANCEL);
    d_matMgr = matMgr; 
    d_baseMat = new MaterialComboBox(matMgr);
    if (init != null)
      d_baseMat.setSelectedItem(init);
    
    d_surfType = new guiComboBox<Material>();

    // An empty manager has nothing to copy from, so the template combo starts disabled.
    d_baseMat.setEnabled(d_matMgr.size() > 0);

    d_surfType.setRenderer(new typeCBRenderer());
    // Each prototype carries only a type name and default pyrolysis and thermal objects. Its name
    // is never used for the new material; only its two property objects are.
    d_surfType.addItem(new Material(MaterialPanel.SOLID,
						   new SolidPyrolysis(),
						   new ThermalProps()
						  ));
    d_surfType.addItem(new Material(MaterialPanel.LIQUID,
						   new LiquidPyrolysis(),
				                   new ThermalProps()
						  ));
    
    // The default name comes from Util.getUniqueName, which uses the prefix "MAT".
    d_name = new guiTextField(generateUniqueName());

    guiPanel dlgPanel = getDialogPane();
    dlgPanel.setLayout(new GridBagLayout());

    // y counts grid rows. Each row puts its label in column 0 and its field in column 1, then
    // advances y.
    int y = 0;
    GridBagUtil.add(dlgPanel,new guiLabel(Intl.__("Material Name")+":"),
                    0,y,1,1,0,0,6,12,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
    GridBagUtil.add(dlgPanel,d_name,1,y++,1,1,0,0,6,0);

    if (d_matMgr.size() > 0) {
      guiRadioButton typeSurfRB =
        new guiRadioButton(Intl.__("Material Type")+":");
      GridBagUtil.add(dlgPanel,typeSurfRB,0,y,1,1,0,0,6,12,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
      GridBagUtil.add(dlgPanel,d_surfType,1,y++,1,1,0,0,6,0);

      guiRadioButton tempSurfRB =
        new guiRadioButton(Intl.__("Template Material")+":");
      GridBagUtil.add(dlgPanel,tempSurfRB,0,y,1,1,0,0,6,12,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
      GridBagUtil.add(dlgPanel,d_baseMat,1,y++,1,1,0,0,6,0);

      // LinkStatus ties each radio button to its combo, and the ButtonGroup makes the two choices
      // exclusive.
      LinkStatus.link(typeSurfRB,new Component[] {d_surfType});
      LinkStatus.link(tempSurfRB,new Component[] {d_baseMat});
      ButtonGroup group = new ButtonGroup();
      group.add(typeSurfRB);
      group.add(tempSurfRB);
      // The type choice is selected at the start, so the template combo is not the active source
      // until the user switches.
      typeSurfRB.setSelected(true);
    } else {
      guiLabel typeSurfLab = new guiLabel(Intl.__("Material Type")+":");
      GridBagUtil.add(dlgPanel,typeSurfLab,0,y,1,1,0,0,6,12,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
      GridBagUtil.add(dlgPanel,d_surfType,1,y++,1,1,0,0,6,0);
      // Keeping d_baseMat disabled here makes getBaseMat fall through to the type prototype.
      d_baseMat.setEnabled(false);
    }
  }


  public boolean validateData() {
    if (!super.validateData())
      return false;

    String reqName = d_name.getText();
    // The duplicate-name lookup runs before the empty-name check. A taken name gets the in-use
    // message; an empty name that is not found gets the must-name message.
    Material surf = d_matMgr.get(reqName);
    if (surf != null) {
      String msg = Intl.__("Material name already in use.") + "\n" +
        Intl.__("Each material must have a unique name.");
      showMessageBox(msg);
      requestFocusHack();
      return false;
    }
    if (d_name.getText().length() < 1) {
      String msg = Intl.__("You must name the material.");
      showMessageBox(msg);
      requestFocusHack();
      return false;
    }
    
    return true;
  }

  public int doModal() {
    return super.doModal();
  }


  public String getName() { return d_name.getValue(); }

  /**
   * Which combo is enabled decides the source of the base material: the template combo wins if
   * enabled, then the type combo. If both are disabled, the result is null, which NewAction treats
   * as creating nothing.
   */
  public Material getBaseMat() {
    if (d_baseMat.isEnabled())
      return (Material)d_baseMat.getSelectedItem();
    else if (d_surfType.isEnabled())
      return (Material)d_surfType.getSelectedItem();
    return null;
  }

  private String generateUniqueName() {
    return Util.getUniqueName(d_matMgr,"MAT");
  }

  private boolean nameInUse(String name) {
    Material surf = d_matMgr.get(name);
    if (surf != null)
      return true;
    
    return false;
  }


  /**
   * Draws each prototype by its material name in an 11-point bold font, instead of the combo's
   * default text for the object.
   */
  protected class typeCBRenderer extends DefaultListCellRenderer {
    private Font d_normalFont = new Font("Sans Serif", Font.BOLD, 11);

    public Component getListCellRendererComponent(JList list, Object value,
						  int index,
						  boolean isSelected,
						  boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      
      Material surf = (Material)value;
      // A null value, such as an empty selection, keeps the default rendering.
      if (surf == null) return this;
      
      String name = ((Material)value).getName();
      setText(name);
      setFont(d_normalFont);

      return this;
    }
  }


}
