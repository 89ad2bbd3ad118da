/*
 * Modal dialog that lets the user pick a destination group for the selected objects, or request a
 * new subgroup by ticking a box and typing its name. The group list comes from the mediator's
 * obstructions and preselects initial when one is given. validateData refuses a destination that
 * is one of the selected groups or lies inside one. After doModal the caller reads getGroup,
 * isCreateNew and getNewText.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.gui.comboboxes.FDSCompositeComboBox;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class GroupChooserDlg extends guiDialog
{
   private FDSComposite d_root;
   private Collection<? extends FDSObject> d_selected;
   private PyroMod d_mediator;
   private FDSCompositeComboBox d_group;
   private guiCheckBox d_createCB;
   private guiTextField d_newGroupFld;
   private FDSComposite d_newComposite;

   public GroupChooserDlg(
      JFrame owner,
      FDSComposite root,
      FDSComposite initial,
      Collection<? extends FDSObject> selected)
   {
      super(owner, Intl.__("Change Group"), BUTTON_OK | BUTTON_CANCEL);
      d_root = root;
      d_selected = selected;
      d_mediator = ((EltaBex) Application.getApp()).getMediator();
      d_createCB = new guiCheckBox(Intl.__("New Subgroup") + ":");
      d_newGroupFld = new guiTextField(Intl.__("New Group"));
      // The name field starts disabled to match the unticked checkbox, and the listener below
      // keeps the two in step.
      d_newGroupFld.setEnabled(false);
      d_newComposite = null;

      d_group = new FDSCompositeComboBox(d_mediator.getObstructions());
      if (initial != null)
         d_group.setSelectedComposite(initial);

      d_createCB.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            d_newGroupFld.setEnabled(d_createCB.isSelected());
         }
      });

      guiPanel p = getDialogPane();
      p.setLayout(new GridBagLayout());
      // Row 0 holds the label and the combo box in columns 0 and 1, and row 1 places the checkbox
      // and name field in those same two columns.
      int x = 0, y = 0;
      GridBagUtil.add(
         p,
         new guiLabel(Intl.__("Group") + ":"),
         x++,
         y,
         1,
         1,
         0,
         0,
         0,
         0,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);

      GridBagUtil.add(
         p,
         d_group,
         x++,
         y++,
         1,
         1,
         0,
         6,
         0,
         0,
         GridBagConstraints.BOTH,
         1.0,
         1.0,
         GridBagConstraints.WEST);

      GridBagUtil.add(
         p,
         d_createCB,
         0,
         y,
         1,
         1,
         6,
         0,
         0,
         0,
         GridBagConstraints.NONE,
         0.0,
         0.0,
         GridBagConstraints.WEST);

      GridBagUtil.add(
         p,
         d_newGroupFld,
         1,
         y,
         1,
         1,
         6,
         6,
         0,
         0,
         GridBagConstraints.BOTH,
         1.0,
         1.0,
         GridBagConstraints.WEST);
   }

   public boolean validateData()
   {
      if (!super.validateData())
         return false;

      // a group cannot be moved into itself or one of its own descendants
      for (FDSObject o : d_selected)
      {
         // For example, if group A is selected and the destination is A or any group nested in A,
         // the message is shown and validation returns false.
         if ((o instanceof FDSComposite)
            && (((FDSComposite) o == getGroup()) || (((FDSComposite) o).isDecendent(getGroup()))))
         {
            showMessageBox(Intl.__("Invalid group destination."));
            return false;
         }
      }

      return true;
   }

   public FDSComposite getGroup()
   {
      return d_group.getSelectedComposite();
   }

   public int doModal()
   {
      int res = super.doModal();
      return res;
   }

   public boolean isCreateNew()
   {
      return d_createCB.isSelected();
   }

   /**
    * Returns the field text whether or not the checkbox is ticked, so callers pair it with
    * isCreateNew.
    */
   public String getNewText()
   {
      return d_newGroupFld.getText();
   }
}
