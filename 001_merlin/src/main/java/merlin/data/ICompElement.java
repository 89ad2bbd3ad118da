package merlin.data;

import java.util.Set;

/**
 * An element of a {@link Composite}: exposes typed properties that a composite aggregates over
 * its members.
 */
public interface ICompElement extends IMerlinObj, INamed
{
	/** The members of a composite disagree on the property. */
	public static final Object NON_UNIFORM = "ICompElement.NON_UNIFORM";

	/** The element does not have the property. */
	public static final Object NOT_SUPPORTED = "ICompElement.NOT_SUPPORTED";

	public Object getProperty(Object type);

	public <T> void setProperty(Object type, T val);

	public Set<Object> getPropTypes(boolean flag);
}
