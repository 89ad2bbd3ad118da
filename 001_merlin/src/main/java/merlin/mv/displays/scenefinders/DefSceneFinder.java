/*
 * Scene finder that ignores the source: every source maps to the one scene given at construction,
 * which is also the only possible scene.
 */
package merlin.mv.displays.scenefinders;

import merlin.geom.IGeomSource;
import merlin.mv.ModelScene;

public class DefSceneFinder<MerlinT extends IGeomSource>
	implements ISceneFinder<MerlinT>
{
	private final ModelScene d_scene;

	public DefSceneFinder(ModelScene scene) { d_scene = scene; }

	public ModelScene[] getPossibleScenes() { return new ModelScene[]{d_scene}; }

	public ModelScene getScene(MerlinT src) { return d_scene; }
}
