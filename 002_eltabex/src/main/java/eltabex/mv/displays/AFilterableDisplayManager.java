package eltabex.mv.displays;

import java.lang.ref.WeakReference;
import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.IGeomSrc;
import eltabex.mv.ModelScene;

import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.util.EventChannel;
import melvotra.util.Events;

/**
 * Adds a current floor to the display manager; subclasses decide in setVisibility how the floor
 * limits what is shown.
 */
public abstract class AFilterableDisplayManager<T, D extends IDisplayable> extends ADisplayManager<T, D> {

  /**
   * Weak, so the manager never keeps a floor alive. Once the floor is collected, getCurrentFloor
   * returns null, which means no floor restriction.
   */
  private WeakReference<Floor> d_currentFloor = new WeakReference(null);

  public AFilterableDisplayManager(PyroMod mediator, ModelScene scene, Class<T> type, DisplayFilter df) {
    super(mediator, scene, type, df);
  }

  /**
   * The current floor will be null until the current floor has been explicitly changed at least
   * once.
   */
  public void setCurrentFloor(Floor f) {
    // Setting the same floor again triggers no visibility pass.
    if (f == d_currentFloor.get())
      return;
    Floor oldFloor = getCurrentFloor();
    d_currentFloor = new WeakReference(f);
    updateVisibility();
  }

  public Floor getCurrentFloor() {
    return d_currentFloor.get(); // may be null.
  }

  /**
   * With no current floor there is nothing to restrict. Each affected Floor channel is counted as
   * processed, up to and including the first one that changed the current floor, which triggers a
   * single full visibility pass.
   */
  public void processEvents(Events events, Collection<EventChannel> channels, EventResult result) {
    Floor f = d_currentFloor.get();
    if (f == null)
      return;
    // if the floor changed, then make objects in the current floor visible.
    for (EventChannel channel : events.getAffectedChannels(Floor.class)) {
      result.eventProcessed();
      if (channel.isChanged(f)) {
        updateVisibility();
        break;
      }
    }
  }

  public void updateVisibility() {
    updateVisibility(getDisplayMap().keySet());
  }

  /** Update the visibility for the given objects in the display map, based on the current floor. */
  protected void updateVisibility(Collection<? extends T> objs) {
    for (T obj : objs)
      updateVisibility(obj);
  }

  /** Update the visibility for the object in the scene. */
  protected void updateVisibility(T obj) {
    D disp = getDisplay(obj);
    if (disp == null)
      return; // nothing to do.
    updateVisibility(obj, disp);
  }

  @Override
  protected void updateVisibility(T obj, D disp) {
    Floor f = getCurrentFloor();
    setVisibility(obj, disp, f);
  }

  protected abstract void setVisibility(T obj, D disp, Floor f);

  protected static boolean inCurrentRoom(IGeomSrc obj, Floor f) {
    // A null floor counts every object as in the room.
    return f != null ? f.isInRoom(obj) : true;
  }
}
