/*
 * Measures elapsed time in seconds since construction or the last reset, using System.nanoTime.
 */
package melvotra.util;

public class theTimer {
	
	private long d_tBegin;

	public theTimer() {
		reset();
	}
	
	public void reset() {
		d_tBegin = getTime();
	}

	public double curr() {
		long elapsed = getTime() - d_tBegin;
		return elapsed * .000000001;
	}
	
	private long getTime() {
		return System.nanoTime();
	}

}
