package eltabex.io.eltabexV4V5;

import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.particle.ParticleList;
import eltabex.legacy_2006_2.domain.Material;

import melvotra.units.UnitDouble;
import melvotra.util.WarningReport;

/*
    A V4 Fan/Wind surface blows air: a normal velocity (VEL) or a volume flux (VOLUME_FLUX), an
    optional tangential velocity (VEL_T), a ramp-up (TAU_V/RAMP_V), a slip index (VBC) and a wind
    profile (PROFILE, with PLE/Z0 for the atmospheric one).  The air temperature is TMPWAL with its
    own ramp-up (TAU_Q/RAMP_Q).  In V5 this is a blower surface.
*/
public class CvtFanWind {

    private static final String VEL = "VEL";
    private static final String VOLUME_FLUX = "VOLUME_FLUX";
    private static final String VEL_T = "VEL_T";
    private static final String TAU_V = "TAU_V";
    private static final String RAMP_V = "RAMP_V";
    private static final String VBC = "VBC";
    private static final String PROFILE = "PROFILE";
    private static final String PLE = "PLE";
    private static final String Z0 = "Z0";
    private static final String TMPWAL = "TMPWAL";
    private static final String TAU_Q = "TAU_Q";
    private static final String RAMP_Q = "RAMP_Q";

    public static ISurfDesc cvtFanWind(final Material matOld, MaterialManager matsNew, ParticleList parts, WarningReport rpt) {

        TimeFunction fVel = Convert.tfFromMaterial(matOld, TAU_V, RAMP_V);

        // VEL_T holds the two tangential components.
        UnitDouble tanU = null, tanV = null;
        java.util.Vector<UnitDouble> velT = Convert.getVUD(matOld, VEL_T);
        if (velT != null && velT.size() >= 2) {
            tanU = velT.get(0);
            tanV = velT.get(1);
        }
        AirFlow defFlow = new AirFlow();
        AirFlow.NormalVel defVel = new AirFlow.NormalVel();
        if (tanU == null) {
            tanU = defVel.tanVelU;
            tanV = defVel.tanVelV;
        }

        // A volume flux, when given, wins over the normal velocity.
        AirFlow.Rate rate;
        if (matOld.isDefined(VOLUME_FLUX))
            rate = new AirFlow.VolumeFlux(Convert.getUD(matOld, VOLUME_FLUX), tanU, tanV, fVel, null);
        else
            rate = new AirFlow.NormalVel(Convert.getUD(matOld, VEL, defVel.val), tanU, tanV, fVel, null);

        AirFlow.IProfile profile;
        String prof = Convert.getS(matOld, PROFILE, "TOP_HAT");
        if ("PARABOLIC".equalsIgnoreCase(prof))
            profile = new AirFlow.ParabolicProf();
        else if ("ATMOSPHERIC".equalsIgnoreCase(prof)) {
            AirFlow.AtmosphericProf defAtm = new AirFlow.AtmosphericProf();
            profile = new AirFlow.AtmosphericProf(Convert.getD(matOld, PLE, defAtm.d_exponent),
                    Convert.getUD(matOld, Z0, defAtm.d_origin));
        } else
            profile = new AirFlow.TopHatProf();

        AirFlow airFlow = new AirFlow(rate, Convert.getD(matOld, VBC, defFlow.d_slipFactor), profile, null);

        // The air temperature: TMPWAL ramped by TAU_Q/RAMP_Q.
        TempRegulation tr = CvtSolid.getTempRegulation(matOld, rpt);

        Convert.checkForUnusedMatFieldsFromUsed(matOld, rpt,
                VEL, VOLUME_FLUX, VEL_T, TAU_V, RAMP_V, VBC, PROFILE, PLE, Z0, TMPWAL, TAU_Q, RAMP_Q, "HEAT_FLUX", "EMISSIVITY",
                "PARTICLES", "PART_ID", "NPPC", "PHASE");

        return new BlowerSurfDesc(tr, airFlow, Convert.getPartInj(matOld, parts));
    }
}
