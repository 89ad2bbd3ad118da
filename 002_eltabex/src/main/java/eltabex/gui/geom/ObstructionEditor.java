package eltabex.gui.geom;

import static eltabex.Intl.__;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.ButtonGroup;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.TexOrigin;
import eltabex.gui.comboboxes.SurfaceComboBox;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * Editor for obstructions in the shared object dialog: surfaces (one for all faces or one per face
 * of the geometry editor's faces), the obstruction options, bulk density and texture origin. A
 * control left with no value on save keeps each obstruction's own setting.
 */
public class ObstructionEditor implements FDSObjectDialog.IEditor<IObstruction>
{
   /** The OPTION_* flags shown as check boxes, in the order of OPTION_LABELS. */
   private static final int[] OPTIONS = {
      IObstruction.OPTION_THICKEN, IObstruction.OPTION_SMOOTH, IObstruction.OPTION_PERMIT_HOLE,
      IObstruction.OPTION_ALLOW_VENT, IObstruction.OPTION_BNDF_OBST, IObstruction.OPTION_OUTLINE,
      IObstruction.OPTION_REMOVABLE };
   private static final String[] OPTION_LABELS = {
      __("Thicken"), __("Smooth"), __("Permit Holes"), __("Allow Vents"),
      __("Record Boundary Data"), __("Display as Outline"), __("Removable") };

   private final guiRadioButton        d_singleRB;
   private final guiRadioButton        d_multiRB;
   private final SurfaceComboBox       d_surfCB;
   private final String[]              d_faceNames;
   private final SurfaceComboBox[]     d_faceCBs;
   private final guiMultiStateCheckBox[] d_optionCBs;
   private final guiUnitDoubleField    d_bulkDens;
   private final TexOriginPanel        d_texOriginPanel;
   private final EvacPanel             d_evacPanel;
   /** The loaded bulk densities differed, so an empty field means keep them. */
   private       boolean               d_bulkDensMixed;

   public ObstructionEditor(PyroMod domain, IGeomEditor geomEditor)
   {
      d_singleRB = new guiRadioButton(__("Single") + ":");
      d_multiRB = new guiRadioButton(__("Multiple"));
      ButtonGroup bg = new ButtonGroup();
      bg.add(d_singleRB);
      bg.add(d_multiRB);

      d_surfCB = newSurfCB(domain);
      // Per-face surfaces are offered only when the geometry editor names the faces.
      d_faceNames = (geomEditor != null && geomEditor.getNumFaces() > 1) ? geomEditor.getFaceNames() : new String[0];
      d_faceCBs = new SurfaceComboBox[d_faceNames.length];
      for (int i = 0; i < d_faceCBs.length; i++)
         d_faceCBs[i] = newSurfCB(domain);
      d_multiRB.setEnabled(d_faceCBs.length > 0);

      d_optionCBs = new guiMultiStateCheckBox[OPTIONS.length];
      for (int i = 0; i < OPTIONS.length; i++)
         d_optionCBs[i] = new guiMultiStateCheckBox(OPTION_LABELS[i]);

      d_bulkDens = new guiUnitDoubleField(EltaBex.getApp().getUnitSystem().getDensityUnit());
      // Empty means no bulk density.
      d_bulkDens.setEmptyAllowed(true);
      d_bulkDens.setColumns(8);
      d_texOriginPanel = new TexOriginPanel();
      d_evacPanel = domain.getFdsEvacEnabled() ? new EvacPanel() : null;
   }

   private static SurfaceComboBox newSurfCB(PyroMod domain)
   {
      SurfaceComboBox cb = new SurfaceComboBox(domain.getSurfaceMgr(), null);
      // OPEN and MIRROR cannot be put on an obstruction.
      cb.setFilter(Obstruction.getSurfaceFilter());
      return cb;
   }

   public String getDialogTitle()
   {
      return __("Obstruction Properties");
   }

   public Class<IObstruction> getType()
   {
      return IObstruction.class;
   }

   public boolean validateData(boolean showWarn, boolean allowModify)
   {
      return d_bulkDens.validateData(showWarn, allowModify);
   }

   public int add(FDSObjectDialog dlg, guiPanel panel, int row, int top, int left, int bottom, int right)
   {
      final int w = GridBagConstraints.WEST;
      final int none = GridBagConstraints.NONE;
      final int hor = GridBagConstraints.HORIZONTAL;

      row = dlg.addControlInput(panel, row);
      row = dlg.addColor(panel, row);

      GridBagUtil.add(panel, new TitleSeparator(__("Surfaces")), 0, row++, 10, 1, 0, left, 6, right, hor, 1, 0, w);
      GridBagUtil.add(panel, d_singleRB, 0, row, 1, 1, 0, left + 12, 6, 12, none, 0, 0, w);
      GridBagUtil.add(panel, d_surfCB, 1, row++, 9, 1, 0, 0, 6, right, none, 0, 0, w);
      LinkStatus.link(d_singleRB, new Component[] { d_surfCB });
      if (d_faceCBs.length > 0) {
         GridBagUtil.add(panel, d_multiRB, 0, row++, 10, 1, 0, left + 12, 6, right, none, 0, 0, w);
         Component[] faceComps = new Component[2 * d_faceCBs.length];
         for (int i = 0; i < d_faceCBs.length; i++) {
            guiLabel lab = new guiLabel(d_faceNames[i] + ":");
            GridBagUtil.add(panel, lab, 0, row, 1, 1, 0, left + 30, 6, 12, none, 0, 0, w);
            GridBagUtil.add(panel, d_faceCBs[i], 1, row++, 9, 1, 0, 0, 6, right, none, 0, 0, w);
            faceComps[2 * i] = lab;
            faceComps[2 * i + 1] = d_faceCBs[i];
         }
         LinkStatus.link(d_multiRB, faceComps);
      }

      GridBagUtil.add(panel, new TitleSeparator(__("Options")), 0, row++, 10, 1, 0, left, 6, right, hor, 1, 0, w);
      for (guiMultiStateCheckBox cb : d_optionCBs)
         GridBagUtil.add(panel, cb, 0, row++, 10, 1, 0, left + 12, 6, right, none, 0, 0, w);
      GridBagUtil.add(panel, new guiLabel(__("Bulk Density") + ":"), 0, row, 1, 1, 0, left + 12, 6, 12, none, 0, 0, w);
      GridBagUtil.add(panel, d_bulkDens, 1, row++, 9, 1, 0, 0, 6, right, none, 0, 0, w);

      GridBagUtil.add(panel, d_texOriginPanel, 0, row++, 10, 1, 0, left, bottom, right, hor, 1, 0, w);
      return row;
   }

   public List<Pair<String, guiPanel>> getExtraTabs()
   {
      List<Pair<String, guiPanel>> tabs = new ArrayList<Pair<String, guiPanel>>();
      if (d_evacPanel != null)
         tabs.add(new Pair<String, guiPanel>(__("Evac"), d_evacPanel));
      return tabs;
   }

   /** The surface on face ix of obj: a single surface covers every face. */
   private static Surface faceSurf(IObstruction obj, int ix)
   {
      Surface[] surfs = obj.getSurfaces();
      return surfs.length == 1 ? surfs[0] : surfs[ix];
   }

   /** The surface that all objs have on face ix (all faces if ix < 0), null if they differ. */
   private static Surface commonSurf(Collection<? extends IObstruction> objs, int ix)
   {
      Surface common = null;
      for (IObstruction obj : objs) {
         Surface[] surfs = ix < 0 ? obj.getSurfaces() : new Surface[] { faceSurf(obj, ix) };
         for (Surface s : surfs) {
            if (common == null)
               common = s;
            else if (common != s)
               return null;
         }
      }
      return common;
   }

   public void load(PyroMod domain, Collection<? extends IObstruction> objs)
   {
      // surfaces
      Surface single = commonSurf(objs, -1);
      d_surfCB.setSelectedItem(single);
      for (int i = 0; i < d_faceCBs.length; i++)
         d_faceCBs[i].setSelectedItem(commonSurf(objs, i));
      d_singleRB.setSelected(single != null || d_faceCBs.length == 0);
      d_multiRB.setSelected(!d_singleRB.isSelected());

      // options
      for (int i = 0; i < OPTIONS.length; i++)
         FDSDialogsUtil.loadBoolean(objs, d_optionCBs[i], new IObstruction.OptionProp(OPTIONS[i]));

      // bulk density
      Object dens = FDSComposite.getProperty(IObstruction.bulkDensityProp, objs);
      d_bulkDensMixed = (dens == FDSComposite.NON_UNIFORM);
      d_bulkDens.setValue(dens instanceof UnitDouble ? dens : null);

      // texture origin
      Object origin = FDSComposite.getProperty(IObstruction.texOriginProp, objs);
      d_texOriginPanel.load(origin instanceof TexOrigin ? (TexOrigin) origin : null);

      if (d_evacPanel != null)
         d_evacPanel.load(domain, objs);
   }

   public void save(PyroMod domain, Collection<? extends IObstruction> objs)
   {
      // surfaces
      if (d_singleRB.isSelected()) {
         Surface surf = (Surface) d_surfCB.getSelectedItem();
         if (surf != null) {
            for (IObstruction obj : objs)
               obj.setSurfaces(new Surface[] { surf });
         }
      } else {
         for (IObstruction obj : objs) {
            // A face with no surface chosen keeps its own.
            Surface[] surfs = new Surface[d_faceCBs.length];
            for (int i = 0; i < surfs.length; i++) {
               Surface surf = (Surface) d_faceCBs[i].getSelectedItem();
               surfs[i] = surf != null ? surf : faceSurf(obj, i);
            }
            if (!Arrays.equals(surfs, obj.getSurfaces()))
               obj.setSurfaces(surfs);
         }
      }

      // options
      for (int i = 0; i < OPTIONS.length; i++)
         FDSDialogsUtil.saveBoolean(domain, objs, d_optionCBs[i], new IObstruction.OptionProp(OPTIONS[i]));

      // bulk density
      if (!(d_bulkDensMixed && d_bulkDens.isEmpty()))
         FDSComposite.setProperty(IObstruction.bulkDensityProp, d_bulkDens.getValue(), objs);

      // texture origin
      TexOrigin origin = d_texOriginPanel.save();   // null when mixed
      if (origin != null)
         FDSComposite.setProperty(IObstruction.texOriginProp, origin, objs);

      if (d_evacPanel != null)
         d_evacPanel.save(domain, objs);
   }
}
