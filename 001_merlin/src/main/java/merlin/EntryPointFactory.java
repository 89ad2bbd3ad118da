/*
 * Maps each supported data-model class to one EntryPoint that tells the tree view and model view
 * how to name, show, validate, rename, delete and display objects of that class. The static block
 * registers one instance per class when the class loads. get then resolves an object or class to
 * its entry point, falling back to theUtil.findObjectForClass on a miss and storing the result
 * under the exact class asked for. Each EntryPoint pairs a class with a nested tree-view helper
 * (TVEP) and may build a model-view display manager on request. CompElementEP holds the behaviour
 * shared by composite elements: visibility kept as a property, deletion through the parent
 * Composite, and validity read from a property.
 */
package merlin;

import java.awt.Font;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import merlin.actions.RenameAction;
import merlin.data.Composite;
import merlin.data.EgressAgent;
import merlin.data.EgressAgentComp;
import merlin.data.Floor;
import merlin.data.ICompElement;
import merlin.data.IEgressComp;
import merlin.data.IEgressObj;
import merlin.data.IEgressOccupiable;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccProfile;
import merlin.data.geom.IGeom;
import merlin.data.image.RasterImage;
import merlin.gui.guiUtil;
import merlin.mv.MVEntryPoint;
import merlin.mv.ModelView;
import merlin.mv.displays.AgentDispMgr;
import merlin.mv.displays.FloorDispMgr;
import merlin.mv.displays.GeomDispMgr;
import merlin.mv.displays.NavMeshDispMgr;
import merlin.treeview.TVEntryPoint;

import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.theUtil;

/**
 * Provides access to {@link EntryPoint} for each supported object type.
 * 
 */
public class EntryPointFactory {

    /**
     * Keyed by Class objects. Holds both the registered entry points and the lookups cached by
     * get(Class), so one EntryPoint can end up stored under several keys.
     */
    private static Map<Class, EntryPoint> s_entryPoints = new LinkedIdentityHashMap();

    /**
     * Loaded once when the class loads and shared by every occupant and occupant-group node the
     * tree helpers below return icons for.
     */
    public static Icon occupantIcon = guiUtil.loadMerlinIcon("occupant16.png", 16); //$NON-NLS-1$
    public static Icon occupantGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16); //$NON-NLS-1$

    static {
        // Each entry point is keyed by its own clazz field. NavGeomEP and SceneGeomEP are keyed by
        // the interfaces IEgressComp and IGeom, so a concrete class can only reach them through
        // the fallback in get(Class), never through a direct map hit.
        registerEntryPoint(new MerlinDataEP());
        registerEntryPoint(new OccProfileEP());
        registerEntryPoint(new CompositeEP());
        registerEntryPoint(new AgentEP());
        registerEntryPoint(new NavGeomEP());
        registerEntryPoint(new SceneGeomEP());
        registerEntryPoint(new FloorEP());
        registerEntryPoint(new EgressAgentCompEP());
        registerEntryPoint(new RasterImageEP());
    }

    /**
     * A second registration with the same clazz replaces the first in the map.
     */
    private static void registerEntryPoint(EntryPoint<? extends IMerlinObj> ep) {
        s_entryPoints.put(ep.clazz, ep);
    }

    /**
     * Resolves by the runtime class of d, not the static type T, so a subclass instance gets the
     * entry point found for its own class. The unchecked cast relies on each key being paired with
     * an entry point for that class. A null d throws NullPointerException at getClass.
     */
    public static <T extends IMerlinObj> EntryPoint<T> get(T d) {
        return (EntryPoint<T>) get(d.getClass());
    }

    /**
     * On a miss, the fallback search result is stored under c, so a class that was found once is
     * answered by the direct map hit afterwards.
     */
    public static <T extends IMerlinObj> EntryPoint<T> get(Class<T> c) {
        EntryPoint<T> ep = s_entryPoints.get(c);
        if (ep == null) {
            ep = (EntryPoint<T>) theUtil.findObjectForClass(s_entryPoints, c);
            // register for resulting class:
            s_entryPoints.put(c, ep);
        }
        return ep;
    }

    /**
     * @return all registered {@link EntryPoint}s.
     */
    public static Collection<EntryPoint> getAll() {
        // Returns the map's values, so entries cached by get(Class) are included alongside the
        // registered ones.
        return s_entryPoints.values();
    }

    /**
     * Root node of the tree: a fixed translated label, never a leaf, with children taken from
     * MerlinData.getChildren.
     */
    private static class MerlinDataEP extends EntryPoint<MerlinData> {

        public MerlinDataEP() {
            super(MerlinData.class, new TVEP());
        }

        private static class TVEP extends TVEntryPoint<MerlinData> {
            @Override
            public String getName(MerlinData data, MerlinData m) {
                return Intl.__("Data Model");
            }

            @Override
            public boolean isLeaf(MerlinData data, MerlinData m) {
                return false;
            }

            @Override
            public Collection<?> getChildren(MerlinData data, MerlinData m) {
                return m.getChildren();
            }
        }

    }

    /**
     * Shared base for ICompElement types. Subclasses add display managers, delete extensions and
     * their own tree helpers.
     */
    private static class CompElementEP<T extends ICompElement> extends
            EntryPoint<T> {

        public CompElementEP(Class<T> c, TVEntryPoint<T> tvep) {
            super(c, tvep);
        }

        @Override
        public boolean delete(MerlinData data, T agent) {
            // The object is removed from its parent in data.hierarchy. A parent that is missing or
            // is not a Composite fails the instanceof test, so the method returns false and
            // nothing is removed. Otherwise the result is Composite.remove's.
            Object parent = data.hierarchy.getParent(agent);
            if (!(parent instanceof Composite)) {
                return false;
            }
            Composite p = (Composite) parent;
            return p.remove(agent);
        }

        @Override
        public boolean isVisible(MerlinData data, T obj) {
            // The VISIBILITY property overrides the inherited default only when it holds a
            // Boolean. Whatever that gives, the display filter can still hide the object: a filter
            // result of true makes it invisible.
            Object o = obj.getProperty(MerlinData.VISIBILITY);
            boolean visible = (o instanceof Boolean) ? ((Boolean) o)
                    .booleanValue() : super.isVisible(data, obj);
            return visible && !data.displayFilter.filter(obj);
        }

        @Override
        public void setVisible(MerlinData data, T obj, boolean visible) {
            // Stored as an autoboxed Boolean, which is exactly what the instanceof test in
            // isVisible looks for.
            obj.setProperty(MerlinData.VISIBILITY, visible);
        }

        /**
         * Generic tree helper, reused unchanged by Composite and subclassed by the Floor,
         * navigation, scene-geometry, agent-group and raster-image helpers.
         */
        private static class TVEP<T extends ICompElement> extends
                TVEntryPoint<T> {

            @Override
            public String getName(MerlinData data, T obj) {
                return obj.getName();
            }

            @Override
            public boolean isLeaf(MerlinData data, T obj) {
                // A Composite with no members shows as a leaf, and every non-Composite is a leaf.
                // This matches getChildren, which lists members only for a Composite.
                if (obj instanceof Composite) {
                    Composite p = (Composite) obj;
                    return p.getMembers().isEmpty();
                } else {
                    return true;
                }
            }

            @Override
            public boolean canRename(MerlinData data, T obj) {
                return true;
            }

            @Override
            public void setName(MerlinData data, T obj, String name) {
                // The cast to ICompElement makes Arrays.asList yield a List of ICompElement rather
                // than a List of T.
                RenameAction
                        .rename(data, Arrays.asList((ICompElement) obj), name);
            }

            @Override
            public Collection<?> getChildren(MerlinData data, T obj) {
                if (!(obj instanceof Composite)) {
                    return Collections.EMPTY_LIST;
                }
                return ((Composite) obj).getMembers();
            }

            @Override
            public boolean isVisible(MerlinData data, T d) {
                // A missing or non-Boolean property counts as visible. Unlike
                // CompElementEP.isVisible, this tree-side check ignores the display filter.
                Object o = d.getProperty(MerlinData.VISIBILITY);
                return (o instanceof Boolean) ? ((Boolean) o).booleanValue()
                        : true;
            }

            /**
             * Validity codes: NOT_SUPPORTED maps to VALID. NON_UNIFORM maps to INVALID. Any other
             * value must be a Boolean (true gives VALID, false gives INVALID), and a non-Boolean
             * value fails the cast.
             */
            @Override
            public int getValidity(MerlinData data, T obj) {
                Object value = obj.getProperty(MerlinData.VALID);
                // Identity comparison, so only the exact sentinel objects match, not equal copies.
                if (value == ICompElement.NOT_SUPPORTED) {
                    return TVEntryPoint.VALID;
                } else if (value == ICompElement.NON_UNIFORM) {
                    return TVEntryPoint.INVALID;
                }

                // With assertions disabled, a missing property reaches the unboxing below and
                // throws NullPointerException.
                assert (value != null);
                boolean valid = ((Boolean) value).booleanValue();
                return valid ? TVEntryPoint.VALID : TVEntryPoint.INVALID;
            }

            @Override
            public Font getBaseFont(MerlinData data, T obj) {
                // Italic marks the element that is the working geometry group of the active floor.
                // data.floors.getActive() must return a floor here.
                boolean active = (data.floors.getActive().getWorkingGeomGroup() == obj);
                if (active) {
                    return TVEntryPoint.s_italic;
                } else {
                    return super.getBaseFont(data, obj);
                }
            }

        }

    }

    /**
     * Base for Composite-based entry points: it widens the set of objects deleted together to
     * cover what each child's entry point adds.
     */
    private static abstract class ACompositeEP<T extends Composite> extends
            CompElementEP<T> {

        public ACompositeEP(Class<T> c, TVEntryPoint<T> tvep) {
            super(c, tvep);
        }

        @Override
        public void getOtherDeleteObjs(MerlinData data, Set<IMerlinObj> set,
                T point) {
            // The inherited collection runs first. Then each direct child's own entry point is
            // asked, so a child Composite repeats this step, reaching nested descendants
            // recursively. Children without an entry point are skipped, and every child must be an
            // IMerlinObj for the cast to succeed.
            super.getOtherDeleteObjs(data, set, point);

            for (Object o : point.getChildren()) {
                EntryPoint ep = EntryPointFactory.get((IMerlinObj) o);
                if (ep != null) {
                    ep.getOtherDeleteObjs(data, set, (IMerlinObj) o);
                }
            }
        }

    }

    private static class CompositeEP extends ACompositeEP<Composite> {

        public CompositeEP() {
            super(Composite.class, new CompElementEP.TVEP<Composite>());
        }

    }

    private static class FloorEP extends ACompositeEP<Floor> {

        public FloorEP() {
            super(Floor.class, new TVEP());
        }

        /**
         * A floor's display goes into the imported-geometry scene, whereas the navigation and
         * agent displays use the main scene. The entry point is stored through setMVEntryPoint
         * before being returned.
         */
        @Override
        public MVEntryPoint createModelViewEP(MerlinData data, ModelView view) {
            FloorDispMgr disp = new FloorDispMgr(data, view
                    .getImportedGeomScene());
            MVEntryPoint mvep = new MVEntryPoint(disp);
            setMVEntryPoint(mvep);
            return mvep;
        }

        private static class TVEP extends CompElementEP.TVEP<Floor> {

            @Override
            public Font getBaseFont(MerlinData data, Floor obj) {
                // Example: the active floor that is also the working group gets italic bold;
                // active only gets bold; working group only gets italic; otherwise the inherited
                // font.
                boolean active = (data.floors.getActive() == obj);
                boolean editing = (data.floors.getActive()
                        .getWorkingGeomGroup() == obj);

                if (active && editing) {
                    return TVEntryPoint.s_italicBold;
                } else if (active) {
                    return TVEntryPoint.s_bold;
                } else if (editing) {
                    return TVEntryPoint.s_italic;
                } else {
                    return super.getBaseFont(data, obj);
                }
            }
        }

    }

    private static class NavGeomEP extends CompElementEP<IEgressComp> {

        public NavGeomEP() {
            super(IEgressComp.class, new NavGeomEP.TVEP());
        }

        @Override
        public void getOtherDeleteObjs(MerlinData data, Set<IMerlinObj> set,
                IEgressComp egComp) {
            // requires occupant be deleted:
            if (egComp instanceof IEgressOccupiable) {
                // Does not call super. It adds only the occupants of an occupiable component, so
                // deleting that component also deletes everyone in it.
                IEgressOccupiable p = (IEgressOccupiable) egComp;
                set.addAll(p.getOccupants());
            }
        }

        @Override
        public MVEntryPoint createModelViewEP(MerlinData data, ModelView view) {
            NavMeshDispMgr disp = new NavMeshDispMgr(data, view.getMainScene());
            setMVEntryPoint(new MVEntryPoint(disp));
            // Returns the mvEntryPoint field that setMVEntryPoint has just filled.
            return mvEntryPoint;
        }

        private static class TVEP extends CompElementEP.TVEP<IEgressComp> {

            @Override
            public int getValidity(MerlinData data, IEgressComp obj) {
                // Objects that are also IEgressObj report validity themselves. Others fall back to
                // the VALID property rules of the base helper.
                if (obj instanceof IEgressObj) {
                    return ((IEgressObj) obj).isValid() ? TVEntryPoint.VALID : TVEntryPoint.INVALID;
                }

                return super.getValidity(data, obj);
            }

            @Override
            public boolean isLeaf(MerlinData data, IEgressComp obj) {
                // Always a leaf, even when the component would otherwise list members.
                return true;
            }

        }

    }

    private static class SceneGeomEP extends CompElementEP<IGeom> {

        public SceneGeomEP() {
            super(IGeom.class, new SceneGeomEP.TVEP());
        }

        @Override
        public MVEntryPoint createModelViewEP(MerlinData data, ModelView view) {
            // Unlike the other display managers, this one receives the whole view rather than a
            // single scene.
            GeomDispMgr m = new GeomDispMgr(data, view);
            setMVEntryPoint(new MVEntryPoint(m));
            return mvEntryPoint;
        }

        private static class TVEP extends CompElementEP.TVEP<IGeom> {

            @Override
            public boolean isLeaf(MerlinData data, IGeom obj) {
                return true;
            }
        }

    }

    private static class EgressAgentCompEP extends
            CompElementEP<EgressAgentComp> {

        public EgressAgentCompEP() {
            super(EgressAgentComp.class, new EgressAgentCompEP.TVEP());
        }

        private static class TVEP extends CompElementEP.TVEP<EgressAgentComp> {

            @Override
            public Icon getIcon(MerlinData data, EgressAgentComp obj) {
                // Only the icon differs from the generic composite helper, so agent groups are
                // told apart from plain composites.
                return occupantGroupIcon;
            }

        }

    }

    private static class AgentEP extends CompElementEP<EgressAgent> {

        public AgentEP() {
            super(EgressAgent.class, new AgentEP.TVEP());
        }

        @Override
        public MVEntryPoint createModelViewEP(MerlinData data, ModelView view) {
            AgentDispMgr disp = new AgentDispMgr(data, view.getMainScene(), view
                    .getAgentRenderer());
            MVEntryPoint mvep = new MVEntryPoint(disp);
            setMVEntryPoint(mvep);
            return mvep;
        }

        @Override
        public void getOtherDeleteObjs(MerlinData data, Set<IMerlinObj> set,
                EgressAgent agent) {
            // Collapses a full selection into its parent. If the parent is already in the set, or
            // any sibling is unselected, the set is left unchanged. Example: a parent holding
            // agents a and b, both selected, with the set {a, b}: both are removed and the parent
            // is added, giving {parent}. super is not called.
            Object parent = data.hierarchy.getParent(agent);
            if (set.contains(parent)) {
                return;
            }
            Set sib = data.hierarchy.getChildren(parent);
            for (Object obj : sib) {
                if (!data.selection.isSelected(obj)) {
                    return;
                }
            }
            for (Object obj : sib) {
                set.remove(obj);
            }
            set.add((IMerlinObj) parent);
        }

        @Override
        public boolean isVisible(MerlinData data, EgressAgent obj) {
            // Uses the agent's own visibility flag rather than the VISIBILITY property, combined
            // with the display filter. The tree-side isVisible below reads the flag alone.
            return obj.isVisible() && !data.displayFilter.filter(obj);
        }

        @Override
        public void setVisible(MerlinData data, EgressAgent obj, boolean visible) {
            obj.setVisible(visible);
        }

        /**
         * Extends TVEntryPoint directly, so leaf status and children come from the TVEntryPoint
         * defaults rather than the Composite rules of CompElementEP.TVEP.
         */
        private static class TVEP extends TVEntryPoint<EgressAgent> {

            @Override
            public String getName(MerlinData data, EgressAgent obj) {
                return obj.getName();
            }

            @Override
            public void setName(MerlinData data, EgressAgent obj, String name) {
                RenameAction.rename(data, Arrays.asList(obj), name);
            }

            @Override
            public boolean canRename(MerlinData data, EgressAgent obj) {
                return true;
            }

            @Override
            public boolean isVisible(MerlinData data, EgressAgent obj) {
                return obj.isVisible();
            }

            @Override
            public int getValidity(MerlinData data, EgressAgent obj) {
                return obj.isValid() ? TVEntryPoint.VALID : TVEntryPoint.INVALID;
            }

            @Override
            public Icon getIcon(MerlinData data, EgressAgent obj) {
                return occupantIcon;
            }

        }

    }

    /**
     * Occupant profiles are not composite elements: they are deleted from data.profiles and named
     * through a property.
     */
    private static class OccProfileEP extends EntryPoint<OccProfile> {

        public OccProfileEP() {
            super(OccProfile.class, new OccProfileEP.TVEP());
        }

        /**
         * Deletes the specified {@link OccProfile}. Assumes at least one
         * profile will remain.
         */
        @Override
        public boolean delete(MerlinData data, OccProfile profile) {
            assert (data.profiles.getMembers().size() > 1);
            // Returns whether data.profiles removed the profile.
            return data.profiles.remove(profile);
        }

        private static class TVEP extends TVEntryPoint<OccProfile> {

            @Override
            public String getName(MerlinData data, OccProfile obj) {
                // The name is read from the PROP_NAME property, and the cast requires that
                // property to hold a String.
                return (String) obj.getProperty(OccProfile.PROP_NAME);
            }

            @Override
            public void setName(MerlinData data, OccProfile obj, String name) {
                RenameAction.rename(data, Arrays.asList(obj), name);
            }

            @Override
            public boolean canRename(MerlinData data, OccProfile obj) {
                return true;
            }
        }

    }

    private static class RasterImageEP extends CompElementEP<RasterImage> {

        public RasterImageEP() {
            super(RasterImage.class, new RasterImageEP.TVEP());
        }

        private static class TVEP extends CompElementEP.TVEP<RasterImage> {

            @Override
            public boolean isEnabled(MerlinData data, RasterImage s) {
                // The enabled state comes from the image itself rather than from the inherited
                // TVEntryPoint behaviour.
                return s.isEnabled();
            }

        }

    }
}
