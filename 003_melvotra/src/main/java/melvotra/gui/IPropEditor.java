package melvotra.gui;

import java.awt.Component;

/**
 * An editor of one property: a row of components (a label and fields) and the value they show.
 */
public interface IPropEditor {

	public int getNumComponents();

	public Component getEditorComponent(int i);

	/** Number of grid columns component i takes. */
	public int getComponentWidth(int i);

	public Object getValue();

	public void setValue(Object value);
}
