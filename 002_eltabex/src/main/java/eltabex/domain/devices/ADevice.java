/*
 * Base for devices. It holds a visibility flag that starts true and fires a visibility-changed
 * event on every set, even when the value is unchanged. It also supplies the defaults of no icon
 * and the world texture origin.
 */
package eltabex.domain.devices;

import javax.swing.Icon;

import eltabex.PyroMod;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.geom.TexOrigin;

public abstract class ADevice extends NamedPyroObject implements IDevice {
	static final long serialVersionUID = 1L;
	
	private boolean d_visible = true;
	
	public ADevice(String name) {
		super(name);
	}
	
	public Icon getIcon() {
		return null;
	}
	
	public TexOrigin getTextureOrigin() {
		return TexOrigin.DEF_WORLD;
	}
	
	public boolean isVisible() {
		return d_visible;
	}
	
	public void setVisible(boolean visible) {
		d_visible = visible;
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}
}
