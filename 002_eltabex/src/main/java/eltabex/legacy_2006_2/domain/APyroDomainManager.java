/*
 * Keeps the domains of managed objects in step with the manager's own. Adding or removing a domain
 * on the manager is passed to every object it iterates over, and the add and remove hooks copy the
 * manager's current domains onto an object entering or leaving. Single-object tasks wrap the
 * object in a one-element list and hand it to taskAddAll or taskRemoveAll. getUniqueName builds a
 * name the manager does not yet hold by appending a counter.
 */
package eltabex.legacy_2006_2.domain;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.util.Task;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

public abstract class APyroDomainManager<K, V extends IPyroObject> extends ADomainObject<PyroMod> implements IPyroManager<K, V> {

    public void addDomain(PyroMod domain) {
        // add domain to self
        super.addDomain(domain);
        
        // The manager is iterated directly, so each object it currently holds receives the domain.
        for (V obj : this) {
            // propogate to collection
            obj.addDomain(domain);
        }
    }
    
    public void removeDomain(PyroMod domain) {
        super.removeDomain(domain);
        
        for (V obj : this) {
            // propogate to collection
            obj.removeDomain(domain);
        }
    }
    
    /**
     * Stops at the first missing key, and an empty collection yields true.
     */
    public boolean containsAll(Collection<? extends K> keys) {
        for (K key: keys) {
            if (!contains(key)) {
                return false;
            }
        }
        return true;
    }

    
    public static <K, V extends IPyroObject> boolean containsAll(IPyroManager<K, V> manager, Collection<? extends K> keys) {
        for (K key: keys) {
            if (!manager.contains(key)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * adds this manager's domains to the obj.
     */
    protected boolean add(V obj) {
        // propagate own domains to obj
        ADomainObject.addDomains(obj, getDomains());
        return true;
    }
    
    /**
     * removes this manager's domains from the obj.
     */
    protected boolean remove(V obj) {
        // remove own domains from obj
        ADomainObject.removeDomains(obj, getDomains());
        return true;
    }
    
    public Task taskAdd(V pyroObject) {
        return taskAddAll(new VectorFromArray<V>(pyroObject));
    }
    
    public Task taskRemove(V pyroObject, V replacement) {
        assert pyroObject != null;
        List rem = new VectorFromArray<V>(pyroObject);
        List rep;
        // A null replacement becomes a null list rather than a list holding null, so only removal
        // is requested.
        if (replacement == null)
            rep = null;
        else
            rep = new VectorFromArray<V>(replacement);
        
        return taskRemoveAll(rem, rep);
    }
    
    /**
     * Pads to at least two digits: 2 gives "02", while 123 gives "123".
     */
    private static final NumberFormat FMT = new DecimalFormat("###00");
    public static <K, V extends IPyroObject> String getUniqueName(IPyroManager<? super String, V> manager, String baseName) {
        if (manager == null || !manager.contains(baseName))
            return baseName;

        // Numbering starts at 2, so if "Vent" is taken the candidates are "Vent02", "Vent03" and
        // so on, until the manager lacks one.
        int number = 2;
        String name = new StringBuilder(String.valueOf(baseName)).append(FMT.format(number++)).toString();
        while (manager.contains(name)) {
            name = new StringBuilder(String.valueOf(baseName)).append(FMT.format(number++)).toString();
        }
        
        return name;
    }
}
