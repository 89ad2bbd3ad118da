package eltabex.legacy_2006_2.melvotra.gui;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An object that may belong to several domains (mediators) at once; its events go to all of them.
 * It serves as a base class or as a helper held by objects that have another base class.
 */
public class ADomainObject<T extends Mediator> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/** What belongs to domains: the static helpers below work on any such object. */
	public static interface IDomainOwner<T extends Mediator> {
		public Set<T> getDomains();
		public void addDomain(T domain);
		public void removeDomain(T domain);
	}

	private transient Set<T> d_domains;

	public ADomainObject() {
	}

	public Set<T> getDomains() {
		if (d_domains == null)
			d_domains = new LinkedHashSet<T>();
		return d_domains;
	}

	public void addDomain(T domain) {
		getDomains().add(domain);
	}

	public void removeDomain(T domain) {
		getDomains().remove(domain);
	}

	public boolean belongsToADomain() {
		return !getDomains().isEmpty();
	}

	/** Sends the event to every domain; true when at least one dispatched it at once. */
	public boolean fireDomainEvent(IDomainEvent evt) {
		boolean fired = false;
		for (T d : getDomains())
			fired |= d.fireDomainEvent(evt);
		return fired;
	}

	public void pauseUpdates() {
		pauseUpdates(true);
	}

	public void pauseUpdates(boolean listenToEvents) {
		for (T d : getDomains())
			d.pauseUpdates(listenToEvents);
	}

	public void resumeUpdates() {
		for (T d : getDomains())
			d.resumeUpdates();
	}

	public void resumeUpdates(IDomainEvent evt) {
		for (T d : getDomains())
			d.resumeUpdates(evt);
	}

	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			ADomainObject<T> clone = (ADomainObject<T>) super.clone();
			clone.d_domains = null;
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Set<Mediator> domainsOf(Object obj) {
		if (obj instanceof ADomainObject)
			return ((ADomainObject) obj).getDomains();
		if (obj instanceof IDomainOwner)
			return ((IDomainOwner) obj).getDomains();
		return Collections.emptySet();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void addDomains(Object obj, Iterable<? extends Mediator> domains) {
		for (Mediator d : domains) {
			if (obj instanceof ADomainObject)
				((ADomainObject) obj).addDomain(d);
			else if (obj instanceof IDomainOwner)
				((IDomainOwner) obj).addDomain(d);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void removeDomains(Object obj, Iterable<? extends Mediator> domains) {
		for (Mediator d : domains) {
			if (obj instanceof ADomainObject)
				((ADomainObject) obj).removeDomain(d);
			else if (obj instanceof IDomainOwner)
				((IDomainOwner) obj).removeDomain(d);
		}
	}

	public static boolean fireDomainEvent(Object obj, IDomainEvent evt) {
		boolean fired = false;
		for (Mediator d : domainsOf(obj))
			fired |= d.fireDomainEvent(evt);
		return fired;
	}

	public static void pauseUpdates(Object obj) {
		pauseUpdates(obj, true);
	}

	public static void pauseUpdates(Object obj, boolean listenToEvents) {
		for (Mediator d : domainsOf(obj))
			d.pauseUpdates(listenToEvents);
	}

	public static void resumeUpdates(Object obj) {
		for (Mediator d : domainsOf(obj))
			d.resumeUpdates();
	}

	public static void resumeUpdates(Object obj, IDomainEvent evt) {
		for (Mediator d : domainsOf(obj))
			d.resumeUpdates(evt);
	}
}
