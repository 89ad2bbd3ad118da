package eltabex.domain.devices;

public class TripFlags {

	/** 
	 * If set and tripped, stays tripped and does not update its tripped status
	 * further. */
	public static final int LATCH = 0x1;
	
	/** If an alarm has a delay between the calculation of its value and its
	 * alarm, the alarm sate will be this value before the end of the first
	 * delay. */
	public static final int INIT_ON = 0x2;
	
	/** What the flags should default to in most cases. */
	public static final int DEFAULT = LATCH;
	
	/**
	 * Tests only the LATCH bit, so other bits do not affect the result.
	 */
	public static boolean latch(int flags) {
		return ((flags & LATCH) == LATCH);
	}
	
	public static boolean initiallyOn(int flags) {
		return ((flags & INIT_ON) == INIT_ON);
	}
	
	/**
	 * For example, toFlags(true, true) gives 0x3. toFlags(false, false) gives 0, which is neither
	 * latching nor initially on.
	 */
	public static int toFlags(boolean latch, boolean initOn) {
		int flags = 0;
		if (latch) {
			flags |= LATCH;
		}
		if (initOn) {
			flags |= INIT_ON;
		}
		return flags;
	}

}
