/*
 * Emits DEVC records for measurement statistics, one per requested statistic and, for solid
 * statistics, one per surface as well. render dispatches on solid versus gas, and both paths build
 * a base ID from the stat name plus suffixes. newStatRecord turns each base ID into a DEVC record
 * with a unique ID from the name map, the mapped measurement, the statistic name and a point or
 * box location.
 */
package eltabex.io.fds.v5.renderers;

import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.output.StatGeom;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.MeasurementMap;
import eltabex.io.fds.v5.common.StatisticMap;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitPoint3D;

public class StatisticsRenderer extends AFDS5Renderer
{
	public StatisticsRenderer(MeasurementMap msrMap, FDSNameMap nameMap)
	{
		d_msrMap = msrMap;
		d_nameMap = nameMap;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(IMeasurementStat.class);
	}

	@Override
	protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
	{
		IMeasurementStat stat = (IMeasurementStat)obj;
		// Anything that is not a SolidMsrStat is treated as a GasMsrStat, and the assertion checks
		// this only when assertions are enabled.
		if (stat instanceof SolidMsrStat)
			return renderSolidStat(props, (SolidMsrStat)stat);
		else
		{
			assert(stat instanceof GasMsrStat);
			return renderGasStat(props, (GasMsrStat)stat);
		}
	}
	
	private FDSRenderRecord newStatRecord(String baseID, IMeasurementStat stat, String statName)
	{
		// The final ID comes from the name map in the DEVC namespace, so it may differ from
		// baseID.
		String id = d_nameMap.generateName("DEVC",baseID);
		
		FDSRenderRecord rec = FDS5Const.newRenderRecord("DEVC");
		rec.setValue("ID", id);
		d_msrMap.renderMeasurement(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", stat.getMeasurement());
		rec.setValue("STATISTICS", statName);
		
		IGeom geom = stat.getGeom();
		AABox box = geom.getBoundingBox(new AABox());
		
		// Grid geometry, or a box whose corners coincide, is written as one XYZ point at the box
		// centre in Geometry.LU units. Any other geometry becomes an XB box from its minimum and
		// maximum corners.
		if(geom instanceof StatGeom.GridGeom || box.getMin().equals(box.getMax()))
			// Point mode: grid geometry or a degenerate box
		{
			Point3d center = box.getCenter();
			renderLoc(rec, "XYZ", new UnitPoint3D(center, Geometry.LU));
		}
		else
		{
			renderXB(rec, "XB", box.getMin(), box.getMax());
		}

		return rec;
	}
	
	private boolean renderGasStat(IFDSRecordRenderer props, GasMsrStat stat)
	{
		boolean rendered = false;
		
		for(Integer statType : stat.getStats())
		{
			String fdsStat = StatisticMap.getFDSVal(statType);
			// For a stat named probe whose mapped statistic is S, the base ID is probe_S. With no
			// statistics nothing is rendered and the result is false.
			String id = stat.getName()+"_"+fdsStat;
			FDSRenderRecord rec = newStatRecord(id, stat, fdsStat);
			props.render(rec, stat);
			rendered = true;
		}
		
		return rendered;
	}
	
	private boolean renderSolidStat(IFDSRecordRenderer props, SolidMsrStat stat)
	{
		// With no surfaces, one pass runs with a null surface and no SURF_ID. Otherwise each
		// surface gets its own pass, and |= still evaluates every surface after the first success.
		if (stat.getSurfaces().size() == 0)
			return renderSolidStat(props, null, stat);
		else
		{
			boolean rendered = false;
			for (Surface surf : stat.getSurfaces())
				rendered |= renderSolidStat(props, surf, stat);
			return rendered;
		}
	}
	
	private boolean renderSolidStat(IFDSRecordRenderer props, Surface surf, SolidMsrStat stat)
	{
		boolean rendered = false;
		for (Integer statType : stat.getStats())
		{
			String fdsStat = StatisticMap.getFDSVal(statType);
			String id = stat.getName();
			// The surface name sits between the stat name and the statistic, so probe, wall and S
			// give the base ID probe_wall_S.
			if (surf != null)
				id += "_"+surf.getName();
			id += "_"+fdsStat;
			
			FDSRenderRecord rec = newStatRecord(id, stat, fdsStat);
			if (surf != null)
				rec.setValue("SURF_ID", surf.getName());
			props.render(rec, stat);
			rendered = true;
		}
		return rendered;
	}
	
	/** Measurement Map. */
	private final MeasurementMap d_msrMap;
	private final FDSNameMap d_nameMap;

}
