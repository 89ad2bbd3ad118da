/*
 * Maps a geometry source to its model scene and lists every scene it can return.
 */
package merlin.mv.displays.scenefinders;

import merlin.geom.IGeomSource;
import merlin.mv.ModelScene;

public interface ISceneFinder<MerlinT extends IGeomSource>
{
	ModelScene[] getPossibleScenes();

	ModelScene getScene(MerlinT src);
}
