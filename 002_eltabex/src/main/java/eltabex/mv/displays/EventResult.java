package eltabex.mv.displays;

/**
 * This class contains information about whether particular events were processed, and whether to re-draw,
 * etc.
 *
 */
public class EventResult {

  /**
   * Redraw need is derived from these two counters.
   */
  private int d_numEventsProcessed = 0;
  private int d_numEventsNoRedrawNeeded = 0;

  /** When the floor box might need to be reset based on events for this doc. */
  public boolean d_floorBoxResetNeeded = false;
  
  /** When the group box might need to be reset based on events for this doc. */
  public boolean d_groupBoxUpdateNeeded = false;
  
  /** When the camera might need to be reset based on events. */
  public boolean d_cameraResetNeeded = false;
  
  /** When the selection changed. Either the device, or grid/ilet/outlet; just something significant. */
  public boolean d_selectionChanged = false;
  
  public void eventProcessed() {
    d_numEventsProcessed++;
  }
  
  public void noRedrawOnEvent() {
    d_numEventsNoRedrawNeeded++;
  }

  public boolean isRedrawNeeded() {
    // No redraw is needed when every processed event was also marked as needing none, including
    // when no events were processed. For example, 3 processed with 2 marked gives a redraw.
    if (d_numEventsNoRedrawNeeded != d_numEventsProcessed)
      return true;
    return false;
  }
}
