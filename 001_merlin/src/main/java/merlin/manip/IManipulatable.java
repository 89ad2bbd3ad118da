package merlin.manip;

import java.util.Collection;

//TODO: refactor so that IHandle separates start/stop/move operations from definitely-inferred ones
public interface IManipulatable extends Cloneable {
	
	
	/**
	 * This method is called whenever the system needs to regenerate the list of handles for
	 * this object. The resulting handles should have the correct
	 * positions, e.g. if they correspond to some set of vertex positions, they should change
	 * when the corresponding positions are updated.
	 * 
	 * @return the handles of this object
	 */
	public Collection<? extends IHandle> generateManipHandles();

}
