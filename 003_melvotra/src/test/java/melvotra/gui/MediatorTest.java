package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class MediatorTest {

	private static class Domain extends Mediator {
	}

	private static class Obj extends ADomainObject<Domain> {
	}

	@Test
	public void changesDuringPauseNotifyOnceOnResume() {
		Domain d = new Domain();
		final int[] updates = { 0 };
		IEventObserver o = new IEventObserver() {
			public void update(Events e) {
				updates[0]++;
			}
		};
		d.getEvents().addObserver(o);
		Obj a = new Obj(), b = new Obj();
		a.setDomain(d);
		b.setDomain(d);
		a.pauseUpdates();
		a.changedEvt("x");
		b.addedEvt(b);
		assertEquals(0, updates[0]);
		a.resumeUpdates();
		assertEquals(1, updates[0]);
		a.changedEvt();
		assertEquals(2, updates[0]);
		assertFalse(new Obj().changedEvt("x"));
	}

	@Test
	public void changeMadeByAnObserverIsNotifiedNext() {
		Domain d = new Domain();
		final Obj a = new Obj(), b = new Obj();
		a.setDomain(d);
		b.setDomain(d);
		final StringBuilder seen = new StringBuilder();
		d.getEvents().addObserver(new IEventObserver() {
			public void update(Events e) {
				for (EventChannel<?> ec : e.getAffectedChannels(Obj.class))
					seen.append(ec.getChangedObjs().contains(a) ? "a" : "").append(ec.getChangedObjs().contains(b) ? "b" : "");
				if (seen.length() == 1)
					b.changedEvt("y");
			}
		});
		a.changedEvt("x");
		assertEquals("ab", seen.toString());
	}

	@Test
	public void failingObserverDoesNotStopLaterNotifications() {
		Domain d = new Domain();
		final int[] updates = { 0 };
		IEventObserver o = new IEventObserver() {
			public void update(Events e) {
				if (updates[0]++ == 0)
					throw new IllegalStateException("first update fails");
			}
		};
		d.getEvents().addObserver(o);
		Obj a = new Obj();
		a.setDomain(d);
		try {
			a.changedEvt("x");
			fail();
		} catch (IllegalStateException e) {
		}
		a.changedEvt("y");
		assertEquals(2, updates[0]);
	}
}
