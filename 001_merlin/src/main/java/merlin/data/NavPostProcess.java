/*
 * Builds an identity map from each occupiable region found deep inside the given composite, and
 * from each door or stair connector collected from every floor, to itself; insertion order is kept
 * and the map is returned.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;

public class NavPostProcess {

  public static Map<IEgressComp, IEgressComp> removeOverlappingRegions(MerlinData mdata, Composite comp) {
    
    Map<IEgressComp, IEgressComp> m_comp = new LinkedIdentityHashMap<IEgressComp, IEgressComp>();
    List<IEgressOccupiable> occs = new ArrayList<IEgressOccupiable>(comp.getDeepMembers(IEgressOccupiable.class));
    
    // compile occupyable regions
    for (int i = 0; i < occs.size(); ++i) {
      IEgressOccupiable occ = occs.get(i);
      m_comp.put(occ, occ);
    }
    
    // insert connectors (doors and stairs)
    Set<IEgressConnector> connectors = new LinkedIdentityHashSet<IEgressConnector>();
    // Connectors come from all floors in the model, not only from comp, and the identity set adds
    // each connector once.
    for (IEgressComp floor : mdata.floors.getDeepMembers(IEgressComp.class)) {
      floor.getConnectors(connectors);
    }
    
    for (IEgressConnector connector : connectors) {
      m_comp.put(connector, connector);
    }
    
    return m_comp;
  }

}
