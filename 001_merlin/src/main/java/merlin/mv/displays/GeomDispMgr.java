/*
 * Creates the display for each geometry object and decides which scene it belongs in. BGImage
 * objects get a BGImgDisp in the background-image scene. Other geometry gets a GeomObjDisplay,
 * placed by a descendant-based finder over the hierarchy, the scene geometry, the floors, the
 * imported-geometry scene and the main scene. The base manager drives both through createDisplay
 * and the scene finder.
 */
package merlin.mv.displays;

import java.util.Collection;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.geom.IGeom;
import merlin.data.image.BGImage;
import merlin.mv.ModelScene;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DescendentSceneFinder;
import merlin.mv.displays.scenefinders.ISceneFinder;

/**
 * Handles creation of the geom object displays.
 *
 */
public class GeomDispMgr extends AMerlinDispMgr<IGeom, IMerlinDisplay> {

    public GeomDispMgr(MerlinData data, ModelView mv) {
        super(data, new GeomSceneFinder(data,mv));
    }

    protected Collection<? extends IGeom> getAllObjs(Composite folder) {
        return null;
    }

    @Override
    protected IMerlinDisplay createDisplay(IGeom obj) {
        if (obj instanceof BGImage) {
            return new BGImgDisp((BGImage) obj);
        } else {
            return new GeomObjDisplay(obj);
        }
    }

    @Override
    protected Class<IGeom> getType() {
        return IGeom.class;
    }

    /**
     * Splits scene lookup so background images never go through the hierarchy-based finder.
     */
    private static class GeomSceneFinder implements ISceneFinder<IGeom>{

        private final DescendentSceneFinder<IGeom> d_descSceneFinder;
        private final ModelView d_mv;

        public GeomSceneFinder(MerlinData data, ModelView mv) {
            super();
            d_mv = mv;
            d_descSceneFinder = new DescendentSceneFinder<IGeom>(
                    data.hierarchy, data.sceneGeom, mv.getImportedGeomScene(), data.floors, mv.getMainScene());
        }

        /**
         * Lists every scene getScene can return: main, imported geometry, and background image.
         */
        public ModelScene[] getPossibleScenes() {
            return new ModelScene[] {d_mv.getMainScene(), d_mv.getImportedGeomScene(), d_mv.getBGImageScene()};
        }
        
        public ModelScene getScene(IGeom item) {
            //if a bg image, then return directly
            if (item instanceof BGImage) {
                return d_mv.getBGImageScene();
            }
            return d_descSceneFinder.getScene(item);
        }
    }
}
