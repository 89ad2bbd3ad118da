package merlin.mv.displays;

import merlin.mv.ModelScene;

/** Displays that support displaying multiple sets of props should inherit this. */
public interface IPropsDisplay<PropType> extends IMerlinDisplay {
	/**
	 * Replaces the props shown by this display.
	 */
	public void setProps(PropType props);
	public void addDisplayObjs(ModelScene sc);
	public void removeDisplayObjs(ModelScene sc);
}
