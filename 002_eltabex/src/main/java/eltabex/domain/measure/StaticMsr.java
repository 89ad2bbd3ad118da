/*
 * Creates measurements whose capabilities live in a static table keyed by integer ID. Each
 * constructor registers a new MsrCaps under its ID before handing it to AMeasurement, and
 * deserialization looks the entry up again by the stored ID. Equality and hashing depend only on
 * that ID. As a producer the measurement names itself as its source and otherwise offers no names,
 * sub-measurements or rename work.
 */
package eltabex.domain.measure;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A measurement whose capabilities are registered once per ID in a static
 * table and looked up again after deserialization.
 */
public class StaticMsr extends AMeasurement implements IMsrProducer {

    static final long serialVersionUID= 1L;

    /**
     * Shared by every instance; an ID must be registered here in the running program before a
     * serialized instance with that ID is read back, or retrieveCaps yields null.
     */
    private static Map<Integer, MsrCaps> s_msrCaps= new HashMap<Integer, MsrCaps>();
    
    private final int d_id;

    public StaticMsr(int id, String name, int unitType, int quantityType, int outputTypes) {
        this(id, name, unitType, quantityType, outputTypes, false);
    }
    
    public StaticMsr(int id, String name, int unitType, int quantityType, int outputTypes, boolean mixFracOnly) {
        super(registerCaps(id, name, unitType, quantityType, outputTypes, mixFracOnly));
        d_id= id;
    }

    private void readObject(java.io.ObjectInputStream stream)
    throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        setCaps(retrieveCaps());
    }

    private static MsrCaps registerCaps(int id, String name, int unitType, int quantityType, int outputTypes, boolean mixFracOnly) {
        // With assertions off, a repeated ID replaces the earlier caps in the table.
        assert !s_msrCaps.containsKey(id) : "Each ID should only be registered once";
        MsrCaps caps= new MsrCaps(name, unitType, quantityType, outputTypes, mixFracOnly);
        s_msrCaps.put(id, caps);
        return caps;
    }

    protected MsrCaps retrieveCaps() {
        return s_msrCaps.get(d_id);
    }

    @Override
    public int hashCode() {
        return -1843181574 + d_id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (obj instanceof StaticMsr) {
            if (d_id == ((StaticMsr) obj).d_id) { return true; }
        }
        return false;
    }

    public IMsrProducer getSource() {
        return this;
    }

    public String getMsrName(ObjectMsr msr) {
        return "";
    }

    public String getTypeName() {
        return "";
    }

    public ObjectMsr getMeasurement(int id) {
        return null;
    }

    public List<? extends ObjectMsr> getMeasurements() {
        return Collections.EMPTY_LIST;
    }

    public Task taskSetName(String name) {
        return EmptyTask.INSTANCE;
    }
    
}
