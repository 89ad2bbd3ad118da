/*
 * Checks how SurfaceParser turns single-line FDS 5 SURF records into surfaces, which surface
 * description each record yields, and how many warnings it leaves behind. setUp builds a fresh
 * PyroMod and FDS5ParsingInfo for each test. The surface parser, the species parser and any RAMP,
 * MATL or PART parsers built inside a test all share that context and model, so records processed
 * earlier in a test are visible to later SURF records. Each record string goes through the
 * inherited parseRecord and then through process, and the assertions read the surface back from
 * the model's surface manager by ID. Warnings accumulate over a whole test, so every expected
 * warning count is a running total, not the count for one record.
 */
package eltabex.io.fds.v5.test;

import java.util.Iterator;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Ramp;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.test.ParseTest;
import eltabex.io.fds.v5.FDS5Colors;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.parsers.ExSpecParser;
import eltabex.io.fds.v5.parsers.FDS5ParsingInfo;
import eltabex.io.fds.v5.parsers.MaterialParser;
import eltabex.io.fds.v5.parsers.ParticleParser;
import eltabex.io.fds.v5.parsers.RampParser;
import eltabex.io.fds.v5.parsers.SurfaceParser;
import eltabex.io.fds.v5.parsers.ZoneParser;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * Each public test method builds its own SURF records and reads the results back from the shared
 * model. Each one catches FDSRecordFormatException around its whole body, so a single record that
 * fails to parse ends the rest of that test's checks.
 */
public class SurfaceParserTest extends ParseTest
{
    /**
     * The EltaBex instance is thrown away, so only its construction matters. It runs once when the
     * class loads, before any setUp.
     */
    static
    {
        EltaBex pzy = new EltaBex();
    }

    /**
     * Model that receives every object the parsers build. Tests ask its surface manager for its
     * size and look surfaces up by ID. setUp replaces it, so surface counts never carry over from
     * one test to the next.
     */
    private PyroMod d_mod;
    /**
     * Parsing context that every parser in a test is built with. Its parse result holds the
     * warning report, and the tests assert the running size of that report after each record.
     */
    private FDS5ParsingInfo d_pinfo;
    /**
     * Parser under test. It is built in setUp with the shared context, the species parser below
     * and a zone parser.
     */
    private SurfaceParser d_surfParser;
    /**
     * Kept as a field rather than a local because tests must send SPEC records through this same
     * instance. The surface parser was handed this instance, and the SPEC records have to be
     * processed before any SURF record that uses indexed MASS_FLUX or MASS_FRACTION entries.
     */
    private ExSpecParser d_exSpecParser;

    /**
     * ParseTest receives the test name together with the FDS 5 record specifications. This happens
     * once per test instance, not in setUp.
     */
    public SurfaceParserTest(String name)
    {
        super(name, FDS5Const.getRecordSpecs());
    }

    /**
     * Rebuilds the model, the context and the parser chain before every test. As a result, the
     * surface manager starts with only its predefined surfaces and the warning report starts
     * empty. Several tests assert zero warnings as their first step and rely on this.
     */
    protected void setUp() throws Exception
    {
        super.setUp();

        d_mod = new PyroMod();
        // One context object is made here, and every parser built in this class or inside a test
        // receives it.
        d_pinfo = new FDS5ParsingInfo(null, d_mod, d_mod);

        // Built before the surface parser because the surface parser takes it as a constructor
        // argument.
        d_exSpecParser = new ExSpecParser(d_pinfo);

        // The zone parser is only handed to the surface parser and is not kept, since no test here
        // parses zone records itself.
        ZoneParser zp = new ZoneParser(d_pinfo);
        d_surfParser = new SurfaceParser(d_pinfo, d_exSpecParser, zp);
    }

    /**
     * Covers ID and COLOR. A named record adds one non-predefined surface with the named color,
     * and a record without COLOR still gets a color. A record with an empty ID and one with no ID
     * each add one warning rather than throwing.
     */
    public void testSurfaceParse_ID_COLOR()
    {
        String surf = "&SURF ";
        boolean exception = false;
        try
        {
            // The context is fresh from setUp, so the report must be empty before anything is
            // parsed.
            assertTrue(d_surfParser.getParsingInfo().getParseResult().warningReport.isEmpty());

            surf = "&SURF ID='SURF02' COLOR='GRAY 80' ADIABATIC=.TRUE./";

            // Only the first three records in this test also require process to return true. The
            // later ones check the effect on the manager or the report instead.
            assertTrue(d_surfParser.process(parseRecord(surf, true)));

            // the first 4 surfaces are predefined in the surface manager.
            assertEquals(5,d_mod.getSurfaceMgr().size());
            Surface surface = d_mod.getSurfaceMgr().get("SURF02");
            // A surface created from a SURF record must not be flagged as predefined, even though
            // it sits in the same manager as the built-in ones.
            assertFalse(surface.isPredefined());
            // Compared with equals against the color FDS5Colors gives for the same FDS color name,
            // so the parser must store the color FDS5Colors maps that name to.
            assertEquals(FDS5Colors.getColor("GRAY 80"),surface.getColor());

            surf = "&SURF ID='SURF03' COLOR='GRAY 90' /";
            assertTrue(d_surfParser.process( parseRecord(surf,true) ));
            assertEquals(6,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF03");
            assertFalse(surface.isPredefined());
            assertEquals(FDS5Colors.getColor("GRAY 90"),surface.getColor());

            // ADIABATIC with no COLOR key. The count rises from 6 to 7, and the surface must still
            // end up with some color.
            surf = "&SURF ID='SURF04' ADIABATIC=.TRUE./";
            assertTrue(d_surfParser.process( parseRecord(surf,true) ));
            assertEquals(7,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF04");
            assertFalse(surface.isPredefined());

            // Only non-null is required here. The test does not fix which default color a record
            // without COLOR receives.
            assertNotNull(surface.getColor());

            // A record with nothing but an ID.
            surf = "&SURF ID='SURF05'/";
            assertTrue(d_surfParser.process( parseRecord(surf, true) ));
            assertEquals(8,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF05");
            assertFalse(surface.isPredefined());

            assertNotNull(surface.getColor());

            // With no heat release, flow, temperature or layer keys, the description is the plain
            // static kind rather than a burner, blower, inflow, constant-temperature or layered
            // one.
            assertTrue(surface.getSurfDesc() instanceof SurfDescStatic);

            // An empty ID does not throw. It adds one warning, so the running total goes from 0 to
            // 1. The return value of process is not checked for this record.
            surf = "&SURF ID=''/";
            d_surfParser.process( parseRecord(surf,true) );

            assertEquals(1,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

            // A record with no ID key at all adds a second warning, bringing the total to 2.
            surf = "&SURF/";

            d_surfParser.process( parseRecord(surf,true) );
            assertEquals(2,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

        }
        catch(FDSRecordFormatException e)
        {
            // An FDSRecordFormatException from parseRecord or process means a record that this
            // test expects to parse was rejected.
            fail();
        }
    }

    /**
     * A second SURF record reusing an existing ID leaves the manager at 5 entries and adds exactly
     * one warning. The first record with that ID adds none.
     */
    public void testSurfaceParse_same_name()
    {
        String surf = "&SURF ID='SURF02' COLOR='GRAY 90'/";

        try
        {
            assertEquals(0,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());
            d_surfParser.process( parseRecord(surf, true) );

            // The first use of SURF02 must be accepted silently.
            assertTrue(d_surfParser.getParsingInfo().getParseResult().warningReport.isEmpty());
            assertEquals(5,d_mod.getSurfaceMgr().size());
            Surface surface = d_mod.getSurfaceMgr().get("SURF02");
            assertEquals(FDS5Colors.getColor("GRAY 90"),surface.getColor());

            surf = "&SURF ID='SURF02' COLOR='GRAY 80'/";

            // Same ID with a different color. The manager must not gain a second entry for it.
            d_surfParser.process( parseRecord(surf, true) );
            assertEquals(5,d_mod.getSurfaceMgr().size());

            assertEquals(1,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());
        }
        catch (FDSRecordFormatException e)
        {
        }

    }


    /**
     * Covers HRRPUA, MLRPUA, TAU_Q and E_COEFFICIENT on a burner surface. The sign of TAU_Q picks
     * the ramp-up shape: TAU_Q=-25 gives a t-squared function and TAU_Q=25 a tanh one. In both
     * cases the stored time is the magnitude, 25 s, read back in SI time units.
     */
    public void testSurfaceParse_heat_release()
    {
        String surf = "&SURF ID='SURF02' COLOR='GRAY 90'HRRPUA=60.00 TAU_Q=-25.00 E_COEFFICIENT=20.00/";

        try
        {
            // There is no space between the COLOR value and HRRPUA in this record, and it is still
            // expected to parse with all three numeric keys read.
            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(5,d_mod.getSurfaceMgr().size());
            Surface surface = d_mod.getSurfaceMgr().get("SURF02");
            assertEquals(FDS5Colors.getColor("GRAY 90"),surface.getColor());
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            BurnerSurfDesc bsd = (BurnerSurfDesc)surface.getSurfDesc();
            // HRRPUA makes the heat release type an HRRType. Its val is read back in the SI
            // heat-release-per-area unit and must equal 60.
            assertTrue(bsd.d_heatRelease.d_type instanceof HeatRelease.HRRType);
            assertEquals(Double.valueOf(60.0),
                         Double.valueOf(((HeatRelease.HRRType)bsd.d_heatRelease.d_type).val.getValue(SIUS.unit(UnitSystem.HRRPUA))));
            // The time function's val is a UnitDouble here, which is why the next assertion can
            // cast it and read it in time units.
            assertTrue(((HeatRelease.HRRType)bsd.d_heatRelease.d_type).func.val instanceof UnitDouble);
            assertTrue(((HeatRelease.HRRType)bsd.d_heatRelease.d_type).func instanceof TimeFunction.TSquared);
            // TAU_Q=-25 is stored as +25 s. The minus sign only selects TSquared over TanH.
            assertEquals(Double.valueOf(25.0),
                         Double.valueOf(((UnitDouble)((HeatRelease.HRRType)bsd.d_heatRelease.d_type).func.val).getValue(SIUS.unit(UnitSystem.TIME))));
            // E_COEFFICIENT lives on the heat release itself, not on its HRRType, and reads back
            // as 20.
            assertEquals(Double.valueOf(20.0),
                         Double.valueOf(bsd.d_heatRelease.d_extingCoeff.getValue(SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT))));


            // HRRPUA appears with no value. With false as the second argument, parseRecord must
            // return null, so process is never reached and the surface count stays at 5.
            surf = "&SURF ID='SURF03' COLOR='GRAY 90'HRRPUA TAU_Q=-25.00 E_COEFFICIENT=20.00/";

            assertNull(parseRecord(surf, false));

            assertEquals(5,d_mod.getSurfaceMgr().size());
            assertNull(d_mod.getSurfaceMgr().get("SURF03"));


            // Same check as above, with the value missing from TAU_Q instead.
            surf = "&SURF ID='SURF04' COLOR='GRAY 90'HRRPUA=60.00 TAU_Q E_COEFFICIENT=20.00/";

            assertNull(parseRecord(surf, false));

            assertEquals(5,d_mod.getSurfaceMgr().size());
            assertNull(d_mod.getSurfaceMgr().get("SURF04"));


            // Same check as above, with the value missing from E_COEFFICIENT.
            surf = "&SURF ID='SURF05' COLOR='GRAY 90'HRRPUA=60.00 TAU_Q=-25.00 E_COEFFICIENT/";

            assertNull(parseRecord(surf, false));

            assertEquals(5,d_mod.getSurfaceMgr().size());
            assertNull(d_mod.getSurfaceMgr().get("SURF05"));



            // MLRPUA makes the heat release type an MLRType. Positive TAU_Q=25 gives a TanH
            // ramp-up holding 25 s.
            surf = "&SURF ID='SURF06' COLOR='GRAY 70'MLRPUA=60.00 TAU_Q=25.00 E_COEFFICIENT=21.00/";
            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(6,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF06");
            assertEquals(FDS5Colors.getColor("GRAY 70"),surface.getColor());
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            bsd = (BurnerSurfDesc)surface.getSurfDesc();
            assertTrue(bsd.d_heatRelease.d_type instanceof HeatRelease.MLRType);
            assertEquals(Double.valueOf(60.0),
                         Double.valueOf(((HeatRelease.MLRType)bsd.d_heatRelease.d_type).val.getValue(SIUS.unit(UnitSystem.MLRPUA))));
            assertTrue(((HeatRelease.MLRType)bsd.d_heatRelease.d_type).func instanceof TimeFunction.TanH);
            assertTrue(((HeatRelease.MLRType)bsd.d_heatRelease.d_type).func.val instanceof UnitDouble);
            assertEquals(Double.valueOf(25.0),
                         Double.valueOf(((UnitDouble)((HeatRelease.MLRType)bsd.d_heatRelease.d_type).func.val).getValue(SIUS.unit(UnitSystem.TIME))));
            assertEquals(Double.valueOf(21.0),
                         Double.valueOf(bsd.d_heatRelease.d_extingCoeff.getValue(SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT))));


            // Still zero warnings, since the three malformed records never reached the parser.
            assertEquals(0,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

            // HRRPUA and MLRPUA together. The HRR form is kept with its value of 60, and one
            // warning is added for the conflict.
            surf = "&SURF ID='SURF07' COLOR='GRAY 50'MLRPUA=60.00 HRRPUA=60.00 /";
            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(7,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF07");
            assertEquals(FDS5Colors.getColor("GRAY 50"),surface.getColor());
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            bsd = (BurnerSurfDesc)surface.getSurfDesc();
            assertTrue(bsd.d_heatRelease.d_type instanceof HeatRelease.HRRType);
            assertEquals(Double.valueOf(60.0),
                         Double.valueOf(((HeatRelease.HRRType)bsd.d_heatRelease.d_type).val.getValue(SIUS.unit(UnitSystem.HRRPUA))));

            assertEquals(1,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


        }
        catch(FDSRecordFormatException e)
        {
            fail();
        }
    }

    /**
     * Covers PART_ID, NPPC and PARTICLE_MASS_FLUX on a burner surface. PART_ID is matched against
     * particles already parsed into the shared model. A known particle gives an injection holding
     * that particle. An unknown name drops the injection and adds a warning. A massless particle
     * keeps the injection but drops its mass flux and adds a warning.
     */
    public void testSurfaceParse_part_injection()
    {
        ParticleParser pparser = new ParticleParser(d_pinfo);

        String surf = null;;

        surf = "&SURF ID='SURF02' COLOR='GRAY 90'HRRPUA=500.00 PART_ID='PART' NPPC=15 PARTICLE_MASS_FLUX=20.00/";


        try
        {
            // The particles must be parsed before the SURF records that name them. PART91 is
            // registered but no SURF record here uses it.
            pparser.process(parseRecord("&PART ID='PART'/", true));
            pparser.process(parseRecord("&PART ID='PARTMASSLESS' MASSLESS=.TRUE./",true));
            pparser.process(parseRecord("&PART ID='PART91'/", true));

            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(5,d_mod.getSurfaceMgr().size());
            Surface surface = d_mod.getSurfaceMgr().get("SURF02");
            assertEquals(FDS5Colors.getColor("GRAY 90"),surface.getColor());
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            BurnerSurfDesc bsd = (BurnerSurfDesc)surface.getSurfDesc();
            assertTrue(bsd.d_heatRelease.d_type instanceof HeatRelease.HRRType);
            assertEquals(Double.valueOf(500.00),
                         Double.valueOf(((HeatRelease.HRRType)bsd.d_heatRelease.d_type).val.getValue(SIUS.unit(UnitSystem.HRRPUA))));
            assertNotNull(bsd.d_partInj);
            // NPPC is held as a plain int count and compared directly with 15.
            assertEquals(15,bsd.d_partInj.d_numPartsPerCell);
            assertEquals(Double.valueOf(20.00),
                         Double.valueOf(bsd.d_partInj.d_massFlux.getValue(SIUS.unit(UnitSystem.MASS_FLUX))));
            // The injection refers to the particle parsed from the PART record, so its name reads
            // back as PART.
            assertEquals("PART",
                         bsd.d_partInj.getParticle().getName());

            assertEquals(0,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // PART_ID names a particle that was never parsed.
            surf = "&SURF ID='SURF03' COLOR='GRAY 40'HRRPUA=500.00 PART_ID='NotThere' NPPC=15 PARTICLE_MASS_FLUX=20.00/";

            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(6,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF03");
            assertEquals(FDS5Colors.getColor("GRAY 40"),surface.getColor());
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            bsd = (BurnerSurfDesc)surface.getSurfDesc();
            assertTrue(bsd.d_heatRelease.d_type instanceof HeatRelease.HRRType);
            // The surface is still created as a burner with its HRRPUA, but the whole particle
            // injection is null rather than kept with a missing particle. This adds the first
            // warning of the test.
            assertNull(bsd.d_partInj);
            assertEquals(1,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // PART_ID names the particle flagged MASSLESS.
            surf = "&SURF ID='SURF04' COLOR='GRAY 30'HRRPUA=500.00 PART_ID='PARTMASSLESS' NPPC=15 PARTICLE_MASS_FLUX=20.00/";

            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(7,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF04");
            assertEquals(FDS5Colors.getColor("GRAY 30"),surface.getColor());
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            bsd = (BurnerSurfDesc)surface.getSurfDesc();
            assertTrue(bsd.d_heatRelease.d_type instanceof HeatRelease.HRRType);
            assertNotNull(bsd.d_partInj);
            assertEquals(15,bsd.d_partInj.d_numPartsPerCell);
            // NPPC survives, but PARTICLE_MASS_FLUX is discarded for a massless particle. This
            // takes the running total to 2.
            assertNull(bsd.d_partInj.d_massFlux);
            assertEquals(2,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


        }
        catch (FDSRecordFormatException e)
        {
            fail();
        }
    }

    /**
     * Covers flow keys VEL, VOLUME_FLUX and MASS_FLUX_TOTAL, as well as species MASS_FLUX and
     * MASS_FRACTION. A negative VEL gives a blower surface and a positive VEL an inflow surface,
     * and the rate stores the magnitude. When several rate keys appear, VEL beats VOLUME_FLUX,
     * which beats MASS_FLUX_TOTAL, and the losing keys add warnings. Warning totals run 0, 2, 4,
     * 4, 4 across the checks in this test.
     */
    public void testSurfaceParse_air_flow()
    {
        ParticleParser pparser = new ParticleParser(d_pinfo);

        String surf = null;

        surf = "&SURF ID='SURF02' COLOR='GRAY 90' VEL=-20.00/";


        RampParser rampParse = new RampParser(d_pinfo);
        FDSParseRecord ramprecord = null;

        try
        {
            // The report must start empty, because every later warning count is a running total
            // from here.
            assertEquals(0,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

            // VEL=-20 must give a BlowerSurfDesc whose rate reads back as 20 in SI velocity units.
            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(5,d_mod.getSurfaceMgr().size());
            Surface surface = d_mod.getSurfaceMgr().get("SURF02");
            assertEquals(FDS5Colors.getColor("GRAY 90"),surface.getColor());
            assertTrue(surface.getSurfDesc() instanceof BlowerSurfDesc);
            BlowerSurfDesc bsd = (BlowerSurfDesc)surface.getSurfDesc();
            assertNotNull(bsd.d_airFlow);

            // The same rate object is checked as two types: NormalVel says which key set the flow,
            // and ValRate holds the value.
            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.NormalVel);
            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.ValRate);
            assertEquals(Double.valueOf(20.0),
                         Double.valueOf(((AirFlow.ValRate)bsd.d_airFlow.d_rate).val.getValue(SIUS.unit(UnitSystem.VELOCITY))));
            // With no PROFILE key, the profile is top-hat.
            assertTrue(bsd.d_airFlow.d_profile instanceof AirFlow.TopHatProf);


            // Positive VEL=21 gives an InFlowSurfDesc rather than a blower. The rate and profile
            // inside it are built the same way.
            surf = "&SURF ID='SURF03'VEL=21.00/";
            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(6,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF03");
            assertTrue(surface.getSurfDesc() instanceof InFlowSurfDesc);
            InFlowSurfDesc ifsd = (InFlowSurfDesc)surface.getSurfDesc();
            assertNotNull(ifsd.d_airFlow);

            assertTrue(ifsd.d_airFlow.d_rate instanceof AirFlow.NormalVel);
            assertTrue(ifsd.d_airFlow.d_rate instanceof AirFlow.ValRate);
            assertEquals(Double.valueOf(21.0),
                         Double.valueOf(((AirFlow.ValRate)ifsd.d_airFlow.d_rate).val.getValue(SIUS.unit(UnitSystem.VELOCITY))));
            assertTrue(ifsd.d_airFlow.d_profile instanceof AirFlow.TopHatProf);


            // Both RAMP lines carry the same ID, so they add the entries t=0,f=0.5 and t=2,f=0.6
            // to one ramp. They are parsed before the SURF record that names that ramp in RAMP_V.
            ramprecord = parseRecord("&RAMP ID='SURF02_RAMP_V' T=0.00 F=0.50/", true);
            rampParse.process(ramprecord);

            ramprecord = parseRecord("&RAMP ID='SURF02_RAMP_V' T=2.00 F=0.60/", true);
            rampParse.process(ramprecord);

            // VOLUME_FLUX=-50 is negative, so the surface is a blower. VEL_T supplies two
            // tangential velocities, and PROFILE='ATMOSPHERIC' with PLE and Z0 selects an
            // atmospheric profile.
            surf = "&SURF ID='SURF04' VOLUME_FLUX=-50.00 RAMP_V='SURF02_RAMP_V' VEL_T=21.00,22.00 PROFILE='ATMOSPHERIC' PLE=0.50 Z0=0.60/";
            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(7,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF04");
            assertTrue(surface.getSurfDesc() instanceof BlowerSurfDesc);
            bsd = (BlowerSurfDesc)surface.getSurfDesc();
            assertNotNull(bsd.d_airFlow);
            assertTrue(bsd.d_airFlow.d_profile instanceof AirFlow.AtmosphericProf);
            // PLE is held as a plain double exponent, 0.5, while Z0 is a UnitDouble read back as
            // 0.6 in SI length units.
            assertEquals(Double.valueOf(0.5),
                         Double.valueOf(((AirFlow.AtmosphericProf)bsd.d_airFlow.d_profile).d_exponent));
            assertEquals(Double.valueOf(0.6),
                         Double.valueOf(((AirFlow.AtmosphericProf)bsd.d_airFlow.d_profile).d_origin.getValue(SIUS.unit(UnitSystem.LENGTH))));

            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.VolumeFlux);
            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.ValRate);
            // The volume flux is stored as its magnitude, 50, in the same way VEL=-20 became 20.
            assertEquals(Double.valueOf(50.0),
                         Double.valueOf(((AirFlow.ValRate)bsd.d_airFlow.d_rate).val.getValue(SIUS.unit(UnitSystem.VOLUME_FLUX))));
            // VEL_T=21,22 fills tanVelU and tanVelV in that order.
            assertEquals(Double.valueOf(21.0),
                         Double.valueOf(bsd.d_airFlow.d_rate.tanVelU.getValue(SIUS.unit(UnitSystem.VELOCITY))));
            assertEquals(Double.valueOf(22.0),
                         Double.valueOf(bsd.d_airFlow.d_rate.tanVelV.getValue(SIUS.unit(UnitSystem.VELOCITY))));
            // RAMP_V replaces the default time function with a Custom one wrapping the named ramp.
            // The ramp's records iterate in the order the RAMP lines were parsed.
            assertTrue(bsd.d_airFlow.d_rate.func instanceof TimeFunction.Custom);
            Iterator it = ((TimeFunction.Custom)bsd.d_airFlow.d_rate.func).val.getRecords().iterator();

            Ramp.Entry entry = (Ramp.Entry)it.next();
            assertEquals(Double.valueOf(0.0),
                         Double.valueOf(entry.t.getValue(SIUS.unit(UnitSystem.TIME))));
            assertEquals(Double.valueOf(0.5),
                         Double.valueOf(entry.f.getValue(SIUS.unit(UnitSystem.UNITLESS))));

            entry = (Ramp.Entry)it.next();
            assertEquals(Double.valueOf(2.0),
                         Double.valueOf(entry.t.getValue(SIUS.unit(UnitSystem.TIME))));
            assertEquals(Double.valueOf(0.6),
                         Double.valueOf(entry.f.getValue(SIUS.unit(UnitSystem.UNITLESS))));


            // MASS_FLUX_TOTAL=-63 gives a blower with a TotalMassFlux rate of 63 in SI mass-flux
            // units.
            surf = "&SURF ID='SURF05' MASS_FLUX_TOTAL=-63.00/";

            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(8,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF05");
            assertTrue(surface.getSurfDesc() instanceof BlowerSurfDesc);
            bsd = (BlowerSurfDesc)surface.getSurfDesc();
            assertNotNull(bsd.d_airFlow);

            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux);
            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.ValRate);
            assertEquals(Double.valueOf(63.0),
                         Double.valueOf(((AirFlow.ValRate)bsd.d_airFlow.d_rate).val.getValue(SIUS.unit(UnitSystem.MASS_FLUX))));


            // All three rate keys together. VEL wins, with its magnitude 20 and a top-hat profile,
            // and the running total goes from 0 to 2.
            surf = "&SURF ID='SURF06' VEL=-20.00 VOLUME_FLUX=-50.00 MASS_FLUX_TOTAL=-63.00/";

            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(9,d_mod.getSurfaceMgr().size());

            surface = d_mod.getSurfaceMgr().get("SURF06");
            assertTrue(surface.getSurfDesc() instanceof BlowerSurfDesc);
            bsd = (BlowerSurfDesc)surface.getSurfDesc();
            assertNotNull(bsd.d_airFlow);

            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.NormalVel);
            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.ValRate);
            assertEquals(Double.valueOf(20.0),
                         Double.valueOf(((AirFlow.ValRate)bsd.d_airFlow.d_rate).val.getValue(SIUS.unit(UnitSystem.VELOCITY))));
            assertTrue(bsd.d_airFlow.d_profile instanceof AirFlow.TopHatProf);

            assertEquals(2,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

            // MASS_FLUX_TOTAL and VOLUME_FLUX without VEL. VOLUME_FLUX wins, and the running total
            // goes from 2 to 4.
            surf = "&SURF ID='SURF07' MASS_FLUX_TOTAL=-63.00 VOLUME_FLUX=-50.00/";

            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(10,d_mod.getSurfaceMgr().size());

            surface = d_mod.getSurfaceMgr().get("SURF07");
            assertTrue(surface.getSurfDesc() instanceof BlowerSurfDesc);
            bsd = (BlowerSurfDesc)surface.getSurfDesc();
            assertNotNull(bsd.d_airFlow);

            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.VolumeFlux);
            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.ValRate);
            assertEquals(Double.valueOf(50.0),
                         Double.valueOf(((AirFlow.ValRate)bsd.d_airFlow.d_rate).val.getValue(SIUS.unit(UnitSystem.VOLUME_FLUX))));

            assertEquals(4,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // The SPEC record goes through d_exSpecParser, the instance the surface parser was
            // built with. This must happen before SURF records that refer to species index 1.
            FDSParseRecord specrecord = parseRecord("&SPEC ID='AIR'/", true);
            d_exSpecParser.process(specrecord);

            // MASS_FLUX(1) with TAU_MF(1) gives an ExSpecMassFlux rate whose species list is of
            // the MASS_FLUX type. The surface is a blower even though 0.8 is positive.
            surf = "&SURF ID='SURF08' MASS_FLUX(1)=0.80 TAU_MF(1)=1.00/";

            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(11,d_mod.getSurfaceMgr().size());

            surface = d_mod.getSurfaceMgr().get("SURF08");
            assertTrue(surface.getSurfDesc() instanceof BlowerSurfDesc);
            bsd = (BlowerSurfDesc)surface.getSurfDesc();
            assertNotNull(bsd.d_airFlow);
            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux);
            assertEquals(SpecInjList.MASS_FLUX,((AirFlow.ExSpecMassFlux)bsd.d_airFlow.d_rate).specInj.injType);
            assertEquals(Double.valueOf(0.8),
                         Double.valueOf(((UnitDouble)(((AirFlow.ExSpecMassFlux)bsd.d_airFlow.d_rate)
                                                     .specInj.getInjections().iterator().next()).val).getValue(SIUS.unit(UnitSystem.MASS_FLUX))));

            // Only indexed entries were given, so there is no background injection.
            assertNull(((AirFlow.ExSpecMassFlux)bsd.d_airFlow.d_rate).specInj.d_bgInjection);



            // MASS_FLUX with no index and two values. The first, 22, becomes the background
            // injection, and the second, 0.8, is the first entry of the species injection list.
            surf = "&SURF ID='SURF09' MASS_FLUX=22.00,0.80 TAU_MF=1.00,1.00/";

            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(12,d_mod.getSurfaceMgr().size());

            surface = d_mod.getSurfaceMgr().get("SURF09");
            assertTrue(surface.getSurfDesc() instanceof BlowerSurfDesc);
            bsd = (BlowerSurfDesc)surface.getSurfDesc();
            assertNotNull(bsd.d_airFlow);
            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux);
            assertEquals(SpecInjList.MASS_FLUX,((AirFlow.ExSpecMassFlux)bsd.d_airFlow.d_rate).specInj.injType);
            assertEquals(Double.valueOf(0.8),
                         Double.valueOf(((UnitDouble)(((AirFlow.ExSpecMassFlux)bsd.d_airFlow.d_rate)
                                                     .specInj.getInjections().iterator().next()).val).getValue(SIUS.unit(UnitSystem.MASS_FLUX))));

            assertNotNull(((AirFlow.ExSpecMassFlux)bsd.d_airFlow.d_rate).specInj.d_bgInjection);
            assertEquals(Double.valueOf(22.0),
                         Double.valueOf(((UnitDouble)((AirFlow.ExSpecMassFlux)bsd.d_airFlow.d_rate).specInj.d_bgInjection.val).getValue(SIUS.unit(UnitSystem.MASS_FLUX))));


            // Neither species record adds a warning, so the total stays at 4.
            assertEquals(4,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // VEL together with MASS_FRACTION(1). The rate stays a NormalVel, and the species list
            // is attached to that rate with the MASS_FRACTION type.
            surf = "&SURF ID='SURF10' VEL=-20.00 MASS_FRACTION(1)=0.90 TAU_MF(1)=1.00/";

            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(13,d_mod.getSurfaceMgr().size());

            surface = d_mod.getSurfaceMgr().get("SURF10");
            assertTrue(surface.getSurfDesc() instanceof BlowerSurfDesc);
            bsd = (BlowerSurfDesc)surface.getSurfDesc();
            assertNotNull(bsd.d_airFlow);

            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.NormalVel);
            assertTrue(bsd.d_airFlow.d_rate instanceof AirFlow.ValRate);
            assertEquals(Double.valueOf(20.0),
                         Double.valueOf(((AirFlow.ValRate)bsd.d_airFlow.d_rate).val.getValue(SIUS.unit(UnitSystem.VELOCITY))));
            assertTrue(bsd.d_airFlow.d_profile instanceof AirFlow.TopHatProf);

            assertEquals(SpecInjList.MASS_FRACTION,((AirFlow.NormalVel)bsd.d_airFlow.d_rate).specInj.injType);
            // Mass fractions are stored as plain Double, unlike the UnitDouble mass fluxes above.
            // That is why the value is cast straight to Double and compared with 0.9.
            assertEquals(Double.valueOf(0.9),
                         (Double)(bsd.d_airFlow.d_rate.specInj.getInjections().iterator().next()).val);


            assertEquals(4,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());
        }
        catch (FDSRecordFormatException e)
        {
            fail();
        }
    }

    /**
     * Covers time functions on a positive-VEL inflow surface. TAU_V=11 gives TanH and TAU_V=-11
     * gives TSquared, both storing 11 s. RAMP_V gives a Custom function built from a previously
     * parsed ramp.
     */
    public void testSurfaceParse_airFlow_TimeFunc()
    {
        ParticleParser pparser = new ParticleParser(d_pinfo);

        String surf = null;
        surf = "&SURF ID='SURF02' COLOR='GRAY 90' VEL=-20.00/";

        RampParser rampParse = new RampParser(d_pinfo);
        FDSParseRecord ramprecord = null;

        try
        {
            // Replaces the string assigned above before any use, so SURF02 here is an inflow with
            // TAU_V.
            surf = "&SURF ID='SURF02' VEL=21.00 TAU_V=11.00/";
            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(5,d_mod.getSurfaceMgr().size());
            Surface surface = d_mod.getSurfaceMgr().get("SURF02");
            assertTrue(surface.getSurfDesc() instanceof InFlowSurfDesc);
            InFlowSurfDesc ifsd = (InFlowSurfDesc)surface.getSurfDesc();
            assertNotNull(ifsd.d_airFlow);

            assertTrue(ifsd.d_airFlow.d_rate instanceof AirFlow.NormalVel);
            assertTrue(ifsd.d_airFlow.d_rate instanceof AirFlow.ValRate);
            assertEquals(Double.valueOf(21.0),
                         Double.valueOf(((AirFlow.ValRate)ifsd.d_airFlow.d_rate).val.getValue(SIUS.unit(UnitSystem.VELOCITY))));
            assertTrue(ifsd.d_airFlow.d_profile instanceof AirFlow.TopHatProf);
            assertTrue(ifsd.d_airFlow.d_rate.func instanceof TimeFunction.TanH);
            // The time function's val is cast to UnitDouble and read in SI time units, giving 11.
            assertEquals(Double.valueOf(11.0),
                         Double.valueOf(((UnitDouble)ifsd.d_airFlow.d_rate.func.val).getValue(SIUS.unit(UnitSystem.TIME))));


            // Negative TAU_V selects TSquared, and the sign is dropped from the stored 11 s.
            surf = "&SURF ID='SURF03' VEL=21.00 TAU_V=-11.00/";
            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(6,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF03");
            assertTrue(surface.getSurfDesc() instanceof InFlowSurfDesc);
            ifsd = (InFlowSurfDesc)surface.getSurfDesc();
            assertNotNull(ifsd.d_airFlow);

            assertTrue(ifsd.d_airFlow.d_rate instanceof AirFlow.NormalVel);
            assertTrue(ifsd.d_airFlow.d_rate instanceof AirFlow.ValRate);
            assertEquals(Double.valueOf(21.0),
                         Double.valueOf(((AirFlow.ValRate)ifsd.d_airFlow.d_rate).val.getValue(SIUS.unit(UnitSystem.VELOCITY))));
            assertTrue(ifsd.d_airFlow.d_profile instanceof AirFlow.TopHatProf);
            assertTrue(ifsd.d_airFlow.d_rate.func instanceof TimeFunction.TSquared);
            assertEquals(Double.valueOf(11.0),
                         Double.valueOf(((UnitDouble)ifsd.d_airFlow.d_rate.func.val).getValue(SIUS.unit(UnitSystem.TIME))));



            // The ramp uses its own ID, so it does not depend on ramps from other tests. The
            // context is fresh per test anyway.
            ramprecord = parseRecord("&RAMP ID='SURF04_RAMP_V' T=0.00 F=0.50/", true);
            rampParse.process(ramprecord);

            ramprecord = parseRecord("&RAMP ID='SURF04_RAMP_V' T=2.00 F=0.60/", true);
            rampParse.process(ramprecord);

            surf = "&SURF ID='SURF04' VEL=21.00 RAMP_V='SURF04_RAMP_V'/";
            d_surfParser.process( parseRecord(surf, true) );
        
            assertEquals(7,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF04");
            assertTrue(surface.getSurfDesc() instanceof InFlowSurfDesc);
            ifsd = (InFlowSurfDesc)surface.getSurfDesc();
            assertNotNull(ifsd.d_airFlow);

            assertTrue(ifsd.d_airFlow.d_rate instanceof AirFlow.NormalVel);
            assertTrue(ifsd.d_airFlow.d_rate instanceof AirFlow.ValRate);
            assertEquals(Double.valueOf(21.0),
                         Double.valueOf(((AirFlow.ValRate)ifsd.d_airFlow.d_rate).val.getValue(SIUS.unit(UnitSystem.VELOCITY))));
            assertTrue(ifsd.d_airFlow.d_profile instanceof AirFlow.TopHatProf);
            // Only the function kind is checked here. The ramp entries themselves are checked in
            // the air flow test.
            assertTrue(ifsd.d_airFlow.d_rate.func instanceof TimeFunction.Custom);
        }
        catch (FDSRecordFormatException e)
        {
            fail();
        }
    }

    /**
     * Covers TMP_FRONT and CONVECTIVE_HEAT_FLUX, which both give a constant-temperature
     * description with no particle injection. A heat flux gets a TanH ramp-up even without TAU_Q.
     * A negative TAU_Q switches it to TSquared holding the magnitude 21.2 s, and RAMP_Q switches
     * it to a Custom ramp.
     */
    public void testSurfaceParse_temp_regulation()
    {
        RampParser rampParse = new RampParser(d_pinfo);
        FDSParseRecord ramprecord = null;

        try
        {
            assertEquals(0,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

            String surf = "&SURF ID='SURF02' TMP_FRONT=21.00/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(5,d_mod.getSurfaceMgr().size());
            Surface surface = d_mod.getSurfaceMgr().get("SURF02");
            assertTrue(surface.getSurfDesc() instanceof ConstantTempSurfDesc);
            ConstantTempSurfDesc ctsd = (ConstantTempSurfDesc)surface.getSurfDesc();
            assertNull(ctsd.d_partInj);
            // TMP_FRONT=21 reads back as 21 in the SI temperature unit given by SIUS.
            assertEquals(Double.valueOf(21.0),
                         Double.valueOf(ctsd.d_tempReg.d_temperature.getValue(SIUS.unit(UnitSystem.TEMPERATURE))));


            surf = "&SURF ID='SURF03' CONVECTIVE_HEAT_FLUX=22.30/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(6,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF03");
            assertTrue(surface.getSurfDesc() instanceof ConstantTempSurfDesc);
            ctsd = (ConstantTempSurfDesc)surface.getSurfDesc();
            assertNull(ctsd.d_partInj);
            assertEquals(Double.valueOf(22.30),
                         Double.valueOf(ctsd.d_tempReg.d_heatFlux.getValue(SIUS.unit(UnitSystem.HEAT_FLUX))));
            // No TAU_Q was given, yet a TanH ramp-up is present.
            assertTrue(ctsd.d_tempReg.d_rampup instanceof TimeFunction.TanH);

            surf = "&SURF ID='SURF04' CONVECTIVE_HEAT_FLUX=22.30 TAU_Q=-21.20/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(7,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF04");
            assertTrue(surface.getSurfDesc() instanceof ConstantTempSurfDesc);
            ctsd = (ConstantTempSurfDesc)surface.getSurfDesc();
            assertNull(ctsd.d_partInj);
            assertEquals(Double.valueOf(22.30),
                         Double.valueOf(ctsd.d_tempReg.d_heatFlux.getValue(SIUS.unit(UnitSystem.HEAT_FLUX))));
            assertTrue(ctsd.d_tempReg.d_rampup instanceof TimeFunction.TSquared);

            // TAU_Q=-21.2 is stored as 21.2 s.
            assertEquals(Double.valueOf(21.2),
                         Double.valueOf(((UnitDouble)ctsd.d_tempReg.d_rampup.val).getValue(SIUS.unit(UnitSystem.TIME))));


            // Two RAMP lines with one ID build a two-entry ramp before RAMP_Q names it.
            ramprecord = parseRecord("&RAMP ID='SURF05_RAMP_T' T=0.00 F=0.50/", true);
            rampParse.process(ramprecord);

            ramprecord = parseRecord("&RAMP ID='SURF05_RAMP_T' T=2.00 F=0.60/", true);
            rampParse.process(ramprecord);

            surf = "&SURF ID='SURF05' CONVECTIVE_HEAT_FLUX=22.30 RAMP_Q='SURF05_RAMP_T'/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(8,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF05");
            assertTrue(surface.getSurfDesc() instanceof ConstantTempSurfDesc);
            ctsd = (ConstantTempSurfDesc)surface.getSurfDesc();
            assertNull(ctsd.d_partInj);
            assertEquals(Double.valueOf(22.30),
                         Double.valueOf(ctsd.d_tempReg.d_heatFlux.getValue(SIUS.unit(UnitSystem.HEAT_FLUX))));
            // RAMP_Q puts a Custom function holding the parsed ramp into d_rampup. Its entries
            // must come back in parse order.
            assertTrue(ctsd.d_tempReg.d_rampup instanceof TimeFunction.Custom);
            Iterator it = ((TimeFunction.Custom)ctsd.d_tempReg.d_rampup).val.getRecords().iterator();

            Ramp.Entry entry = (Ramp.Entry)it.next();
            assertEquals(Double.valueOf(0.0),
                         Double.valueOf(entry.t.getValue(SIUS.unit(UnitSystem.TIME))));
            assertEquals(Double.valueOf(0.5),
                         Double.valueOf(entry.f.getValue(SIUS.unit(UnitSystem.UNITLESS))));

            entry = (Ramp.Entry)it.next();
            assertEquals(Double.valueOf(2.0),
                         Double.valueOf(entry.t.getValue(SIUS.unit(UnitSystem.TIME))));
            assertEquals(Double.valueOf(0.6),
                         Double.valueOf(entry.f.getValue(SIUS.unit(UnitSystem.UNITLESS))));

        }
        catch (FDSRecordFormatException e)
        {
            fail();
        }
    }

    /**
     * Covers layered surfaces built from MATL_ID, MATL_MASS_FRACTION and THICKNESS, plus
     * TMP_INNER, TMP_BACK and BACKING. MATL_ID(i,j) names component j of layer i, and the
     * materials must be parsed first. Layers come back in index order with thicknesses 2, 5 and
     * 10. No warnings are expected.
     */
    public void testSurfaceParse_surf_composition()
    {
        RampParser rampParse = new RampParser(d_pinfo);
        FDSParseRecord ramprecord = null;
        MaterialParser matParse = new MaterialParser(d_pinfo);
        FDSParseRecord matrecord = null;

        try
        {
            // Both materials are registered in the shared model before any SURF record names them.
            matrecord = parseRecord("&MATL ID='MAT'/",true);
            matParse.process(matrecord);

            matrecord = parseRecord("&MATL ID='MAT02'/",true);
            matParse.process(matrecord);

            String surf = null;

            assertEquals(0,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

            // Layer 3 uses the range form MATL_ID(3,1:2) with two names. The matching
            // MATL_MASS_FRACTION(3,1:2) pairs MAT02 with 0.6 and MAT with 0.4, by position.
            surf = "&SURF ID='SURF02' MATL_ID(1,1)='MAT' MATL_ID(2,1)='MAT02' MATL_ID(3,1:2)='MAT02','MAT'";
            surf += "MATL_MASS_FRACTION(1,1)=1.00 MATL_MASS_FRACTION(2,1)=1.00 MATL_MASS_FRACTION(3,1:2)=0.60,0.4000 ";
            // THICKNESS(1:3) gives one thickness per layer: 2, 5 and 10.
            surf += "THICKNESS(1:3)=2.00,5.00,10.00/";

            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(5,d_mod.getSurfaceMgr().size());
            Surface surface = d_mod.getSurfaceMgr().get("SURF02");
            assertTrue(surface.getSurfDesc() instanceof LayeredSurfDesc);
            LayeredSurfDesc lsd = (LayeredSurfDesc)surface.getSurfDesc();
            Iterator itSurfLayer = lsd.d_surfComp.d_layers.iterator();

            SurfComposition.SurfLayer layer = (SurfComposition.SurfLayer)itSurfLayer.next();
            assertEquals(Double.valueOf(2.0),
                         Double.valueOf(layer.d_thickness.getValue(SIUS.unit(UnitSystem.LENGTH))));
            Iterator itSurfComponent = layer.getComponents().iterator();

            SurfComposition.SurfLayer.SurfComponent surfComp = (SurfComposition.SurfLayer.SurfComponent)itSurfComponent.next();
            assertEquals(Double.valueOf(1.0),
                         Double.valueOf(surfComp.d_massFraction));
            // The component refers to the parsed material, so its name reads back as MAT.
            assertEquals("MAT",surfComp.d_material.getName());

            layer = (SurfComposition.SurfLayer)itSurfLayer.next();
            assertEquals(Double.valueOf(5.00),
                         Double.valueOf(layer.d_thickness.getValue(SIUS.unit(UnitSystem.LENGTH))));
            itSurfComponent = layer.getComponents().iterator();

            surfComp = (SurfComposition.SurfLayer.SurfComponent)itSurfComponent.next();
            assertEquals(Double.valueOf(1.0),
                         Double.valueOf(surfComp.d_massFraction));
            assertEquals("MAT02",surfComp.d_material.getName());


            layer = (SurfComposition.SurfLayer)itSurfLayer.next();
            assertEquals(Double.valueOf(10.00),
                         Double.valueOf(layer.d_thickness.getValue(SIUS.unit(UnitSystem.LENGTH))));
            itSurfComponent = layer.getComponents().iterator();

            surfComp = (SurfComposition.SurfLayer.SurfComponent)itSurfComponent.next();
            // The order of components within a layer is not pinned down. Both orders are accepted,
            // but each order still checks that MAT02 carries 0.6 and MAT carries 0.4.
            if (surfComp.d_material.getName().equals("MAT02"))
            {
                assertEquals(Double.valueOf(0.60),
                             Double.valueOf(surfComp.d_massFraction));

                surfComp = (SurfComposition.SurfLayer.SurfComponent)itSurfComponent.next();
                assertEquals(Double.valueOf(0.40),
                             Double.valueOf(surfComp.d_massFraction));
                assertEquals("MAT",surfComp.d_material.getName());
            }
            else
            {
                assertEquals(Double.valueOf(0.40),
                             Double.valueOf(surfComp.d_massFraction));
                assertEquals("MAT",surfComp.d_material.getName());

                surfComp = (SurfComposition.SurfLayer.SurfComponent)itSurfComponent.next();
                assertEquals(Double.valueOf(0.60),
                             Double.valueOf(surfComp.d_massFraction));
                assertEquals("MAT02",surfComp.d_material.getName());
            }


            // TMP_INNER sets the layered composition's initial inner temperature. TMP_BACK makes
            // the backing an air gap with that air temperature.
            surf = "&SURF ID='SURF03' TMP_INNER=21.00 TMP_BACK=40.00 ";
            surf += "MATL_ID(1,1)='MAT' MATL_MASS_FRACTION(1,1)=1.00 ";
            surf += "THICKNESS(1)=2.00/";

            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(6,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF03");
            assertTrue(surface.getSurfDesc() instanceof LayeredSurfDesc);
            lsd = (LayeredSurfDesc)surface.getSurfDesc();
            assertEquals(Double.valueOf(21.0),
                         Double.valueOf(lsd.d_surfComp.d_initInnerTemp.getValue(SIUS.unit(UnitSystem.TEMPERATURE))));
            // The cast requires TMP_BACK to produce a Backing.AirGap. Any other backing kind would
            // throw ClassCastException here and not reach the comparison with 40.
            assertEquals(Double.valueOf(40.0),
                         Double.valueOf(((Backing.AirGap)lsd.d_surfComp.d_backing).d_airTemp.getValue(SIUS.unit(UnitSystem.TEMPERATURE))));

            // BACKING='EXPOSED' selects the Exposed backing.
            surf = "&SURF ID='SURF04' BACKING='EXPOSED' ";
            surf += "MATL_ID(1,1)='MAT' MATL_MASS_FRACTION(1,1)=1.00 ";
            surf += "THICKNESS(1)=2.00/";

            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(7,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF04");
            assertTrue(surface.getSurfDesc() instanceof LayeredSurfDesc);
            lsd = (LayeredSurfDesc)surface.getSurfDesc();
            assertTrue(lsd.d_surfComp.d_backing instanceof Backing.Exposed);


            // BACKING='INSULATED' selects the Insulated backing.
            surf = "&SURF ID='SURF05' BACKING='INSULATED' ";
            surf += "MATL_ID(1,1)='MAT' MATL_MASS_FRACTION(1,1)=1.00 ";
            surf += "THICKNESS(1)=2.00/";

            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(8,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF05");
            assertTrue(surface.getSurfDesc() instanceof LayeredSurfDesc);
            lsd = (LayeredSurfDesc)surface.getSurfDesc();
            assertTrue(lsd.d_surfComp.d_backing instanceof Backing.Insulated);


            // None of the layered records in this test adds a warning.
            assertEquals(0,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

        }
        catch (FDSRecordFormatException e)
        {
            fail();
        }
    }

    /**
     * Mixes keys for different surface kinds to check which kind wins and the running warning
     * total. Layered beats VEL and TMP_FRONT, burner beats VEL, TMP_FRONT and species MASS_FLUX,
     * and inflow beats TMP_FRONT. A record does not always add one warning per losing key. VEL
     * with TMP_FRONT and HRRPUA adds one, while VEL with MASS_FLUX(1) and HRRPUA adds two.
     */
    public void testSurfaceParse_multiple_types_warnings()
    {
        RampParser rampParse = new RampParser(d_pinfo);
        FDSParseRecord ramprecord = null;
        MaterialParser matParse = new MaterialParser(d_pinfo);
        FDSParseRecord matrecord = null;

        try
        {
            matrecord = parseRecord("&MATL ID='MAT'/",true);
            matParse.process(matrecord);

            matrecord = parseRecord("&MATL ID='MAT02'/",true);
            matParse.process(matrecord);

            String surf = null;

            assertEquals(0,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

            // Layered keys plus VEL. The surface stays layered, and the total goes from 0 to 1.
            surf = "&SURF ID='SURF02' BACKING='INSULATED' ";
            surf += "MATL_ID(1,1)='MAT' MATL_MASS_FRACTION(1,1)=1.00 ";
            surf += "THICKNESS(1)=2.00";
            surf += "VEL=21.00/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(5,d_mod.getSurfaceMgr().size());
            Surface surface = d_mod.getSurfaceMgr().get("SURF02");
            assertTrue(surface.getSurfDesc() instanceof LayeredSurfDesc);
            assertEquals(1,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // Layered keys plus TMP_FRONT. The surface stays layered, and the total goes from 1 to
            // 2.
            surf = "&SURF ID='SURF03' BACKING='INSULATED' ";
            surf += "MATL_ID(1,1)='MAT' MATL_MASS_FRACTION(1,1)=1.00 ";
            surf += "THICKNESS(1)=2.00";
            surf += "TMP_FRONT=21.00/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(6,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF03");
            assertTrue(surface.getSurfDesc() instanceof LayeredSurfDesc);
            assertEquals(2,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // Layered keys plus both TMP_FRONT and VEL. This adds two warnings, taking the total
            // from 2 to 4.
            surf = "&SURF ID='SURF04' BACKING='INSULATED' ";
            surf += "MATL_ID(1,1)='MAT' MATL_MASS_FRACTION(1,1)=1.00 ";
            surf += "THICKNESS(1)=2.00";
            surf += "TMP_FRONT=21.00 ";
            surf += "VEL=21.00/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(7,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF04");
            assertTrue(surface.getSurfDesc() instanceof LayeredSurfDesc);
            assertEquals(4,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // HRRPUA alone makes a plain burner with no warning, so the total stays at 4.
            surf = "&SURF ID='SURF05' HRRPUA=60.0/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(8,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF05");
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            assertEquals(4,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // HRRPUA plus VEL. The burner wins, and the total goes from 4 to 5.
            surf = "&SURF ID='SURF06' HRRPUA=60.0 VEL=21.00/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(9,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF06");
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            assertEquals(5,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

            // The species is parsed first so that MASS_FLUX(1) in the next records refers to a
            // known species.
            FDSParseRecord specrecord = parseRecord("&SPEC ID='AIR'/", true);
            d_exSpecParser.process(specrecord);

            // Species MASS_FLUX plus HRRPUA. The burner wins, and the total goes from 5 to 6.
            surf = "&SURF ID='SURF08' MASS_FLUX(1)=0.80 HRRPUA=60.0/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(10,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF08");
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            assertEquals(6,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

            // VEL, TMP_FRONT and HRRPUA. The burner wins, but only one warning is added, taking
            // the total from 6 to 7.
            surf = "&SURF ID='SURF09' VEL=21.00 TMP_FRONT=21.00 HRRPUA=60.0/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(11,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF09");
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            assertEquals(7,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // VEL, MASS_FLUX(1) and HRRPUA. The burner wins, and two warnings take the total from
            // 7 to 9.
            surf = "&SURF ID='SURF10' VEL=21.00 MASS_FLUX(1)=0.80 HRRPUA=60.0/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(12,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF10");
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            assertEquals(9,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // All four kinds together. The burner wins, and two warnings take the total from 9 to
            // 11.
            surf = "&SURF ID='SURF11' VEL=21.00 TMP_FRONT=21.00 MASS_FLUX(1)=0.80 HRRPUA=60.0/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(13,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF11");
            assertTrue(surface.getSurfDesc() instanceof BurnerSurfDesc);
            assertEquals(11,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // Positive VEL alone makes an inflow with no warning, so the total stays at 11.
            surf = "&SURF ID='SURF12' VEL=21.00/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(14,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF12");
            assertTrue(surface.getSurfDesc() instanceof InFlowSurfDesc);
            assertEquals(11,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


            // VEL plus TMP_FRONT. The inflow wins, and the total goes from 11 to 12.
            surf = "&SURF ID='SURF13' VEL=21.00 TMP_FRONT=21.00/";
            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(15,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF13");
            assertTrue(surface.getSurfDesc() instanceof InFlowSurfDesc);
            assertEquals(12,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

        }
        catch (FDSRecordFormatException e)
        {
            fail();
        }
    }

    /**
     * Covers the reaction held in a layered description's d_iReac. Without HRRPUA or MLRPUA it is
     * a MaterialReac, and with either it is a ManualReac carrying a heat release. A ManualReac
     * ignites immediately unless IGNITION_TEMPERATURE is given, and has no heat of vaporization
     * unless HEAT_OF_VAPORIZATION is given. Unlike VEL or TMP_FRONT, these keys on a layered
     * surface add no warning.
     */
    public void testSurfaceParse_Ireaction()
    {
        RampParser rampParse = new RampParser(d_pinfo);
        FDSParseRecord ramprecord = null;
        MaterialParser matParse = new MaterialParser(d_pinfo);
        FDSParseRecord matrecord = null;

        try
        {
            matrecord = parseRecord("&MATL ID='MAT'/",true);
            matParse.process(matrecord);

            matrecord = parseRecord("&MATL ID='MAT02'/",true);
            matParse.process(matrecord);

            String surf = null;

            assertEquals(0,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());

            surf = "&SURF ID='SURF02' BACKING='INSULATED' ";
            surf += "MATL_ID(1,1)='MAT' MATL_MASS_FRACTION(1,1)=1.00 ";
            surf += "THICKNESS(1)=2.00/";

            d_surfParser.process( parseRecord(surf, true) );
            assertEquals(5,d_mod.getSurfaceMgr().size());
            Surface surface = d_mod.getSurfaceMgr().get("SURF02");
            assertTrue(surface.getSurfDesc() instanceof LayeredSurfDesc);
            LayeredSurfDesc lsd = (LayeredSurfDesc)surface.getSurfDesc();
            // Without heat release keys, the reaction comes from the materials.
            assertTrue(lsd.d_iReac instanceof Fuel.MaterialReac);



            // SURF03 and SURF04 are the same record under different IDs. The first checks only the
            // reaction kind, and the second checks its details.
            surf = "&SURF ID='SURF03' HRRPUA=60.0 BACKING='INSULATED' ";
            surf += "MATL_ID(1,1)='MAT' MATL_MASS_FRACTION(1,1)=1.00 ";
            surf += "THICKNESS(1)=2.00/";

            d_surfParser.process( parseRecord(surf, true) );
            assertEquals(6,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF03");
            assertTrue(surface.getSurfDesc() instanceof LayeredSurfDesc);
            lsd = (LayeredSurfDesc)surface.getSurfDesc();
            assertTrue(lsd.d_iReac instanceof Fuel.ManualReac);



            surf = "&SURF ID='SURF04' HRRPUA=60.0 BACKING='INSULATED' ";
            surf += "MATL_ID(1,1)='MAT' MATL_MASS_FRACTION(1,1)=1.00 ";
            surf += "THICKNESS(1)=2.00/";

            d_surfParser.process( parseRecord(surf, true) );
            assertEquals(7,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF04");
            assertTrue(surface.getSurfDesc() instanceof LayeredSurfDesc);
            lsd = (LayeredSurfDesc)surface.getSurfDesc();
            assertTrue(lsd.d_iReac instanceof Fuel.ManualReac);
            // No IGNITION_TEMPERATURE, so ignition is immediate.
            assertTrue(((Fuel.ManualReac)lsd.d_iReac).d_ignition instanceof Fuel.ManualReac.ImmediateIgnite);
            // With no HEAT_OF_VAPORIZATION the field is null, not a zero value.
            assertNull(((Fuel.ManualReac)lsd.d_iReac).d_heatOfVap);

            assertTrue(((Fuel.ManualReac)lsd.d_iReac).d_heatRelease.d_type instanceof HeatRelease.HRRType);
            assertEquals(Double.valueOf(60.0),
                         Double.valueOf(((HeatRelease.HRRType)((Fuel.ManualReac)lsd.d_iReac).d_heatRelease.d_type).val.getValue(SIUS.unit(UnitSystem.HRRPUA))));



            // MLRPUA together with IGNITION_TEMPERATURE, HEAT_OF_VAPORIZATION and E_COEFFICIENT
            // fills every part of the ManualReac.
            surf = "&SURF ID='SURF05' MLRPUA=12.00 BACKING='INSULATED' ";
            surf += "MATL_ID(1,1)='MAT' MATL_MASS_FRACTION(1,1)=1.00 ";
            surf += "THICKNESS(1)=2.00 ";
            surf += "IGNITION_TEMPERATURE=14.00 HEAT_OF_VAPORIZATION=15.00 ";
            surf += "E_COEFFICIENT=13.00/";

            d_surfParser.process( parseRecord(surf, true) );

            assertEquals(8,d_mod.getSurfaceMgr().size());
            surface = d_mod.getSurfaceMgr().get("SURF05");
            assertTrue(surface.getSurfDesc() instanceof LayeredSurfDesc);
            lsd = (LayeredSurfDesc)surface.getSurfDesc();
            assertTrue(lsd.d_iReac instanceof Fuel.ManualReac);
            // IGNITION_TEMPERATURE replaces immediate ignition with a TemperatureIgnite holding 14
            // in the SI temperature unit.
            assertTrue(((Fuel.ManualReac)lsd.d_iReac).d_ignition instanceof Fuel.ManualReac.TemperatureIgnite);
            assertEquals(Double.valueOf(14.0),
                         Double.valueOf(((Fuel.ManualReac.TemperatureIgnite)((Fuel.ManualReac)lsd.d_iReac).d_ignition).d_temperature.getValue(SIUS.unit(UnitSystem.TEMPERATURE))));
            assertEquals(Double.valueOf(15.0),
                         Double.valueOf(((Fuel.ManualReac)lsd.d_iReac).d_heatOfVap.getValue(SIUS.unit(46))));


            // MLRPUA gives an MLRType heat release inside the reaction, the same type that a
            // burner surface gets.
            assertTrue(((Fuel.ManualReac)lsd.d_iReac).d_heatRelease.d_type instanceof HeatRelease.MLRType);
            assertEquals(Double.valueOf(12.0),
                         Double.valueOf(((HeatRelease.MLRType)((Fuel.ManualReac)lsd.d_iReac).d_heatRelease.d_type).val.getValue(SIUS.unit(UnitSystem.MLRPUA))));
            // E_COEFFICIENT goes onto the reaction's heat release and reads back as 13.
            assertEquals(Double.valueOf(13.0),
                         Double.valueOf(((Fuel.ManualReac)lsd.d_iReac).d_heatRelease.d_extingCoeff.getValue(SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT))));


            // Heat release, ignition and vaporization keys on layered surfaces leave the report
            // empty.
            assertEquals(0,d_surfParser.getParsingInfo().getParseResult().warningReport.getWarnings().size());


        }
        catch (FDSRecordFormatException e)
        {
            fail();
        }
    }
}
