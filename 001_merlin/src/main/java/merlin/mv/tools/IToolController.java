package merlin.mv.tools;

import java.awt.Component;

import merlin.mv.ModelScene;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.Tool;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;

/**
 * The context for a CursorTool to operate in - allows the tool
 * access to the current ModelScene, a current geom snapper for
 * finding geometry, etc.
 */
public interface IToolController {
	public Component getRenderComp();
	public ColorMgr getColors();
	
	/**
	 * Puts the UI back into an initial state so that it is ready to run other tools.
	 * This method is EDT safe, and may be called via SwingUtilities.InvokeLater at any time.
	 * 
	 * @param finishedOp the tool that finished
	 * @param wasCancelled true if the tool was cancelled
	 */
	public void toolFinished(Tool finishedOp, boolean wasCancelled);
	
	public QuickSaveRestoreLayer getQSRLayer();
	
	public guiStatusMessage getStatusMessage();
	/**
	 * The shared snapper; Merlin3DSelector switches off its occlusion filtering for one handle
	 * pick and then restores the previous setting.
	 */
	public GeomSnapper getSnapper();
	/**
	 * Scene that tools add their own renderable actors to, as MeasureTool does.
	 */
	public ModelScene getMainScene();
}
