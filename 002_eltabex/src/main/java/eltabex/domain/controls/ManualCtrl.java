package eltabex.domain.controls;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.domain.signals.AInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.LogicOutPin;

/**
 * A control added manually by the user to the control file.
 */
public class ManualCtrl extends AControl {
	static final long serialVersionUID = 0x1;

	/** 
	 * The out pin of the manual control. This is not editable and is not used
	 * (always disconnected). 
	 */
	private final LogicOutPin d_outPin;
	/** 
	 * The in pin of the manual control. This is not editable and is not used
	 * (always disconnected). 
	 */
	private final IInPin d_inPin;
	
	/** The parameters in the manual control. Read-only. */
	private final String d_fdsText;
	
	/**
	 * Constructor.
	 * 
	 * @param fdsText	The (FDS) text of parameters
	 */
	public ManualCtrl(String fdsText, String id) {
		super(id);
		d_fdsText = fdsText;
		d_outPin = new LogicOutPin(this);
		// This input pin accepts no output and reports no connections, so nothing can ever be
		// wired into this control.
		d_inPin = new NullInPin(this);
	}
	
	
	/**
	 * Always returns the blank string.
	 */
	protected String getDefaultName() {
		return "";
	}

	/**
	 * Renaming is ignored, so the name the raw block is written under cannot be changed.
	 */
	@Override
	public void setName(String name) {
	}
	

	/**
	 * Retrieves text to write when controls file is written.
	 * 
	 * @return	The text to write when the controls file is written
	 */
	public String getFDSText() {
		return d_fdsText;
	}


	
	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}

	
	@Override
	public List<? extends IOutPin> getOutputPins() {
		return Arrays.asList(d_outPin);
	}
	
	
	// Statics
	private static class NullInPin extends AInPin {
		static final long serialVersionUID = 0x1;
		public NullInPin(ISignalSink sink) {
			super(sink);
		}

		@Override
		public boolean isCompatible(IOutPin out) {
			return false;
		}

		@Override
		public boolean disconnectAll() {
			return true;
		}

		@Override
		public Set<? extends IOutPin> getConnections() {
			return Collections.EMPTY_SET;
		}
		
	}


	// No-op
	public boolean isNoop() {
		// Not a no-op if have fds text to output and have a name used by
		// FDS raw control block;
		boolean isNoop = true;
		// Empty text means nothing to write, so the control can be dropped; a null text would
		// throw here.
		if(!d_fdsText.isEmpty()) {
			// A name is also required, since the raw block is referenced by it.
			if(this.getName() != null) {
				isNoop = false;
			}
		}
		
		return isNoop;
	}
}
