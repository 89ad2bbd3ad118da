package eltabex.gui.devices;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDevice;
import eltabex.domain.managers.Util;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/** base class for dialogs used to edit a device, which consists of a name and possibly
* other properties.  Any actual modifications to other properties must be performed
* by subclasses.
*/
public class ADeviceDlg<T extends IDevice> extends guiDialog
{
	
	/** the domain model.
	*/
	private final PyroMod d_pyMod;
	
	/** the name of the device, when it was loaded, or NULL if not loaded.
	*/
	private String d_loadedName;
	
	/** field representing the name of the device.
	*/
	private final guiTextField d_nameFld;
	
	/** ctor, which requires that subclasses provide information about the device's name.
	*/
	public ADeviceDlg( JFrame owner, String title, PyroMod pyMod,
			String nameDesc, String defaultName )
	{
		super( owner, title, BUTTON_OK | BUTTON_CANCEL );
		d_pyMod = pyMod;
		final guiLabel nameLab = new guiLabel( nameDesc + ":" );
		// The initial name is made unique among existing devices, starting from defaultName.
		d_nameFld = new guiTextField( Util.getUniqueName( pyMod.getDevices(), defaultName ) );

		guiPanel panel = getDialogPane();
		panel.setLayout( new GridBagLayout() );

		guiPanel namePanel = new guiPanel( new GridBagLayout() );
		GridBagUtil.add( namePanel, nameLab, 0, 0, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
		GridBagUtil.add( namePanel, getNameFld(), 1, 0, 1, 1, 0, 0, 0, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST );
		
		GridBagUtil.add( panel, namePanel, 0, 0, 10, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL,
				1.0, 0, GridBagConstraints.WEST ); 
	}
	
	
	
	
	/**
	 * Enables the components only when no object depends on the device. While they are disabled,
	 * the tooltip gives the dependent count.
	 */
	protected static void updateQuantityEnableStatus( PyroMod mod, IDevice devc,
			JComponent... comps )
	{
		DepSnapshot ds = mod.getReverseDependencies( devc );
		Set<IDirectDependent> deps = ds.getDependents( devc );

		// create the enabled flag
		boolean enabled = deps.isEmpty();

		// set all of the comps
		for ( JComponent comp : comps )
		{
			comp.setEnabled( enabled );
			if ( ! enabled )
			{
				comp.setToolTipText( String.format(
						Intl.__( "The device quantity can only be changed if no other objects " +
								"rely on this device.  Currently %d objects rely on it." ), deps
								.size() ) );
			}
		}
	}
	
	
	/** sets the name fld to a name, based on the given default, that is not
	*  currently used by any device.
	*/
	protected void setDefaultName( String defaultName )
	{
		d_nameFld.setText(
				Util.getUniqueName( d_pyMod.getDevices(), defaultName ) );
	}
	
	
	/** loads the name of the device into the dialog.
	*/
	public void load( T devc )
	{
		d_nameFld.setText( devc.getName() );
		// Kept so validateData accepts the unchanged name even though a device with that name
		// already exists.
		d_loadedName = devc.getName();
	}
	
	
	/** stores the name from the dialog into the device
	*/
	public T save( T devc )
	{
		// rename the device to the name in the field.
		if ( devc != null )
		{
			// The rename task runs at once rather than through the task manager. A null device is
			// skipped and returned as is.
			d_pyMod.getDevices().taskRename( devc, getDevcName() ).run();
		}
		
		return devc;
	}
	
	
	/** return the name of the device according to the name fld
	*/
	protected String getDevcName()
	{ return d_nameFld.getText().trim(); }

	
	/** return the name field.
	*/
	protected guiTextField getNameFld()
	{ return d_nameFld; }
	
	
	/** return a reference to the model
	*/
	protected PyroMod getModel()
	{ return d_pyMod; }
	
	
	/** @see guiDialog#validateData()
	*/
	@Override
	public boolean validateData()
	{
		if ( ! super.validateData() ) { return false; }

		// allow a name of d_loadedName
		if ( d_nameFld.getText().equals( d_loadedName ) ) { return true; }

		// The blank and uniqueness checks use the trimmed text, which is also what getDevcName
		// returns.
		String name = d_nameFld.getText().trim();
		if ( name.length() < 1 )
		{
			showInvalidEntryMessage( this, Intl.__( "Please enter a name." ) );
			d_nameFld.requestFocus();
			return false;
		}

		if ( d_pyMod.getDevices().get( name ) != null )
		{
			showInvalidEntryMessage( this, String.format( Intl.__(
					"There is already a device named %s.\nPlease enter another name." ), name ) );
			d_nameFld.requestFocus();
			return false;
		}

		return true;
	}
	
}
