package eltabex.domain.test;

import junit.framework.Assert;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Convenience class for testing producers, allows test to check if
 * an event has occurred and resets the state of the listener. 
 */
public class TestListener implements IEventObserver {

	private int d_eventCount = 0;
	
	public int getEventCount(){
		return d_eventCount;
	}

	public void ensureNoEvent(){
		if (d_eventCount != 0)
			Assert.fail("An unexpected DomainChanged event was fired.");
	}
	
	public void ensureEvent(int count){
		if (d_eventCount != count)
			Assert.fail("Expected "+count+" events, received "+d_eventCount+".");
		d_eventCount = 0;
	}
	
	public void ensureEvent(){
		ensureEvent(1);
	}
	
	public void update(Events events){
		d_eventCount++;
	}
}
