package melvotra.gui;

import java.awt.Color;

/**
 * One data series of a Graph: points joined by a line, with optional markers.
 */
public class Series {

	final double[] d_x;
	final double[] d_y;
	final String d_label;
	final Color d_color;
	/** 0: square markers, anything else: round markers */
	final int d_markerStyle;
	/** marker size in pixels; 0 draws no markers */
	final int d_markerSize;
	final int d_lineWidth;

	public Series(double[] x, double[] y, String label, Color color, int markerStyle, int markerSize, int lineWidth) {
		d_x = x;
		d_y = y;
		d_label = label;
		d_color = color;
		d_markerStyle = markerStyle;
		d_markerSize = markerSize;
		d_lineWidth = lineWidth;
	}
}
