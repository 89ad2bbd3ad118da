package merlin.mv;

import java.util.Observable;
import java.util.Observer;

/**
 * This class creates a clone of an MVDrawProps object, and keeps in sync with the changes
 * made by the original.
 */

public class MVDrawPropsClone extends MVDrawProps implements Observer{

    private final MVDrawProps d_props;

    public MVDrawPropsClone(final MVDrawProps d_props_){
        super();
        d_props = d_props_;
        // From now on the copy is refreshed each time the source's forceUpdate runs.
        d_props.addObserver(this);
        copyProps();
    }

    public void update(Observable o, Object obj) {
        copyProps();
    }

    /**
     * Copies every draw flag from the source. A flag added to MVDrawProps must be copied here too,
     * or the copy will not follow it.
     */
    private void copyProps(){
        pauseUpdates();
        setDepthTestEnabled(d_props.isDepthTestEnabled());
        setDrawOutlines(d_props.drawOutlines());
        setDrawWireframe(d_props.drawWireframe());
        setLightingEnabled(d_props.isLightingEnabled());
        setShowTextures(d_props.showTextures());
        setSmoothLightingEnabled(d_props.useSmoothLighting());
        setDrawSelectedFaceOutlines(d_props.drawSelectedFaceOutlines());
        resumeUpdates();
    }

}
