/*
 * Reads a Merlin model stream and upgrades old formats while reading. The constructor reads the
 * header first: a format version, then, for files at or above VER_0011, a TeciIO version and a
 * revision string. After the header it turns on object replacement. During deserialization,
 * resolveClass swaps old class names for legacy or relocated classes according to d_version, and
 * resolveObject turns the legacy instances it receives into current ones; both fall back to
 * TeciIO. readModel reads the single MerlinData object and then applies each version-specific
 * repair to it.
 */
package merlin.io;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.EgressAgent;
import merlin.data.EgressDoor;
import merlin.data.EgressStair;
import merlin.data.IEgressOccupiable;
import merlin.data.MerlinData;
import merlin.data.OccProfile;
import merlin.legacy.v11.melvotra.util.LinkedIdentityHashSet;
import merlin.legacy.v11.melvotra.util.theHashSet;
import merlin.legacy.v11.melvotra.util.theLinkedHashSet;

import melvotra.TeciIO;

public class MerlinOIS extends ObjectInputStream {
    
    /**
     * Format version from the header; every compatibility branch compares it with a MerlinIO.VER_*
     * constant.
     */
    private final int d_version;
    /**
     * Empty for files that store no revision, or when the revision object cannot be resolved.
     */
    private String d_revision;
    /**
     * Consulted last by resolveClass and resolveObject; files older than VER_0011 store no TeciIO
     * version, so version 1 is assumed for them.
     */
    private final TeciIO d_teciio;
    
    /**
     * Built on first use by getPre10ClassMap and reused afterwards.
     */
    private Map<String,Class> d_pre10ClassMap = null;
    
    /**
     * The header is read in the order MerlinOOS writes it: the stream header in super, the version
     * int, and then for newer files the TeciIO int and the revision object.
     */
    public MerlinOIS(final InputStream in) throws IOException {
        super(in);
        d_version = readInt();
        if (d_version < MerlinIO.VER_0011) {
            d_teciio = new TeciIO(1);
            d_revision = "";
        } else {
            // d_teciio must be set before the readObject below, because that call already goes
            // through resolveClass, which uses it.
            d_teciio = new TeciIO(readInt());
            try {
                d_revision = (String)readObject();
            } catch (ClassNotFoundException cex) {
                // A String should always resolve; with assertions on this fails, otherwise the
                // revision is left empty.
                assert false;
                d_revision = "";
            }
        }
        // Replacement is enabled only after the header, so the revision string is never passed to
        // resolveObject, while every object of the model is.
        enableResolveObject(true);
    }
    
    /**
     * Returns true for every version as written; readModel checks it before reading anything.
     */
    public boolean canOpenVersion() {
        return true;
    }
            
    /**
     * @return true if the currently open Merlin file was written with a
     * version newer than 12.
     */
    public boolean isNewer() {
        // 12 is the format version MerlinOOS writes.
        return d_version > 12;
    }
    
    public int getVersion() {
        return d_version;
    }
    
    public String getRevision() {
        return d_revision;
    }

    /**
     * Only reports that files older than VER_0009 need a topology reset; the reset itself is not
     * done here.
     */
    public boolean isTopologyResetNeeded() {
        return d_version < MerlinIO.VER_0009;
    }
    
    /**
     * Each repair is a separate test on d_version, so an old file can receive several of them in
     * this order. Legacy classes have already been replaced by resolveObject, so a legacy alpha
     * MerlinData arrives here already converted by fromLegacy.
     */
    public MerlinData readModel(final Component parent) 
    throws IOException, ClassNotFoundException {
        System.out.println("Loading model (v " + d_version + ")...");
        if (!canOpenVersion()){
            // Thrown before any object is read, using a localized message that carries this
            // class's name.
            throw new IOException(String.format(Intl.__("[%s] Unsupported model version."), getClass().getName()));
        }
        MerlinData data = (MerlinData)readObject();
        if(d_version < MerlinIO.VER_0003){
            data.simParams.useHPA = true;
        }

        if (d_version < MerlinIO.VER_0004) {
            correctPre0004Profiles(data);
        }
        
        if (d_version < MerlinIO.VER_0007) {
            checkPre7DoorsAndStairs(parent, data);
        }
        // Unless the "dev" system property is set to any value, visualization is turned off on
        // every load.
        if(System.getProperty("dev") == null){
            data.simParams.showVis = false;
        }

        return data;
    }

    /**
     * For each agent whose profile is not found in the profile tree, the agent is relinked to an
     * equal profile from the tree if one exists. Otherwise the agent's own profile is renamed to a
     * free name and added to the tree. Example: with "Office" and "Office1" taken, i=1 yields
     * "Office1" (taken), then i=2 yields "Office2", which is used.
     */
    private void correctPre0004Profiles(MerlinData data) {
        Map<String,OccProfile> profiles = mapProfileNames(data.profiles);
        for (EgressAgent agent : data.agents.getDeepMembers(EgressAgent.class)) {
            //correct profile
            OccProfile profile = (OccProfile)agent.getProperty(EgressAgent.PROFILE);
            if (!data.profiles.containsDeep(profile)) {
                OccProfile dataProfile = null;
                for (OccProfile p : data.profiles.getDeepMembers(OccProfile.class)) {
                    // The agent's profile must be non-null here, because equals is called on it.
                    if (profile.equals(p)) {
                        dataProfile = p;
                        break;
                    }
                }
                if (dataProfile != null) {
                    agent.setProperty(EgressAgent.PROFILE, dataProfile);
                } else {
                    String name = profile.getName();
                    int i = 1;
                    String newName = name;
                    while (profiles.containsKey(newName)) {
                        newName = name + i++;
                    }
                    // The agent keeps its reference to this same object, so renaming and adding it
                    // is enough to relink it.
                    profile.setName(newName);
                    data.profiles.add(profile);
                    profiles.put(newName,profile);
                }
            }
        }    
    }

    /**
     * Maps names over the whole tree; with duplicate names the profile visited last wins.
     */
    private Map<String,OccProfile> mapProfileNames(Composite<OccProfile> cp) {
        Map<String,OccProfile> m = new HashMap<>();
        for (OccProfile p : cp.getDeepMembers(OccProfile.class)) {
            m.put(p.getName(), p);
        }
        return m;
    }
    
    /**
     * Maps the old merlin.geom class names to their melvotra.geometry counterparts, for files
     * older than VER_0010. Nested classes use '$' keys because ObjectStreamClass reports binary
     * names.
     */
    private Map<String,Class> getPre10ClassMap() {
        if (d_pre10ClassMap == null) {
            d_pre10ClassMap = new HashMap<>();
            d_pre10ClassMap.put("merlin.geom.AParametric2D", melvotra.geometry.AParametric2D.class);
            d_pre10ClassMap.put("merlin.geom.IParametric2D", melvotra.geometry.IParametric2D.class);
            d_pre10ClassMap.put("merlin.geom.IParametric3D", melvotra.geometry.IParametric3D.class);
            d_pre10ClassMap.put("merlin.geom.LineSeg2D", melvotra.geometry.LineSeg2D.class);
            d_pre10ClassMap.put("merlin.geom.LineSeg3D", melvotra.geometry.LineSeg3D.class);
            d_pre10ClassMap.put("merlin.data.geom.SerPathIterator", melvotra.geometry.SerPathIterator.class);
            d_pre10ClassMap.put("merlin.data.geom.SerPathIterator$PathSegment", melvotra.geometry.SerPathIterator.PathSegment.class);
            d_pre10ClassMap.put("merlin.data.geom.SerShape", melvotra.geometry.SerShape.class);
            d_pre10ClassMap.put("merlin.geom.Spline2D", melvotra.geometry.Spline2D.class);
            d_pre10ClassMap.put("merlin.geom.Spline2D$Cubic", melvotra.geometry.Spline2D.Cubic.class);
            d_pre10ClassMap.put("merlin.geom.Spline2D$Quadratic", melvotra.geometry.Spline2D.Quadratic.class);
            d_pre10ClassMap.put("merlin.geom.Spline3D", melvotra.geometry.Spline3D.class);
            d_pre10ClassMap.put("merlin.geom.Spline3D$Cubic", melvotra.geometry.Spline3D.Cubic.class);
            d_pre10ClassMap.put("merlin.geom.Spline3D$Quadratic", melvotra.geometry.Spline3D.Quadratic.class);
            d_pre10ClassMap.put("merlin.geom.TrimmedCurve3D", melvotra.geometry.TrimmedCurve3D.class);
            d_pre10ClassMap.put("merlin.geom.nmt.AModelObj", melvotra.geometry.nmt.AModelObj.class);
            d_pre10ClassMap.put("merlin.geom.nmt.Edge", melvotra.geometry.nmt.Edge.class);
            d_pre10ClassMap.put("merlin.geom.nmt.EdgeUse", melvotra.geometry.nmt.EdgeUse.class);
            d_pre10ClassMap.put("merlin.geom.nmt.Face", melvotra.geometry.nmt.Face.class);
            d_pre10ClassMap.put("merlin.geom.nmt.FaceLoop", melvotra.geometry.nmt.FaceLoop.class);
            d_pre10ClassMap.put("merlin.geom.nmt.Model", melvotra.geometry.nmt.Model.class);
            d_pre10ClassMap.put("merlin.geom.nmt.Model$Group", melvotra.geometry.nmt.Model.Group.class);
            d_pre10ClassMap.put("merlin.geom.nmt.Vertex", melvotra.geometry.nmt.Vertex.class);
            
        }
        return d_pre10ClassMap;
    }

    /**
     * Doors without a boundary are unlinked from both of their rooms and rebuilt by makeGeomValid.
     * Stairs without stair points are unlinked and removed from their parent composite. The names
     * of all such objects appear in one warning dialog. getConnectedComps must return at least two
     * non-null rooms.
     */
    private void checkPre7DoorsAndStairs(Component parent,MerlinData data) {
        List<String> badDoors = new ArrayList<>();
        
        for (EgressDoor d : data.floors.getDeepMembers(EgressDoor.class)) {
            if (d.getBoundary() == null) {
                
                IEgressOccupiable[] rooms = d.getConnectedComps();
                // The link is cut from both sides: the rooms drop the door and the door drops the
                // rooms.
                rooms[0].disconnectFrom(d);
                rooms[1].disconnectFrom(d);
                d.disconnectFrom(rooms[0]);
                d.disconnectFrom(rooms[1]);
                d.makeGeomValid();
                badDoors.add(d.getName());
            }
        }
        
        //do stairs
        List<EgressStair> toRemove = new ArrayList<>();
        // Removal is put off to the second loop, so the tree is not changed during this traversal.
        for (EgressStair stair : data.floors.getDeepMembers(EgressStair.class)) {
            if (stair.getStairPoints() == null) {
                IEgressOccupiable room1 = stair.getRoom1();
                IEgressOccupiable room2 = stair.getRoom2();
                // Either room link of a stair can be null; only existing links are cut.
                if (room1 != null) {
                    room1.disconnectFrom(stair);
                }
                if (room2 != null) {
                    room2.disconnectFrom(stair);
                }
                toRemove.add(stair);
                badDoors.add(stair.getName());
            }
        }
        for (EgressStair stair : toRemove) {
            // A stair that findParent cannot locate (null) stays where it is.
            Composite stairParent = findParent(data.floors, stair);
            if (stairParent != null) {
                stairParent.remove(stair);
            }
        }
        
        // The guard also keeps size()-1 from being -1 below. Each name goes on its own indented
        // line, the last with no newline: ["D1","S2"] gives "...\n        D1\n        S2".
        if (!badDoors.isEmpty()) {
            //show a warning
            
            String msg = Intl.__("Due the manner in which doors and stairs are now generated, the\nfollowing objects in the current model may have been deleted or\nhave invalid geometry:\n");
            for (int i = 0; i < badDoors.size() - 1; i++) {
                msg = msg + "        " + badDoors.get(i) + "\n";
            }
            msg = msg + "        " + badDoors.get(badDoors.size() - 1);
            JOptionPane.showMessageDialog(parent, msg, Intl.__("Warning"), JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Depth-first search: returns searchTree if it directly holds the stair; otherwise tries each
     * Composite child in getMembers order and returns the first match, or null if there is none.
     */
    private Composite findParent(Composite searchTree, EgressStair stair) {
        if (searchTree.contains(stair)) {
            return searchTree;
        } else {
            for (Iterator it = searchTree.getMembers(Composite.class).iterator(); it.hasNext();) {
                Composite child = (Composite)it.next();
                Composite parent = findParent(child, stair);
                if (parent != null) {
                    return parent;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Checked in order, first match wins: version-specific legacy substitutes, the pre-10 geometry
     * map, the pre-11 set classes, TeciIO, then the default lookup. For example, a file older than
     * VER_0001 naming merlin.data.MerlinData loads the legacy alpha class, which resolveObject
     * later converts.
     */
    @Override
    protected Class resolveClass(ObjectStreamClass desc) 
    throws IOException, ClassNotFoundException {
        final String name = desc.getName();
        Class cls;

        // Because of the else-if, the v8 room and stair substitutes apply only when this first
        // test fails.
        if (d_version < MerlinIO.VER_0001) {
            if (name.equals("merlin.data.MerlinData")) {
                return merlin.legacy.valpha.MerlinData.class;
            }

        } else if (d_version < MerlinIO.VER_0009) {
            if (name.equals("merlin.data.EgressRoom")) {
                return merlin.legacy.v8.EgressRoom.class;
            }
            if (name.equals("merlin.data.EgressStair")) {
                return merlin.legacy.v8.EgressStair.class;
            }
        }
        
        // cls takes the map lookup; the map is consulted only for files older than VER_0010.
        if (d_version < MerlinIO.VER_0010 
                && (cls = getPre10ClassMap().get(name)) != null) {
            return cls;
        }
        
        // These names load the legacy v11 copies, whose readObject reads the old set layout;
        // resolveObject later replaces them through convert.
        if (d_version < MerlinIO.VER_0011) {
            if (name.equals("melvotra.util.theHashSet")) {
                return theHashSet.class;
            }
            if (name.equals("melvotra.util.theLinkedHashSet")) {
                return theLinkedHashSet.class;
            }
            if (name.equals("melvotra.util.LinkedIdentityHashSet")) {
                return LinkedIdentityHashSet.class;
            }
        }

        // A null from TeciIO means it has no mapping, so the default lookup decides.
        if ((cls = d_teciio.resolveClass(desc)) != null) {
            return cls;
        }

        return super.resolveClass(desc);
    }

    /**
     * Replaces each legacy instance produced by the substitutions in resolveClass with its current
     * form.
     */
    @Override
    protected Object resolveObject(final Object obj) throws IOException {
        if (obj instanceof merlin.legacy.valpha.MerlinData) {
            return ((merlin.legacy.valpha.MerlinData)obj).fromLegacy();
        }
        if (obj instanceof merlin.legacy.v8.EgressRoom) {
            return ((merlin.legacy.v8.EgressRoom)obj).fromLegacy();
        }
        if (obj instanceof merlin.legacy.v8.EgressStair) {
            return ((merlin.legacy.v8.EgressStair)obj).fromLegacy();
        }
        // convert is virtual, so a LinkedIdentityHashSet, a subclass, caught by this test still
        // uses its own override.
        if (obj instanceof theLinkedHashSet) {
            return ((theLinkedHashSet)obj).convert();
        }
        if (obj instanceof theHashSet) {
            return ((theHashSet)obj).convert();
        }
        if (obj instanceof LinkedIdentityHashSet) {
            return ((LinkedIdentityHashSet)obj).convert();
        }

        // Every other object is passed to TeciIO, and its result is returned.
        return d_teciio.resolveObject(obj);
    }
}
