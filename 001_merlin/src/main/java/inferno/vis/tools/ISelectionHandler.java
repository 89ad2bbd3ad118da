package inferno.vis.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.scene3d.nativebuffered.View;

/**
 * Handles selection: both single and multiple. Implemented as a separate interface so that the selection logic can be decoupled from tools like the SelectionTool that implement selection.
 * 
 */
public interface ISelectionHandler {

  public boolean canHandleSingle();
  
  public boolean canHandleMultiple();
  
  /**
   * p1Snapped is the screen position and p3Snapped the world position of the release.
   */
  public void handleSelectionSingle(CursorTool tool, MouseEvent evt, View view, Point2d p1Snapped, Point3d p3Snapped);

  /**
   * The p0 values are from the press and the p1 values from the release, in screen and world form.
   */
  public void handleSelectionMultiple(CursorTool tool, MouseEvent evt, View view, Point2d p0Snapped, Point2d p1Snapped, Point3d p0World, Point3d p1World);
  
  public void cancel();
}
