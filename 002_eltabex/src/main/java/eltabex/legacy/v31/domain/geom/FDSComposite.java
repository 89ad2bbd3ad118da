/*
 * A group of the older geometry objects. convert turns each member into its new form, in order,
 * and adds the results to a new composite with the same name. The group has no input pin and adds
 * nothing to dependency snapshots.
 */
package eltabex.legacy.v31.domain.geom;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.APyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.signals.IInPin;

public class FDSComposite extends APyroObject implements FDSObject {
	static final long serialVersionUID = 1L;

	private String d_name;
	
	private List<FDSObject> d_members;
	
	public eltabex.domain.geom.FDSObject convert() {
		List<eltabex.domain.geom.FDSObject> newObjs =
			new ArrayList<eltabex.domain.geom.FDSObject>(d_members.size());
		for (int m = 0; m < d_members.size(); m++) {
			eltabex.domain.geom.FDSObject newMember = d_members.get(m).convert();
			// Each slot is set to null once its converted copy is taken, so convert can run only
			// once on a given group.
			d_members.set(m, null);
			newObjs.add(newMember);
		}
		
		eltabex.domain.geom.FDSComposite newGroup = new eltabex.domain.geom.FDSComposite(d_name);
		// The returned task is run at once, so the new group is filled before it is returned.
		newGroup.taskAddAll(newObjs).run();
		return newGroup;
	}
	
	public IInPin getInputPin() {
		return null;
	}
	
	public boolean takeDepSnapshot(DepSnapshot deps) {
		return false;
	}
}
