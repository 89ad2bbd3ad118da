package eltabex.domain.devices;

import java.io.Serializable;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * Information about a measurer's alarm setpoint and tripping options.
 *
 * This class is currently used for measurers that have a numeric value.
 * A logic output of the measurer is used for the actual alarm signal.
 */
public class AlarmInfo implements Serializable {
	static final long serialVersionUID = 1L;

	public final UnitDouble setpoint;
	/** Flags as defined in TripFlags. */
	public final int tripFlags;

	/** 
	 * @param setpoint The setpoint value for alarms.
	 */
	public AlarmInfo(UnitDouble setpoint) {
		this(setpoint, TripFlags.DEFAULT);
	}
	
	/** 
	 * @param setpoint The setpoint value for alarms.
	 * @param tripFlags A bitwise combination of the flags as constrcuted by TripFlags.
	 */
	public AlarmInfo(UnitDouble setpoint, int tripFlags) {
		this.setpoint = setpoint;
		this.tripFlags = tripFlags;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof AlarmInfo)) return false;
		AlarmInfo ai = (AlarmInfo) obj;
		// Setpoint must not be null, or equals and hashCode throw NullPointerException.
		if (setpoint.equals(ai.setpoint) && tripFlags == ai.tripFlags) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal objects get equal hashes.
		return 10462195 + tripFlags + setpoint.hashCode();
	}
	
	/**
	 * Determine if the logic out info created for this alarm info is necessary.
	 * If it is no longer necessary, any connections from it are children are removed.
	 * @param src An alarm source for these alarm infos.
	 * @param oldai Old setpoint and tripping options for alarms.
	 * @param newai New setpoint and tripping options for alarms.
	 * @param alarmPin The alarm's output pin.
	 * @return true if the alarm info changed.
	 */
	public static boolean checkAlarmChange(ISignalSource src, AlarmInfo oldai, AlarmInfo newai, LogicOutPin alarmPin) {
		//if alarms haven't changed, don't do anything.
		if (theUtil.equal(oldai,newai)) return false;
		PyroMod domain = src.getDomain();
		//if alarm isn't present anymore, disconnect any references to it
		if (newai == null && domain != null) {
			DepSnapshot dss = domain.getReverseDependencies(src);
			Set<IDirectDependent> deps = dss.getDependents(src);
			for (IDirectDependent dep : deps) {
				if (dep instanceof IInPin) {
					IInPin inPin = (IInPin) dep;
					inPin.disconnect(alarmPin);
				}
			}
			return true;
		}
		// Adding an alarm or changing the setpoint or flags reports a change without disconnecting
		// anything.
		return true;
	}
	
}
