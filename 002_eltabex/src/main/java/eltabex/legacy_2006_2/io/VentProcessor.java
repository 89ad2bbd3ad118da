/*
 * Turns VENT input records into Vent objects and adds them to the current container's
 * obstructions. A vent's plane comes from exactly one of XB, CB, PBX, PBY or PBZ. CB yields one
 * vent per grid, lying on the named face of that grid. PBX, PBY and PBZ yield one plane spanning
 * the combined extent of all grids. Each candidate plane is checked for flatness and then given
 * its material, color, normal and events. Vents with matching properties are looked up in
 * d_allVents, so a repeated vent reuses the earlier object instead of being added again.
 */
package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.Rectifier;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.FDSColors;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

class VentProcessor extends AFDSRecordProcessor {
    /**
     * Counter for generated "Vent #n" names, shared across every record this instance processes.
     * It is consumed when a PB-based name is built and again when an unnamed record has no
     * comment.
     */
    private int d_nextVentNum = 1;
    /**
     * Vents already added, keyed by getPropertyHashString(). EventParser.getCorrectObject searches
     * it so that property-identical records resolve to one object. 243 is only the initial
     * capacity.
     */
    private Hashtable d_allVents = new Hashtable(243);

    public VentProcessor(FDSParsingInfo parsingInfo){
        super(parsingInfo);
    }

    public String getFDSTypeParsed(){
        return "VENT";
    }

    /**
     * Returns false for non-VENT records and true once every plane is built. A ClassCastException
     * or ArrayIndexOutOfBoundsException from a badly typed or too-short field value becomes a
     * generic FDSRecordFormatException for this record.
     */
    public boolean process(FDSInputRecord rec)throws FDSRecordFormatException{
        boolean err = false;
        FDSRecordFormatException caughtExc = null;

        if(!rec.getType().equals("VENT"))
            return false;

        // create the object
        try{
            Unit length = FdsSISystem.getInstance().getLengthUnit();
            String gridWall = null;
            // coordsSet holds two-element {min, max} point arrays. gridBasedNames is filled in
            // parallel for the CB and PB cases, so index m of one matches index m of the other;
            // for XB it stays empty.
            Vector coordsSet = new Vector();
            Vector coords = (Vector)rec.getValue("XB");
            Vector gridBasedNames = new Vector();

            gridWall = (String)rec.getValue("CB");
            Double pbx = (Double)rec.getValue("PBX");
            Double pby = (Double)rec.getValue("PBY");
            Double pbz = (Double)rec.getValue("PBZ");

            int numGeomsDefined = 0;

            if(gridWall != null)
                numGeomsDefined++;
            if(coords != null)
                numGeomsDefined++;
            if(pbx != null)
                numGeomsDefined++;
            if(pby != null)
                numGeomsDefined++;
            if(pbz != null)
                numGeomsDefined++;

            // Exactly one geometry field is allowed. For example, XB together with PBX counts 2
            // and fails, and a record with none counts 0 and also fails.
            if(numGeomsDefined != 1)
                throw new FDSRecordFormatException(rec, "The geometry of the vent must be specified through only one of the following fields:\n" +
                    "XB, CB, PBX, PBY, or PBZ.");

            if( (gridWall != null) || (pbx != null) || (pby != null) || (pbz != null) ){
                boolean gridExists = false;
                Grid firstGrid = null;

                // firstGrid is overwritten for each non-empty container, so it ends up as the
                // first grid of the last such container. It only seeds the extent values below.
                for(Iterator iterator = getSourceContainers().iterator(); iterator.hasNext(); ){
                    PyroMod mod = (PyroMod)iterator.next();

                    if(!mod.getGridManager().isEmpty()){
                        gridExists = true;
                        firstGrid = mod.getGridManager().iterator().next();
                    }
                }

                if(!gridExists){
                    throw new FDSRecordFormatException(rec, "The use of CB, PBX, PBY, or PBZ requires at least one grid to be\n" +
                        "defined, but no grids exist in the model.");
                }else{
                    // Seeding from a real grid means the running min and max start at actual
                    // bounds rather than at zero or an infinity.
                    UnitPoint3D minPointAllGrids = firstGrid.getMinPoint();
                    UnitPoint3D maxPointAllGrids = firstGrid.getMaxPoint();
                    double minxAllGrids = minPointAllGrids.x(length);
                    double maxxAllGrids = maxPointAllGrids.x(length);
                    double minyAllGrids = minPointAllGrids.y(length);
                    double maxyAllGrids = maxPointAllGrids.y(length);
                    double minzAllGrids = minPointAllGrids.z(length);
                    double maxzAllGrids = maxPointAllGrids.z(length);

                    for(PyroMod mod : getSourceContainers()){
                        for(Grid g : mod.getGridManager()){
                            UnitPoint3D minGridPoint = g.getMinPoint();
                            UnitPoint3D maxGridPoint = g.getMaxPoint();
                            double minx = minGridPoint.x(length);
                            double maxx = maxGridPoint.x(length);
                            double miny = minGridPoint.y(length);
                            double maxy = maxGridPoint.y(length);
                            double minz = minGridPoint.z(length);
                            double maxz = maxGridPoint.z(length);

                            // CB collapses each grid's box onto one face. XBAR0 sets maxx to the
                            // low x, giving the low-x face, and XBAR sets minx to the high x. For
                            // example, a grid spanning x 0..5 with CB=XBAR gives minx = maxx = 5.
                            if(gridWall != null){
                                if(gridWall.equals("XBAR0"))
                                    maxx = minGridPoint.x(length);
                                else if(gridWall.equals("XBAR"))
                                    minx = maxGridPoint.x(length);
                                else if(gridWall.equals("YBAR0"))
                                    maxy = minGridPoint.y(length);
                                else if(gridWall.equals("YBAR"))
                                    miny = maxGridPoint.y(length);
                                else if(gridWall.equals("ZBAR0"))
                                    maxz = minGridPoint.z(length);
                                else if(gridWall.equals("ZBAR"))
                                    minz = maxGridPoint.z(length);
                                else
                                    throw new FDSRecordFormatException(rec, gridWall + " is an invalid model boundary.");

                                UnitPoint3D[] ventBounds = new UnitPoint3D[2];

                                ventBounds[0] = new UnitPoint3D(minx, miny, minz, length);
                                ventBounds[1] = new UnitPoint3D(maxx, maxy, maxz, length);
                                coordsSet.add(ventBounds);
                                String name = "Vent for " + g.getName() + " " + gridWall;

                                gridBasedNames.add(name);
                            }else{
                                // For PBX, PBY and PBZ, widen the union of all grid boxes. The
                                // other two axes of the vent plane are taken from this union.
                                if(minx < minxAllGrids)
                                    minxAllGrids = minx;
                                if(maxx > maxxAllGrids)
                                    maxxAllGrids = maxx;
                                if(miny < minyAllGrids)
                                    minyAllGrids = miny;
                                if(maxy > maxyAllGrids)
                                    maxyAllGrids = maxy;
                                if(minz < minzAllGrids)
                                    minzAllGrids = minz;
                                if(maxz > maxzAllGrids)
                                    maxzAllGrids = maxz;
                            }
                        }
                    }

                    // Builds one plane at the given coordinate across the union. For example,
                    // grids spanning y 0..4 and 2..6 with PBX=1 give points (1, 0, zmin) and (1,
                    // 6, zmax).
                    if(gridWall == null){
                        UnitPoint3D[] ventBounds = new UnitPoint3D[2];

                        if(pbx != null){
                            ventBounds[0] = new UnitPoint3D(pbx.doubleValue(), minyAllGrids, minzAllGrids, length);
                            ventBounds[1] = new UnitPoint3D(pbx.doubleValue(), maxyAllGrids, maxzAllGrids, length);
                        }else if(pby != null){
                            ventBounds[0] = new UnitPoint3D(minxAllGrids, pby.doubleValue(), minzAllGrids, length);
                            ventBounds[1] = new UnitPoint3D(maxxAllGrids, pby.doubleValue(), maxzAllGrids, length);
                        }else if(pbz != null){
                            ventBounds[0] = new UnitPoint3D(minxAllGrids, minyAllGrids, pbz.doubleValue(), length);
                            ventBounds[1] = new UnitPoint3D(maxxAllGrids, maxyAllGrids, pbz.doubleValue(), length);
                        }

                        coordsSet.add(ventBounds);
                        String name = "Vent #" + (d_nextVentNum++);

                        gridBasedNames.add(name);
                    }
                }
            }else if(coords != null){
                // XB is read in the order xmin, xmax, ymin, ymax, zmin, zmax. Fewer than six
                // values makes Vector.get throw, which is reported as a format error.
                UnitPoint3D min = new UnitPoint3D(((Double)coords.get(0)).doubleValue(),
                    ((Double)coords.get(2)).doubleValue(),
                    ((Double)coords.get(4)).doubleValue(),
                    length);
                UnitPoint3D max = new UnitPoint3D(((Double)coords.get(1)).doubleValue(),
                    ((Double)coords.get(3)).doubleValue(),
                    ((Double)coords.get(5)).doubleValue(),
                    length);

                UnitPoint3D[] ventBounds = {min, max};

                coordsSet.add(ventBounds);
            }

            for(int m=0; m<coordsSet.size(); m++){
                UnitPoint3D[] ventBounds = (UnitPoint3D[])coordsSet.get(m);
                UnitPoint3D min = ventBounds[0];
                UnitPoint3D max = ventBounds[1];
                String gridBasedName = null;
                // Names exist only for the CB and PB cases; an XB vent leaves gridBasedName null.
                if(gridBasedNames.size() > 0){
                    gridBasedName = (String)gridBasedNames.get(m);
                }

                // A vent must be flat on exactly one axis. A box (0 equal pairs) or a line (2
                // equal pairs) is rejected. The compare runs on the points as given, before
                // rectify.
                int equalPairs = 0;

                if(min.xu().equals(max.xu()))
                    equalPairs++;
                if(min.yu().equals(max.yu()))
                    equalPairs++;
                if(min.zu().equals(max.zu()))
                    equalPairs++;

                if(equalPairs != 1){
                    throw new FDSRecordFormatException(rec, "Two of the six coordinates must be the same " +
                        "(i.e. xmin = xmax OR ymin = ymax OR zmin = zmax).");
                }

                Rectifier.rectify(min, max);

                // The vent starts with the default material. SURF_ID, when given, replaces it with
                // a material found by getResource, and an unknown id is an error.
                Vent vent = new Vent(min, max, null, getParsingInfo().getDefaultMaterial());

                // surfaces of type vent
                Object surfID = rec.getValue("SURF_ID");

                if(surfID != null){
                    Material mat = getResource(surfID, Material.class);

                    if(mat == null)
                        throw new FDSRecordFormatException(rec, "The surface, \"" + surfID + ",\" does not exist.");

                    vent.setMaterial(mat);
                }else{
                    vent.setMaterial(getParsingInfo().getDefaultMaterial());
                }

                // color space
                Vector color = (Vector)rec.getValue("RGB");

                // RGB takes precedence over COLOR. The three values go to the float Color
                // constructor, which expects components in 0.0..1.0.
                if(color != null){
                    float r = ((Double)color.get(0)).floatValue();
                    float g = ((Double)color.get(1)).floatValue();
                    float b = ((Double)color.get(2)).floatValue();
                    Color c = new Color(r,g,b);

                    vent.setColor(c);
                }else{
                    String colorName = (String)rec.getValue("COLOR");

                    if(colorName != null){
                        // INVISIBLE hides the vent, but the name is still passed to
                        // FDSColors.getColor.
                        if(colorName.equalsIgnoreCase("INVISIBLE"))
                            vent.setVisible(false);

                        vent.setColor(FDSColors.getColor(colorName));
                    }
                }

                // normal
                Double iorD = (Double)rec.getValue("IOR");

                if(iorD != null){
                    // IOR is truncated to an int and must match the plane's axis, as judged by
                    // isFDSNormalValid.
                    int ior = iorD.intValue();

                    if(!vent.isFDSNormalValid(ior)){
                        throw new FDSRecordFormatException(rec, "" +
                            "The specified VENT uses an incorrect value for IOR.  IOR must correspond with a value\n" +
                            "normal to the plane in which the VENT lies, and it must be one of the following:\n" +
                            "IOR=-1 : the vent's normal is in the -x direction\n" +
                            "IOR=1  : the vent's normal is in the +x direction\n" +
                            "IOR=-2 : the vent's normal is in the -y direction\n" +
                            "IOR=2  : the vent's normal is in the +y direction\n" +
                            "IOR=-3 : the vent's normal is in the -z direction\n" +
                            "IOR=3  : the vent's normal is in the +z direction\n");
                    }

                    vent.setFDSNormal(ior);
                }

                // make sure we reuse objects based on properties rather than names
                Vent correctVent = (Vent)EventParser.getCorrectObject(d_allVents, vent);
                boolean usingExisting = correctVent != vent;

                vent = correctVent;

                // A name is assigned only when the vent has none, so a reused vent keeps the name
                // it got first. A non-empty record comment wins, then the grid-based name, then
                // the next number.
                if(vent.getName() == null){
                    String desc = rec.getComment();

                    if(desc.equals("")){
                        if(gridBasedName == null){
                            desc = new String("Vent #" + (d_nextVentNum++));
                        }else{
                            desc = gridBasedName;
                        }
                    }

                    vent.taskSetName(desc).run();
                }

                // Vents made from CB or PB are hidden, regardless of any COLOR setting above.
                if(gridBasedName != null)
                    vent.setVisible(false);

                String[] activateStrings = {"T_OPEN", "T_ACTIVATE"};
                String[] deactivateStrings = {"T_CLOSE", "T_DEACTIVATE"};
                String heatActivateString = "HEAT_ACTIVATE";
                String heatDeactivateString = "HEAT_DEACTIVATE";

                // Events are parsed even for a reused vent, so this record's open, close and heat
                // triggers attach to the shared object.
                EventParser.parseEvents(this, vent, rec, activateStrings, deactivateStrings, heatActivateString, heatDeactivateString, getContainer().getHeatDetectors());

                // Only a new vent is added to the obstructions and registered in d_allVents. This
                // keeps a repeated record from producing a duplicate obstruction.
                if(!usingExisting){
                    getContainer().getObstructions().taskAdd(vent).run();
                    flagPyroTypeAffected(Vent.class);

                    d_allVents.put(vent.getPropertyHashString(), vent);
                }
            }
        }catch(FDSRecordFormatException e){
            // The specific message is kept so it can be rethrown after the handlers below.
            caughtExc = e;
            err = true;
        }catch(ClassCastException e){
            err = true;
        }catch(ArrayIndexOutOfBoundsException e){
            err = true;
        }

        // All failures surface as one FDSRecordFormatException: the caught one if there was one,
        // otherwise a generic one for the record.
        if(err){
            if(caughtExc != null)
                throw caughtExc;
            else
                throw new FDSRecordFormatException(rec);
        }

        return true;
    }

    /**
     * Needs no finishing work, because each record is fully handled within process.
     */
    public void done(){
    }

    // wraps a parsed Double as a value in the model's length unit
    private UnitDouble makeDouble(Object value){
        return new UnitDouble(((Double)value).doubleValue(), FdsSISystem.getInstance().getLengthUnit());
    }
}
