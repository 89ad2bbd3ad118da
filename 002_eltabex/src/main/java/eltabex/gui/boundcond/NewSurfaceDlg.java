/*
 * Modal dialog that collects a name and a starting point for a new surface. The starting point is
 * either an existing surface used as a template or one of nine prototype surfaces, each with its
 * own descriptor type and display colour. Open and mirror surfaces are taken out of the template
 * list. When no other surface is left, only the type combo is shown. The caller reads getName and
 * getBaseMat after OK. The manager must hold surfaces named "INERT" and Surface.ADIABATIC, because
 * their colours are borrowed for two of the prototypes.
 */
package eltabex.gui.boundcond;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.managers.Util;
import eltabex.gui.comboboxes.SurfaceComboBox;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;

public class NewSurfaceDlg extends guiDialog {
  private SurfaceManager   d_surfMgr = null;
  private guiTextField      d_name = null;
  private guiComboBox<Surface> d_baseMat = null;
  private guiComboBox<Surface> d_surfType = null;

  public NewSurfaceDlg(SurfaceManager surfMgr,Surface defaultSurf,Surface init) {
    super(Application.getApp().getActiveFrame(),Intl.__("New Surface"),BUTTON_OK | BUTTON_CANCEL);
    d_surfMgr = surfMgr;
    // The template combo is built with defaultSurf inserted ahead of the manager's surfaces, and
    // with init passed on to SurfaceComboBox.
    d_baseMat = getSurfCombo(d_surfMgr,defaultSurf,init);
    boolean hasSurface = false;
    // Open and mirror surfaces cannot serve as templates
    for (Surface s : d_surfMgr) {
      // hasSurface becomes true only for a surface of the manager that stays in the list. For
      // example, a manager holding only open and mirror surfaces leaves it false, and no template
      // choice is offered.
      if ((s.getSurfDesc() instanceof SurfDescStatic.Open) ||
         (s.getSurfDesc() instanceof SurfDescStatic.Mirror))
        d_baseMat.removeItem(s);
      else
        hasSurface = true;
    }
    
    // Both lookups must find a surface. If either is missing, the getColor calls below throw
    // NullPointerException.
    Surface inert = surfMgr.get((Object) "INERT");
    Surface adiabatic = surfMgr.get(Surface.ADIABATIC);
    d_surfType = new guiComboBox<Surface>();

    // With no usable template the combo is disabled, so getBaseMat returns the type prototype
    // instead.
    d_baseMat.setEnabled(hasSurface);

    d_surfType.setRenderer(new typeCBRenderer());
    // Each prototype pairs a type name and colour with a fresh descriptor, and its third
    // constructor argument is null. The adiabatic and inert colours are copied from the existing
    // surfaces, so the prototypes match them.
    d_surfType.addItem(new Surface(SurfacePanel.ADIABATIC,adiabatic.getColor(),
				   null,
				   new eltabex.domain.boundcond.surf.SurfDescStatic.Adiabatic()
				   ));
    d_surfType.addItem(new Surface(SurfacePanel.INERT,inert.getColor(),
				   null,
				   new eltabex.domain.boundcond.surf.SurfDescStatic.Inert()
				   ));
    // These colours use float components on a 0.0 to 1.0 scale. The layered and leak colours below
    // use int components on a 0 to 255 scale.
    d_surfType.addItem(new Surface(SurfacePanel.BURNER,new Color(1.0f,0.0f,0.0f),
				   null,new eltabex.domain.boundcond.surf.BurnerSurfDesc()));
    d_surfType.addItem(new Surface(SurfacePanel.CONSTANT_TEMP,
				   new Color(1.0f,0.4f,0.0f),
				   null,new eltabex.domain.boundcond.surf.ConstantTempSurfDesc()));
    // The supply type is built on BlowerSurfDesc and the exhaust type on InFlowSurfDesc.
    d_surfType.addItem(new Surface(SurfacePanel.SUPPLY,
				   new Color(0.1f,0.8f,0.1f),
				   null,new eltabex.domain.boundcond.surf.BlowerSurfDesc()));
    d_surfType.addItem(new Surface(SurfacePanel.EXHAUST,
				   new Color(0.1f,0.5f,0.1f),
				   null,new eltabex.domain.boundcond.surf.InFlowSurfDesc()));
    d_surfType.addItem(new Surface(SurfacePanel.FAN,new Color(0.2f,0.2f,0.8f),
				   null,new eltabex.domain.boundcond.surf.FanSurfDesc()));
    d_surfType.addItem(new Surface(SurfacePanel.LAYERED,new Color(146, 202, 166),
				   null,new eltabex.domain.boundcond.surf.LayeredSurfDesc()));
    // The leak prototype starts with a ZonePath whose two ends are null and a false flag.
    d_surfType.addItem(new Surface(SurfacePanel.LEAK,new Color(127, 221, 255),
				   null,new eltabex.domain.boundcond.surf.LeakSurfDesc(new ZonePath(null,null), false)));

    // The default name comes from Util.getUniqueName, which uses the prefix "SURF".
    d_name = new guiTextField(generateUniqueName());

    guiPanel dlgPanel = getDialogPane();
    dlgPanel.setLayout(new GridBagLayout());

    // y counts grid rows. Each row places its label in column 0 and its field in column 1, then
    // advances y.
    int y = 0;
    GridBagUtil.add(dlgPanel,new guiLabel(Intl.__("Surface Name")+":"),
                    0,y,1,1,0,0,6,12,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
    GridBagUtil.add(dlgPanel,d_name,1,y++,1,1,0,0,6,0);

    if (hasSurface) {
      guiRadioButton typeSurfRB =
        new guiRadioButton(Intl.__("Surface Type")+":");
      GridBagUtil.add(dlgPanel,typeSurfRB,0,y,1,1,0,0,6,12,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
      GridBagUtil.add(dlgPanel,d_surfType,1,y++,1,1,0,0,6,0);

      guiRadioButton tempSurfRB =
        new guiRadioButton(Intl.__("Template Surface")+":");
      GridBagUtil.add(dlgPanel,tempSurfRB,0,y,1,1,0,0,6,12,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
      GridBagUtil.add(dlgPanel,d_baseMat,1,y++,1,1,0,0,6,0);

      // Each radio button is linked to its own combo, and the ButtonGroup keeps only one of them
      // selected at a time.
      LinkStatus.link(tempSurfRB,new Component[] {d_baseMat});
      LinkStatus.link(typeSurfRB,new Component[] {d_surfType});
      ButtonGroup group = new ButtonGroup();
      group.add(typeSurfRB);
      group.add(tempSurfRB);
      // The type choice starts out selected, so the template combo is not the active source until
      // the user switches.
      typeSurfRB.setSelected(true);
    } else {
      guiLabel typeSurfLab = new guiLabel(Intl.__("Surface Type")+":");
      GridBagUtil.add(dlgPanel,typeSurfLab,0,y,1,1,0,0,6,12,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
      // No radio buttons are shown here, and d_baseMat was already disabled above because
      // hasSurface is false.
      GridBagUtil.add(dlgPanel,d_surfType,1,y++,1,1,0,0,6,0);
    }
  }


  public boolean validateData() {
    boolean supValid = super.validateData();
    if (!supValid)
      return supValid;

    String reqName = d_name.getText();
    // The duplicate-name lookup runs before the empty-name check. A taken name gets the in-use
    // message; an empty name that is not found gets the must-name message.
    Surface surf = d_surfMgr.get(reqName);
    if (surf != null) {
      String msg = Intl.__("Surface name already in use.") + "\n" +
        Intl.__("Each surface must have a unique name.");
      showMessageBox(msg);
      requestFocusHack();
      return false;
    }
    if (d_name.getText().length() < 1) {
      String msg = Intl.__("You must name the surface.");
      showMessageBox(msg);
      requestFocusHack();
      return false;
    }
    
    return true;
  }

  /**
   * defaultSurf goes in at index 0, so it heads the template list. The removal loop in the
   * constructor walks only the manager's surfaces, so it never removes this entry unless the
   * manager also yields it.
   */
  private guiComboBox<Surface> getSurfCombo(SurfaceManager surfMgr,Surface defaultSurf,Surface init) {
    SurfaceComboBox cbSurfs = new SurfaceComboBox(surfMgr,init);
    cbSurfs.insertItemAt(defaultSurf,0);
    return cbSurfs;
  }

  public int doModal() {
    return super.doModal();
  }


  public String getName() { return d_name.getValue(); }

  /**
   * The template combo wins when it is enabled, then the type combo. If both are disabled, the
   * result is null.
   */
  public Surface getBaseMat() {
    if (d_baseMat.isEnabled()) {
      return (Surface)d_baseMat.getSelectedItem();
    }
    else if (d_surfType.isEnabled())
      return (Surface)d_surfType.getSelectedItem();
    return null;
  }

  private String generateUniqueName() {
    return Util.getUniqueName(d_surfMgr, "SURF");
  }

  private boolean nameInUse(String name) {
    Surface surf = d_surfMgr.get(name);
    if (surf != null)
      return true;
    
    return false;
  }


  /**
   * Draws each prototype by its surface name in an 11-point bold font.
   */
  protected class typeCBRenderer extends DefaultListCellRenderer {
    private Font d_normalFont = new Font("Sans Serif", Font.BOLD, 11);

    public Component getListCellRendererComponent(JList list, Object value,
						  int index,
						  boolean isSelected,
						  boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      
      Surface surf = (Surface)value;
      // A null value, such as an empty selection, keeps the default rendering.
      if (surf == null) return this;
      
      String name = ((Surface)value).getName();
      setText(name);
      setFont(d_normalFont);

      return this;
    }
  }


}
