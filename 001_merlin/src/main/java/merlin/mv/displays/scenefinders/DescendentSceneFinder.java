/*
 * Chooses a model scene for a geometry source by hierarchy ancestry. The constructor pairs parent
 * objects with scenes. getScene returns the scene of the first listed parent the source descends
 * from, and falls back to the last pair's scene.
 */
package merlin.mv.displays.scenefinders;

import java.util.ArrayList;
import java.util.List;

import merlin.data.MerlinHierarchy;
import merlin.geom.IGeomSource;
import merlin.mv.ModelScene;

public class DescendentSceneFinder<MerlinT extends IGeomSource>
	implements ISceneFinder<MerlinT> 
{
	private final MerlinHierarchy d_hierarchy;
	private final List<ParentScene> d_parentScenes;

	// format is parent obj, modelscene, [parent obj, modelscene ...]. Last instance
	// is the default
	public DescendentSceneFinder(MerlinHierarchy hierarchy, Object... parentScenes)
	{
		d_hierarchy = hierarchy;

		assert (parentScenes.length % 2) == 0;

		d_parentScenes = new ArrayList<ParentScene>(parentScenes.length / 2);

		// Each odd-position argument must be a ModelScene, or this cast throws ClassCastException.
		for (int i = 0; i < parentScenes.length; i += 2)
			d_parentScenes.add(new ParentScene(parentScenes[i], (ModelScene)parentScenes[i + 1]));
	}

	public ModelScene[] getPossibleScenes()
	{
		ModelScene[] scenes = new ModelScene[d_parentScenes.size()];

		for (int i = 0;i < d_parentScenes.size(); i++)
			scenes[i] = d_parentScenes.get(i).scene;

		return scenes;
	}

	public ModelScene getScene(MerlinT src)
	{
		// The loop stops before the last pair, so that pair's parent is never tested. For example,
		// with (A, s1, B, s2, C, s3), a source under B but not A gets s2, and one under neither
		// gets s3 whether or not it is under C. At least one pair is required.
		for (int i = 0, lim = d_parentScenes.size() - 1;i < lim; i++)
		{
			ParentScene ps = d_parentScenes.get(i);

			if (d_hierarchy.isDescendent(ps.parent, src)) return ps.scene;
		}

		return d_parentScenes.get(d_parentScenes.size() - 1).scene;
	}

	private static class ParentScene
	{
		public final Object parent;
		public final ModelScene scene;

		public ParentScene(Object parent, ModelScene scene)
		{
			this.parent = parent;
			this.scene = scene;
		}
	}
}
