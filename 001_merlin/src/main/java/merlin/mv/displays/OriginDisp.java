/*
 * Holds a transform, a color and a visibility flag for a coordinate origin drawn by a native
 * renderer, and writes them in that order when the native side asks. Each setter marks the native
 * side dirty.
 */
package merlin.mv.displays;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.nb3dUtil;

/**
 * This simple display draws a coordinate origin.
 */
public class OriginDisp extends IRenderable {
	private Matrix4d d_xform; // the xform the origin is transformed by
	private Color d_color; // color
	private boolean d_visible;

	/**
	 * Defaults: origin transform = identity; visible = true;
	 */
	public OriginDisp() {
		this(identityMat());
	}

	public OriginDisp(Matrix4d xform) {
		// initialize default values
		d_color = Color.BLACK;
		d_visible = true;

		// The given matrix is copied, so later edits to the caller's matrix do not move the
		// origin.
		d_xform = new Matrix4d(xform);
		nativeConstructed(OriginDisp.class);
	}

	private static Matrix4d identityMat() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	public void writeNativeData(INativeStream stream) {
		nb3dUtil.write(stream, d_xform);
		// The color is written as four RGBA floats.
		stream.writeFloats(d_color.getComponents(new float[4]));
		stream.writeBoolean(d_visible);
	}

	public Class resolveNativeClass() {
		return OriginDisp.class;
	}

	public void setTransform(Matrix4d m) {
		// A null transform resets the origin to identity instead of being stored.
		if (m == null) {
			d_xform = identityMat();
		} else {
			d_xform = new Matrix4d(m);
		}
		markNativeDirty();
	}

	public Matrix4d getTransform() {
		return d_xform;
	}

	public void setColor(Color c) {
		d_color = c;
		markNativeDirty();
	}

	public Color getColor() {
		return d_color;
	}

	public void setVisible(boolean visible) {
		d_visible = visible;
		markNativeDirty();
	}

	public boolean isVisible() {
		return d_visible;
	}
}
