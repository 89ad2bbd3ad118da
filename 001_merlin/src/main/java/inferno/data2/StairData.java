package inferno.data2;

import java.io.Serializable;

/**
 * Stair geometry of a node. The slope is rise over tread, e.g. 0.18 / 0.28 gives about 0.64.
 */
public class StairData implements Serializable {
	static final long serialVersionUID = 1L;

	public final double rise, tread, slope;

	public StairData(double rise, double run) {
		this.rise = rise;
		this.tread = run;
		this.slope = rise / run;
	}

	public double getSlope() {
		return slope;
	}
}
