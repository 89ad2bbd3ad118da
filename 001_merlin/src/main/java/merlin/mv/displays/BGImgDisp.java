/*
 * Shows a background image as a raster object that mirrors a BGImage's picture, placement and
 * opacity. The constructor calls update once, and the owner calls update again whenever the image
 * changes.
 */
package merlin.mv.displays;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import merlin.data.image.BGImage;

import melvotra.geometry.Util;
import melvotra.image.Image;
import melvotra.scene3d.nativebuffered.NativeImageMgr;
import melvotra.scene3d.nativebuffered.RasterObj;

public class BGImgDisp extends RasterObj implements IMerlinDisplay {

    private final BGImage d_bgImage;

    public BGImgDisp(BGImage bi) {
        super();
        d_bgImage = bi;
        update();
    }

    public Object getSelectionObj() {
        return d_bgImage;
    }

    /**
     * Pausing around the two setters lets them take effect together instead of as two separate
     * refreshes.
     */
    public void setVisSel(boolean visible, boolean selected) {
        pauseUpdates();
        setVisible(visible);
        setSelected(selected);
        resumeUpdates();
    }

    private Image getBaseImg() {
        return (getImage() != null) ? getImage().getBaseImage() : null;
    }

    /**
     * The native image is rebuilt only when the source image differs from the base image already
     * shown, so repeated updates with the same picture reuse it. A null source clears the raster.
     */
    public void update() {
        pauseUpdates();
        if (d_bgImage.getImage() != null) {
            if (d_bgImage.getImage() != getBaseImg()) {
                setImage(NativeImageMgr.getImage(d_bgImage.getImage()));
            }
        } else {
            setImage(null);
        }
        // The -0.001 translation is multiplied on the left of the local-to-world transform. It is
        // therefore applied in world space and places the image slightly behind geometry at the
        // same depth.
        Matrix4d displayXform = Util.translateMat(0, 0, -0.001);
        displayXform.mul(d_bgImage.getLocalToWorldXform());
        setTransform(displayXform);
        setColor(new Color(1, 1, 1, d_bgImage.getOpacity()));
        resumeUpdates();
    }
}
