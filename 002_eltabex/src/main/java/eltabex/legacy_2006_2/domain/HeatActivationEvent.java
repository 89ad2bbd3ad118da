package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;

/** An event triggered when a heat detector activates. */
public class HeatActivationEvent extends ADomainObject<PyroMod> implements ActivationEvent, Serializable {
	static final long serialVersionUID = 1L;

	private HeatDetector d_detector;
	private int d_iAction;

	/** @param action 0 to activate, 1 to deactivate */
	public HeatActivationEvent(HeatDetector detector, int action) {
		d_detector = detector;
		d_iAction = action;
	}

	public Object getCriteria() {
		return d_detector;
	}

	public void setCriteria(Object criteria) {
		d_detector = (HeatDetector) criteria;
	}

	public int getAction() {
		return d_iAction;
	}

	public void setAction(int action) {
		d_iAction = action;
	}

	public int getEventType() {
		return 1;
	}

	public Object clone() {
		return super.clone();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof HeatActivationEvent))
			return false;
		HeatActivationEvent e = (HeatActivationEvent) obj;
		return d_iAction == e.d_iAction && (d_detector == null ? e.d_detector == null : d_detector.equals(e.d_detector));
	}

	public int hashCode() {
		return d_iAction;
	}
}
