/*
 * Test helper that counts domainChanged calls; assertions compare the count with an expected
 * value.
 */
package eltabex.legacy_2006_2.domain;

import java.util.List;

import junit.framework.Assert;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.gui.IDomainEvent;
import eltabex.legacy_2006_2.melvotra.gui.IDomainListener;

public class TestListener implements IDomainListener<PyroMod> {

	private int d_eventCount = 0;

	public int getEventCount() {
		return d_eventCount;
	}

	/**
	 * The count is not reset here, so a later check still sees any events received before this
	 * call.
	 */
	public void ensureNoEvent() {
		if (d_eventCount != 0) {
			Assert.fail("An unexpected DomainChanged event was fired.");
		}
	}

	/**
	 * A matching count resets the counter to zero; a wrong count fails the test and keeps the
	 * count.
	 */
	public void ensureEvent(int count) {
		if (d_eventCount == count) {
			// clear for next use
			d_eventCount = 0;
		} else {
			Assert.fail("Expected " + count + " events, received "
					+ d_eventCount + ".");
		}
	}

	public void ensureEvent() {
		ensureEvent(1);
	}

	public void domainChanged(final List<IDomainEvent> events, PyroMod domain) {
		// Each call adds exactly one, however many events the list holds.
		++d_eventCount;
	}
}
