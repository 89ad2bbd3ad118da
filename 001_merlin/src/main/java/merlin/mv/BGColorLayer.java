/*
 * Builds a scene whose only set-up is its background, either a given IBackground or a
 * ClearableBackground configured from the two flags; both constructors set the background before
 * nativeConstructed.
 */
package merlin.mv;

import java.awt.Color;

import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.IBackground;
import melvotra.scene3d.nativebuffered.Scene;

public class BGColorLayer extends Scene {
  //
  // CONSTRUCTION
  //

  public BGColorLayer (final IBackground d_bg_) {

    super();
    setBackground(d_bg_);
    nativeConstructed(BGColorLayer.class);

  }

  public BGColorLayer (boolean clearDepth_, boolean clearColor_) {

    super();
    final ClearableBackground d_bg_ = new ClearableBackground();
    d_bg_.setColorClearEnabled(clearColor_);
    // White and 1.0 are assigned whatever the two flags are, so enabling a clear later needs no
    // further set-up.
    d_bg_.setClearColor(Color.WHITE);
    d_bg_.setDepthClearEnabled(clearDepth_);
    d_bg_.setClearDepth(1.0);
    setBackground(d_bg_);
    nativeConstructed(BGColorLayer.class);

  }

  public void setColor (final Color d_bgColor_) {

    getBackground().setColor(d_bgColor_);

  }

}
