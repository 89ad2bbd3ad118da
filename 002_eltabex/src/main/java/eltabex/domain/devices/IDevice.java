package eltabex.domain.devices;

import javax.swing.Icon;

import eltabex.domain.IGeomSrc;
import eltabex.domain.INamed;

/**
 * A device (DEVC record): a measurer, detector, sprayer or simulation control.
 */
public interface IDevice extends INamed, IGeomSrc {
	/**
	 * @return the icon of the device in the views, or null
	 */
	public Icon getIcon();

	public Object clone();
}
