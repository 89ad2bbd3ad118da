package eltabex.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.domain.managers.Util;
import eltabex.domain.reaction.Byproducts;
import eltabex.domain.reaction.FireSuppression;
import eltabex.domain.reaction.Fuel;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.reaction.Soot;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;

public class ReactionParser extends AFDS5Parser {

    public ReactionParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    /**
     * Get the record types this parser can handle.
     * 
     * @param types A set of record types this parser can handle. The set will be added to.
     */
    public void getRecordTypes(Set<String> types) {
        types.add("REAC");
    }

    /**
     * Get the unsupported fields for a specific record type.
     * 
     * @param type The record type.
     * @param unsupportedFields The set of unsupported fields. The set will be added to.
     */
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {

    }

    /**
     * Process the records for this parser.
     * 
     * @param rec The one record to process this iteration.
     * @return If false, the record will go into the aux-records. Should return true if the record
     *         was processed.
     * @throws FDSRecordFormatException If any of the records are malformed.
     */
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {

        // Any finite-rate field sends the whole record to the aux records. This check runs before
        // the ID check and before any other parsing.
        if (rec.contains("BOF") || rec.contains("E") || rec.contains("FUEL")
                || rec.contains("N_S") || rec.contains("NU") || rec.contains("OXIDIZER")) {
            addWarning(rec, Intl.__("EltaBex does not currently support finite-rate reactions."),
                    Intl.__("Adding reaction to additional records section."));
            return false;
        }

        String id = rec.get("ID");
        // A blank ID gets a name that is unique within the reaction list.
        if (id == null || id.trim().equals("")) {
            id = Util.getUniqueName(getContainer().getReactions(), Intl.__("REAC"));
        }

        Reaction reac = new Reaction(id);
        reac.setFYI(rec.getString("FYI", false));
        reac.setFuel(parseFuel(rec));
        reac.setByproducts(parseByproducts(rec));
        reac.setSuppression(parseSuppression(rec));

        // The reaction is fully built before the existence check, but it is added only when the
        // status is 0.
        int exists = existsStatus(rec, reac, Reaction.class);
        if (exists != VALID) {
            return convertToReturn(exists);
        }

        ReactionList reacs = getContainer().getReactions();
        reacs.taskAdd(reac).run();
        flagObjectAdded(reac);

        return true;
    }

    private Fuel parseFuel(FDSParseRecord rec) {
        double carbon = rec.get("C", true);
        double hydrogen = rec.get("H", true);
        double oxygen = rec.get("O", true);
        double nitrogen = rec.get("N", true);
        double other = rec.get("OTHER", true);
        // MW_OTHER is read only when OTHER is positive. Otherwise it stays null.
        UnitDouble mwOther = other > 0.0 ? rec.getUnitDouble("MW_OTHER", true) : null;
        double ambMassFracO2 = rec.get("Y_O2_INFTY", true);
        double massFracFuel = rec.get("Y_F_INLET", true);
        UnitDouble hrrpuaUpperLimit = rec.getUnitDouble("HRRPUA_SHEET", true);

        return new Fuel(carbon, hydrogen, oxygen, nitrogen, other, mwOther,
                ambMassFracO2, massFracFuel, hrrpuaUpperLimit);
    }

    private FireSuppression parseSuppression(FDSParseRecord rec) {
        double limitingOxygenIndex = rec.get("X_O2_LL", true);
        // An X_O2_LL of 0 yields no suppression at all, and the critical flame temperature is then
        // not read.
        if (limitingOxygenIndex == 0)
            return null;

        UnitDouble critFlameTemp = rec.get("CRITICAL_FLAME_TEMPERATURE", true);

        return new FireSuppression(limitingOxygenIndex, critFlameTemp);
    }

    private Byproducts parseByproducts(FDSParseRecord rec) {
        double co = rec.get("CO_YIELD", true);
        double h2 = rec.get("H2_YIELD", true);
        double sootYield = rec.get("SOOT_YIELD", true);
        // Soot fields are read only for a positive SOOT_YIELD. Otherwise soot is null.
        Soot soot = sootYield > 0.0 ? parseSoot(rec) : null;
        boolean ideal = rec.get("IDEAL", true);

        Byproducts.Energy energy;
        // An explicit HEAT_OF_COMBUSTION takes precedence. EPUMO2 is used only when it is absent.
        if (rec.contains("HEAT_OF_COMBUSTION")) {
            UnitDouble hoc = rec.get("HEAT_OF_COMBUSTION", false);
            energy = new Byproducts.FuelEnergy(hoc, ideal);
        } else {
            // Assume this must exist
            UnitDouble epumo2 = rec.get("EPUMO2", true);
            energy = new Byproducts.OxygenEnergy(epumo2, ideal);
        }

        return new Byproducts(co, h2, sootYield, soot, energy);
    }

    private Soot parseSoot(FDSParseRecord rec) {
        double hFrac = rec.get("SOOT_H_FRACTION", true);
        UnitDouble maxVis = rec.get("MAXIMUM_VISIBILITY", true);
        double visFactor = rec.get("VISIBILITY_FACTOR", true);

        // MASS_EXTINCTION_COEFFICIENT is read only for a positive VISIBILITY_FACTOR. Otherwise it
        // is null.
        UnitDouble massExtCoeff = visFactor > 0.0 ? rec.getUnitDouble("MASS_EXTINCTION_COEFFICIENT", true)
                : null;

        return new Soot(hFrac, maxVis, massExtCoeff, visFactor);
    }
}
