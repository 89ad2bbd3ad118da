package eltabex.domain.controls;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

public class Util {

	/**
	 * Deletes all no-ops, connecting their inputs directly to their outputs 
	 * (where possible). Deletion is recursive.
	 */
	public static boolean deleteNoops(IInPin inPin) {
		// A null pin has nothing to clean, so no change is reported.
		if(inPin == null) {
			return false;
		}
		
		boolean modified = false;
		
		// Hang-on to current out-pin connections
		// Copied to prevent comodification error (which can occur if out-pin does
		// not do connection immediately [e.g. a control block]
		List<IOutPin> currOutPins = new ArrayList<IOutPin>(inPin.getConnections());
		// Each source is cleaned recursively first, so chains of no-ops collapse from the far end
		// inwards.
		for(IOutPin currOut : currOutPins) {
			
			// Recursive check
			if(currOut.getAttachedSource() instanceof ISignalSink) {
				ISignalSink sink = (ISignalSink) currOut.getAttachedSource();
				modified |= deleteNoops(sink.getInputPin());
			}
			
			// Current out pin is a control
			if(currOut.getAttachedSource() instanceof IControl) {
				IControl ctrl = (IControl) currOut.getAttachedSource();
				if(ctrl.isNoop()) {
					// Bridges are kept even when they report no-op.
					if (!(ctrl instanceof ControlBridge)) {
						// It's not a bridge
						modified = true;
						
						// Delete the parent of (no-op) control
						inPin.disconnect(currOut);
						
						// Connect the first compatible input of the no-op directly
						for(IOutPin outPin : ctrl.getInputPin().getConnections()) {
							if(inPin.isCompatible(outPin)) {
								inPin.connect(outPin);
								break;
							}
						}
					}
					// Control Bridges are skipped
				}
			}
		}
		
		return modified;
	}
	
	public static boolean isNoop(IOutPin out) {
		ISignalSource src = out.getAttachedSource();
		if(src instanceof IControl) {
			if(((IControl) src).isNoop()) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * @param inPin
	 * @return	The number of inputs that are not from no-ops/noop outputs
	 */
	public static int countNumValidInputs(IInPin inPin) {
		int numValid = 0;
		// Inputs whose source is a no-op control are skipped. A pin with no connections gives
		// zero.
		for(IOutPin out : inPin.getConnections()) {
			if(!isNoop(out)) {
				numValid++;
			}
		}
		
		return numValid;
	}
	
	
	public static boolean inputLatches(IInPin inPin) {
		for(IOutPin out : inPin.getConnections()) {
			if(out instanceof ILogicOutPin) {
				// Only the first logic output decides and later ones are not checked. With no
				// logic inputs the result is false.
				return ((ILogicOutPin) out).latches();
			}
		}
		
		return false;
	}
}
