package melvotra.gui;

/**
 * A job whose progress can be followed: it has done getCurrent of getTotal steps.
 */
public interface Trackable {

	public int getCurrent();

	public int getTotal();
}
