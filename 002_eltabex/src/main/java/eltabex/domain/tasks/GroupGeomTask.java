/*
 * Merges several objects into one obstruction or hole whose geometry groups all of theirs. The
 * constructor queues every step right away through enqueueTasks, so the composite task later
 * replays a fixed list: one remove task per source object, then one add task into their common
 * parent. enqueueTasks builds per-primitive color and surface arrays across all sources, shrinks
 * them to one entry when uniform, and hands them to convertToObst or convertToHole. Those two
 * clone the first source of the target kind, or build a fresh object when there is none.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;

import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.util.CompositeTask;
import melvotra.util.FilteredCollection;

public class GroupGeomTask extends CompositeTask<PyroMod>
{
    public static enum ConvertType
    {
        HOLE, OBSTRUCTION;
    }

    public GroupGeomTask(PyroMod mediator, Collection<? extends FDSObject> objs, ConvertType convertType)
    {
        super(mediator);
        enqueueTasks(objs, convertType);
    }

    private PyroMod getDomain()
    {
        // Takes the first domain that the composite task holds, which is the mediator passed to
        // the constructor.
        return getDomains().iterator().next();
    }

    private void enqueueTasks(Collection<? extends FDSObject> objs, ConvertType convertType)
    {
        final Surface inert = getDomain().getSurfaceMgr().get((Object) "INERT");

        List<Surface> surfs = new ArrayList<Surface>(objs.size());
        List<Color> colors = new ArrayList<Color>(objs.size());
        List<IGeom> geoms = new ArrayList<IGeom>(objs.size());
        for (FDSObject obj : objs)
        {
            // Colors and surfaces are each stretched to the count that getNumPrims gives for their
            // own argument, so a single shared entry becomes one entry per primitive before the
            // arrays of all sources are joined.
            Color[] subColors = flatten(Color.class, obj.getColors(), obj.getGeom().getNumPrims(7));

            Surface[] subSurfs;
            // Objects that are not obstructions have no surfaces, so each of their primitives gets
            // the INERT surface. This keeps the joined surface list aligned with the primitives of
            // the grouped geometry.
            if (!(obj instanceof IObstruction))
            {
                subSurfs = new Surface[obj.getGeom().getNumPrims(1)];
                for (int i = 0; i < subSurfs.length; ++i)
                    subSurfs[i] = inert;
            }
            else
                subSurfs = flatten(Surface.class, ((IObstruction) obj).getSurfaces(), obj.getGeom().getNumPrims(1));

            surfs.addAll(Arrays.asList(subSurfs));
            colors.addAll(Arrays.asList(subColors));

            geoms.add(obj.getGeom());
        }

        Color[] colorsArr = colors.toArray(new Color[colors.size()]);
        Surface[] surfsArr = surfs.toArray(new Surface[surfs.size()]);
        // When GeomUtil.isUniform accepts an array, only its first entry is kept, so a merge of
        // objects that share one color stores one color rather than a copy per primitive.
        if (GeomUtil.isUniform(colorsArr))
            colorsArr = new Color[] { colorsArr[0] };
        if (GeomUtil.isUniform(surfsArr))
            surfsArr = new Surface[] { surfsArr[0] };

        IGeom newGeom = new GeomGroup(geoms);
        FDSObject newObj =
            convertType == ConvertType.OBSTRUCTION
                ? convertToObst(objs, newGeom, colorsArr, surfsArr)
                : convertToHole(objs, newGeom, colorsArr);
        // The parent is looked up from the obstruction root while every source is still in place,
        // because the removals only run later.
        FDSComposite parent = FDSComposite.getCommonParentFromRoot(objs, getDomain().getObstructions());
        assert parent != null;

        // Each getParent call runs now, at queue time, and removals are queued before the add, so
        // the merged object enters the tree only after its sources have left it.
        for (FDSObject obj : objs)
            addTask(obj.getParent().taskRemove(obj, null));

        addTask(parent.taskAdd(newObj));
    }

    private static IObstruction convertToObst(Collection<? extends FDSObject> objs, IGeom geom, Color[] colors, Surface[] surfs)
    {
        try
        {
            // Only sources that are obstructions count here. Cloning the first one keeps its other
            // settings, and only the geometry and surfaces are replaced.
            Collection<IObstruction> obsts = new FilteredCollection<IObstruction>(objs, IObstruction.class);
            IObstruction result;
            if (!obsts.isEmpty())
            {
                IObstruction baseObst = obsts.iterator().next();
                result = (IObstruction) baseObst.clone();
                result.setGeom(geom);
                result.setSurfaces(surfs);
            }
            else
                result = new Obstruction(Intl.__("Obstruction"), geom, surfs);

            result.setColors(colors);
            return result;
        }
        catch (Throwable t)
        {
            // Whatever the clone or the setters throw is passed on unchanged, without being
            // declared on this method.
            throw sneakyThrow(t);
        }
    }

    private static IHole convertToHole(Collection<? extends FDSObject> objs, IGeom geom, Color[] colors)
    {
        try
        {
            // Same scheme as convertToObst but for holes. Holes take no surfaces, so the surface
            // array built in enqueueTasks is not used here.
            Collection<IHole> holes = new FilteredCollection<IHole>(objs, IHole.class);
            IHole result;
            if (!holes.isEmpty())
            {
                IHole baseHole = holes.iterator().next();
                result = (IHole) baseHole.clone();
                result.setGeom(geom);
            }
            else
                result = new Hole(Intl.__("Hole"), geom);

            result.setColors(colors);
            return result;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Repeats a single entry to fill count slots. For example, [red] with count 3 gives [red, red,
     * red], and [red] with count 0 gives an empty array. Otherwise the input array itself is
     * returned, and the assertion expects its length to equal count.
     */
    private static <T> T[] flatten(Class<T> clazz, T[] baseArr, int count)
    {
        if ((baseArr.length == 1) && (count != 1))
        {
            @SuppressWarnings("unchecked")
            T[] newArr = (T[]) Array.newInstance(clazz, count);
            for (int i = 0; i < count; ++i)
                newArr[i] = baseArr[0];

            return newArr;
        }
        else
        {
            assert baseArr.length == count;
            return baseArr;
        }
    }

    // Rethrows the given throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
