/*
 * Converts an old serialized model into the current Serialized model. The public
 * fromLegacy(Serialized, old) entry point walks the old model in a fixed order and hands each part
 * to an overload of fromLegacy. Static helpers convert units, points, material values and thermal
 * properties. Three pieces of instance state are shared across the walk: d_warnings collects the
 * report that showWarnings displays, d_sprkParses caches parsed sprinkler make files, and
 * d_ctrlMap gathers activation wiring while objects convert. createControls turns that wiring into
 * ControlBridge controls at the very end. Link, spray and particle models with equal properties
 * are shared through hasher-keyed lookup maps rather than duplicated.
 */
package eltabex.io.eltabexV4V5;

import static eltabex.Intl.__;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.FloorManager;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.Util;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSObjectManager;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.managers.IPyroManager;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.measure.ObjectMsr;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.SliceList;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.FuelPartDesc;
import eltabex.domain.particle.FuelPyrolysis;
import eltabex.domain.particle.GenericPartDesc;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.IParticleDesc;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.particle.Pyrolysis;
import eltabex.domain.particle.SizeDistribution;
import eltabex.domain.particle.ThermalProps;
import eltabex.domain.particle.TracerPartDesc;
import eltabex.domain.particle.WaterPartDesc;
import eltabex.domain.reaction.Byproducts;
import eltabex.domain.reaction.FireSuppression;
import eltabex.domain.reaction.Fuel;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.reaction.Soot;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.tasks.FillGridsWithPartsTask;
import eltabex.domain.texture.ModelImage;
import eltabex.domain.texture.TextureDB;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.SPKReader;
import eltabex.legacy_2006_2.AbstractUnitSystem;
import eltabex.legacy_2006_2.DirectionVector;
import eltabex.legacy_2006_2.UnitBox3D;
import eltabex.legacy_2006_2.domain.AUnalignedFDSObject;
import eltabex.legacy_2006_2.domain.Activatable;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.BufferModelImage;
import eltabex.legacy_2006_2.domain.FDSConvexPoly;
import eltabex.legacy_2006_2.domain.FileModelImage;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatActivationEvent;
import eltabex.legacy_2006_2.domain.HeatActivationEventList;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.Hole;
import eltabex.legacy_2006_2.domain.IsofList;
import eltabex.legacy_2006_2.domain.IsofRecord;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.MaterialProfile;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PartList;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.Ramp;
import eltabex.legacy_2006_2.domain.RampRecord;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.Slab;
import eltabex.legacy_2006_2.domain.SlcfList;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.domain.SolidPhaseQuantitiesList;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.Texture;
import eltabex.legacy_2006_2.domain.TextureInfo;
import eltabex.legacy_2006_2.domain.ThcpList;
import eltabex.legacy_2006_2.domain.ThcpRecord;
import eltabex.legacy_2006_2.domain.TimeActivationEvent;
import eltabex.legacy_2006_2.domain.TimeActivationEventList;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.domain.Wall;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.NGon;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.WallGeom;
import melvotra.gui.WarningDlg;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint2D;
import melvotra.units.UnitPoint3D;
import melvotra.util.FilteredCollection;
import melvotra.util.IHasher;
import melvotra.util.IObjectFilter;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.theHashMap;
import melvotra.util.theUtil;

public class Convert
{
/**
 * Compares heat link models by their properties (propEquals/propHash) instead of identity, so a
 * property-keyed map can find an existing model whose contents match a newly built one. A key that
 * is not a HeatLinkModel falls back to its own hashCode.
 */
private static class HeatLinkHasher implements IHasher<HeatLinkModel>
{
	public boolean equal( final HeatLinkModel obj1, final Object obj2 )
	{
		return obj1.propEquals(obj2);
	}
	
	public int hash( final Object obj )
	{
		return ( obj instanceof HeatLinkModel )
		  ? ((HeatLinkModel)obj).propHash()
		  : obj.hashCode();
	}
}

/**
 * Property-based equality and hashing for particles, used when sprinklers look up a shared
 * particle. Keys of another type hash by hashCode.
 */
private static class ParticleHasher implements IHasher<Particle>
{
	public boolean equal( final Particle obj1, final Object obj2 )
	{
		return obj1.propEquals(obj2);
	}
	
	public int hash( final Object obj )
	{
		return ( obj instanceof Particle )
		  ? ((Particle)obj).propHash()
		  : obj.hashCode();
	}
}

/**
 * Property-based equality and hashing for smoke link models, so smoke detectors with identical
 * settings share one model.
 */
private static class SmokeLinkHasher implements IHasher<SmokeLinkModel>
{
	public boolean equal( final SmokeLinkModel obj1, final Object obj2 )
	{
		return obj1.propEquals(obj2);
	}
	
	public int hash( final Object obj )
	{
		return ( obj instanceof SmokeLinkModel )
		  ? ((SmokeLinkModel)obj).propHash()
		  : obj.hashCode();
	}
}

/**
 * Property-based equality and hashing for spray models, so sprinklers whose spray settings match
 * end up referring to one SprayModel.
 */
private static class SprayModelHasher implements IHasher<SprayModel>
{
	public boolean equal( final SprayModel obj1, final Object obj2 )
	{
		return obj1.propEquals(obj2);
	}
	
	public int hash( final Object obj )
	{
		return ( obj instanceof SprayModel )
		  ? ((SprayModel)obj).propHash()
		  : obj.hashCode();
	}
}

/**
 * Property-based equality and hashing for sprinkler link models, so matching activation settings
 * collapse onto one model.
 */
private static class SprkLinkHasher implements IHasher<SprinklerLinkModel>
{
	public boolean equal( final SprinklerLinkModel obj1, final Object obj2 )
	{
		return obj1.propEquals(obj2);
	}
	
	public int hash( final Object obj )
	{
		return ( obj instanceof SprinklerLinkModel )
		  ? ((SprinklerLinkModel)obj).propHash()
		  : obj.hashCode();
	}
}

/**
 * Maps each final output pin that drives an object's activation to every object input pin it
 * drives. convertEvents fills it and createControls consumes it. The LinkedHashMap keeps insertion
 * order, so bridges are created in the order objects were converted.
 */
private Map<IOutPin, List<IInPin>> d_ctrlMap = new LinkedHashMap<IOutPin, List<IInPin>>();
/**
 * Directory searched for "<make>.spk" sprinkler files. It may be null or missing, in which case
 * every sprinkler gets a warning and default properties.
 */
private final File d_dbDir;

public Convert( final File dbDir )
{
	d_dbDir = dbDir;
	// Each Warning added later supplies two texts in this order: the record it concerns, then the
	// action taken. These labels name those two columns of the report.
	final String[] infoDescriptions = {__( "Record" ), __( "Action" )};
	d_warnings = new WarningReport(Warning.class, Warning.getWarningInfoTypes(), infoDescriptions, Warning.WARNINGINFO_WARNING);
}

/**
 * Does nothing when no warnings were collected. Otherwise it shows a modal dialog owned by the
 * given frame, or prints the prepared report to standard output when suppress is true.
 */
public void showWarnings( final JFrame owner, final boolean suppress )
{
	if ( d_warnings.isEmpty() )
		return;
	
	if ( !suppress )
	{
		WarningDlg warnDlg = new WarningDlg(
		  owner, __( "File Conversion Warnings" ),
		  __( "Please review the following items in your updated model to verify proper conversion." ),
		  d_warnings );
		warnDlg.doModal();
	}
	else
		System.out.println("Warnings:\n"+d_warnings.prepareReport());
}

public Serialized fromLegacy( Serialized ser, eltabex.legacy_2006_2.Serialized old )
{
	// Resets the target model to defaults first. Predefined surfaces such as INERT and OPEN are
	// looked up by name later, and the grid and floor converters clear their managers before
	// refilling them.
	ser.initDefaults();
	
	// The head record only supplies the job title. The overload at the sim-params call below fills
	// the remaining simulation settings from the whole old model.
	fromLegacy(ser.simParams, old.d_headRecord);
	fromLegacy(ser.textures, old.d_textures);
	fromLegacy(ser.grids, old.d_grids, old.d_synchronized);
	fromLegacy(ser.floors, old.d_floors);
	// Particles are converted early because sprinklers, droplet and water output quantities, and
	// surface particle injection all look particles up in this list.
	fromLegacy(ser.particles, old.d_partList, old.d_partDtpar);
	fromLegacy(ser.simParams, old);
	// Reactions need the radiation settings, because the default reaction's radiative fraction is
	// stored there.
	fromLegacy(ser.reactions, old.d_reactions, old.d_reaction, ser.simParams.getRadiTransport());
	
	// Identity map from each old heat detector object to its converted detector. It is filled by
	// the heat detector conversion and read when object activation events name a detector.
	Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap =
	    new IdentityHashMap<HeatDetector, eltabex.domain.devices.detectors.HeatDetector>();
	
	// The DryPipe has to be initialized first so that the sprinklers can refer to it.
	final DryPipe dryPipe = fromLegacy(ser.devices, old.d_pipeRecord);
	// Smoke detectors, gas-phase measuring devices, heat detectors and then sprinklers are added
	// in this order. convertEvents later gathers every heat detector in the device manager, so
	// those devices must exist before obstructions are converted.
	fromLegacy(ser.devices, ser.smokeLinkModels, old.d_smodList);
	fromLegacy(ser.devices, ser, old.d_thcpList);
	fromLegacy(ser.devices, hdMap, ser.heatLinkModels, old.d_heatDetectors);
	fromLegacy(ser.devices, ser.particles, ser.sprkLinkModels, ser.sprayModels, dryPipe, old.d_sprkList);
	
	// Output records are converted after particles, because quantities such as DROPLET_FLUX_X or
	// WMPUV expand into one measurement per matching particle.
	fromLegacy(ser.boundaryOutput, ser, old.d_bndfList);
	fromLegacy(ser.plot3d, ser, old.d_pl3dRecord);
	fromLegacy(ser.isosurfaces, ser, old.d_isofList);
	fromLegacy(ser.slices, ser, old.d_slcfList);
	// Records the old model never interpreted are carried over unchanged.
	ser.unprocessedRecords = old.d_unprocessedRecords;
	
	// Surfaces must exist before obstructions, because findSurf resolves each face's old material
	// by surface name.
	fromLegacy(ser.surfmgr, ser.matmgr, ser.particles, old.d_materials);
	// The old walls collection is the root of the object tree, so converting it recursively yields
	// a composite.
	final FDSComposite root = (FDSComposite)fromLegacy(old.d_walls, ser.devices, hdMap, old.d_materials, ser.surfmgr);
	ser.obstructions = new FDSObjectManager<FDSObject>(root, true, FDSObject.class);
	
	// Particle clouds are placed only after the obstruction tree and the grids exist, because the
	// fill task works on both.
	extractParticleClouds(ser.particles, old.d_partList, root, ser.grids);
	
	// Must do this last: the control map is filled while the objects are converted.
	createControls(ser.controls);
	
	return ser;
}

// Creates a copy of a UnitDouble object just for old projects.
public static UnitDouble fromLegacy( final eltabex.legacy_2006_2.melvotra.units.UnitDouble udOld, final int unitType )
{
	if ( udOld == null )
		return null;
	
	// A compatible old unit is kept as is. An incompatible or missing unit is replaced by the SI
	// unit for unitType while the bare number stays the same. For example, a stored 5 whose unit
	// does not match the requested type becomes 5 in the target SI unit, with no scaling.
	final Unit unit = SIUS.unit( unitType );
	if ( udOld.getUnit() != null )
	{
		if ( unit.isCompatible( udOld.getUnit() ) )
			return new UnitDouble( udOld.getValueNoUnit(), udOld.getUnit() );
		else
		{
			// TODO: Report that trying to change to incompatible unit.
			System.err.println("Trying to convert to an incompatible unit:"+udOld.getUnit()+"->"+unit);
			return new UnitDouble( udOld.getValueNoUnit(), unit );
		}
	}
	else
	{
		// TODO: Have assumed some sort of default value for the unitless value.
		System.err.println("Assuming unit of "+unit);
		return new UnitDouble( udOld.getValueNoUnit(), unit );
	}
}

/**
 * Converts element by element with one unit type. A null array gives null, and null elements stay
 * null.
 */
public static UnitDouble[] fromLegacy( final eltabex.legacy_2006_2.melvotra.units.UnitDouble[] udOlds, final int unitType )
{
	if ( udOlds == null )
		return null;
	
	final UnitDouble[] vals = new UnitDouble[udOlds.length];
	for ( int m = 0; m < vals.length; ++m )
		vals[m] = fromLegacy( udOlds[m], unitType );
	return vals;
}

private static UnitPoint3D[] fromLegacy( final eltabex.legacy_2006_2.UnitPoint3D[] ptsOld, final int unitType )
{
	if ( ptsOld == null )
		return null;
	
	final UnitPoint3D[] ptsNew = new UnitPoint3D[ptsOld.length];
	for ( int i = 0; i < ptsNew.length; ++i )
		ptsNew[i] = fromLegacy( ptsOld[i], unitType );
	return ptsNew;
}

/**
 * Reads the raw coordinates in the point's own unit. It then labels them with that unit when it is
 * compatible with unitType, or with the target SI unit otherwise, again without rescaling the
 * numbers.
 */
private static UnitPoint3D fromLegacy( final eltabex.legacy_2006_2.UnitPoint3D ptOld, final int unitType )
{
	if ( ptOld == null )
		return null;
	
	final Unit u = SIUS.unit( unitType );
	Unit toUse = ptOld.getUnit();
	if ( toUse == null || !toUse.isCompatible( u ) )
	{
		System.err.println("Trying to convert to an incompatible unit:"+toUse+"->"+u);
		toUse = u;
	}
	final Point3d ptRaw = ptOld.getPoint3dValue(ptOld.getUnit());
	return new UnitPoint3D( ptRaw, toUse );
}

/**
 * The x component's unit stands for the whole 2D point. The coordinates keep their numbers, and
 * the unit is replaced when it is missing or incompatible.
 */
private static UnitPoint2D fromLegacy( final eltabex.legacy_2006_2.UnitPoint2D ptOld, final int unitType )
{
	if ( ptOld == null )
		return null;
	
	final Unit u = SIUS.unit( unitType );
	Unit toUse = ptOld.x.getUnit();
	if ( toUse == null || !toUse.isCompatible( u ) )
	{
		System.err.println("Trying to convert to an incompatible unit:"+toUse+"->"+u);
		toUse = u;
	}
	final Point2d ptRaw = ptOld.getP2dValue(ptOld.x.getUnit());
	return new UnitPoint2D(ptRaw, toUse);
}

/**
 * Returns null for a null grid. Bounds and the three division arrays are all converted as lengths.
 */
public static Grid fromLegacy( final eltabex.legacy_2006_2.domain.Grid gridOld )
{
	if ( gridOld == null )
		return null;

	final UnitPoint3D minPoint = fromLegacy( gridOld.getMinPoint(), UnitSystem.LENGTH );
	final UnitPoint3D maxPoint = fromLegacy( gridOld.getMaxPoint(), UnitSystem.LENGTH );
	return new Grid(
	  gridOld.getName(), minPoint, maxPoint,
	  fromLegacy( gridOld.getXDivisions(), UnitSystem.LENGTH ),
	  fromLegacy( gridOld.getYDivisions(), UnitSystem.LENGTH ),
	  fromLegacy( gridOld.getZDivisions(), UnitSystem.LENGTH ) );
}

private GridList fromLegacy( final GridList grids, final Vector<eltabex.legacy_2006_2.domain.Grid> oldGrids, final boolean sync )
{
	// Clears the grid list first, so the old model's grids replace any defaults rather than adding
	// to them.
	grids.taskClear().run();
	for ( eltabex.legacy_2006_2.domain.Grid gOld : oldGrids )
	{
		final Grid gNew = fromLegacy( gOld );
		// The single synchronised-time-step flag of the old model is applied to every converted
		// grid.
		gNew.setSyncTimeStep( sync );
		grids.taskAdd( gNew ).run();
	}
	return grids;
}

/**
 * Rebuilds the image from the old pixel buffer using its pitch and per-channel byte offsets. If
 * that yields null, it loads the image by ID without caching.
 */
private Image fromLegacy( final String id, final eltabex.legacy_2006_2.melvotra.scene3d.nativebuffered.Image imgOld )
{
	Image img = Image.load( id, imgOld.d_bytes, imgOld.d_width, imgOld.d_height, imgOld.d_pitch, imgOld.d_redOffset,
	  imgOld.d_greenOffset, imgOld.d_blueOffset );
	if ( img == null )
		img = Image.loadUncached( id );
	return img;
}

/**
 * Buffer-backed images are rebuilt from their pixels. File-backed images come from the image
 * manager by ID, or from an uncached load when the manager has none. The anchor, the A–B model
 * distance and the z location are converted as lengths, while the image-space anchor, points A and
 * B, and opacity are copied.
 */
private ModelImage fromLegacy( final eltabex.legacy_2006_2.domain.ModelImage imgOld )
{
	if ( imgOld == null )
		return null;
	
	Image baseImage;
	if ( imgOld instanceof BufferModelImage )
	{
		final BufferModelImage bimgOld = (BufferModelImage)imgOld;
		baseImage = fromLegacy( bimgOld.getID(), bimgOld.getBaseImage() );
	}
	else
	{
		// Any model image that is not buffer-backed is treated as file-backed here.
		final FileModelImage fimgOld = (FileModelImage)imgOld;
		baseImage = ImageManager.getImage( fimgOld.getID() );
		if ( baseImage == null )
			baseImage = Image.loadUncached( fimgOld.getID() );
	}
	
	return new ModelImage( baseImage, imgOld.getAnchorImage(), fromLegacy( imgOld.getAnchorModel(), UnitSystem.LENGTH ),
	  imgOld.getAImage(), imgOld.getBImage(), fromLegacy( imgOld.getDistABModel(), UnitSystem.LENGTH ),
	  fromLegacy( imgOld.getZLocationModel(), UnitSystem.LENGTH ), imgOld.getOpacity() );
}

private FloorManager fromLegacy( final FloorManager floors, final Map<String, Floor> floorsOld )
{
	// Existing floors are cleared. Floors are then added in the key order of the old map, with
	// bottom and top converted as lengths.
	floors.taskClear().run();
	for ( String fName : floorsOld.keySet() )
	{
		final Floor flrOld = floorsOld.get(fName);
		final eltabex.domain.Floor f = new eltabex.domain.Floor(
		  flrOld.getName(), fromLegacy( flrOld.getBottom(), UnitSystem.LENGTH ), fromLegacy( flrOld.getTop(), UnitSystem.LENGTH ),
		  fromLegacy( flrOld.getBgImage() ) );
		floors.taskAdd( f ).run();
	}
	return floors;
}

/**
 * Copies every texture by name together with its default info. Info that is null in the old
 * database is stored as null.
 */
private TextureDB fromLegacy( final TextureDB dbTex, final eltabex.legacy_2006_2.TextureDB old )
{
	for ( final String texName : old.names() )
	{
		final Texture tex = old.getTexture( texName );
		final TextureInfo texinfo = old.getDefaultInfo( texName );
		final eltabex.domain.texture.Texture newTex = fromLegacy( tex );
		
		eltabex.domain.texture.TextureInfo newti = null;
		if ( texinfo != null )
		{
			newti = new eltabex.domain.texture.TextureInfo( texinfo.getTexID() );
			newti.setWidth( fromLegacy( texinfo.getWidth(), UnitSystem.LENGTH ) );
			newti.setHeight( fromLegacy( texinfo.getHeight(), UnitSystem.LENGTH ) );
		}
		
		dbTex.setTexture( texName, newTex );
		dbTex.setDefaultInfo( texName, newti );
	}
	return dbTex;
}

/**
 * Re-encodes the old image as JPEG bytes in memory and loads those bytes as a new Image. If no
 * JPEG writer accepts the image, the load returns null, or anything throws, it falls back to an
 * uncached load by the image ID.
 */
private static eltabex.domain.texture.Texture fromLegacy( final Texture tex )
{
	try
	{
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		if ( ImageIO.write( tex.getImage(), "jpg", os ) )
		{
			final Image newImg = Image.load( tex.getImageID(), os.toByteArray() );
			if ( newImg != null )
				return new eltabex.domain.texture.Texture( tex.getImageID(), newImg );
		}
	}
	catch ( Exception e )
	{}
	
	return new eltabex.domain.texture.Texture( tex.getImageID(), Image.loadUncached( tex.getImageID() ) );
}

/**
 * A present value is converted into unitType. A missing value yields defVal as given, without
 * conversion.
 */
private static UnitDouble nonNull( final eltabex.legacy_2006_2.melvotra.units.UnitDouble val,
  final UnitDouble defVal,
  final int unitType )
{
	return ( val != null ) ? fromLegacy( val, unitType ) : defVal;
}

/**
 * A fresh map is built on every call. Both "none" and any name not listed give null from get, so
 * such particles end up with no coloring.
 */
private static final Map<String, IColoring> getParticleColoringMap()
{
	final Map<String, IColoring> s_partColoringMap = new HashMap<String, IColoring>();
	s_partColoringMap.put( "none", null );
	s_partColoringMap.put( "VELOCITY", new DropletColoring(DropletColoring.VELOCITY) );
	s_partColoringMap.put( "TEMPERATURE", new DropletColoring(DropletColoring.TEMPERATURE) );
	s_partColoringMap.put( "DIAMETER", new DropletColoring(DropletColoring.DIAMETER) );
	s_partColoringMap.put( "RED", new ConstColoring(Color.RED) );
	s_partColoringMap.put( "BLUE", new ConstColoring(Color.BLUE) );
	s_partColoringMap.put( "BLACK", new ConstColoring(Color.BLACK) );
	s_partColoringMap.put( "YELLOW", new ConstColoring(Color.YELLOW) );
	s_partColoringMap.put( "GREEN", new ConstColoring(Color.GREEN) );
	s_partColoringMap.put( "MAGENTA", new ConstColoring(Color.MAGENTA) );
	s_partColoringMap.put( "WHITE", new ConstColoring(Color.WHITE) );
	s_partColoringMap.put( "CYAN", new ConstColoring(Color.CYAN) );
	return s_partColoringMap;
}

private IParticleDesc extractParticleDesc( final PartRecord partOld,
  final eltabex.legacy_2006_2.melvotra.units.UnitDouble dtPar, final Map<String, IColoring> coloringMap )
{
	// Output settings come first, because tracer and massive particles both use them. Age and
	// sample come from the record, while the insertion interval comes from the model-wide dtPar
	// when present.
	final Output defOutput = new Output();
	final Output output = new Output(
	  nonNull(partOld.getAge(), defOutput.d_age, UnitSystem.TIME),
	  (dtPar != null) ? fromLegacy(dtPar, UnitSystem.TIME) : defOutput.d_dtInsert,
	  partOld.getSample() );
	
	final IParticleDesc desc;
	// Massless particles become tracers with no color. Size, thermal and pyrolysis values of the
	// record are not used for them.
	if ( partOld.getMassless() )
		desc = new TracerPartDesc( null, output );
	else
	{
		final SizeDistribution defSize = new SizeDistribution();
		final SizeDistribution size = new SizeDistribution(
		  nonNull(partOld.getDiameter(), defSize.d_medianDiameter, UnitSystem.LENGTH),
		  new SizeDistribution.RosinRammler(partOld.getGamma()) );
		
		final ThermalProps deftp = new ThermalProps();
		// The initial temperature is taken only when the record's FDS-initial-temperature flag is
		// cleared; otherwise the default applies.
		final UnitDouble initTemp = (!partOld.getInitTempFDS())
		  ? fromLegacy( partOld.getInitTemp(), UnitSystem.TEMPERATURE )
		  : deftp.d_initTemp;
		
		final ThermalProps tp = new ThermalProps(
		  nonNull(partOld.getDensity(), deftp.d_density, UnitSystem.DENSITY),
		  nonNull(partOld.getSpecificHeat(), deftp.d_specificHeat, UnitSystem.SPECIFIC_HEAT),
		  initTemp );
		
		// The record's quantity name selects the coloring through the shared map.
		final IColoring coloring = coloringMap.get( partOld.getQuantity() );
		
		final int dropsPerSec = partOld.getDropSec();
		
		final Pyrolysis defpy = new Pyrolysis();
		final UnitDouble meltingTemp = nonNull(partOld.getMeltTemp(), defpy.d_meltingTemp, UnitSystem.TEMPERATURE);
		final UnitDouble vapTemp = nonNull(partOld.getVapTemp(), defpy.d_vapTemp, UnitSystem.TEMPERATURE);
		final UnitDouble heatOfVap = nonNull(partOld.getHeatVap(), defpy.d_heatOfVap, 46);
		
		// The fuel flag is tested before the water flag, so a record with both set becomes a fuel
		// particle. Records with neither become generic particles.
		if ( partOld.getFuel() )
		{
			final FuelPyrolysis deffp = new FuelPyrolysis();
			final FuelPyrolysis fp = new FuelPyrolysis(
			  meltingTemp, vapTemp, heatOfVap,
			  nonNull(partOld.getHeatCombust(), deffp.d_heatOfCombustion, UnitSystem.HEAT_OF_COMBUSTION) );
			
			desc = new FuelPartDesc( tp, fp, size, output, coloring, dropsPerSec );
		}
		else if ( partOld.getWater() )
		{
			// Water and generic particles share the same pyrolysis built by evapOn from melting
			// and vaporisation temperatures and heat of vaporisation. Only fuel particles carry a
			// heat of combustion.
			final Pyrolysis wp = Pyrolysis.evapOn( meltingTemp, vapTemp, heatOfVap, null );
			desc = new WaterPartDesc( tp, wp, size, output, coloring, dropsPerSec );
		}
		else
		{
			final Pyrolysis py = Pyrolysis.evapOn( meltingTemp, vapTemp, heatOfVap, null );
			desc = new GenericPartDesc( tp, py, size, output, coloring, dropsPerSec );
		}
	}
	return desc;
}

/**
 * Adds one particle per old record under the record's ID, in record order. The coloring map is
 * built once and shared by every record.
 */
private ParticleList fromLegacy( final ParticleList partsNew, final PartList partsOld,
  final eltabex.legacy_2006_2.melvotra.units.UnitDouble dtPar )
{
	final Map<String, IColoring> coloringMap = getParticleColoringMap();
	
	for ( PartRecord partOld : partsOld )
	{
		final Particle partNew = new Particle( partOld.getID(), extractParticleDesc(partOld, dtPar, coloringMap) );
		partsNew.taskAdd( partNew ).run();
	}
	return partsNew;
}

/**
 * Only records whose initial-droplet flag is set produce a cloud. The particle is found again by
 * the same ID used when particles were converted.
 */
private void extractParticleClouds( final ParticleList partsNew, final PartList partsOld, final FDSComposite obstructions,
  final GridList grids )
{
	for ( PartRecord partOld : partsOld )
	{
		if ( partOld.getInitDropFDS() )
		{
			final int initDrops = partOld.getInitDrop();
			final Particle partNew = partsNew.get( partOld.getID() );
			// A missing mass density defaults to 1.0 in unit type DENSITY.
			final UnitDouble massDensity = nonNull(partOld.getMassVol(),
			  SIUS.newud(1.0, UnitSystem.DENSITY), UnitSystem.DENSITY );
			final boolean isStatic = partOld.getStatic();
			// Fills every grid with a constant droplet count of initDrops for that particle,
			// taking the obstruction tree into account.
			final FillGridsWithPartsTask task = new FillGridsWithPartsTask( null, obstructions, grids.toCollection(),
			  partNew, new PartCloud.ConstDropletCount(initDrops), massDensity, isStatic );
			task.run();
		}
	}
}

/**
 * Returns null for null info. Width and height are converted as lengths.
 */
private eltabex.domain.texture.TextureInfo fromLegacy( final eltabex.legacy_2006_2.domain.TextureInfo tiOld )
{
	if ( tiOld == null )
		return null;
	
	return new eltabex.domain.texture.TextureInfo( tiOld.getTexID(), fromLegacy( tiOld.getWidth(), UnitSystem.LENGTH ),
	  fromLegacy( tiOld.getHeight(), UnitSystem.LENGTH ) );
}

/**
 * Same lookup as the three-argument form, with null as the final default.
 */
public static UnitDouble getUD( final eltabex.legacy_2006_2.domain.Material matOld, final String key )
{
	return getUD( matOld, key, null );
}

/**
 * Looks the key up in the record, then in the class-wide defaults. The unit type comes from the
 * old material key table after renumbering in fromLegacyUnitType. defVal is returned unconverted
 * only when neither source has a value.
 */
public static UnitDouble getUD( final eltabex.legacy_2006_2.domain.Material matOld, final String key, final UnitDouble defVal )
{
	final eltabex.legacy_2006_2.melvotra.units.UnitDouble val = getMatVal( matOld, key, null );
	if ( val != null )
	{
		final int unitType = fromLegacyUnitType( eltabex.legacy_2006_2.domain.Material.getUnitType(key) );
		return fromLegacy( val, unitType );
	}
	else
		return defVal;
}

/**
 * getD, getB, getI and getS unbox or return the result of getMatVal. Because the boxed default is
 * never null, they only fail when the stored value has another type.
 */
public static double getD( final eltabex.legacy_2006_2.domain.Material matOld, final String key, final double defVal )
{
	return getMatVal( matOld, key, defVal ).doubleValue();
}

public static boolean getB( final eltabex.legacy_2006_2.domain.Material matOld, final String key, final boolean defVal )
{
	return getMatVal( matOld, key, defVal ).booleanValue();
}

public static int getI( final eltabex.legacy_2006_2.domain.Material matOld, final String key, final int defVal )
{
	return getMatVal( matOld, key, defVal ).intValue();
}

public static String getS( final eltabex.legacy_2006_2.domain.Material matOld, final String key, final String defVal )
{
	return getMatVal( matOld, key, defVal );
}

/**
 * Lookup order is the record's own value, then the class default for the key, then defVal. The
 * cast is unchecked, so a stored value of another type surfaces as a ClassCastException where the
 * caller uses it.
 */
@SuppressWarnings("unchecked")
public static <T> T getMatVal( final eltabex.legacy_2006_2.domain.Material matOld, final String key, final T defVal )
{
	T val = (T)matOld.getValue( key );
	if ( val != null )
		return val;
	
	val = (T)eltabex.legacy_2006_2.domain.Material.getDefaultValue( key );
	if ( val != null )
		return val;
	
	return defVal;
}

/**
 * Returns null when the record has no value for the key. Unlike getMatVal it does not consult
 * class defaults. Each element is converted with the key's renumbered unit type.
 */
@SuppressWarnings("unchecked")
public static Vector<UnitDouble> getVUD( final eltabex.legacy_2006_2.domain.Material matOld, final String key )
{
	final Vector<eltabex.legacy_2006_2.melvotra.units.UnitDouble> vOld =
	  (Vector<eltabex.legacy_2006_2.melvotra.units.UnitDouble>)matOld.getValue( key );
	if ( vOld == null )
		return null;
	
	final Vector<UnitDouble> vNew = new Vector<UnitDouble>();
	final int unitType = fromLegacyUnitType( eltabex.legacy_2006_2.domain.Material.getUnitType(key) );
	for ( int i = 0; i < vOld.size(); ++i )
		vNew.add( Convert.fromLegacy( vOld.get(i), unitType ) );
	return vNew;
}

/**
 * When the ramp key is defined, every ramp record becomes an entry. The ramp's unit types are the
 * renumbered ones of the last record, or 0 for an empty ramp. Otherwise a constant is built from
 * constKey, whose value may be null when neither the record nor the defaults define it.
 */
public static IHeatBasedValue hbvFromMaterial( final eltabex.legacy_2006_2.domain.Material matOld,
  final String constKey, final String rampKey )
{
	if ( matOld.isDefined( rampKey ) )
	{
		final Ramp rampQ = (Ramp)matOld.getValue( rampKey );
		final List<eltabex.domain.Ramp.Entry> entries = new ArrayList<eltabex.domain.Ramp.Entry>();
		int tUnit = 0, fUnit = 0;
		for ( RampRecord rr : rampQ.getRecords() )
		{
			tUnit = fromLegacyUnitType( rr.getTUnit() );
			fUnit = fromLegacyUnitType( rr.getFUnit() );
			entries.add(new eltabex.domain.Ramp.Entry(
			  fromLegacy( rr.getT(), tUnit ),
			  fromLegacy( rr.getF(), fUnit )
			) );
		}
		
		final eltabex.domain.Ramp r = new eltabex.domain.Ramp( entries, tUnit, fUnit );
		return new IHeatBasedValue.Custom( r );
	}
	else
	{
		final UnitDouble udConst = getUD( matOld, constKey );
		return new IHeatBasedValue.Constant( udConst );
	}
}

/**
 * A defined constant key takes precedence over any ramp. A non-negative value gives a tanh
 * ramp-up, and a negative one gives a t-squared ramp using its magnitude. For example, TAU_Q =
 * -300 s becomes TSquared(300 s) and 0 becomes TanH(0). A ramp with at least one record comes
 * next, then the default function.
 */
public static TimeFunction tfFromMaterial( final eltabex.legacy_2006_2.domain.Material matOld,
  final String constKey, final String rampKey )
{
	final Ramp rampQ = (Ramp)matOld.getValue( rampKey );
	if ( matOld.isDefined( constKey ) )
	{
		final UnitDouble udTanQ = getUD( matOld, constKey );
		if ( udTanQ.getValueNoUnit() >= 0 )
			return new TimeFunction.TanH( udTanQ );
		else
			return new TimeFunction.TSquared( udTanQ.negate() );
	}
	else if ( rampQ != null && !rampQ.getRecords().isEmpty() )
	{
		final List<eltabex.domain.Ramp.Entry> entries = new ArrayList<eltabex.domain.Ramp.Entry>();
		int tUnit = 0, fUnit = 0;
		for ( RampRecord rr : rampQ.getRecords() )
		{
			tUnit = fromLegacyUnitType( rr.getTUnit() );
			fUnit = fromLegacyUnitType( rr.getFUnit() );
			entries.add(new eltabex.domain.Ramp.Entry(
			  fromLegacy( rr.getT(), tUnit ),
			  fromLegacy( rr.getF(), fUnit )
			) );
		}
		
		final eltabex.domain.Ramp r = new eltabex.domain.Ramp( entries, tUnit, fUnit );
		return new TimeFunction.Custom( r );
	}
	else
		return TimeFunction.newDefault();
}

/**
 * When the PARTICLES flag is set, the injected particle is the tracer. If the list has no massless
 * particle under the tracer name, a black tracer is added first. PART_ID otherwise names the
 * particle.
 */
public static ParticleInjection getPartInj( final eltabex.legacy_2006_2.domain.Material matOld, final ParticleList parts )
{
	final String PARTICLES = "PARTICLES";
	final String PART_ID = "PART_ID";
	final String NPPC = "NPPC";
	
	String partID = (String)matOld.getValue( PART_ID );
	final boolean particles = getB( matOld, PARTICLES, false );
	if ( particles )
	{
		final Particle tracer = parts.get( ParticleList.TRACER );
		if ( tracer == null || !tracer.isMassless() )
		{
			final Particle p = new Particle( ParticleList.TRACER, new TracerPartDesc(Color.BLACK, new Output()) );
			parts.taskAdd( p ).run();
		}
		
		assert partID == null;
		partID = ParticleList.TRACER;
	}
	
	// NPPC defaults to 1. Massless particles get no mass flux, and all others get the default mass
	// flux.
	if ( partID != null )
	{
		final Particle p = parts.get( partID );
		final int nppc = getI( matOld, NPPC, 1 );
		
		final ParticleInjection defPartInj = new ParticleInjection();
		final UnitDouble massFlux = ( p.isMassless() ) ? null : defPartInj.d_massFlux;
		return new ParticleInjection(p, nppc, massFlux);
	}
	else
		return null;
}

/**
 * Removes key from set only when it is in the set and the record's value equals the class default
 * for that key.
 */
public static void removeIfDefault( final eltabex.legacy_2006_2.domain.Material matOld, final Set<String> set, final String key )
{
	if ( set.contains(key) )
	{
		final Object val = matOld.getValue( key );
		final Object def = eltabex.legacy_2006_2.domain.Material.getDefaultValue( key );
		 
		if ( theUtil.equal( val, def ) )
			set.remove( key );
	}
}

/**
 * Created in the constructor and shared by every conversion step, including the static helpers
 * that receive it as rpt.
 */
private WarningReport<Warning> d_warnings;

/**
 * Builds a burner surface whose heat release per unit area is scaled by the TAU_Q or RAMP_Q time
 * function. Temperature regulation comes from CvtSolid and particle injection from getPartInj. Any
 * other non-default key the record uses is reported as dropped.
 */
public ISurfDesc cvtMatBurnerFire( final eltabex.legacy_2006_2.domain.Material matOld, final MaterialManager matsNew, final ParticleList parts,
  final WarningReport rpt )
{
	final String HRRPUA = "HRRPUA";
	final String E_COEFFICIENT = "E_COEFFICIENT";
	final String TAU_Q = "TAU_Q";
	final String RAMP_Q = "RAMP_Q";
	final String TMPWAL = "TMPWAL";
	final String HEAT_FLUX = "HEAT_FLUX";
	final String EMISSIVITY = "EMISSIVITY";
	
	final TimeFunction fTime = tfFromMaterial( matOld, TAU_Q, RAMP_Q );
	final UnitDouble udHRR = getUD( matOld, HRRPUA );
	final UnitDouble udECOEF = getUD( matOld, E_COEFFICIENT );
	
	final HeatRelease.HRRType type = new HeatRelease.HRRType(udHRR, fTime);
	final HeatRelease hrr = new HeatRelease(type, udECOEF);
	final TempRegulation tr = CvtSolid.getTempRegulation( matOld, rpt );
	final ParticleInjection partInj = getPartInj( matOld, parts );
	
	checkForUnusedMatFieldsFromUsed( matOld, rpt,
	  HRRPUA, E_COEFFICIENT, TAU_Q, RAMP_Q,
	  "PARTICLES", "PART_ID", "NPPC",
	  "PHASE", TMPWAL, HEAT_FLUX, TAU_Q, RAMP_Q, EMISSIVITY );
	return new BurnerSurfDesc( tr, hrr, partInj );
}

/**
 * Starts from the given field names and discards those that are unset or equal to their class
 * default. Any field left is reported as dropped.
 */
public static void checkForUnusedMatFieldsFromUnused( final eltabex.legacy_2006_2.domain.Material matOld,
  final WarningReport rpt, final String... unusedFields )
{
	final Set<String> unusedSet = Sets.fromArrayHS(unusedFields);
	for ( Iterator<String> setit = unusedSet.iterator(); setit.hasNext(); )
	{
		final String field = setit.next();
		final Object val = matOld.getValue( field );
		if ( val == null || theUtil.equal(val, eltabex.legacy_2006_2.domain.Material.getDefaultValue( field )) )
			setit.remove();
	}
	checkUnusedMatFields( matOld, rpt, unusedSet );
}

/**
 * Starts from every key the record uses and removes the ones the caller consumed, then those still
 * equal to their default. The TreeSet makes the warning list keys in alphabetical order.
 */
public static void checkForUnusedMatFieldsFromUsed( final eltabex.legacy_2006_2.domain.Material matOld,
  final WarningReport rpt, final String... usedFields )
{
	final Set<String> unusedSet = new TreeSet<String>( matOld.getUsedKeysC() );
	for ( String usedField : usedFields )
		unusedSet.remove( usedField );
	
	for ( Iterator<String> setit = unusedSet.iterator(); setit.hasNext(); )
	{
		final String field = setit.next();
		final Object val = matOld.getValue( field );
		if ( theUtil.equal(val, eltabex.legacy_2006_2.domain.Material.getDefaultValue( field )) )
			setit.remove();
	}
	checkUnusedMatFields( matOld, rpt, unusedSet );
}

/**
 * Joins the keys with commas and cuts the trailing one, so {A, B} gives "A,B". The record is
 * labelled as "<type>:<name>". An empty set produces no warning.
 */
private static void checkUnusedMatFields( final eltabex.legacy_2006_2.domain.Material matOld,
  final WarningReport rpt, final Set<String> unusedFields )
{
	if ( !unusedFields.isEmpty() )
	{
		final StringBuffer sb = new StringBuffer();
		for ( String k : unusedFields )
			sb.append( k + "," );
		
		final String str = sb.substring( 0, sb.length() - 1 );
		rpt.addWarning( new Warning(
		  matOld.getFDSType()+":"+matOld.getName(),
		  __( "Dropped Record(s): " ) + str ) );
	}
}

/**
 * Matching ignores case. A null string or any value other than INSULATED and EXPOSED gives an
 * air-gap backing.
 */
public static Backing getBacking( final String strBacking )
{
	if ( strBacking != null && strBacking.equalsIgnoreCase( "INSULATED" ) )
		return new Backing.Insulated();
	else if ( strBacking != null && strBacking.equalsIgnoreCase( "EXPOSED" ) )
		return new Backing.Exposed();
	else
		return new Backing.AirGap();
}

/**
 * Pairs converted thermal properties with the layer thickness that getThermalProps chose or
 * derived.
 */
public static class ThermalThickness
{
	public final eltabex.domain.boundcond.mat.ThermalProps d_thermalProps;
	public final UnitDouble d_thickness;
	
	public ThermalThickness( final eltabex.domain.boundcond.mat.ThermalProps tp, final UnitDouble thick )
	{
		d_thermalProps = tp;
		d_thickness = thick;
	}
}

/**
 * Reduces a value that may depend on heat to one number. A ramp gives its last record's value, or
 * zero in the ramp's value unit type when the ramp is empty. A constant gives itself. The
 * C_DELTA_RHO algebra below uses this in place of a full specific heat curve.
 */
private static UnitDouble getSteadyStateVal( final IHeatBasedValue val )
{
	if ( val instanceof IHeatBasedValue.Custom )
	{
		final eltabex.domain.Ramp r = ((IHeatBasedValue.Custom)val).value;
		if ( r.getRecords().isEmpty() )
			return SIUS.newud( 0, r.getFUnitType() );
		else
			return r.getRecords().get( r.getRecords().size() - 1 ).f;
	}
	else
		return ((IHeatBasedValue.Constant)val).value;
}

private static final String KS = "KS";
private static final String KS_CHAR = "KS_CHAR";
private static final String RAMP_KS = "RAMP_KS";
private static final String RAMP_KS_CHAR = "RAMP_KS_CHAR";
private static final String C_P = "C_P";
private static final String C_P_CHAR = "C_P_CHAR";
private static final String RAMP_C_P = "RAMP_C_P";
private static final String RAMP_C_P_CHAR = "RAMP_C_P_CHAR";
private static final String DELTA = "DELTA";
private static final String DENSITY = "DENSITY";
private static final String CHAR_DENSITY = "CHAR_DENSITY";
private static final String EMISSIVITY = "EMISSIVITY";
private static final String ALPHA = "ALPHA";

/**
 * Key for the combined product of specific heat, thickness and density. It lets one missing factor
 * be derived from the other two.
 */
private static final String C_DELTA_RHO = "C_DELTA_RHO";

/**
 * Main-material variant: plain conductivity, specific heat and density keys, with emissivity read
 * from the record.
 */
public static ThermalThickness getThermalProps( final eltabex.legacy_2006_2.domain.Material matOld,
  final boolean thick, final WarningReport rpt )
{
	return getThermalProps( matOld, thick, KS, RAMP_KS, C_P, RAMP_C_P, DENSITY, null, rpt );
}

/**
 * Char variant: char-specific keys and emissivity fixed at 1.0. Only the properties are returned
 * and the thickness is dropped.
 */
public static eltabex.domain.boundcond.mat.ThermalProps getThermalPropsOfChar(
  final eltabex.legacy_2006_2.domain.Material matOld, final boolean thick, final WarningReport rpt )
{
	return getThermalProps( matOld, thick, KS_CHAR, RAMP_KS_CHAR, C_P_CHAR, RAMP_C_P_CHAR, CHAR_DENSITY, 1.0, rpt ).d_thermalProps;
}

/**
 * Thickness is always read from DELTA, whatever keys are passed. The fallback thickness is DELTA's
 * value for thick materials and 1 mm otherwise. A null emissivity is replaced by EMISSIVITY from
 * the record, or 0.0.
 */
public static ThermalThickness getThermalProps( final eltabex.legacy_2006_2.domain.Material matOld, final boolean thick,
  final String condKey, final String condRampKey, final String spHeatKey, final String spHeatRampKey,
  final String densityKey, Double emissivity, final WarningReport rpt )
{
	final eltabex.domain.boundcond.mat.ThermalProps defTp = new eltabex.domain.boundcond.mat.ThermalProps();
	final UnitDouble defThickness = (thick) ? getUD( matOld, DELTA ) : new UnitDouble(0.001, SI.METER);
	if ( emissivity == null )
		emissivity = getD( matOld, EMISSIVITY, 0.0 );
	
	UnitDouble density = null;
	IHeatBasedValue conductivity = null, spHeat = null;
	UnitDouble thickness = null;
	
	// Each property is taken only when the record itself defines it, ignoring class defaults. That
	// way the branches below can tell which factors are really missing.
	if ( matOld.isDefined(condKey) || matOld.isDefined(condRampKey) )
		conductivity = Convert.hbvFromMaterial( matOld, condKey, condRampKey );
	if ( matOld.isDefined(spHeatKey) || matOld.isDefined(spHeatRampKey) )
		spHeat = Convert.hbvFromMaterial( matOld, spHeatKey, spHeatRampKey );
	if ( matOld.isDefined(densityKey) )
		density = Convert.getUD( matOld, densityKey );
	if ( matOld.isDefined(DELTA) )
		thickness = Convert.getUD( matOld, DELTA );
	
	// All four given explicitly: used directly and C_DELTA_RHO is ignored.
	if ( conductivity != null && spHeat != null && density != null && thickness != null )
	{
		return new ThermalThickness(
		  new eltabex.domain.boundcond.mat.ThermalProps(
		    conductivity, density, spHeat, emissivity.doubleValue(), defTp.d_absorptionCoeff ),
		  thickness );
	}
	else if ( matOld.isDefined( C_DELTA_RHO ) )
	{
		// Missing conductivity always takes the default. It is reported only for thermally thin
		// materials.
		if ( conductivity == null )
		{
			conductivity = defTp.d_conductivity;
			if ( !thick )
			{
				rpt.addWarning( new Warning(
				  String.format(__("MATL: %s_MATL"), matOld.getName()),
				  String.format(__("Conductivity set to default of %s."), conductivity.toString()) ) );
			}
		}
		
		final UnitDouble cDeltaRho = Convert.getUD( matOld, C_DELTA_RHO );
		boolean useDefDelta = false, useDefCP = false;
		// Defaults fill all but one missing factor so the last can be derived. All three missing
		// gives default thickness and specific heat, then derives density. Thickness and density
		// missing, or thickness and specific heat missing, take default thickness. Density and
		// specific heat missing take default specific heat. With one factor missing, nothing is
		// defaulted.
		if ( thickness == null && density == null && spHeat == null )
			useDefDelta = useDefCP = true;
		else if ( thickness == null && density == null )
			useDefDelta = true;
		else if ( thickness == null && spHeat == null )
			useDefDelta = true;
		else if ( density == null && spHeat == null )
			useDefCP = true;
		
		if ( useDefDelta )
		{
			thickness = defThickness;
			rpt.addWarning( new Warning(
			  String.format(__("SURF: %s"), matOld.getName()),
			  String.format(__("Thickness set to default of %s."), defThickness.toString()) ) );
		}
		if ( useDefCP )
		{
			spHeat = defTp.d_specificHeat;
			rpt.addWarning( new Warning(
			  String.format(__("MATL: %s_MATL"), matOld.getName()),
			  String.format(__("Specific heat set to default of %s."), spHeat.toString()) ) );
		}
		
		// Every factor is read in the SI unit of its own key's type before the arithmetic. Derived
		// values are labelled in those same units.
		final Unit cDeltaRhoUnit = SIUS.unit( getMatUnitType(C_DELTA_RHO) );
		final double cDeltaRhoV = cDeltaRho.getValue(cDeltaRhoUnit);
		final Unit cpUnit = SIUS.unit( getMatUnitType(spHeatKey) );
		final Unit deltaUnit = SIUS.unit( getMatUnitType(DELTA) );
		final Unit rhoUnit = SIUS.unit( getMatUnitType(densityKey) );
		
		// Density = C_DELTA_RHO / cp / thickness. For example, 20000 / 1000 / 0.01 gives 2000. The
		// steady-state value of cp stands for a ramped specific heat.
		if ( density == null )
		{// then calculate it
			final double cp = getSteadyStateVal(spHeat).getValue(cpUnit);
			final double delta = thickness.getValue(deltaUnit);
			final double rho = cDeltaRhoV / cp / delta;
			density = new UnitDouble( rho, rhoUnit );
		}
		else if ( thickness == null )
		{// then calculate it
			final double cp = getSteadyStateVal(spHeat).getValue(cpUnit);
			final double rho = density.getValue(rhoUnit);
			final double delta = cDeltaRhoV / cp / rho;
			thickness = new UnitDouble( delta, deltaUnit );
		}
		else if ( spHeat == null )
		{// then calculate it
			final double rho = density.getValue(rhoUnit);
			final double delta = thickness.getValue(deltaUnit);
			final double cp = cDeltaRhoV / delta / rho;
			spHeat = new IHeatBasedValue.Constant( new UnitDouble(cp, cpUnit) );
		}
	}
	else
	{
		// No C_DELTA_RHO: missing values come from getUD and hbvFromMaterial, which fall back to
		// the class defaults, and thickness from the fallback chosen above.
		if ( density == null )
			density = Convert.getUD( matOld, densityKey );
		if ( conductivity == null )
			conductivity = Convert.hbvFromMaterial( matOld, condKey, condRampKey );
		if ( spHeat == null )
			spHeat = Convert.hbvFromMaterial( matOld, spHeatKey, spHeatRampKey );
		if ( thickness == null )
			thickness = defThickness;
	}
	
	return new ThermalThickness(
	  new eltabex.domain.boundcond.mat.ThermalProps(
	    conductivity, density, spHeat, emissivity.doubleValue(), defTp.d_absorptionCoeff ),
	  thickness );
}

/**
 * Old material unit type for key, renumbered for the new unit system.
 */
private static int getMatUnitType( final String key )
{
	return fromLegacyUnitType( eltabex.legacy_2006_2.domain.Material.getUnitType(key) );
}

/**
 * Maps the "Surface Type" profile name to one of the PP_ codes. Being an instance field, it is
 * built for every Convert.
 */
private Map<String, Integer> PP_LOOKUP = getPPLookup();

private static final int PP_INERT = 0;
private static final int PP_ADIABATIC = 1;
private static final int PP_BURNER = 2;
private static final int PP_FANWIND = 3;
private static final int PP_FLAM_SOLID = 4;
private static final int PP_FLAM_SOLID_CONST = 5;
private static final int PP_NON_FLAM_SOLID = 6;
private static final int PP_LIQ_FUEL = 7;
private static final int PP_CHAR_FUEL = 8;
private static final int PP_LIQ_THERMOPLASTIC = 9;
private static final int PP_CHAR_THERMOPLASTIC = 10;
private static final int PP_UNKNOWN = -1;

/**
 * Names must match exactly, including case. Anything else later becomes PP_UNKNOWN.
 */
private Map<String, Integer> getPPLookup()
{
	final Map<String, Integer> map = new HashMap<String, Integer>();
	map.put( "Inert", PP_INERT );
	map.put( "Adiabatic", PP_ADIABATIC );
	map.put( "Burner Fire", PP_BURNER );
	map.put( "Fan/Wind", PP_FANWIND );
	map.put( "Flammable Solid", PP_FLAM_SOLID );
	map.put( "Flammable Solid (Constant HRR)", PP_FLAM_SOLID_CONST );
	map.put( "Non-Flammable Solid", PP_NON_FLAM_SOLID );
	map.put( "Liquid Fuel", PP_LIQ_FUEL );
	map.put( "Charring Fuel", PP_CHAR_FUEL );
	map.put( "Liquid Thermoplastic", PP_LIQ_THERMOPLASTIC );
	map.put( "Charring Thermoplastic", PP_CHAR_THERMOPLASTIC );
	return map;
}

/**
 * Reads the profile chosen under "Surface Type". A missing path or an unlisted name gives
 * PP_UNKNOWN.
 */
private int getPP( final eltabex.legacy_2006_2.domain.Material matOld )
{
	int iPP;
	MaterialProfile.ProfilePath path = matOld.getProfilePath().getListPaths().get( "Surface Type" );
	if ( path != null )
	{
		final Integer iVal = PP_LOOKUP.get( path.getProfileName() );
		if ( iVal != null )
			iPP = iVal.intValue();
		else
			iPP = PP_UNKNOWN;
	}
	else
		iPP = PP_UNKNOWN;
	
	return iPP;
}

private static final int BC_FIXED_TEMP = 0;
private static final int BC_FIXED_FLUX = 1;
private static final int BC_THERM_THICK = 2;
private static final int BC_THERM_THIN = 3;
private static final int BC_UNDEFINED = -1;

/**
 * Action codes compared with old activation events and passed to the old any-heat-detector query.
 */
private static final int ACTIVATE = 0;
private static final int DEACTIVATE = 1;

/**
 * Boundary-type profile names to BC_ codes, exact match.
 */
private Map<String, Integer> d_bcMap = getBCMap();

private static Map<String, Integer> getBCMap()
{
	final Map<String, Integer> map = new HashMap<String, Integer>();
	map.put( "Thermally Thick", BC_THERM_THICK );
	map.put( "Thermally Thin", BC_THERM_THIN );
	map.put( "Fixed Temperature", BC_FIXED_TEMP );
	map.put( "Fixed Heat Flux", BC_FIXED_FLUX );
	return map;
}

/**
 * Follows Surface Type, then the Boundary Conditions group, then the Boundary Type list. A missing
 * level or unlisted name gives BC_UNDEFINED.
 */
private int getBC( final eltabex.legacy_2006_2.domain.Material matOld )
{
	String btName = null;
	MaterialProfile.ProfilePath path = matOld.getProfilePath().getListPaths().get( "Surface Type" );
	if ( path != null )
	{
		path = path.getGroupPaths().get( "Boundary Conditions" );
		if ( path != null )
		{
			path = path.getListPaths().get( "Boundary Type" );
			if ( path != null )
				btName = path.getProfileName();
		}
	}
	if ( btName == null )
		return BC_UNDEFINED;
	
	final Integer val = d_bcMap.get( btName );
	if ( val == null )
		return BC_UNDEFINED;
	else
		return val.intValue();
}

private ISurfDesc getSurfDesc( final SurfaceManager surfsNew, final MaterialManager matsNew, final ParticleList partsNew,
  final eltabex.legacy_2006_2.domain.Material matOld )
{
	final String name = matOld.getName();
	// Predefined material names reuse the surface description already in the new manager under the
	// same name, instead of being converted.
	if ( eltabex.legacy_2006_2.domain.Material.isPredefinedMaterial( name ) )
		return surfsNew.get( name ).getSurfDesc();
	
	ISurfDesc desc;
	// Surface type is decided first. Burner, fan/wind, charring fuel and liquid types ignore the
	// boundary type. For the rest, the boundary type picks between heater, burner and the solid
	// descriptions.
	final int pp = getPP( matOld );
	if ( pp == PP_INERT )
		desc = new SurfDescStatic.Inert();
	else if ( pp == PP_ADIABATIC )
		desc = new SurfDescStatic.Adiabatic();
	else if ( pp == PP_BURNER )
		desc = cvtMatBurnerFire( matOld, matsNew, partsNew, d_warnings );
	else if ( pp == PP_FANWIND )
		desc = CvtFanWind.cvtFanWind( matOld, matsNew, partsNew, d_warnings );
	else if ( pp == PP_CHAR_FUEL )
	{
		final ParticleInjection partInj = Convert.getPartInj( matOld, partsNew );
		desc = CvtSolid.getDescCharringFuel( matOld, matsNew, partInj, d_warnings );
	}
	else if ( pp == PP_LIQ_FUEL || pp == PP_LIQ_THERMOPLASTIC )
	{
		final ParticleInjection partInj = Convert.getPartInj( matOld, partsNew );
		desc = CvtLiquid.getDescLiqFuel( matOld, matsNew, partInj, d_warnings );
	}
	else
	{
		final int bc = getBC( matOld );
		// A constant-HRR flammable solid with a fixed temperature or fixed flux boundary becomes a
		// burner. With a thick or thin boundary it becomes a forced-HRR solid.
		if ( pp == PP_FLAM_SOLID_CONST && (bc == BC_FIXED_TEMP || bc == BC_FIXED_FLUX) )
			desc = cvtMatBurnerFire( matOld, matsNew, partsNew, d_warnings );
		else
		{
			final ParticleInjection partInj = Convert.getPartInj( matOld, partsNew );
			
			// Fixed temperature and fixed flux both lead to the heater description, whatever the
			// surface type, including unknown ones.
			if ( bc == BC_FIXED_TEMP )
				desc = CvtSolid.getDescHeater( matOld, partInj, d_warnings );
			else if ( bc == BC_FIXED_FLUX )
				desc = CvtSolid.getDescHeater( matOld, partInj, d_warnings );
			else
			{
				// Anything not thermally thick, including an undefined boundary type, is treated
				// as thermally thin.
				final boolean thick = (bc == BC_THERM_THICK);
				if ( pp == PP_FLAM_SOLID_CONST )
					desc = CvtSolid.getDescForcedHRR( matOld, matsNew, partInj, thick, d_warnings );
				else if ( pp == PP_NON_FLAM_SOLID )
					desc = CvtSolid.getDescNonFlammable( matOld, matsNew, partInj, thick, d_warnings );
				else if ( pp == PP_FLAM_SOLID || pp == PP_CHAR_THERMOPLASTIC )
					desc = CvtSolid.getDescThermoplastic( matOld, matsNew, partInj, thick, d_warnings );
				else
				{
					// Only an unknown surface type reaches here, since every other code was
					// dispatched above.
					d_warnings.addWarning( new Warning(
					  __("Unable to convert SURF: I wasn't able to classify that material."),
					  String.format(__("Converted to Inert: %s"), matOld.getName()) ) );
					desc = new SurfDescStatic.Inert();
				}
			}
		}
	}
	
	return desc;
}

/**
 * Returns null for a null material. The name, color and texture info are copied, and the surface
 * description is chosen by getSurfDesc.
 */
private Surface fromLegacy( final SurfaceManager surfsNew, final MaterialManager matsNew, final ParticleList partsNew,
  final eltabex.legacy_2006_2.domain.Material matOld )
{
	if ( matOld == null )
		return null;
	return new Surface( matOld.getName(), matOld.getColor(), fromLegacy(matOld.getTextureInfo()),
	  getSurfDesc(surfsNew, matsNew, partsNew, matOld) );
}

/**
 * Adds one surface per old material in list order, so that objects can find them by material name
 * later.
 */
private SurfaceManager fromLegacy( final SurfaceManager surfsNew, final MaterialManager matsNew,
  final ParticleList partsNew, final MaterialList matsOld )
{
	for ( eltabex.legacy_2006_2.domain.Material matOld : matsOld )
	{
		final Surface surf = fromLegacy( surfsNew, matsNew, partsNew, matOld );
		surfsNew.taskAdd( surf ).run();
	}
	return surfsNew;
}

/**
 * The first matching instanceof test wins, so this order decides for any object that matches more
 * than one test. An unrecognised type yields null, which the composite converter skips.
 */
private FDSObject fromLegacy( final eltabex.legacy_2006_2.domain.FDSObject old, final DeviceManager devices,
  final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap, final MaterialList matsOld,
  final SurfaceManager surfs )
{
	if ( old instanceof eltabex.legacy_2006_2.domain.FDSComposite )
		return fromLegacy( (eltabex.legacy_2006_2.domain.FDSComposite)old, devices, hdMap, matsOld, surfs );
	else if ( old instanceof FDSConvexPoly )
		return fromLegacy( (FDSConvexPoly)old, devices, hdMap, matsOld, surfs );
	else if ( old instanceof Slab )
		return fromLegacy( (Slab)old, devices, hdMap, matsOld, surfs );
	else if ( old instanceof Vent )
		return fromLegacy( (Vent)old, devices, hdMap, matsOld, surfs );
	else if ( old instanceof AlignedBlock )
		return fromLegacy( (AlignedBlock)old, devices, hdMap, matsOld, surfs );
	else if ( old instanceof AlignedHole )
		return fromLegacy( (AlignedHole)old, devices, hdMap, matsOld, surfs );
	else if ( old instanceof Hole )
		return fromLegacy( (Hole)old, devices, hdMap, matsOld, surfs );
	else if ( old instanceof Wall )
		return fromLegacy( (Wall)old, devices, hdMap, matsOld, surfs );
	else
	{
		assert false;
		return null;
	}
}

/**
 * A null material maps to INERT. The cache badSurfReplacements returns the same substitute each
 * time a material is met again on the same object.
 */
private Surface findSurf( final MaterialList matsOld, final SurfaceManager surfs, final eltabex.legacy_2006_2.domain.Material mat,
  final IObjectFilter<Surface> surfFilter, final Map<eltabex.legacy_2006_2.domain.Material, Surface> badSurfReplacements )
{
	if ( mat == null )
		return surfs.get( (Object)"INERT" );
	
	Surface replSurf = badSurfReplacements.get( mat );
	if ( replSurf != null )
		return replSurf;
	
	// A name with no surface is matched against every old material by cloning it, renaming the
	// clone to each candidate, and comparing. This finds an old material equal in everything but
	// name. If none matches, INERT is used, and the substitute is cached so it gets reported.
	Surface s = surfs.get( mat.getName() );
	if ( s == null )
	{// if it's null and it is a clone somehow
		// shouldn't do this. but it happens if somehow old MATLs got dumped into a
		// model at some point.
		final eltabex.legacy_2006_2.domain.Material tempMat = (eltabex.legacy_2006_2.domain.Material)mat.clone();
		for ( eltabex.legacy_2006_2.domain.Material oldMat : matsOld )
		{
			tempMat.taskSetName( oldMat.getName() ).run();
			if ( oldMat.equals(tempMat) )
			{
				s = surfs.get( oldMat.getName() );
				break;
			}
		}
		if ( s == null )
			// should never happen
			s = surfs.get( (Object)"INERT" );
		badSurfReplacements.put( mat, s );
	}
	
	// A surface the object kind cannot use is replaced by INERT and recorded, so a warning names
	// both the material and the replacement.
	if ( surfFilter.shouldFilter( s ) )
	{
		s = surfs.get( (Object)"INERT" );
		badSurfReplacements.put( mat, s );
	}
	
	assert s != null;
	return s;
}

private void setSurfs( final eltabex.legacy_2006_2.domain.FDSObject objOld, final FDSObject objNew, final MaterialList matsOld,
  final SurfaceManager surfs, final IObjectFilter<Surface> surfFilter )
{
	// Only obstructions and vents carry surfaces, so other objects keep whatever they were built
	// with.
	if ( !(objNew instanceof IObstruction) &&
	  !(objNew instanceof eltabex.domain.geom.Vent) )
	{
		return;
	}
	
	Surface[] newSurfs = new Surface[objOld.getNumFaces()];
	// Keyed by material identity with insertion order, so each replaced material is reported once,
	// in face order.
	final Map<eltabex.legacy_2006_2.domain.Material, Surface> badSurfs = new LinkedIdentityHashMap();
	for ( int i = 0; i < objOld.getNumFaces(); ++i )
	{
		final eltabex.legacy_2006_2.domain.Material mat = objOld.getMaterial( i );
		final Surface s = findSurf( matsOld, surfs, mat, surfFilter, badSurfs );
		newSurfs[i] = s;
	}
	
	// When every face has the same surface, a single-element array is stored instead of one entry
	// per face. Vents always take the first face's surface.
	if ( newSurfs.length > 1 && GeomUtil.isUniform(newSurfs) )
		newSurfs = new Surface[] {newSurfs[0]};
	
	if ( objNew instanceof IObstruction )
		((IObstruction)objNew).setSurfaces( newSurfs );
	else if ( objNew instanceof eltabex.domain.geom.Vent )
		((eltabex.domain.geom.Vent)objNew).setSurface( newSurfs[0] );
	
	// One warning per replaced material of this object, naming the object, the original material
	// and the substitute.
	for ( Map.Entry<eltabex.legacy_2006_2.domain.Material, Surface> entry : badSurfs.entrySet() )
	{
		d_warnings.addWarning( new Warning(
		  String.format(__("%1$s cannot use the surface, %2$s."), objNew.getName(), entry.getKey().getName()),
		  String.format(__("Using the surface, %s, instead."), entry.getValue().getName()) ) );
	}
}

/**
 * Builds a control network that decides when the object is present. An OR combines a time-based
 * control and a heat-detector-based control. The network is simplified and its final driving pin
 * is recorded in d_ctrlMap. The direct link is then removed, and createControls later reconnects
 * through a named bridge. Objects with no events, or whose network simplifies to nothing, are left
 * untouched.
 */
private void convertEvents( final String objName, final boolean eventsAllowed, final Activatable act, final IInPin inPin,
  final DeviceManager devices, final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap )
{
	final boolean anyHDAct = act.getCanBeTriggeredByAnyHeatDetector( ACTIVATE );
	final boolean anyHDDeact = act.getCanBeTriggeredByAnyHeatDetector( DEACTIVATE );
	
	// event type 0 holds the time events, type 1 the heat detector events
	final TimeActivationEventList tlist = (TimeActivationEventList)act.getEventsOfType( 0 );
	final HeatActivationEventList hlist = (HeatActivationEventList)act.getEventsOfType( 1 );
	// No time events, no heat detector events and no any-detector flags means there is nothing to
	// build.
	if ( (tlist == null || tlist.getAllEvents().isEmpty()) &&
	  (hlist == null || hlist.getAllEvents().isEmpty()) && !anyHDAct && !anyHDDeact )
	{
		return;
	}
	
	final OrOp or = new OrOp();
	if ( tlist != null && !tlist.getAllEvents().isEmpty() )
	{
		final SortedSet<UnitDouble> actTimes = new TreeSet<UnitDouble>();
		Iterator<Object> objit = tlist.getAllEvents().iterator();
		TimeActivationEvent prevEvt = (TimeActivationEvent)objit.next();
		// initState is true when the first event deactivates the object. Each later change of
		// action adds a switching time, and repeats of the same action add none. For example,
		// ACT@10, ACT@20, DEACT@30, ACT@40 gives times {10, 30, 40} with initState false. Events
		// are taken in the order getAllEvents returns. The sorted set also drops duplicate times.
		boolean initState = (prevEvt.getAction() == DEACTIVATE);
		actTimes.add( fromLegacy((eltabex.legacy_2006_2.melvotra.units.UnitDouble)prevEvt.getCriteria(),
		  UnitSystem.TIME) );
		
		while ( objit.hasNext() )
		{
			final TimeActivationEvent evt = (TimeActivationEvent)objit.next();
			if ( prevEvt.getAction() != evt.getAction() )
			{
				actTimes.add( fromLegacy((eltabex.legacy_2006_2.melvotra.units.UnitDouble)evt.getCriteria(),
				  UnitSystem.TIME) );
			}
			prevEvt = evt;
		}
		
		// One switching time is a plain Timer. Several times need a CustomCtrl that reads the
		// simulation clock.
		if ( actTimes.size() == 1 )
		{
			final Timer timer = new Timer( actTimes.first(), initState );
			or.getInputPin().connect( timer.getOutputPins().get(0) );
		}
		else if ( actTimes.size() > 1 )
		{
			final CustomCtrl ctrl = new CustomCtrl( initState, actTimes );
			ctrl.getInputPin().connect( Clock.INSTANCE.getOutputPins().get(0) );
			or.getInputPin().connect( ctrl.getOutputPins().get(0) );
		}
	}
	
	// Every converted heat detector in the device manager, in manager order. The any-detector
	// flags add all of them to the activate or deactivate set.
	final Collection<eltabex.domain.devices.detectors.HeatDetector> heatDetectors =
	  new FilteredCollection(
	    devices.toCollection(), eltabex.domain.devices.detectors.HeatDetector.class );
	final Set<eltabex.domain.devices.detectors.HeatDetector> activateHDs = new LinkedIdentityHashSet();
	final Set<eltabex.domain.devices.detectors.HeatDetector> deactivateHDs = new LinkedIdentityHashSet();
	
	if ( anyHDAct )
		activateHDs.addAll( heatDetectors );
	if ( anyHDDeact )
		deactivateHDs.addAll( heatDetectors );
	
	if ( hlist != null && !hlist.getAllEvents().isEmpty() )
	{
		for ( Object o : hlist.getAllEvents() )
		{
			final HeatActivationEvent evt = (HeatActivationEvent)o;
			final HeatDetector hd = (HeatDetector)evt.getCriteria();
			final int action = evt.getAction();
			// Old detectors named by events are mapped to their converted counterparts through
			// hdMap.
			final eltabex.domain.devices.detectors.HeatDetector heatDet = hdMap.get( hd );
			if ( action == ACTIVATE )
				activateHDs.add( heatDet );
			else if ( action == DEACTIVATE )
				deactivateHDs.add( heatDet );
		}
	}
	
	// Only activators: their OR is latched, so the object appears once any detector fires. Only
	// deactivators: the latched OR is inverted, so the object starts present and disappears once
	// any fires. Both kinds: each detector is wrapped by convertHDEvent and the results are ORed
	// without an outer latch.
	boolean invert = false, latch = false;
	if ( !activateHDs.isEmpty() || !deactivateHDs.isEmpty() )
	{
		final OrOp newOrOp = new OrOp();
		if ( deactivateHDs.isEmpty() )
		{
			latch = true;
			invert = false;
			for ( eltabex.domain.devices.detectors.HeatDetector devc : activateHDs )
				newOrOp.getInputPin().connect( devc.getOutputPins().get(0) );
		}
		else if ( activateHDs.isEmpty() )
		{
			latch = true;
			invert = true;
			for ( eltabex.domain.devices.detectors.HeatDetector devc : deactivateHDs )
				newOrOp.getInputPin().connect( devc.getOutputPins().get(0) );
		}
		else
		{
			latch = false;
			invert = false;
			for ( eltabex.domain.devices.detectors.HeatDetector devc : heatDetectors )
			{
				final boolean activate = activateHDs.contains(devc);
				final boolean deactivate = deactivateHDs.contains(devc);
				if ( !activate && !deactivate )
					continue;
				final IOutPin outPin = convertHDEvent( devc, activate, deactivate );
				newOrOp.getInputPin().connect( outPin );
			}
		}
		
		IOutPin result = newOrOp.getOutputPins().get( 0 );
		if ( latch )
		{
			final LatchCtrl lc = new LatchCtrl();
			lc.getInputPin().connect( result );
			result = lc.getOutputPins().get( 0 );
		}
		if ( invert )
		{
			final NotOp no = new NotOp();
			no.getInputPin().connect( result );
			result = no.getOutputPins().get( 0 );
		}
		or.getInputPin().connect( result );
	}
	
	// After connecting, Util.deleteNoops simplifies the chain feeding the pin. The pin's first
	// remaining connection is then taken as the final driver.
	inPin.connect( or.getOutputPins().get(0) );
	Util.deleteNoops( inPin );
	if ( !inPin.getConnections().isEmpty() )
	{
		if ( eventsAllowed )
		{
			// Objects whose final driver is the same output pin share one list, so one bridge
			// later drives them all.
			final IOutPin finalOut = inPin.getConnections().iterator().next();
			List<IInPin> connections = d_ctrlMap.get( finalOut );
			if ( connections == null )
			{
				connections = new ArrayList<IInPin>();
				d_ctrlMap.put( finalOut, connections );
			}
			connections.add( inPin );
		}
		else
		{
			d_warnings.addWarning( new Warning(
			  __("OPEN vents may not be created or removed."),
			  String.format(__("Ignoring events specified for \"%s.\""), objName) ) );
		}
		
		// The direct connection is always removed. For allowed objects, createControls replaces it
		// with a bridge link. For open vents the events are simply dropped.
		inPin.disconnectAll();
	}
}

/**
 * Activate only: latched detector output. Deactivate only: latched then inverted, starting true.
 * Both: the raw detector output, unlatched and not inverted. The caller never passes two false
 * flags.
 */
private IOutPin convertHDEvent( final eltabex.domain.devices.detectors.HeatDetector hd,
  final boolean activate, final boolean deactivate )
{
	final boolean latch = !activate || !deactivate;
	final boolean initState = deactivate && !activate;
	IOutPin outPin = hd.getOutputPins().get(0);
	if ( latch )
	{
		final LatchCtrl ctrl = new LatchCtrl();
		ctrl.getInputPin().connect( outPin );
		outPin = ctrl.getOutputPins().get( 0 );
	}
	if ( initState )
	{
		final NotOp not = new NotOp();
		not.getInputPin().connect( outPin );
		outPin = not.getOutputPins().get( 0 );
	}
	return outPin;
}

/**
 * Creates one ControlBridge per distinct driving pin. Each bridge takes a unique name starting
 * from "CTRL" before it is added, and every object input pin in the entry is connected to the
 * bridge's output. It must run after all objects are converted, since d_ctrlMap is filled during
 * that conversion.
 */
private void createControls( final ControlMgr controls )
{
	for ( Map.Entry<IOutPin, List<IInPin>> entry : d_ctrlMap.entrySet() )
	{
		final ControlBridge bridge = new ControlBridge( __("CTRL") );
		controls.taskMakeUnique( bridge ).run();
		bridge.getInputPin().connect( entry.getKey() );
		final IOutPin bout = bridge.getOutputPins().get(0);
		
		for ( IInPin inPin : entry.getValue() )
			inPin.connect( bout );
		
		controls.taskAdd( bridge ).run();
	}
}

// Sets the name, color, visibility and surfaces, and converts the activation events.
private void setFDSProps( final eltabex.legacy_2006_2.domain.FDSObject objOld, final FDSObject objNew,
  final DeviceManager devices, final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap,
  final MaterialList matsOld, final SurfaceManager surfs, final IObjectFilter<Surface> surfFilter )
{
	objNew.taskSetName( objOld.getName() ).run();
	objNew.setColors( objOld.getColor() );
	objNew.setVisible( objOld.isVisible() );
	
	// Surfaces must be set before the open-vent test below, because that test reads the vent's
	// converted surface.
	setSurfs( objOld, objNew, matsOld, surfs, surfFilter );
	
	// A vent counts as open when its surface equals the manager's OPEN surface. Its events are
	// then reported and ignored rather than wired.
	final boolean isOpenVent = (objNew instanceof eltabex.domain.geom.Vent) &&
	  (((eltabex.domain.geom.Vent)objNew).getSurface().equals(surfs.get((Object)"OPEN")));
	final boolean eventsAllowed = !isOpenVent;
	
	// If an object is set to open, then it should not be activatable.
	convertEvents( objNew.getName(), eventsAllowed, objOld, objNew.getInputPin(), devices, hdMap );
}

/**
 * Converts each child in index order through the dispatcher. Children that convert to null are
 * left out of the group.
 */
private FDSObject fromLegacy( final eltabex.legacy_2006_2.domain.FDSComposite objOld, final DeviceManager devices,
  final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap, final MaterialList matsOld,
  final SurfaceManager surfs )
{
	final FDSComposite group = new FDSComposite( objOld.getName() );
	for ( int i = 0; i < objOld.size(); ++i )
	{
		final FDSObject objNew = fromLegacy( objOld.get(Integer.valueOf(i)), devices, hdMap, matsOld, surfs );
		if ( objNew != null )
			group.taskAdd( objNew ).run();
	}
	
	return group;
}

/**
 * Points are converted as lengths and expressed in Geometry.LU. Three points make a Triangle, four
 * a Quad and any other count an NGon. INERT is only a placeholder until setFDSProps assigns the
 * real surfaces.
 */
private FDSObject fromLegacy( final FDSConvexPoly objOld, final DeviceManager devices,
  final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap, final MaterialList matsOld,
  final SurfaceManager surfs )
{
	final Surface surf0 = surfs.get( (Object)"INERT" );
	final UnitPoint3D[] oldPoints = fromLegacy( objOld.getPoints(), UnitSystem.LENGTH );
	final Point3d[] newPoints = new Point3d[oldPoints.length];
	for ( int m = 0; m < oldPoints.length; ++m )
		newPoints[m] = oldPoints[m].getPoint3dValue(Geometry.LU);
	
	final IGeom ngon;
	if ( newPoints.length == 3 )
		ngon = new Triangle( newPoints[0], newPoints[1], newPoints[2] );
	else if ( newPoints.length == 4 )
		ngon = new Quad( newPoints[0], newPoints[1], newPoints[2], newPoints[3] );
	else
		ngon = new NGon(newPoints);
	final FDSObject poly = new Obstruction( objOld.getName(), ngon, new Surface[] {surf0} );
	
	setFDSProps( objOld, poly, devices, hdMap, matsOld, surfs, Obstruction.getSurfaceFilter() );
	return poly;
}

private FDSObject fromLegacy( final Slab objOld, final DeviceManager devices,
  final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap, final MaterialList matsOld,
  final SurfaceManager surfs )
{
	final Surface surf0 = surfs.get( (Object)"INERT" );
	final UnitPoint3D[] oldPoints = fromLegacy( objOld.getPoints(), UnitSystem.LENGTH );
	final Point3d[] newPoints = new Point3d[oldPoints.length];
	for ( int m = 0; m < oldPoints.length; ++m )
		newPoints[m] = oldPoints[m].getPoint3dValue(Geometry.LU);
	
	assert newPoints.length == 3;
	// The slab triangle is extruded against its normal by the slab thickness. A thickness of 0.2
	// with normal (0, 0, 1) gives an extrusion of (0, 0, -0.2). When no normal can be computed, +z
	// is used before scaling.
	Vector3d extrusion = Util3D.simplePolygonNormal( Arrays.asList(newPoints) );
	
	if ( extrusion == null )
		extrusion = new Vector3d( 0, 0, 1 );
	extrusion.scale( -fromLegacy( objOld.getThickness(), UnitSystem.LENGTH ).getValue( Geometry.LU ) );
	final ExtrudedPoly geom = new ExtrudedPoly(
	  new Triangle(newPoints[0], newPoints[1], newPoints[2]), extrusion );
	
	final Obstruction s = new Obstruction( objOld.getName(), geom, new Surface[] {surf0} );
	// OPTION_SMOOTH takes the reverse of the sawtooth flag.
	s.setOptions( IObstruction.OPTION_SMOOTH, !objOld.isSawtoothed() );
	s.setOptions( IObstruction.OPTION_THICKEN, objOld.isThickened() );
	s.setOptions( IObstruction.OPTION_PERMIT_HOLE, objOld.permitsHole() );
	
	setFDSProps( objOld, s, devices, hdMap, matsOld, surfs, Obstruction.getSurfaceFilter() );
	return s;
}

private FDSObject fromLegacy( final Vent objOld, final DeviceManager devices,
  final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap, final MaterialList matsOld,
  final SurfaceManager surfs )
{
	final Surface surf0 = surfs.get( (Object)"INERT" );
	
	// The vent rectangle is built from the min and max corners in Geometry.LU.
	final UnitPoint3D min = fromLegacy( objOld.getMinPoint(), UnitSystem.LENGTH );
	final UnitPoint3D max = fromLegacy( objOld.getMaxPoint(), UnitSystem.LENGTH );
	final AARectangle geom = AARectangle.construct(
	  min.getPoint3dValue(Geometry.LU), max.getPoint3dValue(Geometry.LU) );
	final eltabex.domain.geom.Vent v = new eltabex.domain.geom.Vent( objOld.getName(), surf0, geom );
	Vector3d normal = null;
	// The stored normal is read as a length point, turned into a vector in metres and normalised.
	// When it is absent the vent gets a null normal.
	final UnitPoint3D normalU = fromLegacy( objOld.getNormal(), UnitSystem.LENGTH );
	if ( normalU != null )
	{
		normal = normalU.getVector3dValue( SI.METER );
		normal.normalize();
	}
	v.setNormal( normal );
	
	setFDSProps( objOld, v, devices, hdMap, matsOld, surfs, eltabex.domain.geom.Vent.getSurfaceFilter() );
	return v;
}

/**
 * Builds an axis-aligned box from the old min and max corners, converted as lengths into
 * Geometry.LU.
 */
private static AABoxGeom constructGeom( final eltabex.legacy_2006_2.UnitPoint3D oldMin,
  final eltabex.legacy_2006_2.UnitPoint3D oldMax )
{
	final UnitPoint3D min = fromLegacy( oldMin, UnitSystem.LENGTH );
	final UnitPoint3D max = fromLegacy( oldMax, UnitSystem.LENGTH );
	final AABoxGeom geom = new AABoxGeom(
	  min.getPoint3dValue(Geometry.LU), max.getPoint3dValue(Geometry.LU), 0 );
	return geom;
}

private FDSObject fromLegacy( final AlignedBlock objOld, final DeviceManager devices,
  final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap, final MaterialList matsOld,
  final SurfaceManager surfs )
{
	final Surface surf0 = surfs.get( (Object)"INERT" );
	final AABoxGeom geom = constructGeom( objOld.getMinPoint(), objOld.getMaxPoint() );
	
	final Obstruction ab = new Obstruction( objOld.getName(), geom, new Surface[] {surf0} );
	ab.setOptions( IObstruction.OPTION_SMOOTH, !objOld.isSawtoothed() );
	ab.setOptions( IObstruction.OPTION_THICKEN, objOld.isThickened() );
	ab.setOptions( IObstruction.OPTION_PERMIT_HOLE, objOld.permitsHole() );
	
	setFDSProps( objOld, ab, devices, hdMap, matsOld, surfs, Obstruction.getSurfaceFilter() );
	return ab;
}

/**
 * Rejects every surface, so any face lookup made with it resolves to INERT, with a warning for
 * each material.
 */
private final IObjectFilter<Surface> ACCEPT_NONE_FILTER = new IObjectFilter<Surface>()
{
	public boolean shouldFilter( final Surface s )
	{
		return true;
	}
};

/**
 * Axis-aligned hole: box geometry, surfaces filtered by ACCEPT_NONE_FILTER, and events converted
 * like any other object.
 */
private FDSObject fromLegacy( final AlignedHole objOld, final DeviceManager devices,
  final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap, final MaterialList matsOld,
  final SurfaceManager surfs )
{
	final AABoxGeom geom = constructGeom( objOld.getMinPoint(), objOld.getMaxPoint() );
	final eltabex.domain.geom.Hole ah = new eltabex.domain.geom.Hole( objOld.getName(), geom );
	
	setFDSProps( objOld, ah, devices, hdMap, matsOld, surfs, ACCEPT_NONE_FILTER );
	return ah;
}

/**
 * Unaligned hole: wall-shaped geometry built from the start and end points, height range and
 * thickness.
 */
private FDSObject fromLegacy( final Hole objOld, final DeviceManager devices,
  final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap, final MaterialList matsOld,
  final SurfaceManager surfs )
{
	final WallGeom geom = constructGeom( objOld );
	final eltabex.domain.geom.Hole h = new eltabex.domain.geom.Hole( objOld.getName(), geom );
	
	setFDSProps( objOld, h, devices, hdMap, matsOld, surfs, ACCEPT_NONE_FILTER );
	return h;
}

/**
 * Start and end points, bottom, top and thickness are all converted as lengths and expressed in
 * Geometry.LU.
 */
private static WallGeom constructGeom( final AUnalignedFDSObject objOld )
{
	final Unit lu = Geometry.LU;
	final UnitPoint2D a = fromLegacy( objOld.getStartPoint(), UnitSystem.LENGTH );
	final UnitPoint2D b = fromLegacy( objOld.getEndPoint(), UnitSystem.LENGTH );
	final UnitDouble bottom = fromLegacy( objOld.getBottom(), UnitSystem.LENGTH );
	final UnitDouble top = fromLegacy( objOld.getTop(), UnitSystem.LENGTH );
	final UnitDouble thickness = fromLegacy( objOld.getThickness(), UnitSystem.LENGTH );
	final WallGeom geom = new WallGeom(
	  a.getP2dValue(lu), b.getP2dValue(lu),
	  bottom.getValue(lu), top.getValue(lu), thickness.getValue(lu) );
	return geom;
}

/**
 * Walls share the hole geometry builder but become obstructions with the smooth, thicken and
 * permit-hole options copied.
 */
private FDSObject fromLegacy( final Wall objOld, final DeviceManager devices,
  final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap, final MaterialList matsOld,
  final SurfaceManager surfs )
{
	final Surface surf0 = surfs.get( (Object)"INERT" );
	final WallGeom geom = constructGeom( objOld );
	
	final Obstruction w = new Obstruction( objOld.getName(), geom, new Surface[] {surf0} );
	w.setOptions( IObstruction.OPTION_SMOOTH, !objOld.isSawtoothed() );
	w.setOptions( IObstruction.OPTION_THICKEN, objOld.isThickened() );
	w.setOptions( IObstruction.OPTION_PERMIT_HOLE, objOld.permitsHole() );
	
	setFDSProps( objOld, w, devices, hdMap, matsOld, surfs, Obstruction.getSurfaceFilter() );
	return w;
}

/**
 * Keys read from the old radiation settings.
 */
private static final String ANGLE_INCREMENT = "ANGLE_INCREMENT";
private static final String RADTMP = "RADTMP";
private static final String KAPPA0 = "KAPPA0";
private static final String CH4_BANDS = "CH4_BANDS";
private static final String WIDE_BAND_MODEL = "WIDE_BAND_MODEL";
private static final String NMIEANG = "NMIEANG";
private static final String NUMBER_RADIATION_ANGLES = "NUMBER_RADIATION_ANGLES";
private static final String PATH = "PATH";
private static final String TIME_STEP_INCREMENT = "TIME_STEP_INCREMENT";

private SimParams fromLegacy( final SimParams simParams, final eltabex.legacy_2006_2.Serialized old )
{
	// Only the LES simulation type turns DNS off. Every other type turns it on.
	if ( old.d_simulationType == FDSInputRecord.SIMTYPE_LES )
		simParams.getCalculations().setCalcDNS( false );
	else
		simParams.getCalculations().setCalcDNS( true );
	
	simParams.getCalculations().setCalcIsothermal( old.d_isothermal );
	
	if ( old.d_baroclinic == FDSInputRecord.BAROCLINIC_NEGLECT )
		simParams.getCalculations().setCorrectBaroclinicTorque( false );
	else
		simParams.getCalculations().setCorrectBaroclinicTorque( true );
	
	simParams.getCalculations().setCsmag( old.d_smag );
	// Gas-phase extinction is only switched on here. A false value leaves the default in place.
	if ( old.d_useGasPhaseFireSuppression )
		simParams.getCalculations().setGPFlameExtinction( old.d_useGasPhaseFireSuppression );
	simParams.getCalculations().setPrandtlNum( old.d_prandtl );
	simParams.getCalculations().setSchmidtNum( old.d_schmidt );
	
	if ( old.d_ambientPressure != null )
		simParams.getEnvironment().setAmbPressure( fromLegacy( old.d_ambientPressure, UnitSystem.PRESSURE ) );
	
	if ( old.d_ambientTemp != null )
		simParams.getEnvironment().setAmbTemp( fromLegacy( old.d_ambientTemp, UnitSystem.TEMPERATURE ) );
	
	if ( old.d_initVel != null )
		simParams.getEnvironment().setAmbVel( fromLegacy( old.d_initVel, UnitSystem.VELOCITY ) );
	
	if ( old.d_atmTempLapse != null )
		simParams.getEnvironment().setAtmLapseRate( fromLegacy( old.d_atmTempLapse, 5 ) );
	
	if ( old.d_gvec != null )
		simParams.getEnvironment().setGravityAccel( fromLegacy( old.d_gvec, 6 ) );
	
	// Boundary, isosurface and slice output intervals come from the first record of each list
	// only.
	final BNDFList bndfList = old.d_bndfList;
	if ( !bndfList.isEmpty() )
	{
		final BNDFRecord bndfRecord = bndfList.iterator().next();
		simParams.getFileOutput().setDtBoundaryFile( fromLegacy(bndfRecord.getDTSam(), UnitSystem.TIME) );
		// no support for the other BNDF records
	}
	
	final IsofList isofList = old.d_isofList;
	if ( !isofList.isEmpty() )
	{
		final IsofRecord isofRecord = isofList.iterator().next();
		simParams.getFileOutput().setDtIsofFiles( fromLegacy(isofRecord.getDtsam(), UnitSystem.TIME) );
	}
	
	if ( old.d_partDtsam != null )
	{
		simParams.getFileOutput().setDtParticleFiles( fromLegacy(old.d_partDtsam, UnitSystem.TIME) );
	}
	
	if ( old.d_pl3dRecord.getDTSam() != null )
		simParams.getFileOutput().setDtPlot3dFile( fromLegacy(old.d_pl3dRecord.getDTSam(), UnitSystem.TIME) );
	
	if ( old.d_dtcore != null )
		simParams.getFileOutput().setDtRestartFile( fromLegacy( old.d_dtcore, UnitSystem.TIME ) );
	
	final SlcfList slcfList = old.d_slcfList;
	if ( !slcfList.isEmpty() )
	{
		final SlcfRecord slcfRecord = slcfList.iterator().next();
		simParams.getFileOutput().setDtSliceFiles( fromLegacy(slcfRecord.getDtsam(), UnitSystem.TIME) );
	}
	
	simParams.getFileOutput().setNumOutputFrames( old.d_numFrames );
	simParams.getFileOutput().setVisualize3dSmoke( !old.d_smokeOff );
	simParams.getParticles().setMaxParticlesPerMesh( old.d_partMaxDrop );
	simParams.getParticles().setPourousFloor( !old.d_notPorousFloor );
	
	simParams.getRadiTransport().setAngleIncrement( old.d_radi.getInt(ANGLE_INCREMENT) );
	if ( old.d_radi.getUD(RADTMP) != null )
		simParams.getRadiTransport().setAssumedRadSourceTemp( fromLegacy(old.d_radi.getUD(RADTMP), UnitSystem.TEMPERATURE) );
	if ( old.d_radi.getUD(KAPPA0) != null )
		simParams.getRadiTransport().setConstAbsorptionCoef( fromLegacy(old.d_radi.getUD(KAPPA0), UnitSystem.ABSORPTION_COEFFICIENT) );
	simParams.getRadiTransport().setIncludeExtraFuelBands( old.d_radi.getBool(CH4_BANDS) );
	simParams.getRadiTransport().setNonGrayGasAssumption( old.d_radi.getBool(WIDE_BAND_MODEL) );
	simParams.getRadiTransport().setNumPolarAngles( old.d_radi.getInt(NMIEANG) );
	simParams.getRadiTransport().setNumSolidAngles( old.d_radi.getInt(NUMBER_RADIATION_ANGLES) );
	// A path length of zero, like a missing one, leaves the default path length in place.
	final UnitDouble udPath = fromLegacy( old.d_radi.getUD(PATH), UnitSystem.LENGTH );
	if ( udPath != null && udPath.getValueNoUnit() != 0.0 )
		simParams.getRadiTransport().setRadCalcPathLen( udPath );
	simParams.getRadiTransport().setRadiationOn( !old.d_radSolverOff );
	simParams.getRadiTransport().setTimeStepInc( old.d_radi.getInt(TIME_STEP_INCREMENT) );
	
	if ( old.d_simulationEndTime != null )
		simParams.getTime().setStopTime( fromLegacy( old.d_simulationEndTime, UnitSystem.TIME ) );
	if ( old.d_initialTimeStep != null )
		simParams.getTime().setInitTimeStep( fromLegacy( old.d_initialTimeStep, UnitSystem.TIME ) );
	
	// Settings with no counterpart produce a warning only when they are set and differ from their
	// old default.
	if ( old.d_incompressible )
		d_warnings.addWarning( new Warning( "INCOMPRESSIBLE not supported in FDS5", "Dropped" ) );
	if ( old.d_outsideTemp != null && !old.d_outsideTemp.equals(FDSInputRecord.DEF_OUTSIDE_TEMP) )
		d_warnings.addWarning( new Warning( "TMP0 (outside temp) not supported in FDS5", "Dropped" ) );
	if ( old.d_charVel != null && !old.d_charVel.equals(FDSInputRecord.DEF_CHARACTERISTIC_VELOCITY) )
		d_warnings.addWarning( new Warning( "Characteristic velocity not converted", "Dropped" ) );
	if ( old.d_gaugeTemp != null && !old.d_gaugeTemp.equals(FDSInputRecord.DEF_GAUGE_TEMPERATURE) )
		d_warnings.addWarning( new Warning( "Default gauge temperature not converted", "Dropped" ) );
	if ( old.d_sprkDtspar != null && !old.d_sprkDtspar.equals(FDSInputRecord.DEF_DTSPAR) )
		d_warnings.addWarning( new Warning( "DTSPAR not supported in FDS5", "Dropped" ) );
	if ( old.d_partNpps != null && !old.d_partNpps.equals(FDSInputRecord.DEF_NPPS) )
		d_warnings.addWarning( new Warning( "NPPS not supported in FDS5", "Dropped" ) );
	
	return simParams;
}

/**
 * Looks up a species by ID and returns one of its measurements. The species is expected to exist.
 */
private Measurement getSpecMsr( final int specid, final int msrid )
{
	final ExSpec spec = ExSpecList.getMFSpec( specid );
	assert spec != null;
	return spec.getMeasurement( msrid );
}

/**
 * Gas-phase quantity names mapped to new measurements, matched case-sensitively. "WATER VAPOR"
 * gives a mass fraction while "water vapor" gives a volume fraction. "oxygen mass friction" and
 * "oxygen mass fraction" both give oxygen mass fraction.
 */
private final Map<String, Measurement> d_gasPhaseMap = getGasPhaseMap();

private Map<String, Measurement> getGasPhaseMap()
{
	final Map<String, Measurement> gasPhaseMap = new HashMap<String, Measurement>();
	gasPhaseMap.put("DENSITY", Measurements.DENSITY);
	gasPhaseMap.put("TEMPERATURE", Measurements.TEMPERATURE);
	gasPhaseMap.put("THERMOCOUPLE", Measurements.THERMOCOUPLE);
	gasPhaseMap.put("U-VELOCITY", Measurements.U_VELOCITY);
	gasPhaseMap.put("V-VELOCITY", Measurements.V_VELOCITY);
	gasPhaseMap.put("W-VELOCITY", Measurements.W_VELOCITY);
	gasPhaseMap.put("VELOCITY", Measurements.VELOCITY);
	gasPhaseMap.put("PRESSURE", Measurements.PRESSURE);
	gasPhaseMap.put("H", Measurements.H);
	gasPhaseMap.put("HRRPUV", Measurements.HRRPUV);
	gasPhaseMap.put("MIXTURE_FRACTION", Measurements.MIXTURE_FRACTION);
	gasPhaseMap.put("DYNAMIC_VISCOSITY", Measurements.VISCOSITY);
	gasPhaseMap.put("DIVERGENCE", Measurements.DIVERGENCE);
	gasPhaseMap.put("WATER VAPOR", getSpecMsr(ExSpec.ID_WATER_VAPOR, ExSpec.MSR_MASS_FRACTION));
	gasPhaseMap.put("ABSORPTION_COEFFICIENT", Measurements.ABSORPTION_COEFFICIENT);
	
	gasPhaseMap.put("oxygen", getSpecMsr(ExSpec.ID_OXYGEN, ExSpec.MSR_VOLUME_FRACTION));
	gasPhaseMap.put("oxygen mass friction", getSpecMsr(ExSpec.ID_OXYGEN, ExSpec.MSR_MASS_FRACTION));
	gasPhaseMap.put("oxygen mass fraction", getSpecMsr(ExSpec.ID_OXYGEN, ExSpec.MSR_MASS_FRACTION));
	gasPhaseMap.put("fuel", getSpecMsr(ExSpec.ID_FUEL, ExSpec.MSR_VOLUME_FRACTION));
	gasPhaseMap.put("nitrogen", getSpecMsr(ExSpec.ID_NITROGEN, ExSpec.MSR_VOLUME_FRACTION));
	gasPhaseMap.put("water vapor", getSpecMsr(ExSpec.ID_WATER_VAPOR, ExSpec.MSR_VOLUME_FRACTION));
	gasPhaseMap.put("carbon dioxide", getSpecMsr(ExSpec.ID_CARBON_DIOXIDE, ExSpec.MSR_VOLUME_FRACTION));
	gasPhaseMap.put("carbon monoxide", getSpecMsr(ExSpec.ID_CARBON_MONOXIDE, ExSpec.MSR_VOLUME_FRACTION));
	gasPhaseMap.put("soot volume fraction", getSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_VOLUME_FRACTION));
	gasPhaseMap.put("soot density", getSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_DENSITY));
	
	gasPhaseMap.put("extinction coefficient", Measurements.EXTINCTION_COEFFICIENT);
	gasPhaseMap.put("visibility", Measurements.VISIBILITY);
	
	return gasPhaseMap;
}

/**
 * Names of flow and HRR quantities that measure over a region rather than at a point.
 */
private final Map<String, Measurement> d_intQuanMap = getIntegratedQuantities();

private Map<String, Measurement> getIntegratedQuantities()
{
	final Map<String, Measurement> intQuanMap = new HashMap<String, Measurement>();
	intQuanMap.put("VOLUME FLOW", Measurements.VOLUME_FLOW);
	intQuanMap.put("MASS FLOW", Measurements.MASS_FLOW);
	intQuanMap.put("HEAT FLOW", Measurements.HEAT_FLOW);
	intQuanMap.put("HRR", Measurements.HRR);
	return intQuanMap;
}

// Returns the gas phase measurements for the old quantity name. If none are found, a warning
// is generated and an empty list is returned.
private List<Measurement> getGasPhaseMsrs( final String name, final Serialized ser, final String forDesc )
{
	// most of the quantities will be a 1-1 correspondence from old name to new measurement
	final Measurement msr = d_gasPhaseMap.get(name);
	if ( msr != null )
		return Arrays.asList( msr );
	
	// some of the quantities will be a 1-n correspondence, for example, when there is a quantity
	// named for a particle. These are special cases and the measurements need to be generated
	// from the particle list.
	List<Measurement> msrs = new ArrayList<Measurement>();
	// Droplet flux quantities expand to one measurement per particle that has mass. Tracers are
	// skipped.
	if ( name.equals("DROPLET_FLUX_X") )
	{
		for ( Particle part : ser.particles )
		{
			if ( !part.isMassless() )
				msrs.add( part.getMeasurement(Particle.MSR_MASS_FLUX_X) );
		}
	}
	else if ( name.equals("DROPLET_FLUX_Y") )
	{
		for ( Particle part : ser.particles )
		{
			if ( !part.isMassless() )
				msrs.add( part.getMeasurement(Particle.MSR_MASS_FLUX_Y) );
		}
	}
	else if ( name.equals("DROPLET_FLUX_Z") )
	{
		for ( Particle part : ser.particles )
		{
			if ( !part.isMassless() )
				msrs.add( part.getMeasurement(Particle.MSR_MASS_FLUX_Z) );
		}
	}
	else if ( name.equals("WMPUV") )
	{
		// WMPUV expands to one measurement per water particle.
		for ( Particle part : ser.particles )
		{
			if ( part.isWater() )
				msrs.add( part.getMeasurement(Particle.MSR_MPUV) );
		}
	}
	
	if ( msrs.isEmpty() )
	{
		d_warnings.addWarning( new Warning(
		  String.format(__("Unsupported %1$s Quantity: %2$s"), forDesc, name),
		  String.format(__("%s quantity dropped."), forDesc) ) );
	}
	
	return msrs;
}

/**
 * Builds one or more devices per record and adds them only after every record is read. Each device
 * gets a unique name just before it is added.
 */
private DeviceManager fromLegacy( final DeviceManager mgr, final Serialized ser, final ThcpList old )
{
	final List<IDevice> devcs = new ArrayList<IDevice>( old.size() );
	for ( ThcpRecord rec : old )
	{
		final String name = rec.getLabel();
		final FreePointLoc loc = new FreePointLoc( fromLegacy(rec.getLocation(), UnitSystem.LENGTH) );
		
		final String gasQuant = rec.getGasPhaseQuantity();
		// THERMOCOUPLE must match exactly, while the flow and HRR names match ignoring case. Flow
		// names are upper-cased to find the measurement, and their rectangle is measured in both
		// directions.
		if ( gasQuant.equals("THERMOCOUPLE") )
			devcs.add( new Thermocouple(name, loc) );
		else if ( gasQuant.equalsIgnoreCase("VOLUME FLOW") ||
		  gasQuant.equalsIgnoreCase("MASS FLOW") || gasQuant.equalsIgnoreCase("HEAT FLOW") )
		{
			final Measurement quant = d_intQuanMap.get( gasQuant.toUpperCase() );
			final FlowMeasurer fm = new FlowMeasurer( rec.getLabel(), quant, box2AARect(rec.d_xb), FlowMeasurer.FLOWDIR_BOTH );
			devcs.add( fm );
		}
		else if ( gasQuant.equalsIgnoreCase("HRR") )
		{
			final UnitBox3D oldBox = rec.d_xb;
			final UnitPoint3D ptMin = new UnitPoint3D(fromLegacy(oldBox.minX, UnitSystem.LENGTH),
			  fromLegacy(oldBox.minY, UnitSystem.LENGTH), fromLegacy(oldBox.minZ, UnitSystem.LENGTH));
			final UnitPoint3D ptMax = new UnitPoint3D(fromLegacy(oldBox.maxX, UnitSystem.LENGTH),
			  fromLegacy(oldBox.maxY, UnitSystem.LENGTH), fromLegacy(oldBox.maxZ, UnitSystem.LENGTH));
			final UnitAABox uBox = new UnitAABox( ptMin, ptMax );
			
			final AABoxMeasurer hrrMeasure =
			  new AABoxMeasurer( rec.getLabel(), Measurements.HRR, uBox );
			devcs.add( hrrMeasure );
		}
		else
		{
			final List<Measurement> msrs = getGasPhaseMsrs( gasQuant, ser, __("Thermocouple") );
			// When a quantity expands to several measurements, each gets a device with the same
			// "<name>_<quantity>" ID. taskMakeUnique then makes those names distinct.
			if ( msrs.size() > 1 )
			{// add a measuring device for each measurement
				for ( Measurement msr : msrs )
				{
					final String id = name+"_"+gasQuant;
					devcs.add( new GasPointMeasurer(id, msr, loc) );
				}
			}
			else if ( !msrs.isEmpty() )
				devcs.add( new GasPointMeasurer(name, msrs.iterator().next(), loc) );
		}
	}
	
	for ( IDevice devc : devcs )
	{
		mgr.taskMakeUnique( devc ).run();
		mgr.taskAdd( devc ).run();
	}
	
	return mgr;
}

/**
 * Converts the old box corners as lengths and builds an axis-aligned rectangle from them in
 * Geometry.LU.
 */
private AARectangle box2AARect(final UnitBox3D oldBox)
{
	final UnitPoint3D ptMin = new UnitPoint3D(fromLegacy(oldBox.minX, UnitSystem.LENGTH),
	  fromLegacy(oldBox.minY, UnitSystem.LENGTH), fromLegacy(oldBox.minZ, UnitSystem.LENGTH));
	final UnitPoint3D ptMax = new UnitPoint3D(fromLegacy(oldBox.maxX, UnitSystem.LENGTH),
	  fromLegacy(oldBox.maxY, UnitSystem.LENGTH), fromLegacy(oldBox.maxZ, UnitSystem.LENGTH));
	
	return AARectangle.construct(ptMin.getPoint3dValue(Geometry.LU),
	  ptMax.getPoint3dValue(Geometry.LU));
}

/**
 * Seeds a property-keyed map with every model already in the manager, each mapped to itself. A
 * newly built model equal in properties then finds the existing instance.
 */
private static <T extends IPyroObject> Map<T, T> newModelLookup(
  final IHasher<T> hasher, final IPyroManager<? extends T> mgr )
{
	final Map<T, T> map = new theHashMap(hasher);
	for ( T model : mgr )
		map.put( model, model );
	return map;
}

/**
 * Returns the instance callers must use from now on. An existing manager entry equal to key wins
 * first, then a property match from the lookup. Failing both, key gets a unique name, is added to
 * the manager and is remembered for later matches.
 */
private static <T extends IPyroObject> T lookupModel( final T key, final Map<T, T> lookupMap,
  final IPyroManager<T> modelMgr )
{
	final T existingFromMgr = modelMgr.getExisting(key);
	if ( existingFromMgr != null && key.equals(existingFromMgr) )
		return existingFromMgr;
	
	final T existingMod = lookupMap.get( key );
	if ( existingMod != null )
		return existingMod;
	else
	{
		modelMgr.taskMakeUnique( key ).run();
		modelMgr.taskAdd( key ).run();
		lookupMap.put( key, key );
		return key;
	}
}

private DeviceManager fromLegacy( final DeviceManager mgr, final SmokeLinkModelMgr modelMgr,
  final SmodList smods )
{
	// Smoke link models already in the manager are shared by detectors whose settings match.
	final Map<SmokeLinkModel, SmokeLinkModel> modelLookup = newModelLookup( new SmokeLinkHasher(), modelMgr );
	for ( SmodRecord smod : smods )
	{
		final int type = smod.getType();
		final String name = smod.getUniqueID();
		final UnitDouble actObscuration = fromLegacy( smod.getObscuration(), UnitSystem.OBSCURATION );
		final FreePointLoc ptLoc = new FreePointLoc( fromLegacy(smod.getLocation(), UnitSystem.LENGTH) );
		
		SmokeLinkModel.ISpec spec = null;
		// Type 1 builds a Cleary model from the four alpha and beta coefficients, taken as plain
		// numbers. Type 0 builds a Heskestad model from a length.
		if ( 1 == type )
		{
			final double cAlpha = fromLegacy(smod.getCAlphaC(), UnitSystem.UNITLESS).getValueNoUnit();
			final double cBeta = fromLegacy(smod.getCBetaC(), UnitSystem.UNITLESS).getValueNoUnit();
			final double eAlpha = fromLegacy(smod.getCAlphaE(), UnitSystem.UNITLESS).getValueNoUnit();
			final double eBeta = fromLegacy(smod.getCBetaE(), UnitSystem.UNITLESS).getValueNoUnit();
			spec = new SmokeLinkModel.Cleary( cAlpha, cBeta, eAlpha, eBeta );
		}
		else if ( 0 == type )
		{
			final UnitDouble len = fromLegacy(smod.getLength(), UnitSystem.LENGTH);
			spec = new SmokeLinkModel.Heskestad( len );
		}
		assert spec != null;
		
		// The model is named "<detector> Model". After lookupModel, a detector may end up sharing
		// a model that carries another detector's name.
		final String modName = String.format(__("%s Model"), name);
		SmokeLinkModel mod = new SmokeLinkModel( modName, actObscuration, null, spec );
		mod = lookupModel( mod, modelLookup, modelMgr );
		final SmokeDetector smd = new SmokeDetector( name, mod, ptLoc );
		mgr.taskAdd( smd ).run();
	}
	
	return mgr;
}

private DeviceManager fromLegacy( final DeviceManager mgr,
  final Map<HeatDetector, eltabex.domain.devices.detectors.HeatDetector> hdMap,
  final HeatLinkModelMgr linkModMgr, final HeatDetectorList hds )
{
	// Each detector builds a link model named after itself from RTI and activation temperature,
	// then shares any existing model with equal properties.
	final Map<HeatLinkModel, HeatLinkModel> modMap = newModelLookup( new HeatLinkHasher(), linkModMgr );
	for ( HeatDetector hd : hds )
	{
		final String name = hd.getUniqueID();
		final UnitDouble rti = fromLegacy( hd.getRTI(), UnitSystem.RTI );
		final UnitDouble tActivate = fromLegacy( hd.getActivationTemp(), UnitSystem.TEMPERATURE );
		
		HeatLinkModel lnk = new HeatLinkModel( name, rti, tActivate );
		lnk = lookupModel( lnk, modMap, linkModMgr );
		final FreePointLoc ptLoc = new FreePointLoc( fromLegacy(hd.getLocation(), UnitSystem.LENGTH) );
		
		final eltabex.domain.devices.detectors.HeatDetector hdNew =
		  new eltabex.domain.devices.detectors.HeatDetector( name, lnk, ptLoc );
		
		mgr.taskAdd( hdNew ).run();
		// Records the pairing so activation events that name the old detector can be wired to the
		// new one.
		hdMap.put( hd, hdNew );
	}
	
	return mgr;
}

private DryPipe fromLegacy( final DeviceManager mgr, final PipeRecord pipe )
{
	final UnitDouble pipePress = fromLegacy( pipe.getPressure(), UnitSystem.PRESSURE );
	// A non-zero pipe pressure cannot be carried over and only produces a warning.
	if ( pipePress != null && pipePress.getValueNoUnit() != 0.0 )
	{
		d_warnings.addWarning( new Warning(
		  "PIPE: Unable to convert pipe pressure ("+pipePress.toString()+")",
		  "Pipe pressure data ignored." ) );
	}
	
	final UnitDouble delay = fromLegacy( pipe.getDelay(), UnitSystem.TIME );
	// Only a positive delay creates a dry pipe. Otherwise null is returned and sprinklers get
	// none.
	if ( delay.getValueNoUnit() > 0.0 )
	{
		DryPipe dryPipe = new DryPipe( __("DRYPIPE"), delay );
		mgr.taskAdd( dryPipe ).run();
		return dryPipe;
	}
	else
		return null;
}

/**
 * Parsed sprinkler files keyed by make name, so each make file is read once. Later sprinklers of
 * that make reuse the models from the first parse, including the particle set then.
 */
private Map<String, SPKReader.SPKResult> d_sprkParses = new HashMap<String, SPKReader.SPKResult>();

// Every sprinkler uses the DryPipe, if there is one. Link models, spray models and particles
// with equal properties are shared through the model lookups.
private DeviceManager fromLegacy( final DeviceManager mgr, final ParticleList parts,
  final SprinklerLinkModelMgr sprkLinkModels, final SprayModelMgr sprayModels,
  final DryPipe dryPipe, final SprkList sprks )
{
	final Map<SprinklerLinkModel, SprinklerLinkModel> linkModLookup = newModelLookup(
	  new SprkLinkHasher(), sprkLinkModels );
	
	final Map<SprayModel, SprayModel> sprayModLookup = newModelLookup(
	  new SprayModelHasher(), sprayModels );
	
	final Map<Particle, Particle> partLookup = newModelLookup( new ParticleHasher(), parts );
	
	for ( SprkRecord sprk : sprks )
	{
		final String name = sprk.getLabel();
		final String make = sprk.getMake();
		
		final String partID = sprk.getPartID();
		// A massless particle cannot be sprayed, so it is dropped with a warning and the make file
		// or the defaults supply the particle.
		Particle particle = (partID == null) ? null : parts.get( partID );
		if ( particle != null && particle.isMassless() )
		{
			d_warnings.addWarning( new Warning(
			  String.format(__("Sprinkler particle, %s, is massless."), partID),
			  __("Using particle specified in sprinkler make file.") ) );
			particle = null;
		}
		
		final UnitPoint3D loc = fromLegacy(sprk.getXYZ(), UnitSystem.LENGTH);
		final DirectionVector dv = sprk.getOrientation();
		final Vector3d orientation = new Vector3d( dv.x, dv.y, dv.z );
		final UnitDouble rot = fromLegacy( sprk.getRotation(), 29 );
		final FreePointLoc ptLoc = new FreePointLoc( loc, orientation, rot );
		
		SprayModel sprayDesc = null;
		SprinklerLinkModel linkDesc = null;
		
		File makeFile = null;
		// The make file is "<make>.spk" inside d_dbDir. Without a usable directory it counts as
		// not found.
		if ( d_dbDir != null && d_dbDir.exists() )
			makeFile = new File( d_dbDir, make+".spk" );
		
		if ( makeFile != null && makeFile.exists() )
		{
			SPKReader.SPKResult result = d_sprkParses.get( make );
			if ( result != null )
			{
				sprayDesc = result.d_sprayModel;
				linkDesc = result.d_linkModel;
			}
			else
			{
				final SPKReader spkReader = new SPKReader();
				
				try
				{
					result = spkReader.parse( makeFile.getAbsolutePath(), FDSParsingInfo.DBL_FAIL_ON_ERROR );
					sprayDesc = result.d_sprayModel;
					linkDesc = result.d_linkModel;
					// Newly parsed spray models are named after the make. The sprinkler record's
					// particle, when given, overrides the one from the file.
					sprayDesc.taskSetName( make ).run();
					if ( particle != null )
						sprayDesc.setParticle( particle );
					d_sprkParses.put( make, result );
				}
				catch ( Exception e )
				{
					d_warnings.addWarning( new Warning(
					  String.format( __("Error in sprinkler file, %1$s:  \n%2$s"),
					  makeFile.getAbsolutePath(), e.getMessage() ),
					  __("Using default sprinkler properties.") ) );
				}
			}
		}
		else
		{
			final String makeName = (makeFile != null)
			  ? makeFile.getAbsolutePath()
			  : make+".spk";
			d_warnings.addWarning( new Warning(
			  String.format( __("Could not find sprinkler file, %s."), makeName),
			  __("Using default sprinkler properties.") ) );
		}
		
		// A missing or failed make file falls back to per-sprinkler spray and link models named
		// "<name>_SPRAY" and "<name>_LINK". The particle is the record's own, else the first water
		// particle in the list, else a new water particle.
		if ( sprayDesc == null || linkDesc == null )
		{
			if ( particle == null )
			{
				for ( Particle part : parts )
					if ( part.isWater() )
					{
						particle = part;
						break;
					}
				if ( particle == null )
					particle = new Particle( __("Water"), new WaterPartDesc() );
			}
			
			// Give each one a different name: <sprinkler name>_SPRAY
			sprayDesc = new SprayModel( String.format(__("%s_SPRAY"), name), particle );
			
			// Give each one a different name: <sprinkler name>_LINK
			linkDesc = new SprinklerLinkModel( String.format(__("%s_LINK"), name) );
		}
		
		// The particle is resolved before the spray model, so the spray model's property
		// comparison sees the shared particle instance.
		final Particle sprayPart = sprayDesc.getParticle();
		sprayDesc.setParticle( lookupModel(sprayPart, partLookup, parts) );
		sprayDesc = lookupModel( sprayDesc, sprayModLookup, sprayModels );
		linkDesc = lookupModel( linkDesc, linkModLookup, sprkLinkModels );
		
		final Sprinkler s = new Sprinkler( name, sprayDesc,
		  new Sprinkler.TraditionalModel(linkDesc), ptLoc );
		// Every sprinkler is attached to the dry pipe when one exists.
		if ( dryPipe != null )
			s.setDryPipe( dryPipe );
		
		mgr.taskAdd( s ).run();
	}
	return mgr;
}

private SimParams fromLegacy( final SimParams sParams, final HeadRecord head )
{
	// A null title leaves the default job title.
	if ( head.getTitle() != null )
		sParams.setJobTitle( head.getTitle() );
	return sParams;
}

/**
 * Every unit type read from old material and reaction tables passes through here before SIUS.unit.
 * Only REAC_PRE_EXP_FACTOR and VISIBILITY are renumbered, to PRE_EXPONENTIAL_FACTOR and
 * MASS_EXTINCTION_COEFFICIENT; all others pass unchanged.
 */
public static int fromLegacyUnitType( final int oldType )
{
	if ( oldType == AbstractUnitSystem.REAC_PRE_EXP_FACTOR )
		return UnitSystem.PRE_EXPONENTIAL_FACTOR;
	else if ( oldType == AbstractUnitSystem.VISIBILITY )
		return UnitSystem.MASS_EXTINCTION_COEFFICIENT;
	else
		return oldType;
}

/**
 * Record value first, converted with the key's renumbered unit type. Then the key's table default.
 * Then defaultVal, returned unconverted.
 */
private static UnitDouble getUnitDouble( final Reaction reacOld, final String key, final UnitDouble defaultVal )
{
	final eltabex.legacy_2006_2.melvotra.units.UnitDouble val =
	  (eltabex.legacy_2006_2.melvotra.units.UnitDouble)reacOld.getValue(key);
	final Reaction.ValueInfo vi = Reaction.getValueInfo(key);
	if ( val != null )
	{
		final int type = vi.d_unitType;
		return fromLegacy( val, fromLegacyUnitType(type) );
	}
	else if ( vi != null && vi.d_defaultValue != null )
		return fromLegacy( vi.d_defaultValue, fromLegacyUnitType(vi.d_unitType) );
	else
		return defaultVal;
}

/**
 * A stored Double is used directly, and a stored unit value is reduced to its bare number. When
 * the record has nothing, the table default's bare number or defaultVal is used.
 */
private static double getDouble( final Reaction reacOld, final String key, final double defaultVal )
{
	final Object val = reacOld.getValue(key);
	if ( val instanceof Double )
		return ((Double)val).doubleValue();
	else if ( val != null )
		return fromLegacy( (eltabex.legacy_2006_2.melvotra.units.UnitDouble)val, UnitSystem.UNITLESS ).getValueNoUnit();
	
	final Reaction.ValueInfo vi = Reaction.getValueInfo(key);
	if ( vi != null && vi.d_defaultValue != null )
		return vi.d_defaultValue.getValueNoUnit();
	else
		return defaultVal;
}

private ReactionList fromLegacy( final ReactionList mgr, final eltabex.legacy_2006_2.domain.ReactionList reacs,
  final String defReac, final SimParams.RadiationTransport radiation )
{
	// Each reaction is converted independently into suppression, fuel and byproduct parts and
	// added in list order.
	for ( Reaction reacOld : reacs )
	{
		final eltabex.domain.reaction.Reaction reacNew = new eltabex.domain.reaction.Reaction( reacOld.getName() );
		final FireSuppression suppression = convertReacSupp( reacOld );
		final Fuel fuel = convertReacFuel( reacOld );
		final Byproducts byproducts = convertReacByp( reacOld, fuel );
		
		reacNew.setFuel( fuel );
		reacNew.setSuppression( suppression );
		reacNew.setByproducts( byproducts );
		mgr.taskAdd( reacNew ).run();
	}
	
	// No default reaction name gives a null active reaction, and the radiative fraction is then
	// left unchanged.
	final eltabex.domain.reaction.Reaction defReaction = (defReac != null) ? mgr.get( defReac ) : null;
	mgr.taskSetActiveReaction( defReaction ).run();
	
	if ( defReaction != null )
	{
		final double radLossFrac = getDouble( reacs.get(defReac), "RADIATIVE_FRACTION", 0.0 );
		radiation.setRadiativeLossFraction(radLossFrac);
	}
	
	return mgr;
}

private FireSuppression convertReacSupp( final Reaction reacOld )
{
	final FireSuppression defSupp = new FireSuppression();
	// Limiting oxygen index from X_O2_LL and critical flame temperature, each falling back to the
	// new suppression defaults.
	final double oxIx = getDouble( reacOld, "X_O2_LL", defSupp.d_limitingOxygenIndex );
	final UnitDouble flameTemp = getUnitDouble( reacOld, "CRITICAL_FLAME_TEMPERATURE", defSupp.d_criticalFlameTemp );
	
	final FireSuppression suppression = new FireSuppression( oxIx, flameTemp );
	
	return new FireSuppression( oxIx, flameTemp );
}

private Fuel convertReacFuel( final Reaction reacOld )
{
	final Byproducts defByp = new Byproducts();
	final double nuH2O = getDouble( reacOld, "NU_H2O", 0.0 );
	final double nuO2 = getDouble( reacOld, "NU_O2", 0.0 );
	final double nuCO2 = getDouble( reacOld, "NU_CO2", 0.0 );
	// Atom counts come from the stoichiometric coefficients: H = 2·NU_H2O, C = NU_CO2 and N =
	// 2·FUEL_N2. O comes from the oxygen balance O = 2(C − NU_O2 + H/4). For NU_O2 = 2, NU_CO2 =
	// 1, NU_H2O = 2 this gives CH4 with O = 2(1 − 2 + 1) = 0.
	final double H = 2.0 * nuH2O;
	final double C = nuCO2;
	final double O = 2.0 * (C - nuO2 + H/4.0);
	final double N2 = getDouble( reacOld, "FUEL_N2", 0.0 );
	final double N = N2 * 2.0;
	final double ambO2 = getDouble( reacOld, "Y_O2_INFTY", 0.0 );
	final double fuelMassFrac = getDouble( reacOld, "Y_F_INLET", 0.0 );
	
	final double mwFuel = getUnitDouble( reacOld, "MW_FUEL", null ).getValue( SI.GRAM.divide(SI.MOLE) );
	final double mwC = 12.0;
	final double mwO = 16.0;
	final double mwN = 14.0;
	final double mwH = 1.0;
	// The molecular weight implied by the counts, using 12, 16, 14 and 1, is compared with MW_FUEL
	// in g/mol. CH4 gives 16, and a gap above 0.1 only warns, the fuel is still built.
	final double calcMwFuel = H*mwH + C*mwC + O*mwO + N*mwN;
	if ( Math.abs(calcMwFuel - mwFuel) > 0.1 )
	{
		d_warnings.addWarning( new Warning(
		  String.format(__("REAC:%1$s"), reacOld.getName()),
		  String.format(__("Converted stoichiometry does not add to molecular weight of %1$g."),
		  mwFuel) ) );
	}
	
	final Fuel defFuel = new Fuel();
	return new Fuel(
	  C, H, O, N, 0, null, ambO2, fuelMassFrac, defFuel.d_hrrpuaUpperLimit );
}

private Byproducts convertReacByp( final Reaction reacOld, final Fuel fuel )
{
	final double ySoot = getDouble( reacOld, "SOOT_YIELD", 0.0 );
	final double yCO;
	// An explicit CO_YIELD is used as is. Otherwise yCO = 12·C/(MW_FUEL·NU_FUEL)·0.0014 +
	// 0.37·SOOT_YIELD. With C = 1, MW = 16, NU_FUEL = 1 and a soot yield of 0.01 that is 0.00105 +
	// 0.0037 = 0.00475.
	if ( reacOld.isDefined("CO_YIELD") )
		yCO = getDouble( reacOld, "CO_YIELD", 0.0 );
	else
	{
		final double mwC = 12.0;
		final double mwFuel = getUnitDouble( reacOld, "MW_FUEL", null ).getValue(SI.GRAM.divide(SI.MOLE));
		final double nuFuel = getDouble( reacOld, "NU_FUEL", 0.0 );
		
		final double C = fuel.d_carbon;
		final double avgCarbonMonoxide = 0.0014;
		yCO = mwC * C / (mwFuel * nuFuel) * avgCarbonMonoxide +
		  0.37 * ySoot;
	}
	
	final Soot defSoot = new Soot();
	Soot soot = null;
	// Soot optical properties are built only for a positive soot yield. Otherwise the byproducts
	// carry a null soot.
	if ( ySoot > 0 )
	{
		final UnitDouble massExtCoeff =
		  getUnitDouble( reacOld, "MASS_EXTINCTION_COEFFICIENT", defSoot.d_massExtCoeff );
		final double visFactor =
		  getDouble( reacOld, "VISIBILITY_FACTOR", defSoot.d_visFactor );
		final UnitDouble maxVis =
		  getUnitDouble( reacOld, "MAXIMUM_VISIBILITY", defSoot.d_maxVisibility );
		soot = new Soot( defSoot.d_hydrogenFrac, maxVis, massExtCoeff, visFactor );
	}
	
	final Byproducts.OxygenEnergy defOxEnergy = new Byproducts.OxygenEnergy();
	// Energy released per unit mass of oxygen comes from EPUMO2 or the default, and the H2 yield
	// is the default.
	final UnitDouble energy =
	  getUnitDouble( reacOld, "EPUMO2", defOxEnergy.d_epumo2 );
	
	final Byproducts defByp = new Byproducts();
	final Byproducts byps = new Byproducts( yCO, defByp.d_h2Yield,
	  ySoot, soot, new Byproducts.OxygenEnergy(energy, true) );
	
	return byps;
}

/**
 * Solid-phase quantity names from the old quantity list mapped to boundary measurements.
 */
private final Map<String, Measurement> d_solidPhaseMap = getSolidPhaseMap();

private Map<String, Measurement> getSolidPhaseMap()
{
	final Map<String, Measurement> solidPhaseMap = new HashMap<String, Measurement>();
	solidPhaseMap.put( SolidPhaseQuantitiesList.RADIATIVE_FLUX.getName(), Measurements.RADIATIVE_FLUX );
	solidPhaseMap.put( SolidPhaseQuantitiesList.CONVECTIVE_FLUX.getName(), Measurements.CONVECTIVE_FLUX );
	solidPhaseMap.put( SolidPhaseQuantitiesList.HEAT_FLUX.getName(), Measurements.HEAT_FLUX );
	solidPhaseMap.put( SolidPhaseQuantitiesList.GAUGE_HEAT_FLUX.getName(), Measurements.GAUGE_HEAT_FLUX );
	solidPhaseMap.put( SolidPhaseQuantitiesList.INCIDENT_HEAT_FLUX.getName(), Measurements.INCIDENT_HEAT_FLUX );
	solidPhaseMap.put( SolidPhaseQuantitiesList.WALL_TEMPERATURE.getName(), Measurements.WALL_TEMPERATURE );
	solidPhaseMap.put( SolidPhaseQuantitiesList.INSIDE_WALL_TEMPERATURE.getName(), Measurements.INSIDE_WALL_TEMPERATURE );
	solidPhaseMap.put( SolidPhaseQuantitiesList.BURNING_RATE.getName(), Measurements.BURNING_RATE );
	solidPhaseMap.put( SolidPhaseQuantitiesList.PRESSURE_COEFFICIENT.getName(), Measurements.PRESSURE_COEFFICIENT );
	return solidPhaseMap;
}

// Returns the solid phase measurements for the old quantity name. If none are found, a warning
// is generated and an empty list is returned.
private List<Measurement> getSolidPhaseMsrs( final String name, final Serialized ser, final String forDesc )
{
	// most of the quantities will be a 1-1 correspondence from old name to new measurement
	final Measurement msr = d_solidPhaseMap.get(name);
	if ( msr != null )
		return Arrays.asList( msr );
	
	// some of the quantities will be a 1-n correspondence, for example, when there is a quantity
	// named for a particle. These are special cases and the measurements need to be generated
	// from the particle list.
	List<Measurement> msrs = new ArrayList<Measurement>();
	// WMPUA and WCPUA expand to one measurement per water particle.
	if ( name.equals(SolidPhaseQuantitiesList.WMPUA.getName()) )
	{
		for ( Particle part : ser.particles )
		{
			if ( part.isWater() )
				msrs.add( part.getMeasurement(Particle.MSR_MPUA) );
		}
	}
	else if ( name.equals(SolidPhaseQuantitiesList.WCPUA.getName()) )
	{
		for ( Particle part : ser.particles )
		{
			if ( part.isWater() )
				msrs.add( part.getMeasurement(Particle.MSR_CPUA) );
		}
	}
	
	if ( msrs.isEmpty() )
	{
		d_warnings.addWarning( new Warning(
		  String.format(__("Unsupported %1$s Quantity: %2$s"), forDesc, name),
		  String.format(__("%s quantity dropped."), forDesc) ) );
	}
	
	return msrs;
}

private Boundaries fromLegacy( final Boundaries boundaryOutput, final Serialized ser, final BNDFList bndfList )
{
	// Measurements from all boundary records are collected into one list. The output's
	// measurements are replaced only when at least one was found.
	List<Measurement> measurements = new ArrayList<Measurement>();
	for ( BNDFRecord rec : bndfList )
	{
		final String bndQuant = rec.getQuantity();
		measurements.addAll( getSolidPhaseMsrs(bndQuant, ser, __("Boundary")) );
	}
	
	if ( !measurements.isEmpty() )
		boundaryOutput.setMeasurements( measurements );
	
	return boundaryOutput;
}

private Plot3d fromLegacy( final Plot3d plot3d, final Serialized ser, final PL3DRecord old )
{
	// Each old quantity contributes at most its first measurement. When there are more, a warning
	// names the source object of the one kept. The list is set even when empty.
	final String[] quantities = old.getQuantities();
	final List<Measurement> measurements = new ArrayList<Measurement>();
	for ( int i = 0; i < quantities.length; ++i )
	{
		final List<Measurement> msrs = getGasPhaseMsrs( quantities[i], ser, __("Plot3D") );
		if ( !msrs.isEmpty() )
		{
			final Measurement m = msrs.iterator().next();
			measurements.add( m );
			
			if ( msrs.size() > 1 )
			{
				final ObjectMsr om = (ObjectMsr)m;
				d_warnings.addWarning( new Warning(
				  String.format(__("Cannot add all new Plot3D quantities for the old quantity, %s, due to limited Plot3D size."),
				  quantities[i]), String.format(__("Only adding quantity for object, \"%s.\""), om.getSource().getName()) ) );
			}
		}
	}
	
	plot3d.setMeasurements( measurements );
	return plot3d;
}

private IsosurfaceMgr fromLegacy( final IsosurfaceMgr mgr, final Serialized ser, final IsofList old )
{
	final List<Isosurface> newIsofs = new ArrayList<Isosurface>();
	for ( IsofRecord rec : old )
	{
		final String gasQuant = rec.getGasPhaseQuantity();
		final List<eltabex.legacy_2006_2.melvotra.units.UnitDouble> values = rec.getValues();
		
		final List<Measurement> msrs = getGasPhaseMsrs( gasQuant, ser, __("Isosurface") );
		if ( msrs.isEmpty() )
			continue;
		
		// Threshold values are converted with the unit type of the quantity's first measurement.
		// Every measurement of the quantity gets an isosurface sharing that value list.
		final int unitType = msrs.iterator().next().getUnitType();
		final List<UnitDouble> vals = new ArrayList<UnitDouble>();
		for ( eltabex.legacy_2006_2.melvotra.units.UnitDouble ud : values )
			vals.add( Convert.fromLegacy(ud, unitType) );
		
		for ( Measurement msr : msrs )
			newIsofs.add( new Isosurface(msr, vals) );
	}
	
	// All isosurfaces are added in one task after every record is read.
	mgr.taskAddAll( newIsofs ).run();
	return mgr;
}

private SliceList fromLegacy( final SliceList slcList, final Serialized ser, final SlcfList old )
{
	final List<PlanarSlice> newSlcs = new ArrayList<PlanarSlice>();
	for ( SlcfRecord rec : old )
	{
		final String gasQuant = rec.getGasPhaseQuantity();
		final String xyzPlane = rec.getPlane();
		final eltabex.legacy_2006_2.melvotra.units.UnitDouble value = rec.getValue();
		final boolean useVec = rec.getUseVector();
		// Only PBY and PBZ select the Y or Z plane. Any other plane name, PBX included, gives X.
		int plane = PlanarSlice.X;
		// Anything other than PBY or PBZ, including PBX, gives plane X.
		if ( xyzPlane.compareTo("PBY") == 0 )
			plane = PlanarSlice.Y;
		else if ( xyzPlane.compareTo("PBZ") == 0 )
			plane = PlanarSlice.Z;
		
		// The plane position is converted as a length. One slice per measurement of the quantity
		// shares that plane, position and vector flag.
		final UnitDouble location = Convert.fromLegacy( value, UnitSystem.LENGTH );
		final List<Measurement> msrs = getGasPhaseMsrs( gasQuant, ser, __("Slice") );
		for ( Measurement msr : msrs )
			newSlcs.add( new PlanarSlice(plane, location, msr, useVec) );
	}
	slcList.taskAddAll( newSlcs ).run();
	return slcList;
}
}
