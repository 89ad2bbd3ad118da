package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

import eltabex.PyroMod;

import melvotra.gui.ADomainObject;
import melvotra.gui.IDomainObject;

/**
 * APyroObject is an abstract class to supply easier creation of FDS Model objects
 * NOTE: every extended class needs to override copy constructor, hashCode(), and equals()
 * 
 */
public abstract class APyroObject extends ADomainObject<PyroMod> implements IPyroObject {

	static final long serialVersionUID = 1L;

	/**
	* Set to <code>true</code> when this input part should be used in FDS.
	* set to <code>false</code> when this input part should not be part of FDS.  Not Used in FDS, but handy here to turn on and off parts.
	* 
	*/
	private boolean d_enabled = true;
	
	public APyroObject() {
		super();
	}

	/**
	 * obj takes this object's current domain, so it gets null when this object has none.
	 */
	public void addDomainRef(IDomainObject<PyroMod> obj) {
		if (obj != null) {
			obj.setDomain(getDomain());
		}
	}

	public void removeDomainRef(IDomainObject<PyroMod> obj) {
		if (obj != null) {
			obj.setDomain(null);
		}
	}

	public void setDomainForRef(IDomainObject<PyroMod> obj) {
		if (obj != null) { 
			obj.setDomain(getDomain());
		}
	}

	// default does nothing when this object joins a domain
	protected void addToDomain(PyroMod newDom) {
	}

	// default does nothing when this object leaves a domain
	protected void removeFromDomain(PyroMod oldDom) {
	}

	@Override
	public void setDomain(PyroMod newDom) {
		// Returning when the domain is unchanged (including null to null) keeps the leave and join
		// hooks from running for a no-op.
		if (getDomain() == newDom)
			return;

		// removeFromDomain runs before super.setDomain, so getDomain() still returns the old
		// domain inside the hook.
		if (getDomain() != null) {
			pauseUpdates();
			removeFromDomain(getDomain());
			resumeUpdates();
		}

		super.setDomain(newDom);

		// addToDomain runs after super.setDomain, so getDomain() already returns newDom inside the
		// hook.
		if (newDom != null) {
			pauseUpdates();
			addToDomain(getDomain());
			resumeUpdates();
		}
	}

	public boolean changedEvt(IDomainObject<PyroMod> obj, Object... changes) {
		return getDomain() != null && getDomain().getEvents().changed(obj, changes);
	}

	public boolean changedEvt(Collection<?> objs, Object... changes) {
		return getDomain() != null && getDomain().getEvents().changed(objs, changes);
	}

	public boolean isMixFracOnly() {
		return false;
	}

	public boolean invokesMixFrac() {
		return false;
	}

	/**
	 * Turns on/off an object so that FDS will or will not include this part.
	 * @param enabled true = use in FDS, false = do no use in FDS.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (d_enabled == enabled)
			return;

		d_enabled = enabled;
		
		// Detached objects change state silently; only an object in a domain raises
		// EVT_ENABLED_CHANGED.
		if (getDomain() != null) {
			getDomain().getEvents().changed(this, new Object[] { PyroMod.EVT_ENABLED_CHANGED });
		}
	}

	/**
	 * answer whether this part is enabled or disabled.  If it is disabled, it will not be part of FDS.
	 * @return <code>true</code> if this part is enabled and should be used in FDS, <code>false</code> if not
	 */
	@Override
	public boolean isEnabled() {
		return d_enabled;
	}
	
	/**
	 * When writing, default behavior is handled by parent class.  This is for reading
	 * @param in stream to read from
	 * @throws IOException unlikely
	 * @throws ClassNotFoundException unlikely
	 */	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// set the enabled flag to true by default
		d_enabled = true;
		// Deserialization skips the constructor and leaves fields missing from the stream at their
		// current value, so streams without d_enabled come back enabled.
		in.defaultReadObject();
	}
	

}
