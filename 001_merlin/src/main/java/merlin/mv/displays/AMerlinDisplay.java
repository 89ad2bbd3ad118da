package merlin.mv.displays;

import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.ISceneObject;

/**
 * Base of the model view's scene objects: keeps the visible and selected flags and mirrors them
 * to the native peer ahead of the subclass's data.
 */
public abstract class AMerlinDisplay extends ISceneObject implements IMerlinDisplay
{
	private boolean d_visible = true;
	private boolean d_selected = false;

	public void setVisible(boolean visible)
	{
		setVisSel(visible, d_selected);
	}

	public void setSelected(boolean selected)
	{
		setVisSel(d_visible, selected);
	}

	/** Marks the native data dirty only when a flag changes. */
	public void setVisSel(boolean visible, boolean selected)
	{
		if (d_visible != visible || d_selected != selected)
		{
			d_visible = visible;
			d_selected = selected;
			markNativeDirty();
		}
	}

	public void writeNativeData(INativeStream out)
	{
		out.writeBooleans(new boolean[] { d_visible, d_selected });
	}
}
