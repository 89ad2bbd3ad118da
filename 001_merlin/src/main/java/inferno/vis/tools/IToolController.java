/*
 * Declares what a cursor tool needs from its host window: render component, colors, a possibly
 * null quick-restore layer and status line, and a finish or cancel callback.
 */
package inferno.vis.tools;

import java.awt.Component;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.Tool;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;

public interface IToolController {
  
  public Component getRenderComp();
  
  public ColorMgr getColors();
  
  public void toolFinished(Tool tool, boolean cancelled);
  
  public QuickSaveRestoreLayer getQSRLayer();

  public guiStatusMessage getStatusMessage();
}
