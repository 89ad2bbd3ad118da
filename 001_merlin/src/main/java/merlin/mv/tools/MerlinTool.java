/*
 * Base for cursor tools driven by a MerlinProps object held through a weak reference. setProps
 * calls propsChanged only when the reference reports a change, and each Observer update is
 * forwarded to propsChanged together with its argument.
 */
package merlin.mv.tools;

import java.util.Observable;
import java.util.Observer;

import merlin.util.MerlinProps;

import melvotra.scene3d.nativebuffered.OrthoCamera;

public abstract class MerlinTool<PropType extends MerlinProps> extends CursorTool implements Observer {
	private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<PropType>(this);

    protected void propsChanged(PropType props) {}
    protected void propsChanged(PropType props, Object val) {}
	
	public MerlinTool(IToolController context) {
		super(context);
	}

	public void setProps(PropType newProps) {
		if(d_props.set(newProps)) {
			propsChanged(newProps);
		}
	}
	
	public void update(Observable o, Object arg) {
		propsChanged((PropType)o, arg);
	}

	public PropType props() {
		return d_props != null ? d_props.val() : null;
	}

	protected boolean isOrthoView() {
		// The view counts as orthographic when its camera is an OrthoCamera.
		return getView().getCamera() instanceof OrthoCamera;
	}

}
