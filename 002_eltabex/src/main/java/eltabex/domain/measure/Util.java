/*
 * Asks the producer for measurements 0 through maxMsrs minus one, in that order, keeping whatever
 * each call returns, nulls included.
 */
package eltabex.domain.measure;

import java.util.ArrayList;
import java.util.List;

public class Util {

    public static<T extends IMsrProducer> List<ObjectMsr<T>> getMeasurements(T obj, int maxMsrs) {
        List<ObjectMsr<T>> msrs= new ArrayList<ObjectMsr<T>>(maxMsrs);
        for (int m = 0; m < maxMsrs; ++m) {
            msrs.add(obj.getMeasurement(m));
        }
        return msrs;
    }

}
