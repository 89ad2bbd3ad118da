package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.INamed;
import eltabex.domain.managers.IUniquePyroManager;
import eltabex.domain.managers.Util;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/*******************************************************************************
 * This is a general-purpose dialog for creating a new device, material,
 * surface, etc.  It includes just a text field for entering the name and
 * custom validation.
 ******************************************************************************/
public class NewDlg<T extends INamed, MgrT extends IUniquePyroManager<T>> extends guiDialog
    {
    /**
     * Manager that the entered name is checked against. The suggested name is also built from its
     * existing names.
     */
    private MgrT         d_mgr;
    private guiTextField d_name = null;

    private final String d_baseName;
    private final String d_typeDesc;

    /**
     * Created on the first addReservedName call. Null means no names are reserved.
     */
    private Set<String>  d_reservedNames; // Set of String
    
    /**
     * Only passed on to the unique name generator.
     */
    private final boolean d_appendOne;

/***************************************************************************************************
 * Constructs new name dialog.
 * 
 * @param manager        manager that manages the items
 * @param baseName       base name for the item (Ex: Boring Dev)
 * @param typeDesc       description of the type of thing being named (Ex: device)
 **************************************************************************************************/
    public NewDlg(MgrT manager, String baseName, String typeDesc)
        {
        this(manager, baseName, typeDesc, false);
        }

/***************************************************************************************************
 * Constructs new name dialog.
 * 
 * @param manager        manager that manages the items
 * @param baseName       base name for the item (Ex: Boring Dev)
 * @param typeDesc       description of the type of thing being named (Ex: device)
 * @param appendOne      passed on to the unique name generation for the suggested name
 **************************************************************************************************/
    public NewDlg(MgrT manager, String baseName, String typeDesc, boolean appendOne)
        {
        // The title is built from the type description, e.g. "device" gives "New device" before
        // translation.
        super(Application.getApp().getActiveFrame(), String.format(Intl.__("New %s"), typeDesc), BUTTON_OK | BUTTON_CANCEL);
       
        d_mgr       = manager;
        d_baseName  = baseName;
        d_typeDesc  = typeDesc;
        d_appendOne = appendOne;
        
        // This must come after the four assignments above, because the suggested name is built
        // from d_mgr, d_baseName and d_appendOne. The suggestion is unique only at construction
        // time. A clashing item added while the dialog is open is still caught by validateData.
        d_name = new guiTextField(generateUniqueName());

        guiPanel dlgPanel = this.getDialogPane();
        dlgPanel.setLayout(new GridBagLayout());

        GridBagUtil.add(
            dlgPanel, new guiLabel(Intl.__("Name") + ":"), 
            0, 0, 
            1, 1, 
            0,
            0,
            6,
            12,
            GridBagConstraints.NONE,
            0.0,
            0.0,
            GridBagConstraints.WEST);
        GridBagUtil.add(
            dlgPanel, d_name, 
            1, 0, 
            1, 1, 
            0,
            0,
            6,
            0);
        }

/***************************************************************************************************
 * Adds a reserved name.
 * 
 * @param name       new name
 **************************************************************************************************/
    public void addReservedName(String name)
        {
        // The set is created lazily. Adding the same name twice keeps a single entry.
        if (d_reservedNames==null)
            {
            d_reservedNames = new HashSet<String>();
            }

        d_reservedNames.add(name);
        }

/***************************************************************************************************
 * Validates user dialog data.  Enforces unique names.
 *
 * @return        true if dialog data is valid; false otherwise
 **************************************************************************************************/
    @Override
    public boolean validateData()
        {
        // When the base checks fail, none of the name messages below are shown.
        if(!super.validateData())
            return(false);

        String reqName = d_name.getText();

        // Checks run in a fixed order: empty, already in the manager, reserved. Only the first
        // failure is reported. Only a zero-length name counts as empty, so a name made only of
        // spaces goes on to the later checks.
        if(d_name.getText().length() < 1)
            {
            String msg = String.format(Intl.__("You must name the %s."), d_typeDesc);
            showMessageBox(msg);

            // Focus the field and select the whole name so the next keystroke replaces it.
            d_name.requestFocus();
            d_name.selectAll();
            return(false);
            }
        else if(d_mgr.get(reqName) != null)
            {
            String msg = Intl.__("Name already in use.") + "\n" +
                         String.format(Intl.__("Each %s must have a unique name."), d_typeDesc);
            showMessageBox(msg);

            d_name.requestFocus();
            d_name.selectAll();
            return(false);
            }
        else if (d_reservedNames!=null && d_reservedNames.contains(reqName))
            {
            // Reserved names are matched by exact string equality, so a name that differs only in
            // case or spacing passes.
            String msg = Intl.__("This name is reserved.  Please choose another.");
            showMessageBox(msg);

            d_name.requestFocus();
            d_name.selectAll();
            return(false);
            }

        return(true);
        }

/***************************************************************************************************
 * Executes the dialog modally and returns what button was pressed to exit.
 *
 * @return pressed button
 **************************************************************************************************/
    @Override
    public int doModal()
        {
        return super.doModal();
        }

/***************************************************************************************************
 * Returns name of created item.
 *
 * @return        name of created item
 **************************************************************************************************/
    @Override
    public String getName()
        {
        return(d_name.getValue());
        }

/***************************************************************************************************
 * Generate a unique name not already used in the manager for the base name.
 * 
 * @return Unique name.
 **************************************************************************************************/
    private String generateUniqueName()
    	{
        // appendOne is passed through unchanged. Its effect on the result is decided by
        // Util.getUniqueName.
        return(Util.getUniqueName(d_mgr, d_baseName, d_appendOne));
    	}

/***************************************************************************************************
 * Checks whether the manager already holds an item with the given name.
 * 
 * @param name   name to check
 * @return       true if the name is in use
 **************************************************************************************************/
    private boolean nameInUse(String name)
    	{
    	if (d_mgr.get(name) != null)
    		return true;
    	return false;
    	}

}
