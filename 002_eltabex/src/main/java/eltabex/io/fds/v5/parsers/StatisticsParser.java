/*
 * Collects DEVC records that carry a STATISTICS field and turns them into gas- or solid-phase
 * measurement statistics in the container's statistic manager. process checks the statistic name,
 * the quantity and its allowed outputs. It then builds a geometry (rectangle, point, box or
 * enclosing grid) and files the statistic code into one of two maps keyed by geometry and
 * measurement. Records with the same measurement and geometry therefore merge into one set of
 * statistic codes. Only done creates the statistic objects, naming each from the first record that
 * contributed to it.
 */
package eltabex.io.fds.v5.parsers;

import static eltabex.Intl.__;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.managers.Util;
import eltabex.domain.measure.Measurement;
import eltabex.domain.output.AMsrStat;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.output.StatGeom;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v5.common.StatisticMap;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.units.UnitAABox;
import melvotra.units.UnitPoint3D;

public class StatisticsParser extends AFDS5Parser {

    /**
     * Both maps key by geometry plus measurement and hold the statistic codes requested for that
     * pair; entries are only gathered during parsing and become statistic objects in done.
     */
    private Map<StatHash,Set<Integer>> d_solidStatMap =
            new HashMap<StatHash,Set<Integer>>();
    private Map<StatHash,Set<Integer>> d_gasStatMap =
            new HashMap<StatHash,Set<Integer>>();

    public StatisticsParser( FDS5ParsingInfo parsingInfo ) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes( Set<String> types ){
        types.add("DEVC");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields){}

    @Override
    protected boolean process( FDSParseRecord rec ) throws FDSRecordFormatException {
        // Records without STATISTICS are left alone. Every path in this method returns true, so
        // skipped statistics are reported only through warnings.
        String fdsStat = (String) rec.get("STATISTICS",false);
        if( fdsStat==null )
            return true;

        Integer pyroStat = StatisticMap.getPyroVal(fdsStat);
        if( pyroStat==null ) {
            addWarning(rec,
                    String.format(__("Unrecognized statistic: %s"), fdsStat),
                    __("Ignoring statistic."));
            return true;
        }

        Measurement msr = parseQuantity(
                rec,
                "QUANTITY","PART_ID",
                "SPEC_ID","MATL_ID",
                pyroStat,
                __("Ignoring statistic."),
                true,false );
        // A null measurement ends the record here. The checks below then require a type of 0 or 1
        // and bit 1 in the measurement's output types.
        if( msr == null )
            return true;
        // type 0 is gas phase, type 1 is solid phase
        if( (msr.getType() != 0 &&
                msr.getType() != 1)
            || (msr.getOutputTypes() & 1) != 1 ) {
            addWarning( rec,
                    String.format(__(
                        "Statitistics can only be measured for solid and gas phase quantities.")),
                    __("Ignoring statistic."));
            return true;
        }
        // Every bit of the statistic code must also be present in the output types. For example,
        // output types 5 allow code 4 (5 & 4 = 4) but not code 2 (5 & 2 = 0).
        if( (msr.getOutputTypes() & pyroStat)!=pyroStat ) {
            addWarning( rec,
                    String.format(__("Invalid statistic for quantity %s."),
                        rec.getString("QUANTITY")),
                    __("Ignoring statistic."));
            return true;
        }

        IGeom geom = parseGeom(rec, msr, fdsStat, pyroStat);
        if( geom==null )
            return true;

        // Type 1 goes to the solid map; anything else, which by now can only be type 0, goes to
        // the gas map.
        if( msr.getType() == 1 )
            parseSolidStat(rec,msr,pyroStat,geom);
        else
            parseGasStat(rec,msr,pyroStat,geom);

        return true;
    }

    /**
     * Reads XB bounds (with their midpoint) and an XYZ location, either or both, then picks the
     * geometry by statistic code. A record with both uses the bounds for area and box geometries
     * and the location for point statistics.
     */
    private IGeom parseGeom(
            FDSParseRecord rec,
            Measurement msr,
            String fdsStat,
            int pyroStat
            )
    throws FDSRecordFormatException
    {
        UnitPoint3D loc = null;
        UnitPoint3D[] bounds = null;
        UnitPoint3D boundsMid = null;

        if( rec.contains("XB") ) {
            bounds = parseXB(
                            rec,
                            __("Gas-phase statistics"),
                            "XB",
                            true);

            Point3d mid = Util3D.getMidPoint(
                bounds[0].getPoint3dValue(Geometry.LU),
                bounds[1].getPoint3dValue(Geometry.LU));
            boundsMid = new UnitPoint3D(mid,Geometry.LU);
        }

        if( rec.contains("XYZ") )
            loc = parseLoc(rec,"DEVC","XYZ",true);

        IGeom geom;
        if( bounds==null && loc==null ) {
            addWarning(rec,
                    __("Statistics must define either an XB or XYZ."),
                    __("Ignoring statistic."));
            return null;
        } else if( pyroStat==4194304 ) { // area statistic
            // With only XYZ given, toRect gets null bounds and returns null, so an area statistic
            // needs an XB.
            AARectangle rect = toRect(bounds);
            if( rect == null ) {
                addWarning(rec,
                        String.format(__("%s statistics must specify an area."),fdsStat),
                        __("Ignoring statistic."));
                return null;
            }
            geom = rect;
        } else if( pyroStat==16777216 ) { // point statistic
            if( loc != null )
                geom = new Point(loc.getPoint3dValue(Geometry.LU));
            else {
                // Holds because the first branch returned when both are null, so a null location
                // means the bounds, and with them their midpoint, were parsed.
                assert(boundsMid!=null);
                geom = new Point(boundsMid.getPoint3dValue(Geometry.LU));
            }
        } else if( bounds != null ) { // volumetric data
            geom = new AABoxGeom(toBox(bounds).getValue(Geometry.LU));
        } else { // point data
            // Reached only with a location and no bounds; the statistic is tied to the whole grid
            // that encloses the point.
            Grid grid = getGridForPoint(loc);
            if( grid == null ) {
                addWarning(rec,
                        String.format(__("Could not find grid for point %s."),loc.toString()),
                        __("Ignoring statistic."));
                return null;
            }
            geom = new StatGeom.GridGeom(grid);
        }

        return geom;
    }

    private void parseGasStat(
            FDSParseRecord rec,
            Measurement msr,
            int pyroStat,
            IGeom geom)
    throws FDSRecordFormatException
    {
        // Only the first record for a geometry and measurement pair ends up in the stored key,
        // because later equal keys find the existing set; that first record later supplies the
        // name.
        StatHash hash = new StatHash(rec,geom,msr);

        Set<Integer> stats = d_gasStatMap.get(hash);
        if( stats == null ) {
            stats = new HashSet<Integer>();
            d_gasStatMap.put(hash,stats);
        }

        stats.add(pyroStat);
    }

    private AARectangle toRect( UnitPoint3D[] bounds ) {
        return (bounds!=null)?
            AARectangle.construct(
                bounds[0].getPoint3dValue(Geometry.LU),
                bounds[1].getPoint3dValue(Geometry.LU)):
            null;
    }

    private UnitAABox toBox( UnitPoint3D[] bounds) {
        return (bounds!=null)? new UnitAABox(bounds[0],bounds[1]):null;
    }

    private void parseSolidStat(
            FDSParseRecord rec,
            Measurement msr,
            int pyroStat,
            IGeom geom)
    throws FDSRecordFormatException
    {
        StatHash hash = new StatHash(rec,geom,msr);
        Set<Integer> stats = d_solidStatMap.get(hash);
        if( stats == null ) {
            stats = new HashSet<Integer>();
            d_solidStatMap.put(hash,stats);
        }

        stats.add(pyroStat);
    }

    /**
     * Compares in meters against each grid's closed bounding box, walking the source containers
     * and their grids in order and returning the first match. A point on a face shared by two
     * grids goes to whichever grid comes first, and null means no grid encloses it.
     */
    private Grid getGridForPoint( UnitPoint3D loc ) {
        Point3d loc3d = loc.getValue(SI.METER);
        for( PyroMod mod : getParsingInfo().getSourceContainers() ) {
            for( Grid grid : mod.getGridManager() ) {
                Point3d min = grid.getMinPoint().getValue(SI.METER);
                Point3d max = grid.getMaxPoint().getValue(SI.METER);

                if( loc3d.x >= min.x && loc3d.x <= max.x &&
                    loc3d.y >= min.y && loc3d.y <= max.y &&
                    loc3d.z >= min.z && loc3d.z <= max.z )
                    return grid;
            }
        }

        return null;
    }

    /**
     * Solid statistics are created before gas ones, and HashMap iteration order within each map is
     * unspecified, so which statistic gets renamed on a clash is not fixed. Each stat is added
     * before the next name is chosen, so later names take it into account.
     */
    @Override
    protected void done() throws FDSRecordFormatException {

        for( Map.Entry<StatHash,Set<Integer>> entry : d_solidStatMap.entrySet() ) {
            StatHash hash = entry.getKey();
            String name = getName(hash.rec);

            SolidMsrStat stat = new SolidMsrStat(
                            name,hash.msr,hash.geom,
                            Collections.EMPTY_LIST,
                            entry.getValue());
            getContainer().getMsrStatMgr().taskAdd(stat).run();

            flagObjectAdded(stat);
        }

        for( Map.Entry<StatHash,Set<Integer>> entry : d_gasStatMap.entrySet() ) {
            StatHash hash = entry.getKey();
            String name = getName(hash.rec);

            AMsrStat stat = new GasMsrStat(
                            name,hash.msr,hash.geom,
                            entry.getValue());
            getContainer().getMsrStatMgr().taskAdd(stat).run();

            flagObjectAdded(stat);
        }
    }

    /**
     * Builds a name from ID, dropping a trailing underscore plus the statistic name. ID TEMP_MEAN
     * with STATISTICS MEAN gives TEMP, while ID _MEAN is kept because its length 5 is not above 4
     * + 1. A missing ID gets a unique name based on STAT.
     */
    private String getName( FDSParseRecord rec ) {
        String base = rec.getString("ID",false);
        String fdsStat = rec.getString("STATISTICS");
        assert(fdsStat!=null);

        if( base==null ) {
            String name = Util.getUniqueName(getContainer().getMsrStatMgr(),"STAT");

            addWarning( rec,
                    __("Statistic has no name."),
                    String.format(__("Assigning name to \"%s.\""),name));

            return name;
        }

        if( base.length() > fdsStat.length()+1 &&
                base.endsWith("_"+fdsStat) ) {
            base = base.substring(0,base.lastIndexOf("_"+fdsStat));
        }

        // A warning is raised only when the unique-name lookup returns something other than the
        // stripped base.
        String name = Util.getUniqueName(getContainer().getMsrStatMgr(),base);
        if( !name.equals(base) ) {
            addWarning( rec,
                    __("Statistic did not have a unique name."),
                    String.format(__("Changing name from \"%1$s\" to \"%2$s.\""),base,name));
        }

        return name;
    }

    /**
     * Equality and hash use only the geometry and the measurement and leave the record out, so
     * DEVC records that differ only in statistic or ID share one entry.
     */
    private static class StatHash {
        public final FDSParseRecord rec;
        public final IGeom geom;
        public final Measurement msr;

        public StatHash( FDSParseRecord rec, IGeom geom, Measurement msr ) {
            this.rec = rec;
            this.geom = geom;
            this.msr = msr;
        }

        @Override
        public int hashCode() { return geom.hashCode() + msr.hashCode(); }

        @Override
        public boolean equals( Object obj ) {
            StatHash hash = (StatHash) obj;
            if( geom.equals(hash.geom) &&
                msr.equals(hash.msr) )
                return true;
            return false;
        }
    }
}
