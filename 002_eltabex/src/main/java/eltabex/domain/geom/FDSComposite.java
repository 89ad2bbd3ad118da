/*
 * Builds a tree of FDSObject members, where each member points back to the composite that holds it
 * through its parent link. The add and remove methods keep parent links, domain and change events
 * in step, and the task methods wrap them so that edits can be undone. Properties such as colors,
 * visibility, selection and evacuation are pushed down to every member, and read back as one
 * merged value, or as a sentinel when the values differ or no member supports them. Static helpers
 * walk the tree to build ancestor paths, find common ancestors and flatten nested groups. A
 * composite's geometry is a group of its members' geometries in member order.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Matrix4d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.domain.PyroCollection;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.managers.APyroManager;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.APyroManAddTask;
import eltabex.domain.tasks.APyroManReplaceTask;
import eltabex.domain.tasks.ASetNameTask;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.util.AUndoableTask;
import melvotra.util.FilteredCollection;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Defines a composite object which can contain other objects. This will
 * facilitate trees (or possible other forms of) composite objects.
 */
public class FDSComposite extends APyroManager<FDSObject>
    implements FDSObject, Cloneable
{
    /** Serial version UID. */
    static final long serialVersionUID = 1L;

    /** Indicates that a property of a group is non-uniform among its members. */
    public static final Object NON_UNIFORM = new Object();
    /**
     * Sentinel that getProperty returns when the collection is empty or no object in it supports
     * the property. Both sentinels are compared by identity.
     */
    public static final Object NOT_SUPPORTED = new Object();

    private String d_name;
    /**
     * Direct children only. Each member's parent link must point back to this composite, which
     * remove checks and readObject restores.
     */
    private Collection<FDSObject> d_members;

    /** True if this group is selected. */
    private transient boolean d_selected;
    /**
     * Transient, so readObject on the parent sets it again after deserialization. It stays null
     * for a root.
     */
    private transient FDSComposite d_parent = null;

    public FDSComposite()
    {
        this(Intl.__("Group"));
    }

    public FDSComposite(String name)
    {
        d_members = new LinkedIdentityHashSet();
        this.d_name = name;
    }



    /*************************
     * FDSObject Methods
     *************************/

    /** {@inheritDoc} */
    @Override
    public Class<FDSObject> getType() { return FDSObject.class; }

    /* getInputPin() is not supported for composites. */
    public IInPin getInputPin() { return null; }

    /** Returns a collection of OneLogicInPins for the given FDSObjects. */
    public static Collection<OneLogicInPin> getInputPins(Iterator<? extends FDSObject> deepObjs) {
        // A composite returns null from getInputPin, and the cast lets that null through
        // unchanged.
        Collection<OneLogicInPin> pins = new ArrayList<OneLogicInPin>();
        while (deepObjs.hasNext()) {
            pins.add((OneLogicInPin)deepObjs.next().getInputPin());
        }

        return pins;
    }


    /*************************
     * Accessor Methods
     *************************/

    public Collection<FDSObject> getMembers() { return d_members; }

    /**
     * Returns a collection view of this composite.
     */
    public Collection<? extends FDSObject> toCollection() { return new PyroCollection<FDSObject>(this); }

    /**
     * Returns a collection of this composite's members, filtered by type.
     * @param deep True to include the members of nested composites.
     */
    public <T extends FDSObject> Collection<T> toCollection(Class<T> type, boolean deep) {
        if (!deep) {
            // Returns the live member set itself rather than a view. Changes made through it skip
            // the parent, domain and event handling in add and remove.
            if (type.equals(FDSObject.class)) return (Collection<T>)d_members;
            return new FilteredCollection<T>(d_members, type);
        } else {
            // The deep collection's iterator walks nested groups and yields only non-composite
            // objects, so nested composites themselves are never returned.
            return new FDSObjectCollection<T>(d_members, deep, type);
        }
    }

    @Override
    public Object clone() {
        try {
        // Any failure, including CloneNotSupportedException, is rethrown unchecked through
        // sneakyThrow.
        FDSComposite theClone = (FDSComposite)super.clone();
        theClone.d_selected = false;
        // The clone gets its own member set of cloned members, each reparented to the clone, so
        // edits to the clone's tree never touch the original's members.
        theClone.d_members = new LinkedIdentityHashSet(d_members.size());
        for (FDSObject member : d_members) {
            FDSObject objClone = (FDSObject)member.clone();
            objClone.setParent(theClone);
            theClone.d_members.add(objClone);
        }
        return theClone;
        } catch (Throwable e) { throw sneakyThrow(e); }
    }

    public FDSComposite getParent() { return d_parent; }
    public void setParent(FDSComposite parent) { d_parent = parent; }

    /**
     * Find a FDSComposite object contained in this composite with the given name.
     *
     * @param name The name of the group to look for.
     * @return The matching group, or null if there is none.
     */
    public FDSComposite findComposite(String name)
    {
        // Searches only the direct child groups, not deeper levels, and returns the first match in
        // member order.
        Iterator iterator = getGroups().iterator();

        FDSComposite obj;
        while(iterator.hasNext())
        {
            obj = (FDSComposite)iterator.next();
            if (obj.getName().equals(name))
                return obj;
        }

        return null;
    }

    private Collection<FDSComposite> getGroups() {
        return new FilteredCollection<FDSComposite>(d_members, FDSComposite.class);
    }


    /*************************
     * Mutation Methods
     *************************/

    /** {@inheritDoc} */
    @Override
    protected boolean add(FDSObject member)
    {
        // Rejects cycles: a group cannot hold itself or any of its own ancestors.
        // isDecendent(this) on the member is true when the member appears in this composite's
        // ancestor chain.
        if (member instanceof FDSComposite && (member == this || ((FDSComposite)member).isDecendent(this)))
            return false;

        d_members.add(member);
        // The parent and domain are set before the events fire, so listeners see the member
        // already attached.
        member.setParent(this);
        member.setDomain(getDomain());
        addedEvt(member);
        changedEvt(PyroMod.EVT_CHILDREN_ADDED);
        // addedEvt covers only the member itself. The recursive call reports the members nested
        // inside an added group to the domain as well.
        if (member instanceof FDSComposite)
            ((FDSComposite)member).propagateAddition(getDomain());

        return true;
    }

    public boolean remove(FDSObject member)
    {
        // Only a direct child can be removed, which keeps parent links consistent.
        if (member.getParent() != this) {
            System.err.println("Can't remove parent because parent was different "+this+" "+member.getParent());
            return false;
        }
        if (!d_members.remove(member)) return false;
        member.setParent(null);
        // The member's domain is cleared here, so propagateRemoval is given this composite's
        // domain instead.
        member.setDomain(null);
        removedEvt(member);
        changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
        if (member instanceof FDSComposite)
            ((FDSComposite)member).propagateRemoval(getDomain());

        return true;
    }

    /**
     * Helper method to recurse through the domain and perform the added events
     */
    private void propagateAddition(PyroMod domain) {
        if (domain != null) {
            // Sends one added event for this level's members, then recurses into each child group.
            // Nothing is reported when there is no domain.
            domain.getEvents().added(d_members);
            Iterator iter = getGroups().iterator();
            while(iter.hasNext()) {
                FDSComposite compObj = (FDSComposite)iter.next();
                compObj.propagateAddition(domain);
            }
        }
    }

    /**
     * Helper method to recurse through the domain and perform the removed events, recursively.
     */
    private void propagateRemoval(PyroMod domain) {
        if (domain != null) {
            // Mirrors propagateAddition: one removed event per level, depth first through the
            // child groups.
            domain.getEvents().removed(d_members);
            Iterator iter = getGroups().iterator();
            while(iter.hasNext()) {
                FDSComposite compObj = (FDSComposite)iter.next();
                compObj.propagateRemoval(domain);
            }
        }
    }

    /** Removes each of the given objects; returns true only if all of them were removed. */
    @Override
    protected boolean removeAll(Collection<? extends FDSObject> objs) {
        boolean result = true;
        for (FDSObject obj : objs) {
            // The non-short-circuit &= ensures every object is attempted even after one fails.
            result &= remove(obj);
        }
        return result;
    }

    public boolean contains(FDSObject obj) {
        return d_members.contains(obj);
    }


    /**
     * Returns an iterator over this group's children.
     */
    public Iterator<FDSObject> iterator() { return d_members.iterator(); }

    /**
     * Returns the number of children this group has.
     */
    public int size() { return d_members.size(); }

    /**
     * Identifies if this object contains the given object as a descendent.
     */
    public boolean isDecendent(FDSObject obj) {
        // Walks up obj's parent chain recursively. For example, with this composite holding A and
        // A holding x, x's parent A is checked first, then A's parent, which is this, so the
        // result is true. A chain that reaches null gives false.
        FDSComposite parent = obj.getParent();
        if (parent == this) return true;
        return (parent == null) ? false : isDecendent(parent);
    }

    public String getName() { return d_name; }
    private void setName(String desc) {
        d_name = desc;
        // The name is changed only through taskSetName, so the change can be undone.
        changedEvt();
    }
    public Task taskSetName(final String name) {
        return new ASetNameTask(name) {
            @Override
            protected void setName(String name) { FDSComposite.this.setName(name); }
            @Override
            protected String getName() { return FDSComposite.this.getName(); }
        };
    }

    public boolean isSelected() { return d_selected; }
    public void setSelected(boolean selected) {
        // Updates are paused so the selection push to every member reaches listeners as one batch.
        pauseUpdates();

        this.d_selected = selected;
        // Selection is stored on the composite and also pushed down to every member. Nested groups
        // receive it through their own setSelected, via selProp.
        setProperty(selProp, selected);
        changedEvt(PyroMod.EVT_SEL);
        resumeUpdates();
    }

    public void setEnabled(boolean enabled) {
        pauseUpdates();

        super.setEnabled(enabled);
        // Each member is enabled or disabled along with the group, and nested groups repeat this
        // recursively.
        for (FDSObject member : d_members) {
            member.setEnabled(enabled);
        }

        resumeUpdates();
    }

    public void setEvac(EvacProps evac) {
        setProperty(evacProp, evac);
    }
    public EvacProps getEvac() {
        Object evac = getProperty(evacProp);
        // Returns null both when members differ and when none support the property, so callers
        // cannot tell those two cases apart.
        return ((evac != NOT_SUPPORTED) && (evac != NON_UNIFORM)) ? (EvacProps)evac : null;
    }

    public void setVisible(boolean visible) {
        // Visibility is not stored on the composite; it is written to every member and read back
        // from them.
        setProperty(visProp, visible);
    }
    public boolean isVisible() {
        // A composite is visible if it is empty or any of its members are visible.
        if (size() < 1) return true;

        // Returns true as soon as any member is visible. Nested groups answer through this same
        // rule.
        for (FDSObject member : d_members) {
            if (member.isVisible()) return true;
        }
        return false;
    }

    private static void pauseUpdates(PyroMod domain) {
        if (domain != null) domain.pauseUpdates();
    }
    private static void resumeUpdates(PyroMod domain) {
        if (domain != null) domain.resumeUpdates();
    }

    public void setColors(Color ... colors) {
        setProperty(colorProp, colors);
    }
    public Color[] getColors() {
        Object colors = getProperty(colorProp);
        // As with getEvac, mixed or unsupported colors both come back as null.
        return ((colors != NOT_SUPPORTED) && (colors != NON_UNIFORM)) ? (Color[])colors : null;
    }

    public static FDSComposite getCommonParentFromRoot(FDSObject[] nodes, FDSComposite root) {
        return getCommonParentFromRoot(Arrays.asList(nodes), root);
    }

    /**
     * Returns the parent of the lowest level in a tree that contains all the given
     * nodes.
     *
     * @param root The root start search; will not search above this level.
     * @param nodes The set of FDSObjects that we want to contain
     * as members or sub-members of the returned FDSComposite.
     */
    public static FDSComposite getCommonParentFromRoot(Collection<? extends FDSObject> nodes, FDSComposite root) {
        // Falls back to root when there are no nodes, when the first node is not under root, or
        // when no ancestor on its path holds them all.
        if (nodes.isEmpty()) return root;

        Iterator<? extends FDSObject> it = nodes.iterator();
        // The path runs from root down to the first node's parent. The search starts at that
        // parent and moves toward root.
        FDSComposite[] path = getPath(it.next(), root);
        if (path == null) return root;

        int best = path.length - 1; // Current best common ancestor.
        while (it.hasNext()) {
            FDSObject node = it.next();
            if (node == root) return root;
            while (best >= 0 && !path[best].isDecendent(node)) best--;
            if (best < 0) return root;
        }

        return path[best];
    }

    public static FDSComposite[] getPath(FDSObject child, FDSComposite root) {
        LinkedList<FDSComposite> pathList = new LinkedList<FDSComposite>();
        getPath(child, root, pathList);
        // The path is kept only when the walk up ended at root. A child outside root's tree, or
        // root itself, gives null.
        return (!pathList.isEmpty() && (pathList.getFirst() == root)) ? pathList.<FDSComposite>toArray(new FDSComposite[pathList.size()]) : null;
    }
    private static void getPath(FDSObject child, FDSComposite root, LinkedList<FDSComposite> path) {
        // Check parent, stop and return if null.
        FDSComposite parent = child.getParent();
        if (parent == null) return;
        // Parents are prepended as the walk goes up, so the finished list is ordered from the top
        // down.
        path.addFirst(parent);
        if (parent == root) return;

        getPath(parent, root, path);
    }




    /***********************
    * Persistence
    ***********************/
    /**
    * Restore the object.
    */
    private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException
    {
        // d_selected is transient too, so a restored group starts unselected.
        stream.defaultReadObject();
        // Parent links are transient, so restore them on the members
        for (FDSObject member : d_members) member.setParent(this);
    }



    /*************************
     * Util methods
     *************************/

    /**
    Sort the members by name, ignoring case, but put groups before other objects.
    */
    public void sortMembers()
    {
        FDSObject[] objArr = new FDSObject[d_members.size()];
        d_members.toArray(objArr);

        // Example: members "b", group "Z" and "A" sort to Z, A, b, because groups go first and
        // names are compared ignoring case.
        Arrays.sort(objArr, new FDSObjectComparator());
        // The set is cleared and refilled in sorted order. Members are not removed and added
        // through add and remove, so only the order-changed event fires.
        d_members.clear();
        d_members.addAll(Arrays.asList(objArr));

        changedEvt(PyroMod.EVT_ORDER_CHANGED);
    }

    // Need to sort groups and objs with groups first.
    private class FDSObjectComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            assert obj1 instanceof FDSObject;
            assert obj2 instanceof FDSObject;

            // Groups rank ahead of non-groups. Two objects of the same kind are ordered by name.
            if ((obj1 instanceof FDSComposite) && !(obj2 instanceof FDSComposite)) {
                return -1;
            }
            else if (!(obj1 instanceof FDSComposite) && (obj2 instanceof FDSComposite)) {
                return 1;
            }

            return ((FDSObject)obj1).getName().compareToIgnoreCase(((FDSObject)obj2).getName());
        }
    }

    /*
     * Returns the name of the given object.
     */
    @Override
    public String describeObject(FDSObject pyroObject) {
        return pyroObject.getName();
    }

    /*
     * FDSComposites are never locking, so this just returns the existing object or null.
     */
    @Override
    public FDSObject getExisting(FDSObject pyroObject) {
        // Since there is no locking, the result depends only on whether the object is a direct
        // member.
        return (d_members.contains(pyroObject))? pyroObject : null;
    }

    /**
     * Composites are never locking.
     */
    @Override
    public boolean canMakeUnique(FDSObject pyroObject) { return false; }

    /**
     * Composites are never locking.
     */
    @Override
    public Task taskMakeUnique(FDSObject pyroObject) { return null; }

    /**
     * Inserts all objects from objs into this composite at the given index. Unlike taskAddAll,
     * which just appends the objects, this method inserts them at the specific index.
     */
    public Task taskInsert(final int index, final Collection<? extends FDSObject> objs) {
        return new AUndoableTask() {
            private Collection<FDSObject> d_oldSet;

            @Override
            public void run() {
                // A snapshot of the old member order is kept so undo can restore it exactly.
                d_oldSet = new ArrayList<FDSObject>(d_members);

                ArrayList<FDSObject> newObjs = new ArrayList<FDSObject>(size() + objs.size());

                int ix = 0;
                Iterator<FDSObject> objit = d_members.iterator();
                // Copies up to index existing members, then the new objects, then the rest. For
                // example, members [a, b, c] with index 1 and objects [x] give [a, x, b, c]. An
                // index past the end appends the objects.
                while ((ix < index) && objit.hasNext()) {
                    newObjs.add(objit.next());
                    ix++;
                }
                newObjs.addAll(objs);
                while (objit.hasNext()) {
                    newObjs.add(objit.next());
                }

                pauseUpdates();
                // The whole membership is rebuilt by clearing and adding everything again, inside
                // one paused update.
                taskClear().run();
                taskAddAll(newObjs).run();
                resumeUpdates();
            }

            @Override
            public void undo() {
                pauseUpdates();
                taskClear().run();
                // The snapshot is re-added in its original order, then released.
                taskAddAll(d_oldSet).run();
                d_oldSet = null;
                resumeUpdates();
            }
        };
    }

    public Task taskAdd(FDSObject pyroObject) {
        // A single object is wrapped in a one-element list and goes through the same task as a
        // batch add.
        return taskAddAll(Arrays.asList(new FDSObject[]{pyroObject}));
    }
    public Task taskAddAll(Collection<? extends FDSObject> pyroObjects) {
        return new APyroManAddTask<FDSObject>(this, pyroObjects) {
            @Override
            public boolean add(FDSObject obj) { return FDSComposite.this.add(obj); }
            @Override
            public boolean remove(FDSObject obj) { return FDSComposite.this.remove(obj); }
        };
    }

    public Task taskRemove(FDSObject pyroObject, FDSObject replacement) {
        // A null replacement becomes a null list rather than a list holding null.
        return taskRemoveAll(Arrays.asList(new FDSObject[]{pyroObject}), (replacement != null) ? Arrays.asList(new FDSObject[]{replacement}) : null);
    }
    public Task taskRemoveAll(List<? extends FDSObject> pyroObjects, List<? extends FDSObject> replacements) {
        return new APyroManReplaceTask<FDSObject>(this, pyroObjects, replacements) {
            @Override
            public boolean add(FDSObject obj) { return FDSComposite.this.add(obj); }
            @Override
            public boolean remove(FDSObject obj) { return FDSComposite.this.remove(obj); }
        };
    }

    public static Collection<FDSObject> collectAllObjects(Collection<? extends FDSObject> objs) {
        // An identity set is used, so an object reachable more than once is collected only once.
        Collection<FDSObject> allObjs = new IdentityHashSet(objs.size());
        collectAllObjects(objs, allObjs);
        return allObjs;
    }
    public static void collectAllObjects(Collection<? extends FDSObject> objs, Collection<FDSObject> allObjs) {
        for (FDSObject obj : objs) {
            // Composites are collected along with their contents, so the result holds every node,
            // not only the leaves.
            allObjs.add(obj);
            if (obj instanceof FDSComposite) {
                collectAllObjects(((FDSComposite)obj).toCollection(), allObjs);
            }
        }
    }

    public IFDSObjProps getFragGenerator() { return null; }
    public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps) {
        // The group adds no primitive properties of its own; only its members' geometry is used.
        return new IGeomSrc.DisplayGeom(getGeom(), new PrimProps[0]);
    }
    public IGeom getGeom() {
        // Child geometries follow member iteration order, which setGeom depends on to match
        // children to members.
        List<IGeom> geoms = new ArrayList(d_members.size());
        for (FDSObject obj : d_members) {
            geoms.add(obj.getGeom());
        }
        return new GeomGroup(geoms);
    }
    public void setGeom(IGeom geom) {
        Matrix4d xform = null;
        if (geom instanceof TransformedGeom) {
            TransformedGeom tg = (TransformedGeom)geom;
            // An outer transform is collapsed into one matrix, which is then applied to each child
            // before it is handed to its member.
            tg = TransformedGeom.collapse(tg);
            xform = tg.xform;
            geom = tg.geom;
        }
        // The call is silently ignored unless the geometry is a group with exactly one child per
        // member, since children are matched to members by position.
        if (!(geom instanceof GeomGroup) || (((GeomGroup)geom).children.size() != d_members.size())) return;

        pauseUpdates();
        GeomGroup group = (GeomGroup)geom;
        Iterator<FDSObject> it = d_members.iterator();
        for (IGeom child : group.children) {
            if (xform != null) child = child.transform(xform);
            it.next().setGeom(child);
        }
        resumeUpdates();
    }
    public boolean takeDepSnapshot(DepSnapshot deps) {
        boolean result = false;
        for (FDSObject obj : d_members) {
            // The non-short-circuit |= makes every member take a snapshot. The result is true if
            // any of them did.
            result |= obj.takeDepSnapshot(deps);
        }
        return result;
    }

    public <ObjT, PropT> Object getProperty(IObjectProp<ObjT, PropT> prop) {
        return getProperty(prop, d_members);
    }
    public static <ObjT, PropT> Object getProperty(IObjectProp<ObjT, PropT> prop, Collection<? extends FDSObject> objs) {
        // An empty collection supports nothing.
        if (objs.isEmpty()) return NOT_SUPPORTED;

        Object val = NOT_SUPPORTED;
        for (FDSObject obj : objs) {
            Object val2 = null;
            // The built-in properties target FDSObject, so composites match this branch too.
            // prop.get then calls the composite's own getter, which recurses through its members.
            if (prop.getType().isInstance(obj)) {
                ObjT sobj = (ObjT)obj;
                val2 = prop.get(sobj);
            } else if (obj instanceof FDSComposite) {
                val2 = ((FDSComposite)obj).getProperty(prop);
            } else {
                continue;
            }

            // Example: members with red and red give red, but red and blue give NON_UNIFORM. A
            // nested empty group returns NOT_SUPPORTED and is skipped.
            if (val2 == NON_UNIFORM) return NON_UNIFORM;
            if (val2 == NOT_SUPPORTED) {}
            else if (val == NOT_SUPPORTED) val = val2;
            else if (!prop.equal((PropT)val, (PropT)val2)) return NON_UNIFORM;
        }

        return val;
    }

    public <ObjT, PropT> void setProperty(IObjectProp<ObjT, PropT> prop, PropT value) {
        pauseUpdates();
        // Updates are paused so the change to every member reaches listeners as one batch.
        setProperty(prop, value, d_members);
        resumeUpdates();
    }
    public static <ObjT, PropT> void setProperty(IObjectProp<ObjT, PropT> prop, PropT value, Collection<? extends FDSObject> objs) {
        for (FDSObject member : objs) {
            if (prop.getType().isInstance(member)) {
                // A composite that matches the property's type is set through its own setter,
                // which pushes the value further down.
                prop.set((ObjT)member, value);
            } else if (member instanceof FDSComposite) {
                ((FDSComposite)member).setProperty(prop, value);
            }
        }
    }

    /** Rethrows the given throwable without requiring it to be declared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so this cast has no effect and the original throwable is thrown.
        // The RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T)thrown;
    }



    /********************
    * Property Interface
    ********************/
    public static interface IObjectProp<ObjT, PropT> {
        public Class<ObjT> getType();
        public void set(ObjT obj, PropT value);
        /**
         * Returns Object so that a composite's getter can pass the NON_UNIFORM and NOT_SUPPORTED
         * sentinels through.
         */
        public Object get(ObjT obj);
        public boolean equal(PropT obj1, PropT obj2);
    }
    public static abstract class AObjectProp<ObjT, PropT> implements IObjectProp<ObjT, PropT> {
        private final Class<ObjT> d_type;
        public AObjectProp(Class<ObjT> type) { d_type = type; }
        public Class<ObjT> getType() { return d_type; }
        /**
         * getProperty uses this to decide whether two members agree. The default delegates to
         * theUtil.equal.
         */
        public boolean equal(PropT obj1, PropT obj2) { return theUtil.equal(obj1, obj2); }
    }

    /**
     * Colors are arrays, so equality is overridden to compare them element by element.
     */
    public static final IObjectProp colorProp = new AObjectProp<FDSObject, Color[]>(FDSObject.class) {
        @Override
        public void set(FDSObject obj, Color[] prop) { obj.setColors(prop); }

        @Override
        public Object get(FDSObject obj) { return obj.getColors(); }

        @Override
        public boolean equal(Color[] obj1, Color[] obj2) { return java.util.Arrays.equals(obj1, obj2); }
    };

    public static final IObjectProp visProp = new AObjectProp<FDSObject, Boolean>(FDSObject.class) {
        @Override
        public void set(FDSObject obj, Boolean prop) { obj.setVisible(prop); }
        @Override
        public Object get(FDSObject obj) { return obj.isVisible(); }
    };

    public static final IObjectProp selProp = new AObjectProp<FDSObject, Boolean>(FDSObject.class) {
        @Override
        public void set(FDSObject obj, Boolean prop) { obj.setSelected(prop); }
        @Override
        public Object get(FDSObject obj) { return obj.isSelected(); }
    };

    public static final IObjectProp evacProp = new AObjectProp<FDSObject, EvacProps>(FDSObject.class) {
        @Override
        public void set(FDSObject obj, EvacProps prop) { obj.setEvac(prop); }
        @Override
        public Object get(FDSObject obj) { return obj.getEvac(); }
    };
}
