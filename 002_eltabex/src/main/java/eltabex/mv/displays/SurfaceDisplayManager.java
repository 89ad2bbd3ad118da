/*
 * Keeps one SurfaceDisplay per Surface in step with surface events. addAll creates displays for
 * every surface held by the surface manager. processEvents adds, updates and removes displays for
 * each affected Surface channel. Scene insertion and removal do nothing here.
 */
package eltabex.mv.displays;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;

import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.util.EventChannel;
import melvotra.util.Events;

public class SurfaceDisplayManager extends ADisplayManager<Surface, SurfaceDisplay>
	{
	public SurfaceDisplayManager(PyroMod mod)
		{
		super(mod, null, Surface.class, null);
		}
	
	protected Class[] getFilterTypes()
		{
		return null;
		}

	public void addToScene(Collection<? extends IDisplayable> displays)
		{
		}
		
	public void removeFromScene(Collection<? extends IDisplayable> displays)
		{
		}
		
	public SurfaceDisplay createDisplay(Surface obj)
		{
		return new SurfaceDisplay(obj);
		}
		
	public void updateDisplay(Surface obj, SurfaceDisplay display)
		{
		display.update();
		}

	public void addAll()
		{
		this.addDisplays(getMediator().getSurfaceMgr().toCollection());
		}
		
	public void processEvents(Events events, EventResult result)
		{
		for (EventChannel channel : events.getAffectedChannels(Surface.class, new Class[0]))
			{
			// Each channel is marked handled without a redraw, and additions are applied before
			// general changes and removals.
			result.eventProcessed();
			result.noRedrawOnEvent();
			addDisplays(channel.getAddedObjs());
			updateDisplays(channel.getChangedObjs(EventChannel.EVT_GENERAL));
			removeDisplays(channel.getRemovedObjs());
			}
		}
	}
