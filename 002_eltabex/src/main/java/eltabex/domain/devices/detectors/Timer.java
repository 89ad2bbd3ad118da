/*
 * A detector with no geometry whose single logic output pin signals its alarm. The alarm comes
 * from an AlarmInfo built once from a trip time and an initially-on flag. The trip flags are fixed
 * at construction: setTripFlags ignores its argument, and latches reads the latch bit from the
 * stored flags. A clone gets its own alarm pin bound to the copy, while the final AlarmInfo
 * reference is shared with the original. Equality and hashing use the name and the alarm info.
 */
package eltabex.domain.devices.detectors;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.IGeomSrc;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitDouble;

public class Timer extends ADevice implements IDetector,ILatchable,Cloneable {
	static final long serialVersionUID = 1L;
	private LogicOutPin d_alarmPin = new LogicOutPin(this);
	private final AlarmInfo d_alarmInfo;
	  public Timer(UnitDouble tripTime, boolean initiallyOn) {
		  this(Intl.__("TIMER"),tripTime,initiallyOn);
	}
	public Timer(String name, UnitDouble tripTime, boolean initiallyOn) {
		super(name);
		// The first TripFlags argument is always true; only the second follows the constructor
		// argument.
		d_alarmInfo = new AlarmInfo(tripTime,TripFlags.toFlags(true,initiallyOn));
	}
	  
	  public AlarmInfo getAlarmInfo() {
		return d_alarmInfo;
	  }
	  
	  public int hashCode() {
		    return 50330243 + 
		      getName().hashCode() + d_alarmInfo.hashCode(); 
	  }

	
	  public boolean equals(Object obj) {
		    if (obj == this) return true;
		    if (!(obj instanceof Timer)) return false;
		    Timer timer = (Timer) obj;
		    if (super.equals(obj) &&
		    		d_alarmInfo.equals(timer.d_alarmInfo))
		      return true;
		    return false;
	  }

	public Object clone() {
		try {
			Timer clone = (Timer) super.clone();
			// Without this, the clone would keep the original's pin, whose owner is still the
			// original timer.
			clone.d_alarmPin = (LogicOutPin) d_alarmPin.clone(clone);
		    return clone;
		} catch (Throwable ex) {
			// rethrow lets a checked exception such as CloneNotSupportedException escape without a
			// throws clause.
			throw rethrow(ex);
		}
	}


	@Override
	public IGeomSrc.DisplayGeom getDisplayGeom(@SuppressWarnings("unused") IGeomSrc.DisplayProps drawProps) {
		return IGeomSrc.DisplayGeom.EMPTY;
	}
	@Override
	public IGeom getGeom() {
		return EmptyGeom.INSTANCE;
	}
	@Override
	public void setGeom(@SuppressWarnings("unused") IGeom geom) {
		// do nothing
	}
	@Override
	public List<? extends IOutPin> getOutputPins() {
		return Arrays.asList(d_alarmPin);
	}
	@Override
	public int getTripFlags() {
		return d_alarmInfo.tripFlags;
	}
	@Override
	public void setTripFlags(@SuppressWarnings("unused") int tf) {}
	@Override
	public boolean latches(@SuppressWarnings("unused") ILogicOutPin pin) {
		return TripFlags.latch(d_alarmInfo.tripFlags);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so no throws clause is needed, yet
		// the original throwable is thrown unchanged. The RuntimeException return type only lets
		// callers write "throw rethrow(ex)".
		throw (T) thrown;
	}
}
