package eltabex.gui.devices;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.measure.Measurement;

import melvotra.util.theUtil;

/** super class of dialog boxes that create or modify measurement devices.
*  Such devices allow the user to change the quantity type.  This class asks
*  the user to confirm this change if there are dependents of this device.
*/
public abstract class AMsrDeviceDlg<T extends IMeasurer>
    extends ADeviceDlg<T>
{
	
	/** when we load in a device, we keep a reference to it so that we can
	*  compare its measurement with the new one.
	*/
	private T d_loadedDevice;
	
	
	/** ctor
	*/
	public AMsrDeviceDlg( JFrame owner, String title, PyroMod pyMod,
		String nameDesc, String defaultName )
	{ super( owner, title, pyMod, nameDesc, defaultName ); }

	
	/** we store the device so that we can validate quantity type for loaded
	*  devices.
	*/
	@Override
	public void load( T devc )
	{
		super.load( devc );

		d_loadedDevice = devc;
	}
	
	
	/** ask the user to confirm a change of quantity type if this is a loaded
	*  device with dependents.
	*/
	@Override
	public boolean validateData()
	{
		if ( ! super.validateData() )
		{ return false; }
		
		Measurement newMsr = getNewMsr();
		// A device that was never loaded, or an unchanged measurement, passes. Only measurement 0
		// is compared.
		if ( ( d_loadedDevice == null )
			|| ( theUtil.equal( newMsr, d_loadedDevice.getMeasurement( 0 ) ) ) )
		{ return true; }
			
		int oldUnitType = d_loadedDevice.getMeasurement( 0 ).getUnitType();
		int newUnitType = newMsr.getUnitType();
		
		// A new measurement with the same unit type passes without asking.
		if ( oldUnitType != newUnitType )
		{
			DepSnapshot ds = getModel().getReverseDependencies( d_loadedDevice );
			// The user is asked only when objects depend on the device. Any answer but Yes returns
			// false and keeps the dialog open.
			if ( ! ds.getDependents( d_loadedDevice ).isEmpty() )
			{//modifying this device may be disruptive...
				int option = JOptionPane.showConfirmDialog( this,
					Intl.__( "Changing the quantity type will cause the objects using this device to\n" +
						"reinterpret their units.  Would you like to continue?" ),
					Intl.__( "Change Quantity Type?" ), JOptionPane.YES_NO_OPTION );
				
				if ( option != JOptionPane.YES_OPTION ) { return false; }
			}
		}
		
		return true;
	}
	
	
	/** return the measurement to which the user has set this device.
	*/
	protected abstract Measurement getNewMsr();
	
}
