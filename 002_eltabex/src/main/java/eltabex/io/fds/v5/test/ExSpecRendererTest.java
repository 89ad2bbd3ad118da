/*
 * Checks that ExSpecRenderer writes a SPEC record whose optional keys appear only when a value is
 * set and differs from the default. Each test builds an ExSpec with the flag true (predefined
 * cases) or false (custom cases). It renders the ExSpec through an FDSStringRenderer and parses
 * the text back with parseRecord. It then asserts which keys are defined and what values they
 * hold. The renderer under test is shared, while the string renderer is rebuilt per test.
 */
package eltabex.io.fds.v5.test;

import org.jscience.physics.units.Unit;

import eltabex.domain.ExSpec;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.test.ParseTest;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.renderers.ExSpecRenderer;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

public class ExSpecRendererTest extends ParseTest {
    private FDSStringRenderer d_props;
    private ExSpecRenderer d_rend = new ExSpecRenderer();

    public ExSpecRendererTest() {
        super(FDS5Const.getRecordSpecs());
    }

    @Override
    public void setUp() {
        // A fresh string renderer per test means toString holds only the record rendered in the
        // current test, so parseRecord sees a single SPEC.
        d_props = new FDSStringRenderer(new FDSRenderProps());
    }

    public void test_predefinedSpecies() throws FDSRecordFormatException {
        // With the flag true and nothing else set, only ID is expected; every physical property
        // key must be missing.
        ExSpec rec = new ExSpec("test", true);
        d_rend.render(d_props, rec);

        FDSParseRecord r = parseRecord(d_props.toString());
        assertEquals("SPEC", r.getType());
        Util.assertNotDefined(r,
                "ABSORBING", "MASS_FRACTION_0",
                "MW",
                "CONDUCTIVITY",
                "DIFFUSIVITY",
                "VISCOSITY",
                "SIGMALJ",
                "EPSILONKLJ");
        Util.assertDefined(r, "ID");
        assertEquals("test", r.getString("ID"));
    }

    public void test_predefinedSpeciesInitMassFraction() throws FDSRecordFormatException {
        ExSpec rec = new ExSpec("test", true);
        // A nonzero initial fraction must come back exactly as 0.3; the delta of 0.0 allows no
        // rounding.
        rec.setMassFraction0(0.3);
        d_rend.render(d_props, rec);

        FDSParseRecord r = parseRecord(d_props.toString());
        Util.assertNotDefined(r,
                "ABSORBING",
                "MW",
                "CONDUCTIVITY",
                "DIFFUSIVITY",
                "VISCOSITY",
                "SIGMALJ",
                "EPSILONKLJ");
        Util.assertDefined(r,
                "ID",
                "MASS_FRACTION_0");
        assertEquals(0.3, r.getDouble("MASS_FRACTION_0").doubleValue(), 0.0d);
    }

    public void test_predefinedSpeciesInitMassFractionDefault() throws FDSRecordFormatException {
        ExSpec rec = new ExSpec("test", true);
        // An explicit 0.0 is treated like an unset fraction, so MASS_FRACTION_0 stays out of the
        // record.
        rec.setMassFraction0(0.0);
        d_rend.render(d_props, rec);

        FDSParseRecord r = parseRecord(d_props.toString());
        Util.assertNotDefined(r,
                "ABSORBING", "MASS_FRACTION_0",
                "MW",
                "CONDUCTIVITY",
                "DIFFUSIVITY",
                "VISCOSITY",
                "SIGMALJ",
                "EPSILONKLJ");
        Util.assertDefined(r, "ID");
    }

    public void test_predefinedSpeciesWithExtraStuffItDoesNotNeed() throws FDSRecordFormatException {
        // For the predefined case, a molecular weight of 1.2 and Lennard-Jones values of 0.2 and
        // 0.1 are all set, yet none of MW, SIGMALJ or EPSILONKLJ may appear.
        Unit uMolWt = SIUS.getInstance().getMolecularWeightUnit();
        Unit uSigma = SIUS.getInstance().getLJSigmaUnit();
        Unit uEpsilonK = SIUS.getInstance().getLJEpsilonKUnit();
        ExSpec rec = new ExSpec("test", true);
        rec.setMolWt(new UnitDouble(1.2, uMolWt));
        rec.setDNSLJ(new UnitDouble(0.2, uSigma), new UnitDouble(0.1, uEpsilonK));
        d_rend.render(d_props, rec);

        FDSParseRecord r = parseRecord(d_props.toString());
        Util.assertNotDefined(r,
                "ABSORBING", "MASS_FRACTION_0",
                "MW",
                "CONDUCTIVITY",
                "DIFFUSIVITY",
                "VISCOSITY",
                "SIGMALJ",
                "EPSILONKLJ");
        Util.assertDefined(r, "ID");
    }

    public void test_customSpecies() throws FDSRecordFormatException {
        // With the flag false and nothing set, the record still carries only ID.
        ExSpec rec = new ExSpec("test", false);
        d_rend.render(d_props, rec);

        FDSParseRecord r = parseRecord(d_props.toString());
        Util.assertNotDefined(r,
                "ABSORBING", "MASS_FRACTION_0",
                "MW",
                "CONDUCTIVITY",
                "DIFFUSIVITY",
                "VISCOSITY",
                "SIGMALJ",
                "EPSILONKLJ");
        Util.assertDefined(r, "ID");
    }

    public void test_customSpeciesWithMolWt() throws FDSRecordFormatException {
        Unit uMolWt = SIUS.getInstance().getMolecularWeightUnit();
        ExSpec rec = new ExSpec("test", false);
        // A molecular weight of 10.0 must be written as MW and parse back equal to the same value
        // and unit.
        rec.setMolWt(new UnitDouble(10.0, uMolWt));
        d_rend.render(d_props, rec);

        FDSParseRecord r = parseRecord(d_props.toString());
        Util.assertNotDefined(r, "ABSORBING", "MASS_FRACTION_0",
                "CONDUCTIVITY",
                "DIFFUSIVITY",
                "VISCOSITY",
                "SIGMALJ",
                "EPSILONKLJ");
        Util.assertDefined(r, "ID", "MW");

        assertEquals(
                new UnitDouble(10.0, uMolWt), r.getUnitDouble("MW"));
    }

    public void test_customSpeciesWithDefaultMolWt() throws FDSRecordFormatException {
        Unit uMolWt = SIUS.getInstance().getMolecularWeightUnit();
        ExSpec rec = new ExSpec("test", false);
        // A molecular weight of 29.0 is omitted, which shows the renderer treats that value as the
        // default.
        rec.setMolWt(new UnitDouble(29.0, uMolWt));
        d_rend.render(d_props, rec);

        FDSParseRecord r = parseRecord(d_props.toString());
        Util.assertNotDefined(r, "ABSORBING", "MASS_FRACTION_0",
                "MW",
                "CONDUCTIVITY",
                "DIFFUSIVITY",
                "VISCOSITY",
                "SIGMALJ",
                "EPSILONKLJ");
        Util.assertDefined(r, "ID");
    }

    public void test_customSpeciesWithDNSNone() throws FDSRecordFormatException {
        ExSpec rec = new ExSpec("test", false);
        // setDNSNone leaves every transport key, both the Lennard-Jones pair and the
        // viscosity/conductivity/diffusivity set, out of the record.
        rec.setDNSNone();
        d_rend.render(d_props, rec);

        FDSParseRecord r = parseRecord(d_props.toString());
        Util.assertNotDefined(r, "ABSORBING", "MASS_FRACTION_0",
                "MW",
                "CONDUCTIVITY",
                "DIFFUSIVITY",
                "VISCOSITY",
                "SIGMALJ",
                "EPSILONKLJ");
        Util.assertDefined(r, "ID");

    }

    public void test_customSpeciesWithDNSLJ() throws FDSRecordFormatException {
        Unit uSigma = SIUS.getInstance().getLJSigmaUnit();
        Unit uEpsilonK = SIUS.getInstance().getLJEpsilonKUnit();
        ExSpec rec = new ExSpec("test", false);
        // The Lennard-Jones pair emits SIGMALJ = 1.0 and EPSILONKLJ = 2.0 with their units; the
        // alternative transport keys must stay absent.
        rec.setDNSLJ(
                new UnitDouble(1.0, uSigma),
                new UnitDouble(2.0, uEpsilonK));
        d_rend.render(d_props, rec);

        FDSParseRecord r = parseRecord(d_props.toString());
        Util.assertNotDefined(r,
                "ABSORBING", "MASS_FRACTION_0",
                "MW",
                "CONDUCTIVITY",
                "DIFFUSIVITY",
                "VISCOSITY");
        Util.assertDefined(r, "ID", "SIGMALJ", "EPSILONKLJ");
        assertEquals(
                new UnitDouble(1.0, uSigma),
                r.getUnitDouble("SIGMALJ"));
        assertEquals(
                new UnitDouble(2.0, uEpsilonK),
                r.getUnitDouble("EPSILONKLJ"));
    }

    public void test_customSpeciesWithDNSAlt() throws FDSRecordFormatException {
        Unit uVisc = SIUS.getInstance().getViscosityUnit();
        Unit uCond = SIUS.getInstance().getConductivityUnit();
        Unit uDiff = SIUS.getInstance().getDiffusionUnit();
        ExSpec rec = new ExSpec("test", false);
        // The asserts fix the argument order as viscosity 1.0, conductivity 2.0, diffusivity 3.0,
        // each under its own key, with the Lennard-Jones keys absent.
        rec.setDNSAlt(
                new UnitDouble(1.0, uVisc),
                new UnitDouble(2.0, uCond),
                new UnitDouble(3.0, uDiff));
        d_rend.render(d_props, rec);

        FDSParseRecord r = parseRecord(d_props.toString());
        Util.assertNotDefined(r, "ABSORBING", "MASS_FRACTION_0",
                "MW",
                "SIGMALJ",
                "EPSILONKLJ");
        Util.assertDefined(r, "ID",
                "CONDUCTIVITY",
                "DIFFUSIVITY",
                "VISCOSITY");
        assertEquals(
                new UnitDouble(1.0, uVisc),
                r.getUnitDouble("VISCOSITY"));
        assertEquals(
                new UnitDouble(2.0, uCond),
                r.getUnitDouble("CONDUCTIVITY"));
        assertEquals(
                new UnitDouble(3.0, uDiff),
                r.getUnitDouble("DIFFUSIVITY"));
    }

    public void test_customSpeciesWithAbsorbing() throws FDSRecordFormatException {
        ExSpec rec = new ExSpec("test", false);
        // ABSORBING must be written as a boolean that parses back as true.
        rec.setAbsorb(true);
        d_rend.render(d_props, rec);

        FDSParseRecord r = parseRecord(d_props.toString());
        Util.assertNotDefined(r, "MASS_FRACTION_0",
                "MW",
                "CONDUCTIVITY",
                "DIFFUSIVITY",
                "VISCOSITY",
                "SIGMALJ",
                "EPSILONKLJ");
        Util.assertDefined(r, "ID", "ABSORBING");
        assertEquals(true,
                r.getBoolean("ABSORBING").booleanValue());
    }
}
