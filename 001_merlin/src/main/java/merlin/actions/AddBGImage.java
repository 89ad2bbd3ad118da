/*
 * Menu action that opens the background-image dialog positioned at the active floor's working Z.
 * On OK with a non-null image, it adds the image to the active floor and selects it inside one
 * undo step under the write lock. The graphics transfer object is released in the outer finally
 * whatever the dialog result.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.gui.BGImageDlg;

import melvotra.scene3d.IntermediateGraphicsXfer;

public class AddBGImage extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new AddBGImage(),
        Intl.__("Add a Background Image...")
    );

    public AddBGImage() { }

    public void run(MerlinApp app, MerlinData data)
    {
        final IntermediateGraphicsXfer igx = new IntermediateGraphicsXfer();
        try
        {
        final BGImageDlg dlg = new BGImageDlg(app.getMainFrame(), app.getModelView().getRenderComp(), app.getColorManager(), igx);
	dlg.setZLocation(data.activeFloor().getWorkingZ());
        // Only the OK result adds anything, and a null image adds nothing.
        if (BGImageDlg.BUTTON_OK == dlg.doModal()) // OK
        {
            final BGImage newImage = dlg.getImage();
            if (newImage != null)
            {
                data.beginWrite();
                try
                {
                    Undo.begin(Intl.__("New Image"));
                    // Records a delete entry for the image before adding it, so undoing this step
                    // removes the image again.
                    Undo.insertUndoEntry_delete(data, data.activeFloor(), newImage);
                    data.activeFloor().add(newImage);
                    data.selection.set(newImage);
                    Undo.end(data);
                }
                finally
                {
                    data.endWrite();
                }
            }
        }
        }
        finally
        {
            igx.release();
        }
    }
}
