/*
 * Groups the entities of a DXF entity set by layer name. The TreeMap keeps the names sorted, and
 * each layer's list keeps its entities in the order they occur in the set.
 */
package eltabex.dxf;

import de.caff.dxf.file.DxfEntity;
import de.caff.dxf.file.DxfEntitySet;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class Layers {
    private final TreeMap<String,List<DxfEntity>> d_map;

    /**
     * Instantiates Layers with entities.  The layers present will be those
     * found in ents.
     * @param ents Entities
     */
    public Layers(DxfEntitySet ents) {
        this.d_map = new TreeMap<String,List<DxfEntity>>();

        for(Object oEnt : ents.getEntities()) {
            DxfEntity ent = (DxfEntity)oEnt;
            addEnt(ent.getLayerName(),ent);
        }
    }

    /**
     * A layer's list is created the first time that name appears.
     */
    private void addEnt(String layer, DxfEntity ent) {
        if(!d_map.containsKey(layer)) {
            d_map.put(layer,new LinkedList<DxfEntity>());
        }

        d_map.get(layer).add(ent);
    }

    public String[] getLayers() {
        return d_map.keySet().toArray(new String[d_map.size()]);
    }

    public List<DxfEntity> getEntities(String layerName) {
        if(d_map.containsKey(layerName)) {
            return d_map.get(layerName);
        }

        // An unknown layer name gives a shared empty list instead of null.
        return Collections.EMPTY_LIST;
    }
}
