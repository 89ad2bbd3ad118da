package eltabex.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.util.IObjectFilter;

/**
 * Convenience class for all classes that add objects to the simulation object.
 */
public abstract class AFDSObjParser extends AFDS5Parser {
	/**
	 * The next object number to assign.
	 */
	private int d_nextObjNum = 1;

	/**
	 * Collected FDSObjects to add to the model. Mapped by object names.
	 */
	private Map<String, Object> d_compositesMap;

	/**
	 * Constructor.
	 * @param parsingInfo Information defining model parsing.
	 */
	public AFDSObjParser( FDS5ParsingInfo parsingInfo ) {
		super( parsingInfo );

		// A LinkedHashMap keeps first-seen name order, so done() adds objects and composites in
		// record order.
		d_compositesMap = new LinkedHashMap<String, Object>();
	}

	/**
	 * Returns a new generic object name, suitable for an object with the given
	 * class name. If the specified {@link FDSParseRecord} has a comment, it is
	 * used.
	 * @param rec The intermediate object to get a name for.
	 * @param baseName The name to append to the number, unless a name would be
	 *            generated from the given record.
	 * @return The name for the object.
	 */
	protected String generateName( FDSParseRecord rec, String baseName ) {
		// A record comment is used verbatim as the name. The counter advances only when a name is
		// generated, so generated names stay consecutive within this parser, e.g. "OBST #1", "OBST
		// #2".
		String desc = rec.getComment();
		if( desc == null || desc.equals( "" ) )
			desc = String.format( Intl.__("%1$s #%2$d"), baseName, d_nextObjNum++ );

		return desc;
	}

	/**
	 * Adds the given {@link FDSObject} to the list of objects to add to the
	 * container. If the given object has the same name as one previously
	 * encountered, a new {@link FDSComposite} is added as a grouping mechanism.
	 * @param obj The object to add.
	 */
	protected void addObject( FDSObject obj ) {
		// Each entry holds either a single FDSObject or a List. The second object with the same
		// name turns the entry into a list holding both.
		Object existingEntry = d_compositesMap.get( obj.getName() );
		if( existingEntry != null ) {
			if( existingEntry instanceof List )
				((List)existingEntry).add( obj );
			else {
				List<FDSObject> list = new ArrayList<FDSObject>();
				list.add( (FDSObject)existingEntry );
				list.add( obj );

				d_compositesMap.put( obj.getName(), list );
			}
		}
		else
			d_compositesMap.put( obj.getName(), obj );
	}

	@Override
	public void done() throws FDSRecordFormatException {
		FDSComposite root = getContainer().getObstructions();
		for( Map.Entry<String, Object> entry : d_compositesMap.entrySet() ) {
			Object objVal = entry.getValue();

			// A lone object goes straight under the obstruction root. A list becomes an
			// FDSComposite named after the shared name, and only that composite is flagged as
			// added, not its members.
			if( objVal instanceof FDSObject ) {
				FDSObject obj = (FDSObject)objVal;
				root.taskAdd( obj ).run();
				flagObjectAdded( obj );
			}
			else {
				assert objVal instanceof List;

				@SuppressWarnings("unchecked")
				List<FDSObject> objs = (List<FDSObject>)objVal;
				FDSComposite comp = new FDSComposite( entry.getKey() );
				comp.taskAddAll( objs ).run();
				root.taskAdd( comp ).run();
				flagObjectAdded( comp );
			}
		}
	}

	/**
	 * Applies a <code>&MULT</code> record found in the specified record to the
	 * {@link FDSObject}, and returns the collection. The specified object is
	 * returned, either modified or unmodified.
	 * @param rec The intermediate record.
	 * @param multIDKey The multiplier ID field key.
	 * @param obj The object to apply a <code>MULT</code> record to.
	 * @return The unmodified or duplicated object.
	 */
	protected FDSObject applyMult( FDSParseRecord rec, String multIDKey, FDSObject obj ) {
		String multID = rec.getString( multIDKey, false );
		if( multID != null ) {
			Multiplier mult = getParsingInfo().getMultiplier( multID );
			// When the MULT exists, its result replaces obj. A missing MULT only warns, and obj is
			// returned unchanged.
			if( mult != null )
				return mult.applyTo( obj );

			addWarning( rec,
				String.format( Intl.__("Could not find MULT record, \"%s\""), multID ),
				String.format( Intl.__("Ignoring MULT and adding %s as defined."), rec.getType() ) );
		}

		return obj;
	}

	/**
	 * Returns the default material assigned to the simulation. If this is null
	 * you have a serious problem.
	 * @return The default material.
	 */
	protected Surface getDefaultMat() {
		return getContainer().getSimParams().getMisc().getSurfDefault();
	}

	/**
	 * Get a {@link Surface} that will always be instantiated, or throw an
	 * exception if it can't be.
	 * @param rec The record containing the intermediate data.
	 * @param surfaceName The name of the {@link Surface}.
	 * @param filter Filter out any objects that shouldn't be used.
	 * @return The {@link Surface} that will be used by the object.
	 * @throws FDSRecordFormatException Thrown if something goes wrong with
	 *             determining the material properties of the object.
	 */
	protected Surface getSurfaceSafe( FDSParseRecord rec, String surfaceName, IObjectFilter<Surface> filter ) throws FDSRecordFormatException {
		// A null name selects the default surface. A named surface that is unknown or rejected by
		// the filter throws instead of falling back.
		if( surfaceName == null )
			return getDefaultMat();

		Surface mat = getParsingInfo().findSurface( surfaceName );

		if( mat == null )
			throw new FDSRecordFormatException( rec,
				String.format( Intl.__("The SURF, %s, does not exist in the model."), surfaceName ) );

		if( filter.shouldFilter( mat ) )
			throw new FDSRecordFormatException( rec,
				String.format( Intl.__("The SURF, %1$s, cannot be applied to the %2$s."), surfaceName, rec.getType() ) );

		return mat;
	}

	/**
	 * Parses evacuation properties.
	 * @param rec The related {@link FDSParseRecord}.
	 * @param evacKey The evacuation flag key.
	 * @param meshIDKey The key to the mesh ID to link to.
	 * @return The parsed {@link EvacProps}.
	 * @throws FDSRecordFormatException If the given information is contradictory
	 *             or otherwise broken.
	 */
	protected EvacProps parseEvac( FDSParseRecord rec, String evacKey, String meshIDKey ) throws FDSRecordFormatException {
		int options = EvacProps.EVACUATION_FIREANDEVAC;
		Boolean evacFlag = rec.getBoolean( evacKey );
		// The option codes are: flag absent 0, EVACUATION=.FALSE. 1, EVACUATION=.TRUE. 2.
		if( evacFlag == null )
			options = EvacProps.EVACUATION_FIREANDEVAC;
		else if( evacFlag )
			options = EvacProps.EVACUATION_EVACONLY;
		else if( !evacFlag )
			options = EvacProps.EVACUATION_FIREONLY;

		Grid mesh = null;
		// A MESH_ID that names no known mesh throws.
		if( rec.contains( meshIDKey ) )
			mesh = findObject( rec, Grid.class, rec.getString( meshIDKey ), true );

		// With no flag and no mesh, the shared DEFAULT is returned instead of a new EvacProps.
		return (mesh == null && options == EvacProps.EVACUATION_FIREANDEVAC ?
			EvacProps.DEFAULT :
			EvacProps.get( options, mesh ));
	}
}
