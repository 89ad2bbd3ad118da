/*
 * Turns each MULT record into a Multiplier and hands it to the parsing info so later records can
 * apply it. A record without an ID only produces a warning and is left unconverted. DXB supplies
 * per-axis lower and upper steps, DX, DY and DZ supply single steps, DX0, DY0 and DZ0 supply the
 * base offset, and the I, J, K and N bounds give the index ranges.
 */
package eltabex.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class MultParser extends AFDS5Parser
{
    
    public MultParser(final FDS5ParsingInfo parsingInfo)
    {
        super(parsingInfo);
    }
    
    @Override
    public void getRecordTypes(final Set<String> types)
    {
        types.add("MULT");
    }
    
    @Override
    public void getUnsupportedFields(final String type,
            final Set<String> unsupportedFields)
    {
        // do nothing
    }
    
    @Override
    protected boolean process(final FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        final String id = rec.getString("ID");
        // Returning false leaves the record unconverted; the warning text says it goes to the
        // additional records section.
        if (id == null)
        {
            addWarning(rec, Intl.__("MULT record does not have an ID."), Intl
                    .__("Adding to the additional records section."));
            return false;
        } // if (no id)
        
        // DXB is split into consecutive pairs: entries 0 and 1 are the x steps, 2 and 3 the y
        // steps, 4 and 5 the z steps. The assert is checked only when assertions are enabled.
        final FDSArray<UnitDouble> dxb = rec.getArray("DXB", true);
        assert(dxb.getTotalLength() >= 6);
        
        final UnitDouble dx0 = rec.getUnitDouble("DX0", true);
        final UnitDouble dy0 = rec.getUnitDouble("DY0", true);
        final UnitDouble dz0 = rec.getUnitDouble("DZ0", true);
        
        // DX, DY and DZ are passed alongside the DXB pairs; Multiplier lets a nonzero single step
        // override both entries of its pair.
        final Multiplier mult = new Multiplier(id, new UnitPoint3D(dx0, dy0,
                dz0),
                new UnitDouble[]
                { dxb.get(0), dxb.get(1) }, new UnitDouble[]
                { dxb.get(2), dxb.get(3) }, new UnitDouble[]
                { dxb.get(4), dxb.get(5) }, rec.getUnitDouble("DX", true), rec
                        .getUnitDouble("DY", true), rec.getUnitDouble("DZ",
                        true), new int[]
                { rec.getInteger("I_LOWER", true),
                        rec.getInteger("I_UPPER", true) }, new int[]
                { rec.getInteger("J_LOWER", true),
                        rec.getInteger("J_UPPER", true) }, new int[]
                { rec.getInteger("K_LOWER", true),
                        rec.getInteger("K_UPPER", true) }, new int[]
                { rec.getInteger("N_LOWER", true),
                        rec.getInteger("N_UPPER", true) });
        
        getParsingInfo().addMultipler(mult);
        
        return true;
    }
    
}
