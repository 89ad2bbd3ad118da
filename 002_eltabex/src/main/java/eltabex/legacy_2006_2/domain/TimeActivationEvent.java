package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * The time is stored as a plain double in seconds, independent of the unit it was given in.
 */
public class TimeActivationEvent extends ADomainObject<PyroMod> implements ActivationEvent, Serializable
{
	/** serial ID */
	static final long serialVersionUID = 1L;

	/** time criteria */
	private double d_dTimeCriteria;

	/** time units */
	private static final Unit CRITERIAUNIT = SI.SECOND;

	/** action value */
	private int d_iAction;


	/**
	 Ctor for a specific time and action
	 @param time UnitDouble representing time
	 @param action 0 to activate, 1 to deactivate
	 */
	public TimeActivationEvent( UnitDouble time, int action )
	{
		// Time is converted to seconds here. For example, 2 minutes is stored as 120.0.
		d_dTimeCriteria = time.getValue( CRITERIAUNIT );
		d_iAction = action;
	}


	/**
	 Set the specified time
	 @param criteria UnitDouble of seconds
	 */
	public void setCriteria( Object criteria )
	{
		d_dTimeCriteria = ((UnitDouble)criteria).getValue( CRITERIAUNIT );
	}


	/**
	 Get the specified time
	 @return UnitDouble of time
	 */
	public Object getCriteria()
	{
		// A new UnitDouble is built on each call. Callers such as a map key lookup therefore rely
		// on its value equality, not on identity.
		return new UnitDouble( d_dTimeCriteria, CRITERIAUNIT );
	}


	/**
	 Set the action
	 @param action 0 is activate, 1 is deactivate
	 */
	public void setAction( int action )
	{
		d_iAction = action;
	}


	/**
	 Get the action
	 @return 0 is activate, 1 is deactivate
	 */
	public int getAction()
	{
		return d_iAction;
	}


	/**
	 Tells whether a value has activated the event
	 @param state state to be compared
	 @return If state causes an activation
	 */
	public boolean isActivated( Object state )
	{
		UnitDouble udState = (UnitDouble)state;
		// The event activates at or after the criteria time (>=), so a state exactly equal to it
		// counts.
		if( udState.getValue( CRITERIAUNIT ) >= d_dTimeCriteria )
			return true;
		return false;
	}


	/**
	 Return the type of event. This is a time based event.
	 @return Always 0 for time
	 */
	public int getEventType()
	{
		return 0;
	}


	/**
	  Clones this event
	@return The cloned event
	*/
	public Object clone()
	{
		TimeActivationEvent evt = new TimeActivationEvent( new UnitDouble( d_dTimeCriteria, CRITERIAUNIT ), d_iAction );
		return evt;
	}


	/**
	 Check if events are equal
	 @param obj2 object to compare to
	 @return are these events equal
	 */
	public boolean equals( Object obj2 )
	{
		// Events are equal when type, action and time in seconds match. Identity and domains are
		// not compared.
		if( !( obj2 instanceof TimeActivationEvent ))
			return false;

		TimeActivationEvent evt2 = (TimeActivationEvent)obj2;

		// check the action, type and criteria...
		if( evt2.getEventType() != getEventType() ||
		    evt2.getAction() != getAction() ||
		    !(evt2.getCriteria().equals( getCriteria() )))
			return false;

		return true;
	}
}
