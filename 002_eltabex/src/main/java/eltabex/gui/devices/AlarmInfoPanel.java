package eltabex.gui.devices;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.measure.Measurement;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;

/** panel which accepts input from the user and generates an AlarmInfo
 * object, which specifies trip point, and trip type, and initial
 * alarm status... this may be laid out as a simple vertical panel,
 * or as a horizontal GridBag pane, depending on what sort of page
 * layout we need the panel to have.
 */
public class AlarmInfoPanel
    extends guiPanel
{
	
	/**
	 * Any value other than LAYOUT_VERTICAL gets the horizontal layout.
	 */
	public static final int LAYOUT_VERTICAL = 0;
	public static final int LAYOUT_HORIZONTAL = 1;
	
	/** if true, we are enabled.
	 */
	private final guiCheckBox d_enableAlarmCB;
	
	/** the setpoint of our alarm.
	 */
	private guiUnitDoubleField d_setpointFld;
	
	/** if true, we initialize on. if false, we initialize off.
	 */
	private final guiCheckBox d_initStateCB;
	
	/** if true, we latch the alarm state. Otherwise, we set it.
	 */
	private final guiCheckBox d_latchCB;
	
	/** the layout
	 */
	private final int d_layout;
	
	/** ctor, creating a panel this which takes its unit type from
	 * the given measurement.
	 */
	public AlarmInfoPanel( Measurement msr )
	{ this( msr, LAYOUT_VERTICAL ); }

	/** ctor
	 */
	public AlarmInfoPanel( Measurement msr, int layout )
	{ this( msr.getUnitType(), layout ); }

	/** ctor
	 */
	public AlarmInfoPanel( int unitType )
	{ this( unitType, LAYOUT_VERTICAL ); }

	/** ctor
	 */
	public AlarmInfoPanel( int unitType, int layout )
	{
		super( new GridBagLayout() );
		d_layout = layout;
		d_enableAlarmCB = new guiCheckBox( Intl.__( "Enable Setpoint:" ) );
		Unit unit = EltaBex.getApp_2().getUnitSystem().getUnit( unitType );
		
		d_setpointFld = new guiUnitDoubleField( unit );
		
		d_initStateCB = new guiCheckBox( Intl.__( "Initially activated" ) );
		d_latchCB = new guiCheckBox( Intl.__( "Trigger only once" ) );
		
		// 1 is the value save() writes for "trigger only once" without "initially activated".
		loadTripFlags( 1 );

		addComponents();
	}
	

	private void addComponents()
	{
		LinkStatus.link(
				d_enableAlarmCB, new Component[] { d_setpointFld, d_initStateCB, d_latchCB } );

		if ( d_layout == LAYOUT_VERTICAL )
		{
			// Rows are pre-incremented, so the vertical layout uses rows 2 to 4.
			int row = 1;
			GridBagUtil.add( this, d_enableAlarmCB,
					0, ++row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE,
					0, 0, GridBagConstraints.WEST );
			GridBagUtil.add( this, d_setpointFld,
					1, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 
					0, 0, GridBagConstraints.WEST );
			GridBagUtil.add( this, d_latchCB,
					0, ++row, 3, 1, 0, 12, 6, 0, GridBagConstraints.NONE,
					0, 0, GridBagConstraints.WEST );
			GridBagUtil.add( this, d_initStateCB,
					0, ++row, 3, 1, 0, 12, 0, 0, GridBagConstraints.NONE,
					0, 0, GridBagConstraints.WEST );
		}
		else // horizontal layout
		{
			GridBagUtil.add( this, d_enableAlarmCB,
					0, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE,
					0, 0, GridBagConstraints.WEST );
			
			// Column 1 is left empty in the horizontal layout.
			GridBagUtil.add( this, d_setpointFld,
					2, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 
					0, 0, GridBagConstraints.WEST );
			
			GridBagUtil.add( this, d_latchCB,
					3, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE,
					0, 0, GridBagConstraints.WEST );
			
			GridBagUtil.add( this, d_initStateCB,
					4, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE,
					0, 0, GridBagConstraints.WEST );
		}
	}
	
	
	/** set the measurement which we are editing the alarm for.
	 */
	public void setCurrentMsr( Measurement msr )
	{ reinitSetpoint( msr.getUnitType() ); }
	
	
	/** set the unit type which we are editing the alarm for.
	 */
	public void setCurrentUnitType( int unitType )
	{ reinitSetpoint( unitType ); }

	
	/** on their own, this is a pretty heavy operation, and shouldn't occur
	 * regularly.  Otherwise, it can cause a GUI burden
	 */
	private void reinitSetpoint( int unitType )
	{
		Unit unit = EltaBex.getApp_2().getUnitSystem().getUnit( unitType );
		// Identity check; the same unit needs no rebuild.
		if ( unit == d_setpointFld.getDisplayUnit() ) { return; }
		
		// create the new fld
		d_setpointFld = new guiUnitDoubleField(
				 d_setpointFld.getValue() .getValueNoUnit(), unit );

		// The field object is replaced, so every component is laid out again to put the new one in
		// place.
		removeAll();
		addComponents();
		invalidate();
		validate();
	}
	
	
	/** helper function
	 */
	private boolean replaceFld( Container c, guiUnitDoubleField fld )
	{
		for ( int i = 0; i < c.getComponentCount(); ++i )
		{
			Component component = c.getComponent( i );

			if ( component == d_setpointFld )
			{
				c.remove( i );
				c.add( fld, i );
				return true;
			}
			else if ( component instanceof Container )
			{
				if ( replaceFld( (Container) component, fld ) ) { return true; }
			}
		}
		
		return false;
	}
	
	
	/** load the panel with the given alarm info object.
	 */
	public void load( Measurement msr, AlarmInfo ai )
	{ load( msr.getUnitType(), ai ); }

	
	/** load the panel with the given alarm info object.
	 * 
	 * @param ai if NULL, we clear the enable check box.
	 */
	public void load( int unitType, AlarmInfo ai )
	{
		// A null alarm only clears the enable box; the other fields keep their values.
		d_enableAlarmCB.setSelected( ai != null );

		if ( ai != null )
		{
			reinitSetpoint( unitType );
			
			d_setpointFld.setValue( ai.setpoint );
			d_initStateCB.setSelected( TripFlags.initiallyOn( ai.tripFlags ) );
			d_latchCB.setSelected( TripFlags.latch( ai.tripFlags ) );
		}			
	}

	
	/** save the alarm information from the panel.  If the alarm is not enabled,
	 * return NULL.
	 */
	public AlarmInfo save()
	{
		// A disabled alarm saves as null.
		if ( ! d_enableAlarmCB.isSelected() ) { return null; }
			
		// Bit 2 is "initially activated" and bit 1 is "trigger only once"; both checked gives 3.
		int tripFlags = 0;
		// initially-on flag
		if ( d_initStateCB.isSelected() )
		{ tripFlags |= TripFlags.INIT_ON; }

		// latch flag
		if ( d_latchCB.isSelected() )
		{ tripFlags |= TripFlags.LATCH; }
		
		// save the setpoint, if the user wishes to.
		return new AlarmInfo( d_setpointFld.getValue(), tripFlags );
	}
	
	
	/////////////////////////////////////////////////////////////////////////
	//
	// BEGIN PRIVATE ZONE
	//
	/////////////////////////////////////////////////////////////////////////
	
	
	private void loadTripFlags( int flags )
	{
		d_initStateCB.setSelected( TripFlags.initiallyOn( flags ) );
		d_latchCB.setSelected( TripFlags.latch( flags ) );
	}
	

	
}
