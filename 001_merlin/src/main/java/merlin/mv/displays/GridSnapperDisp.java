/*
 * Sends a grid snapper's spacing, along with line and point colors and two visibility flags, to a
 * native renderer. Each setter and each notification from the observed snapper marks the native
 * side dirty, so the next native write picks up the new state. The snapper is observed weakly, and
 * registration happens after the native peer is constructed.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Observable;
import java.util.Observer;

import merlin.geom.Geometry;
import merlin.mv.Snappers.GridSnapper;

import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.IRenderable;

public class GridSnapperDisp extends IRenderable implements Observer {
	private final GridSnapper d_snapper;
	private Color d_lineColor;
	private Color d_pointColor;
	private boolean d_linesVisible;
	private boolean d_pointsVisible;

	public GridSnapperDisp(GridSnapper gs) {
		d_snapper = gs;
		// defaults
		d_lineColor = Color.BLACK;
		d_pointColor = Color.WHITE;
		d_pointsVisible = true;
		d_linesVisible = true;
		nativeConstructed(GridSnapperDisp.class);
		d_snapper.addWeakObserver(this);
	}

	/**
	 * Record order must match the native reader: the spacing as one double, then the line color
	 * and the point color as four RGBA floats each, then two booleans with lines first.
	 */
	public void writeNativeData(INativeStream stream) {
		// write the spacing as a double, in base units
		stream.writeDouble(d_snapper.getSpacing().getValue(Geometry.LENGTH_UNIT));
		// write out a bunch of floats
		stream.writeFloats(d_lineColor.getComponents(new float[4]));
		stream.writeFloats(d_pointColor.getComponents(new float[4]));
		stream.writeBooleans(new boolean[] { d_linesVisible, d_pointsVisible });
	}

	public Class resolveNativeClass() {
		return GridSnapperDisp.class;
	}

	public void setLineColor(Color lineColor) {
		d_lineColor = lineColor;
		markNativeDirty();
	}

	public void setPointColor(Color pointColor) {
		d_pointColor = pointColor;
		markNativeDirty();
	}

	public void setColors(Color lineColor, Color pointColor) {
		d_lineColor = lineColor;
		d_pointColor = pointColor;
		markNativeDirty();
	}

	public void setLinesVisible(boolean lineVis) {
		d_linesVisible = lineVis;
		markNativeDirty();
	}

	public void setPointsVisible(boolean pointVis) {
		d_pointsVisible = pointVis;
		markNativeDirty();
	}

	public void setVisibility(boolean lineVis, boolean pointVis) {
		d_linesVisible = lineVis;
		d_pointsVisible = pointVis;
		markNativeDirty();
	}

	/**
	 * Any notification, whatever its argument, only requests a rewrite; the spacing is reread from
	 * the snapper at write time.
	 */
	public void update(Observable o, Object arg) {
		// the snapper changed or something
		markNativeDirty();
	}
}
