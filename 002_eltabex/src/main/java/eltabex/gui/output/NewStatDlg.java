package eltabex.gui.output;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JDialog;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.managers.Util;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.output.StatisticMgr;
import eltabex.gui.comboboxes.MeasurementComboBox;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/**
 * Dialog for creating new statistics.
 */
public class NewStatDlg extends guiDialog
{

/** Product model */
private final PyroMod d_model;

/** Manager of statistics */
private final StatisticMgr d_mgr;

/** Field for name of new statistic */
private final guiTextField d_nameFld;

/** Quantity combobox */
private final MeasurementComboBox d_msrCB;

/** Listener to remove when name is not default */
private final DocumentListener d_nameListener;

/**
 * Constructor.
 * @param owner  parent dialog
 * @param model  product model
 */
public NewStatDlg(JDialog owner, PyroMod model)
{
    super(owner, Intl.__("New Statistic"), BUTTON_OK | BUTTON_CANCEL);

    d_model = model;
    d_mgr = d_model.getMsrStatMgr();
    d_nameFld = new guiTextField();
    
    // Setup comboboxes and filters
    d_msrCB = new MeasurementComboBox(d_model.getMeasurements(),
        new Measurements.TypeFilter(1, 0, 1)
        {
          @Override
          public boolean shouldFilter(Measurement o)
          {
              // A quantity is hidden if the base type filter rejects it, or if canOutputAny fails
              // for the given mask.
              if (super.shouldFilter(o) || !o.canOutputAny(-65536))
                  return true;
              return false;
          }
        });
            
    // Suggests a name when the quantity changes
    ItemListener suggestNameListener = new ItemListener()
    {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            suggestName();
        }
    };
            
    // Stops suggestion of name, and remove self, when name field is edited
    d_nameListener = new DocumentListener()
    {
        @Override
        public void changedUpdate(DocumentEvent e)
        {
            changed();
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            changed();
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            changed();
        }
                
        // The first user edit removes both listeners. After that, changing the quantity no longer
        // overwrites a name the user has typed.
        public void changed()
        {            
            d_msrCB.removeItemListener(suggestNameListener); 
            d_nameFld.getDocument().removeDocumentListener(this);
        }
    };
            
    d_nameFld.getDocument().addDocumentListener(d_nameListener);
    d_msrCB.addItemListener(suggestNameListener);
            
    // Layout
    guiPanel panel = getDialogPane();
    panel.setLayout(new GridBagLayout());
            
    guiLabel nameLbl = new guiLabel(Intl.__("Name:"));
    guiLabel quanLbl = new guiLabel(Intl.__("Quantity:"));
    
    int y=0;
    GridBagUtil.add(panel, quanLbl, 0, y, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(panel, d_msrCB, 1, y++, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            
    GridBagUtil.add(panel, nameLbl, 0, y, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(panel, d_nameFld, 1, y++, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            
    // Pick default name
    suggestName();
}

/**
 * Update the name to be unique, based on the quantity.
 */
private void suggestName()
{
    // Ignore changes to the suggested name
    d_nameFld.getDocument().removeDocumentListener(d_nameListener);   
            
    // This assumes the combo box always has a selection; a null item would throw here.
    Measurement msr = (Measurement)d_msrCB.getSelectedItem();
    String name = msr.getDescription();
    // The name starts from the quantity description and is made unique among the statistics
    // already in d_mgr.
    String newName = Util.getUniqueName(d_mgr, name);
    d_nameFld.setText(newName);
            
    d_nameFld.getDocument().addDocumentListener(d_nameListener);
}
        
/**
 * Create the new statistic
 * @return new statistic
 */
public IMeasurementStat createStat()
{
    String name = d_nameFld.getText();
    Measurement msr = (Measurement)d_msrCB.getSelectedItem();
    // Only type 0 gives a gas statistic; every other type gives a solid one.
    if (msr.getType() == 0)
    {
        return new GasMsrStat(name, msr);
    } else // solid (or others...)
    {
        return new SolidMsrStat(name, msr);
    }
}
   
@Override
public boolean validateData()
{    
    if (!super.validateData()) return false;
    
    // Check to see if values are ok
    Measurement msr = (Measurement)d_msrCB.getSelectedItem();
        
    // Must have a name
    String reqName = d_nameFld.getText();
    // Only an empty name is rejected. A name made of spaces passes.
    if (reqName.length() < 1)
    {
        String msg = Intl.__("Statistics must have a name.");
        showMessageBox(msg);
        requestFocusHack();
        return false;
    }
        
    // Must have a unique name
    if (d_mgr.get(reqName) != null)
    {
        String msg = Intl.__("Statistic name already in use.\nEach statistic must have a unique name.");
        showMessageBox(msg);
        requestFocusHack();
        return false;
    }
    
    return true;
}
}
