/*
 * Builds an object's handle list on the first getHandles call and keeps it; markHandlesDirty
 * discards it so the next call regenerates it.
 */
package merlin.manip;

import java.util.ArrayList;
import java.util.List;

public class HandleCache {

	private final IManipulatable d_manipObj;
	private List<IHandle> d_handles;
	
	public HandleCache(IManipulatable obj) {
		d_manipObj = obj;
	}
	
	public List<IHandle> getHandles() {
		if(d_handles == null) {
			d_handles = new ArrayList<IHandle>(d_manipObj.generateManipHandles());
		}
		return d_handles;
	}
	
	public void markHandlesDirty() {
		d_handles = null;
	}
	
}
