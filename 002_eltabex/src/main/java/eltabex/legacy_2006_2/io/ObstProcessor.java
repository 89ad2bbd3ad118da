/*
 * Turns each OBST record into an axis-aligned block and adds it to the container's obstruction
 * list. The block gets coordinates in the FDS length unit, per-face materials, a colour, flags and
 * create/remove events. Three fields persist across records: a map from each placed block's
 * property hash to the block, which EventParser.getCorrectObject uses to resolve a record to an
 * earlier block; a name map that merges blocks sharing a non-empty name into one composite; and a
 * counter that names unnamed blocks. Malformed values surface as FDSRecordFormatException.
 */
package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.Rectifier;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.AAlignedFDSObject;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.FDSColors;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Material;

class ObstProcessor extends AFDSRecordProcessor {


	/**
	 * Keyed by getPropertyHashString of each newly placed block, and passed to
	 * EventParser.getCorrectObject to look up an earlier matching block.
	 */
	private Map d_allObstructions;


	/**
	 * Maps an obstruction name to the first block with that name, or to the composite that
	 * replaced it once a second block shares the name; blocks with an empty name are never stored
	 * here.
	 */
	private Hashtable d_compositesMap;
	/**
	 * Starts at 1 and advances only when a record has no comment, so the first two unnamed blocks
	 * become "Obstruction #1" and "Obstruction #2".
	 */
	private int d_nextObstNum;


	/**
	 * A null name yields the parsing info's default material, while an unknown name throws a
	 * format exception naming the SURF; process lets that exception through with its message
	 * instead of the generic one.
	 */
	private Material getMaterialSafe(final FDSInputRecord rec, final String materialName)
		throws FDSRecordFormatException {

		if(materialName == null) return getParsingInfo().getDefaultMaterial();

		final Material mat = this.getResource(materialName, Material.class);
		if(mat == null)
			throw new FDSRecordFormatException(
				rec, "The SURF, "+materialName+", does not exist in the model.");
		return mat;

	}
	//-----------------------------------------------------


	/**
	 * Constructor for ObstProcessor.
	 * @param parsingInfo
	 */
	public ObstProcessor(final FDSParsingInfo parsingInfo) {

		super(parsingInfo);
		this.d_allObstructions = new TreeMap();
		this.d_compositesMap = new Hashtable();
		this.d_nextObstNum = 1;

	}
	//-----------------------------------------------------


	/**
	 * Name: getFDSTypeParsed<br>
	 * Description: The type associated with records of this type.
	 * Parameters : None.
	 * PreCond: None.
	 * PostCond: None.
	 * Returns: String, an FDS prefix (always "OBST").
	 *
	 * @see AFDSRecordProcessor#getFDSTypeParsed()
	 */
	@Override
	public String getFDSTypeParsed() {

		return "OBST";

	}


	/**
	 * Name: process<br>
	 * Description: Processes FDS records of type OBST.
	 * Parameters: a record.
	 * PreCond: None.
	 * PostCond: An FDSRecordFormatException is thrown if the record is in an
	 * invalid format for this object.
	 * Returns: true if the record can be handled by this reader, false otherwise.
	 *
	 * @see AFDSRecordProcessor#process(FDSInputRecord)
	 */
	@Override
	public boolean process(final FDSInputRecord rec)
		throws FDSRecordFormatException {
		boolean err = false;
		if(!"OBST".equals(rec.getType()))
			return false;
		Vector coords = null;
		try {
			// Check for format.
			coords = (Vector) rec.getValue("XB");
			// XB holds six Doubles ordered xmin, xmax, ymin, ymax, zmin, zmax, so even indices
			// form the min corner and odd ones the max corner; XB=0,2,1,3,0,1 gives min (0,1,0)
			// and max (2,3,1). A missing XB, a non-Double entry or fewer than six values ends in
			// the generic format exception.
			final Point3d min = new Point3d(((Double) coords.get(0)).doubleValue(),
				((Double) coords.get(2)).doubleValue(), ((Double) coords.get(4)).doubleValue());
			final Point3d max = new Point3d(((Double) coords.get(1)).doubleValue(),
				((Double) coords.get(3)).doubleValue(), ((Double) coords.get(5)).doubleValue());
			// Create the object.
			Rectifier.rectify(min, max);

			final Unit u = FdsSISystem.getInstance().getLengthUnit();
			final UnitPoint3D minu = new UnitPoint3D(min, u);
			final UnitPoint3D maxu = new UnitPoint3D(max, u);
			String desc = rec.getComment();
			if(desc == null || desc.equals("")) {
				desc = new String("Obstruction #"+this.d_nextObstNum++);
			}
			AlignedBlock block = new AlignedBlock(minu, maxu, desc, this.getParsingInfo().getDefaultMaterial());

			// Get the material's parameters.
			Object surfID = rec.getValue("SURF_ID");
			// SURF_ID takes precedence over SURF_IDS, which takes precedence over SURF_ID6; with
			// none of them the default material is applied.
			if(surfID != null) {
				block.setMaterial(this.getMaterialSafe(rec, surfID.toString()));
			} else {
				surfID = rec.getValue("SURF_IDS");
				if(surfID != null) {
					// SURF_IDS lists top, sides and bottom: the first goes to MAX_Z, the second to
					// all four side faces, and the third to MIN_Z.
					final Vector surfaces = (Vector) surfID;
					final Material top = this.getMaterialSafe(rec, surfaces.elementAt(0).toString());
					final Material sides = this.getMaterialSafe(rec, surfaces.elementAt(1).toString());
					final Material bottom = this.getMaterialSafe(rec, surfaces.elementAt(2).toString());
					block.setMaterial(AAlignedFDSObject.MAX_Z, top);
					block.setMaterial(AAlignedFDSObject.MIN_X, sides);
					block.setMaterial(AAlignedFDSObject.MAX_X, sides);
					block.setMaterial(AAlignedFDSObject.MIN_Y, sides);
					block.setMaterial(AAlignedFDSObject.MAX_Y, sides);
					block.setMaterial(AAlignedFDSObject.MIN_Z, bottom);
				} else {
					surfID = rec.getValue("SURF_ID6");
					if(surfID != null) {
						// SURF_ID6 gives one surface per face in the order MIN_X, MAX_X, MIN_Y,
						// MAX_Y, MIN_Z, MAX_Z.
						final Vector surfaces = (Vector) surfID;
						block.setMaterial(AAlignedFDSObject.MIN_X, this.getMaterialSafe(rec, surfaces.elementAt(0).toString()));
						block.setMaterial(AAlignedFDSObject.MAX_X, this.getMaterialSafe(rec, surfaces.elementAt(1).toString()));
						block.setMaterial(AAlignedFDSObject.MIN_Y, this.getMaterialSafe(rec, surfaces.elementAt(2).toString()));
						block.setMaterial(AAlignedFDSObject.MAX_Y, this.getMaterialSafe(rec, surfaces.elementAt(3).toString()));
						block.setMaterial(AAlignedFDSObject.MIN_Z, this.getMaterialSafe(rec, surfaces.elementAt(4).toString()));
						block.setMaterial(AAlignedFDSObject.MAX_Z, this.getMaterialSafe(rec, surfaces.elementAt(5).toString()));
					} else {
						block.setMaterial(this.getParsingInfo().getDefaultMaterial());
					}
				}
			}

			// Get the color.
			final Vector color = (Vector)rec.getValue("RGB");
			// RGB wins over COLOR when both are present.
			if(color != null) {
				final float r = ((Double) color.get(0)).floatValue();
				final float g = ((Double) color.get(1)).floatValue();
				final float b = ((Double) color.get(2)).floatValue();
				final Color c = new Color(r,g,b);
				block.setColor(c);
			} else {
				final String colorName = (String)rec.getValue("COLOR");
				if(colorName != null) {
					// INVISIBLE hides the block, but the name is still passed to FDSColors for its
					// colour.
					if(colorName.equalsIgnoreCase("INVISIBLE")) {
						block.setVisible(false);
					}
					block.setColor(FDSColors.getColor(colorName));
				}
			}
			// Each flag is changed only when the record sets it; otherwise the block keeps the
			// value it was constructed with.
			final Boolean thicken = (Boolean) rec.getValue("THICKEN");
			if(thicken != null) {
				block.setIsThickened(thicken);
			}
			final Boolean permitHole = (Boolean) rec.getValue("PERMIT_HOLE");
			if(permitHole != null) {
				block.setPermitsHole(permitHole);
			}
			final Boolean sawtooth = (Boolean) rec.getValue("SAWTOOTH");
			if(sawtooth != null) {
				block.setIsSawtoothed(sawtooth);
			}
			// When an earlier block is returned, the events parsed below attach to that earlier
			// block, and the new block is dropped without being added anywhere.
			final AlignedBlock correctBlock = (AlignedBlock)EventParser.getCorrectObject(this.d_allObstructions, block);
			final boolean usingExisting = correctBlock != block;
			block = correctBlock;

			// Parse T_CREATE, T_REMOVE, ...
			String[] activateStrings = {"T_CREATE"};
			String[] deactivateStrings = {"T_REMOVE"};
			String heatActivateString = "HEAT_CREATE";
			String heatDeactivateString = "HEAT_REMOVE";
			EventParser.parseEvents(this, block, rec, activateStrings, deactivateStrings,
			heatActivateString, heatDeactivateString, this.getContainer().getHeatDetectors());

			if(!usingExisting) {
				final FDSObject match = (FDSObject) this.d_compositesMap.get(block.getName());
				// A name with no recorded match adds the block as a standalone obstruction.
				if(match == null || !match.getName().equals(block.getName())) {
					this.getContainer().getObstructions().taskAdd(block).run();
					this.flagPyroTypeAffected(AlignedBlock.class);
					if(!block.getName().equals(""))
						this.d_compositesMap.put(block.getName(), block);
				} else if(!(match instanceof FDSComposite)) {
						// Replace the named obstruction with a composite holding both blocks.
						int index = 0;
						// Finds the earlier block by identity so the composite can take its
						// position in the list.
						for(index = 0; index < this.getContainer().getObstructions().size(); index++) {
									if(this.getContainer().getObstructions().get(Integer.valueOf(index)) == match) break;
						}
						this.getContainer().getObstructions().taskRemove(index).run();
						final FDSComposite comp = new FDSComposite();
						comp.taskSetName(match.getName()).run();
						comp.taskAdd(match).run();
						comp.taskAdd(block).run();
						// Removing and then inserting at the same index keeps the obstruction
						// order unchanged.
						this.getContainer().getObstructions().taskAdd(comp,  index).run();
						// Later blocks with this name now reach the final branch and are added
						// into this composite.
						this.d_compositesMap.put(match.getName(), comp);
				} else {
					((FDSComposite) match).taskAdd(block).run();
				}
				// Only newly placed blocks are registered, so a later matching record resolves to
				// this block.
				this.d_allObstructions.put(block.getPropertyHashString(), block);
			}
			// We don't want to add this block. It's a copy.

		} // try
		catch(final NullPointerException e1) { err = true; }
		catch(final ClassCastException e2) { err = true; }
		catch(final ArrayIndexOutOfBoundsException e3) { err = true; }
		// A NullPointerException, ClassCastException or ArrayIndexOutOfBoundsException from any
		// step becomes a generic format exception for the record.
		if(err) throw new FDSRecordFormatException(rec);
		return true;

	}


	/**
	 * Name: done<br>
	 * Description: For internal use only, please do not call.
	 * Parameters: None.
	 * PreCond: None.
	 * PostCond: None.
	 * Returns: None.
	 *
	 * @see AFDSRecordProcessor#done()
	 */
	@Override
	public void done() {

	}


}
