package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import melvotra.util.Sets;

/**
 * A Composite which may also be displayed in the main geometry window, despite the fact that the
 * object's itself is not a geometrical object.
 *
 */
public class GeomComposite<ObjT extends ICompElement> extends Composite<ObjT>
{
private static final long serialVersionUID = 6410485383956905837L;

public static final Set<Object> PROP_TYPES = Sets.appendHS(Composite.PROP_TYPES, new Object[]{MerlinData.VISIBILITY});

	/** Visibility of this composite when visibility is not recursive */
	private boolean d_visible = true;

	/**
	 * Defaults to true. Floor turns it off so that only its own flag applies.
	 */
	private boolean d_recursiveVisibility = true;

	public GeomComposite(String label)
	{
		super(label);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// The flag is set before isVisible so that the recursive branch derives d_visible from the
		// members' visibility.
		if (in instanceof MerlinOIS && ((MerlinOIS)in).getVersion() == MerlinIO.VER_0007) {
			d_recursiveVisibility = true; // mimic old behavior (recursive, where children whose hierarchical parent composite is invis should be invis)
			d_visible = isVisible(); // will recursively recompute only for valid version 7 files
		}
	}

	/**
	 * Sets a property controlling the behavior of the 'visibility' property.
	 * If set to false, the setting of the visibility property applies only to this
	 * compoiste, if it is true than the visibility must be set for all components deeply in this composite.
	 * @param recursive default is recursive=true
	 */
	protected void setVisibilityRecursive(boolean recursive)
	{
		d_recursiveVisibility = recursive;
		changedEvt();
	}

	/**
	 * Recursively restore the visibility property
	 * @see Composite#restoreFrom(Object)
	 */
	@Override
	public void restoreFrom(Object obj)
	{
		super.restoreFrom(obj);
		// obj must be a GeomComposite, or the cast throws.
		d_recursiveVisibility = ((GeomComposite)obj).d_recursiveVisibility;
		d_visible = ((GeomComposite)obj).d_visible;
	}
	
	/**
	 * Returns whether this composite is visible. With recursive visibility, a non-uniform
	 * or unsupported visibility of the members counts as visible.
	 */
	public boolean isVisible()
	{
		if (d_recursiveVisibility) {
			Object obj = super.getProperty(MerlinData.VISIBILITY);
			// Mixed or unsupported member visibility counts as visible. Any other value must be a
			// Boolean.
			return (obj == NON_UNIFORM || obj == NOT_SUPPORTED) ? true : ((Boolean)obj).booleanValue();
		} else
			return d_visible;
	}


	/**
	 * Sets the visibility property, either for all members or only for this composite.
	 * This fires a visibility change event.
	 * @param visible
	 */
	public void setVisible(boolean visible)
	{
		if (d_recursiveVisibility)
			super.setProperty(MerlinData.VISIBILITY, visible);
		else {
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}
		
	/**
	 * Handles the VISIBILITY property.
	 */
	@Override
	public Object getProperty(Object propType)
	{
		if (propType == MerlinData.VISIBILITY) {
			if (d_recursiveVisibility)
				return super.getProperty(propType);
			else 
				return d_visible;
		} else
			return super.getProperty(propType);
	}

	@Override
	public <T> void setProperty(Object propType, T value)
	{
		// A null value throws on unboxing.
		if (propType == MerlinData.VISIBILITY)
			setVisible(((Boolean)value).booleanValue());
		else
			super.setProperty(propType, value);
	}
	
    /**
     * Adds the VISIBILITY property type to the list of composite properties
     */
	@Override
	protected Set<Object> getCompositePropTypes()
	{
		return PROP_TYPES;
	}
}
