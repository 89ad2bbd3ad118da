/*
 * Imports a teltaria data store into the given group. It prints the store's revision and summary
 * to standard output. It then collects open vents and grid sources from the flattened object tree
 * and converts the grids, with open vents cut out, into a "Grids" composite that is added only
 * when some grid survives. Finally it adds the whole object tree converted under "Model".
 */
package merlin.actions.importpyro;

import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.geom.GeomMeta;

import teltaria.IPyroDataStore;

public class PyroImporter
{
    public static void importPyroData(MerlinApp app, String pyroGeomFile, Composite group,
        GeomMeta geomMeta, IPyroDataStore pyroDataStore)
    {
        System.out.println("EltaBex Revision: " + pyroDataStore.getEltaBexRevision());
        pyroDataStore.printSummary(System.out);
        // A single converter serves both the grid and model conversions, so its point cache is
        // shared between them.
        PyroGeomConverter converter = new PyroGeomConverter();
        {
            Collection pyroGeomObjs = pyroDataStore.getGeomObjs();
            List openVentObjs = PyroGeomConverter.getOpenVents(pyroGeomObjs);
            List gridObjs = PyroGeomConverter.getGrids(pyroGeomObjs);
            List grids = converter.convertGrids(gridObjs, openVentObjs, geomMeta);
            if(!grids.isEmpty())
            {
                Composite comp = new Composite(Intl.__("Grids"));
                comp.addAll(grids);
                group.add(comp);
            }
            group.add(converter.convertObjects(Intl.__("Model"), pyroGeomObjs, geomMeta));
        }
        System.out.println("success!!!");
    }
}
