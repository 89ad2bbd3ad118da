/*
 * Handles PART records that declare initial droplets. It builds the particle type, then places the
 * droplets either in the XB box as one PartCloud obstruction or across every grid through
 * FillGridsWithPartsTask, and finally registers the particle itself along with its measurements.
 * It works opposite ParticleParser, which registers the same record type but skips records whose
 * droplet count is non-zero, while this class skips records whose count is zero.
 */
package eltabex.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.IParticleDesc;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.FillGridsWithPartsTask;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.units.UnitDouble;

public class PartCloudParser extends AFDS5Parser 
{
	public PartCloudParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}
	
	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("PART");
	}
	
	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields)
	{
		
	}

	@Override
	@SuppressWarnings("boxing")
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		/*
			NUMBER_INITIAL_DROPLETS (I)
			MASS_PER_VOLUME (UD)
			STATIC (B)
		 */
		
		int numDrops = (Integer) rec.get("NUMBER_INITIAL_DROPLETS", true);
		
		//Do not parse a particle cloud if there are no drops.
		if (numDrops == 0)
		{
			// Returning true counts the record as handled here; ParticleParser is the one that
			// builds particles from records with zero droplets.
			return true;
		}
		
		// One constant count object serves either the single box cloud or the grid fill task.
		final PartCloud.IDropletCount dropCount = new PartCloud.ConstDropletCount(numDrops);
		
		final PyroMod container = getContainer();
				
		// A missing ID, or one already in the particle list, falls through to the warning at the
		// end and returns false.
		String id = (String) rec.get("ID");
				
		//Do not parse a cloud that will clobber an existing particle.
		if ( id != null && container.getPartList().get(id) == null)
		{
			//generate a cloud ID
			String cloudID = String.format(Intl.__("%s Cloud"), id);
			
			UnitDouble density = (UnitDouble) rec.get("MASS_PER_VOLUME", true);
			boolean isStatic = (Boolean) rec.get("STATIC", true);
			
			IParticleDesc desc = ParticleParser.parsePartDesc(getParsingInfo(), rec);
			
			Particle part = new Particle(id, desc);
			
			// With XB the droplets are confined to one box, which is added as an obstruction.
			// Without it the task spreads them over all grids and reports each object it added.
			if (rec.contains("XB"))
			{
				AABoxGeom geom = this.parseXBGeom(rec, "PART", "XB", true);
				
				PartCloud cloud = new PartCloud(cloudID, part, geom);
				
				cloud.setDensity(density);
				cloud.setInitDrops(dropCount);
				cloud.setStatic(isStatic);
				
				container.getObstructions().taskAdd(cloud).run();
				this.flagObjectAdded(cloud);
			}
			else
			{
				FillGridsWithPartsTask task = new FillGridsWithPartsTask(getContainer(), getContainer().getGridManager().toCollection(),
																					part, dropCount, density, isStatic);
				task.run();
				this.flagObjectsAdded(task.getAddedObjects());
			}
			
			// The particle joins the list only after its clouds have been built.
			container.getPartList().taskAdd(part).run();
			this.flagObjectAdded(part);
			this.getMeasurementMap().addMeasurementsFor(part);
			
			return true;
		}
		
		this.addWarning(rec, Intl.__("Particles must have unique ids."), Intl.__("Adding particle to the additional records section."));
		
		return false;
	}
}
