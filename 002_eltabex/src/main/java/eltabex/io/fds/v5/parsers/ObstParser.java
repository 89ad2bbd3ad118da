/*
 * Turns each OBST record into an Obstruction. process reads the name, the XB box and the surfaces,
 * then the colour, the evacuation settings, the boolean options, the bulk density, the texture
 * origin, a device or control input and an optional MULT, and adds the result to the model.
 * getSurfs settles the surface array, which always ends up with one entry or six. parseOption
 * reads THICKEN and BNDF_OBST from the record or, when a key is absent, from the
 * obstruction-default bitmask held by the shared SimParamsParser; that mask is read at the moment
 * each OBST record is processed.
 */
package eltabex.io.fds.v5.parsers;

import java.awt.Color;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.TexOrigin;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.units.UnitDouble;
import melvotra.util.IObjectFilter;

public class ObstParser extends AFDSObjParser
{
    private final SimParamsParser d_spParser;
    private final PinConnParser d_pinConns;

    public ObstParser(FDS5ParsingInfo parsingInfo, PinConnParser pinConns, SimParamsParser spParser)
    {
        super(parsingInfo);

        d_pinConns = pinConns;
        d_spParser = spParser;
    }

    @Override
    public void getRecordTypes(Set<String> types)
    {
        types.add("OBST");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields)
    {
        unsupportedFields.add("BNDF_FACE");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
    {
        String desc = this.generateName(rec, Intl.__("Obstruction"));
        AABoxGeom geom = this.parseXBGeom(rec, "OBST", "XB", true);
        Surface[] surfs = getSurfs(rec);

        Obstruction block = new Obstruction(desc, geom, surfs);

        final Color color = this.parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);

        // INVISIBLE_COLOR is compared by reference, so only that exact object returned by
        // parseColor hides the block. A hidden block gets a one-slot colour array holding null
        // instead of a colour.
        if (color == INVISIBLE_COLOR)
        {
            block.setVisible(false);

            final Color[] colors = {null};
            block.setColors(colors);
        }
        else
        {
            block.setColors(color);
        }

        block.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));

        // THICKEN and BNDF_OBST fall back to the simulation-wide obstruction defaults when the key
        // is missing. The options below use the record lookup's own default instead.
        this.parseOption(rec, block, IObstruction.OPTION_THICKEN, "THICKEN");
        this.parseOption(rec, block, IObstruction.OPTION_BNDF_OBST, "BNDF_OBST");

        // OPTION_SMOOTH stores the inverse of SAWTOOTH.
        block.setOptions(IObstruction.OPTION_SMOOTH, !(rec.getBoolean("SAWTOOTH", true)) ); //Opposite of FDS value
        block.setOptions(IObstruction.OPTION_PERMIT_HOLE, rec.getBoolean("PERMIT_HOLE", true));
        block.setOptions(IObstruction.OPTION_ALLOW_VENT, rec.getBoolean("ALLOW_VENT", true));
        block.setOptions(IObstruction.OPTION_OUTLINE, rec.getBoolean("OUTLINE", true));
        block.setOptions(IObstruction.OPTION_REMOVABLE, rec.getBoolean("REMOVABLE", true));

        UnitDouble dens = rec.getUnitDouble("BULK_DENSITY", true);

        // Only a positive density is stored; zero or a negative value leaves the obstruction's
        // bulk density unset.
        if (dens.getValueNoUnit() > 0.0)
        {
            block.setBulkDensity(dens);
        }

        //Retrieve the texture origin.
        final TexOrigin texOrigin = this.parseTexLoc(rec, geom.min, "OBST", "TEXTURE_ORIGIN");
        block.setTextureOrigin(texOrigin);

        //Retrieve the device to use if there is one.
        this.markSingleInputForRetrieval(rec, block, d_pinConns, "DEVC_ID", "CTRL_ID");

        //Handle appending MULT if there is one.
        final FDSObject toAdd = this.applyMult(rec, "MULT_ID", block);

        // applyMult can return null, in which case nothing is added, yet the record still counts
        // as processed.
        if (toAdd != null)
        {
            this.addObject(toAdd);
        }

        return true;
    }

    /**
     * Sets one option bit from a boolean key, where a null lookup means the record gives no value.
     * In that case the bit comes from the default mask: defaults 0b0110 and option 0b0010 give
     * (0b0110 & 0b0010) == 0b0010, so the option is on.
     */
    private void parseOption(final FDSParseRecord rec, final IObstruction obst, final int option, final String key)
    {
        final Boolean val = rec.getBoolean(key, false);

        if (val == null)
        {
            //Use the default.
            final boolean set = (d_spParser.getObstDefaults() & option) == option;
            obst.setOptions(option, set);
        }
        else
        {
            obst.setOptions(option, val);
        }
    }

    /**
     * Builds the face surfaces from SURF_ID, SURF_IDS or SURF_ID6, checked in that order so the
     * first key present wins, and falls back to the default material when none is given. The
     * result is a single surface for a uniform block, or six in the SURF_ID6 slot order.
     */
    private Surface[] getSurfs(FDSParseRecord rec) throws FDSRecordFormatException
    {
        final IObjectFilter<Surface> surfFilter = Obstruction.getSurfaceFilter();

        Surface[] surfs = null;
        rec.getString("SURF_ID");

        if (rec.contains("SURF_ID"))
        {
            final Surface surf = this.getSurfaceSafe(rec, rec.getString("SURF_ID", false), surfFilter);
            surfs = new Surface[] {surf};
        }
        else if (rec.contains("SURF_IDS"))
        {
            // SURF_IDS is read as three ids: element 1 fills slots 0 to 3, element 2 fills slot 4
            // and element 0 fills slot 5, giving the same six-slot layout as SURF_ID6.
            final FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);
            surfs = new Surface[]
            {
                getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(2), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(0), surfFilter)
            };
        }
        else if (rec.contains("SURF_ID6"))
        {
            final FDSArray<String> surfIDs = rec.getArray("SURF_ID6", false);
            surfs = new Surface[]
            {
                getSurfaceSafe(rec, surfIDs.get(0), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(2), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(3), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(4), surfFilter),
                getSurfaceSafe(rec, surfIDs.get(5), surfFilter)
            };
        }
        else
        {
            final Surface defSurf = getDefaultMat();
            surfs = new Surface[] {defSurf};
        }

        // Six identical surfaces collapse to one; for example, SURF_IDS of 'A','A','A' yields a
        // single-element array.
        if (surfs.length > 1 && GeomUtil.isUniform(surfs))
        {
            surfs = new Surface[] {surfs[0]};
        }

        if (surfs.length == 1)
        {
            return surfs;
        }

        // Any array that reaches here has six entries, because only the SURF_IDS and SURF_ID6
        // branches build arrays longer than one.
        final Surface[] finalSurfs = new Surface[6];
        finalSurfs[0] = surfs[0];
        finalSurfs[1] = surfs[1];
        finalSurfs[2] = surfs[2];
        finalSurfs[3] = surfs[3];
        finalSurfs[4] = surfs[4];
        finalSurfs[5] = surfs[5];

        return finalSurfs;
    }
}
