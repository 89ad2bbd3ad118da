package melvotra.gui;

import java.io.Serializable;
import java.util.Collection;

/**
 * Base of model objects: the object knows its domain and reports its changes, additions and
 * removals to the domain's events. An object without a domain reports nothing. The domain is not
 * serialized; it is set again when a model is loaded.
 */
public abstract class ADomainObject<D extends Mediator> implements IDomainObject<D>, Serializable {

	private static final long serialVersionUID = 1L;

	private transient D d_domain;

	public ADomainObject() {
	}

	public D getDomain() {
		return d_domain;
	}

	public void setDomain(D domain) {
		d_domain = domain;
	}

	/**
	 * Reports a change of this object, described by the change objects.
	 * @return true if observers were notified
	 */
	public boolean changedEvt(Object... changes) {
		if (d_domain == null)
			return false;
		return d_domain.getEvents().changed(this, changes);
	}

	public void addedEvt(Object obj) {
		if (d_domain != null)
			d_domain.getEvents().added(obj);
	}

	public void addedEvt(Collection<?> objs) {
		if (d_domain != null)
			d_domain.getEvents().added(objs);
	}

	public void removedEvt(Object obj) {
		if (d_domain != null)
			d_domain.getEvents().removed(obj);
	}

	public void removedEvt(Collection<?> objs) {
		if (d_domain != null)
			d_domain.getEvents().removed(objs);
	}

	public void pauseUpdates() {
		if (d_domain != null)
			d_domain.pauseUpdates();
	}

	public void pauseUpdates(boolean listenToEvents) {
		if (d_domain != null)
			d_domain.pauseUpdates(listenToEvents);
	}

	public boolean resumeUpdates() {
		return d_domain != null && d_domain.resumeUpdates();
	}

	/**
	 * A shallow copy (Object.clone), public so model objects can be copied through their
	 * interfaces. The copy starts outside any domain, until it is added to one. Only Cloneable
	 * subclasses can be copied.
	 */
	public Object clone() {
		try {
			ADomainObject<?> copy = (ADomainObject<?>) super.clone();
			copy.d_domain = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
