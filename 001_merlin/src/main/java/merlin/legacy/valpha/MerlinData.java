/*
 * Carries the fields of an older data model and converts them into the current
 * merlin.data.MerlinData through fromLegacy. The IMerlinObj and domain methods are empty stubs, so
 * the object only holds its fields. fromLegacy rebuilds the scene geometry as GeomComposite trees
 * and hands the selection, simulation parameters, agents and some name generators to the new model
 * by reference. It then puts each room, door and stair of the nav mesh onto a Floor, and getFloor
 * creates floors as they are needed.
 */
package merlin.legacy.valpha;

import java.io.Serializable;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.EgressAgentComp;
import merlin.data.EgressDoor;
import merlin.data.EgressRoom;
import merlin.data.EgressStair;
import merlin.data.Floor;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IEgressComp;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.IOccNameGen;
import merlin.data.MerlinSelectionModel;
import merlin.data.SimParams;
import merlin.data.geom.IGeom;
import merlin.geom.Geometry;

import melvotra.geometry.nmt.Face;
import melvotra.gui.Mediator;
import melvotra.units.UnitDouble;

@SuppressWarnings("deprecation")
public class MerlinData extends Mediator implements Serializable, IMerlinObj {
	
	/**
	 * Fixed at 1, because Java serialization rejects stored instances whose serialVersionUID
	 * differs from the class's.
	 */
	public static final long serialVersionUID = 1;
	
	//TODO: nav mesh stuff, named objs, etc.
	public Composite<IGeom> sceneGeom;
	public Composite<IEgressComp> navMesh;
	public EgressAgentComp agents;
	public INameGenerator roomNameGen, doorNameGen;
	public IOccNameGen occNameGen;
	public MerlinSelectionModel selection;
	public SimParams simParams;
	
	/**
	 * The IMerlinObj and domain methods do nothing and return false or null.
	 */
	public boolean changedEvt(Object... args) {
		return false;
	}

	public Collection<? extends IMerlinObj> getChildren() {
		return null;
	}

	public void setDomain(merlin.data.MerlinData dom, IMerlinObj parent) {}
	
	public merlin.data.MerlinData getDomain() { return null; }
	public void setDomain(merlin.data.MerlinData dom) {}
	
	//this is a hack!
	private Floor getFloor(merlin.data.MerlinData domain, double height) {
		// Wraps a raw coordinate in Geometry.LENGTH_UNIT so that it can be looked up among the
		// floor heights.
		return getFloor(domain, new UnitDouble(height, Geometry.LENGTH_UNIT));
	}
	/**
	 * Returns the domain's floor for this height, or creates and registers a new one. Later
	 * elements at the same height then land on the same Floor.
	 */
	private Floor getFloor(merlin.data.MerlinData domain, UnitDouble floorHeight) {
		Floor f = domain.floors.getFloor(floorHeight);
		if(f == null) {
			f = new Floor(floorHeight);
			domain.floors.add(f);
		}
		return f;
	}
	
	/**
	 * Copies the composite tree depth first into GeomComposite nodes with the same names. Nested
	 * composites are converted recursively, and leaf members are added as they are.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private GeomComposite convertToGeomComp(Composite<? extends ICompElement> c) {
		GeomComposite gc = new GeomComposite<>(c.getName());
		for(ICompElement t : c.getMembers()) {
			if(t instanceof Composite<?>) {
				Composite<? extends ICompElement> csub = (Composite<? extends ICompElement>)t;
				gc.add(convertToGeomComp(csub));
			} else gc.add(t);
		}
		return gc;
	}
	
	public merlin.data.MerlinData fromLegacy() {
		merlin.data.MerlinData md = new merlin.data.MerlinData();
		
		md.sceneGeom = convertToGeomComp(sceneGeom);
		md.selection = selection;
		md.simParams = simParams;
		md.occNameGen = occNameGen;
		md.roomNameGen = roomNameGen; //hack
		md.agents = agents;
		
		// Members that are not rooms, doors or stairs are not placed on any floor.
		for(IEgressComp e : navMesh.getDeepMembers(IEgressComp.class)) {
			if(e instanceof EgressRoom) {
				// A room goes on the floor given by the smallest -w over its face planes. For
				// example, faces with w of -3 and 0 give 3 and 0, so the room goes on the floor at
				// 0.
				double minZ = Double.MAX_VALUE;
				for(Face f : ((EgressRoom)e).getFaces()) {
					double z = -f.plane.w;
					if(z < minZ) minZ = z;
				}
				getFloor(md, minZ).add(e);
			} else if(e instanceof EgressDoor) {
				getFloor(md, ((EgressDoor)e).getFloorLoc()).add(e);
			} else if(e instanceof EgressStair) {
				// A stair is filed by the z of the first point of its bottom edge.
				getFloor(md, ((EgressStair)e).getBottomEdge().p1.z).add(e);
			}
		}
		
		return md;
	}

}
