/*
 * Round-trip tests for FDS 5 device records. Each test builds devices and their supporting objects
 * (particles, spray models, link models) in one PyroMod, renders that model to a text buffer with
 * FDS5Renderer, then parses the buffer into a second, empty PyroMod with FDS5Parser. Assertions
 * compare the parsed objects with the originals by equality, check that a shared reference (for
 * example one link model used by several detectors) resolves to a single parsed instance, and
 * record cases where the parsed model has a different shape from the rendered one. setUp runs
 * before each test, so both models and the text buffer start empty.
 */
package eltabex.io.fds.v5.test;

import java.util.Arrays;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.measure.Measurements;
import eltabex.domain.particle.GenericPartDesc;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.test.ParseTest;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.parsers.FDS5Parser;
import eltabex.io.fds.v5.renderers.FDS5Renderer;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.AARectangle;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitLineSeg3D;
import melvotra.units.UnitPoint3D;

/**
 * Test case built on ParseTest, which is given a title and the FDS 5 record specifications. The
 * test methods share the render/parse fixture below and the private helpers at the end of the
 * class.
 */
public class DeviceTest extends ParseTest
    {
    /**
     * Runs once, when the class is loaded, before any setUp or test. The EltaBex instance is not
     * kept, so only its construction matters here.
     */
    static
        {
        new EltaBex();
        }
    
    /**
     * Target model for parsing. It starts empty in every test, so its contents and counts come
     * only from the rendered text.
     */
    private PyroMod d_parseMod;
    private FDS5Parser d_parser;
    /**
     * Device list of d_parseMod, cached so tests can look up parsed devices by name.
     */
    private DeviceManager d_parseMgr;
    
    /**
     * Source model whose objects are rendered. It is separate from d_parseMod, so each comparison
     * sets an original object against an independently parsed copy.
     */
    private PyroMod d_rendMod;
    /**
     * Text buffer the renderer writes into. renderAndParse passes its toString() to the parser.
     */
    private FDSStringRenderer d_renderProps;
    private FDS5Renderer d_renderer;
    /**
     * Device list of d_rendMod. Tests add devices either through this field or through
     * d_rendMod.getDevices().
     */
    private DeviceManager d_rendMgr;

    public DeviceTest()
        {
        super("Device Rendering and Parsing", FDS5Const.getRecordSpecs());
        }

    /**
     * Rebuilds both models, the parser, the buffer and the renderer for each test. Without this,
     * records rendered by one test would stay in the buffer and in the models and inflate the next
     * test's size assertions.
     */
    @Override
    protected void setUp() throws Exception
        {
        d_parseMod = new PyroMod();
        d_parser = new FDS5Parser();
        d_parseMgr = d_parseMod.getDevices();
        
        d_rendMod = new PyroMod();
        d_renderProps = new FDSStringRenderer(new FDSRenderProps());
        d_renderer = new FDS5Renderer(d_rendMod);
        d_rendMgr = d_rendMod.getDevices();
        }
    
    /**
     * Renders two sprinklers that share one spray model and one dry pipe but use different
     * activation models. The test passes as long as rendering and parsing raise no exception.
     */
    public void testSprinkler()
        {
        Particle p1 = new Particle("p1");
        SprayModel sm1 = new SprayModel("sm1", p1);
        SprinklerLinkModel slm1 = new SprinklerLinkModel("slm1");
        // Activation is through the sprinkler link model slm1. The location is a default
        // FreePointLoc.
        Sprinkler s1 = new Sprinkler("s1", sm1,
            new Sprinkler.TraditionalModel(slm1, true, true),
            new FreePointLoc());
        // Activation is by a measured quantity: density, with a value of 40 in SI units. The
        // location is the point (1,1,1) m.
        Sprinkler s2 = new Sprinkler("s2", sm1,
            new Sprinkler.QuantityModel(Measurements.DENSITY,
                SIUS.newud(40.0, UnitSystem.DENSITY), true, true),
            new FreePointLoc(new UnitPoint3D(1,1,1, SI.METER)));
        // One dry pipe (10 s) is attached to both sprinklers, so the rendered output has a single
        // pipe that two devices refer to.
        DryPipe dryPipe = new DryPipe("dp1", new UnitDouble(10, SI.SECOND));
        s1.setDryPipe(dryPipe);
        s2.setDryPipe(dryPipe);
        
        // The particle, spray model and link model go into their own lists in the render model,
        // next to the devices that refer to them.
        d_rendMod.getPartList().taskAdd(p1).run();
        d_rendMod.getSprayModels().taskAdd(sm1).run();
        d_rendMod.getSprinklerLinkModels().taskAdd(slm1).run();
        d_rendMod.getDevices().taskAddAll(Arrays.asList(new ADevice[]{s1, s2, dryPipe})).run();
        
        renderAndParse();
        }
    
    /**
     * Renders two aspirators that both draw from sampler s2. It checks that the parse splits the
     * shared sampler: a second sampler named s22 appears, and a2 is connected to it instead of to
     * s2.
     */
    public void testAspiratorSystem()
        {
        Aspirator a1 = new Aspirator("a1", SIUS.newud(10.0, UnitSystem.MASS_FLOW),
            new FreePointLoc(new UnitPoint3D(1,2,3, SI.METER), new Vector3d(4,5,6),
                new UnitDouble(7, NonSI.DEGREE_ANGLE)));
        Aspirator a2 = new Aspirator("a2", SIUS.newud(10.0, UnitSystem.MASS_FLOW),
            new FreePointLoc(new UnitPoint3D(4,5,6, SI.METER)));
        
        AspiratorSampler s1 = new AspiratorSampler("s1", 
            new FreePointLoc(new UnitPoint3D(-1,2,0,SI.METER)));
        AspiratorSampler s2 = new AspiratorSampler("s2", 
            new FreePointLoc(new UnitPoint3D(0,2,0,SI.METER)));
        AspiratorSampler s3 = new AspiratorSampler("s3", 
            new FreePointLoc(new UnitPoint3D(1,2,0,SI.METER)));
        
        // Each aspirator gets two sampler lines, each with its own mass flow and time value. a1
        // uses s1 and s2, a2 uses s2 and s3, so s2 belongs to both.
        a1.setSamplerLine(new Aspirator.SamplerLine(s1, 
            SIUS.newud(1.0, UnitSystem.MASS_FLOW), new UnitDouble(2, SI.SECOND)));
        a1.setSamplerLine(new Aspirator.SamplerLine(s2, 
            SIUS.newud(3.0, UnitSystem.MASS_FLOW), new UnitDouble(4, SI.SECOND)));
        a2.setSamplerLine(new Aspirator.SamplerLine(s2, 
            SIUS.newud(5.0, UnitSystem.MASS_FLOW), new UnitDouble(6, SI.SECOND)));
        a2.setSamplerLine(new Aspirator.SamplerLine(s3, 
            SIUS.newud(7.0, UnitSystem.MASS_FLOW), new UnitDouble(8, SI.SECOND)));
        
        d_rendMod.getDevices().taskAdd(a1).run();
        d_rendMod.getDevices().taskAdd(a2).run();
        d_rendMod.getDevices().taskAdd(s1).run();
        d_rendMod.getDevices().taskAdd(s2).run();
        d_rendMod.getDevices().taskAdd(s3).run();
        
        renderAndParse();
        
        DeviceManager devices = d_parseMod.getDevices();
        // Five devices are rendered and six come back: a1, a2, s1, s2, s22 and s3. The counts are
        // boxed to Integer, and assertSame passes because small Integer values share cached
        // instances.
        assertSame(6, devices.size());
        
        Aspirator a1new = get(devices, "a1"), a2new = get(devices, "a2");
        AspiratorSampler s1new = get(devices, "s1"),
            s2new = get(devices, "s2"),
            s22new = get(devices, "s22"),
            s3new = get(devices, "s3");
        
        // a1 round-trips unchanged. a2 does not equal the parsed a2, because its sampler link now
        // points at s22 instead of s2.
        assertEquals(a1, a1new);
        assertUnequal(a2, a2new);
        assertEquals(s1, s1new);
        assertEquals(s2, s2new);
        assertEquals(s3, s3new);
        
        // The connection checks cover each aspirator against s2 and s22: a1 keeps s1 and s2, and
        // a2 has s22 and s3 but not s2.
        assertTrue(a1new.isConnectedTo(s1new));
        assertTrue(a1new.isConnectedTo(s2new));
        assertFalse(a1new.isConnectedTo(s22new));
        assertFalse(a2new.isConnectedTo(s2new));
        assertTrue(a2new.isConnectedTo(s22new));
        assertTrue(a2new.isConnectedTo(s3new));
        }
    
    /**
     * Renders two nozzles, each with its own spray model and particle, plus two sprinkler link
     * models that no device refers to. It checks which of these objects survive the round trip and
     * that the references are rebuilt.
     */
    public void testSprayers()
        {
        Particle p1 = new Particle("p1", new GenericPartDesc());
        Particle p2 = new Particle("p2", new GenericPartDesc());
        SprayModel sm1 = new SprayModel("sm1", p1);
        SprayModel sm2 = new SprayModel("sm2", p2);
        // The four values are, in order, RTI, two temperatures and the C factor. The second model
        // uses different numbers so that the two are not equal.
        SprinklerLinkModel slm1 = new SprinklerLinkModel("slm1", SIUS.newud(0.0, UnitSystem.RTI), 
            SIUS.newud(1.0, UnitSystem.TEMPERATURE), SIUS.newud(2.0, UnitSystem.TEMPERATURE),
            SIUS.newud(3.0, UnitSystem.C_FACTOR));
        SprinklerLinkModel slm2 = new SprinklerLinkModel("slm2", SIUS.newud(4.0, UnitSystem.RTI), 
            SIUS.newud(5.0, UnitSystem.TEMPERATURE), SIUS.newud(6.0, UnitSystem.TEMPERATURE),
            SIUS.newud(7.0, UnitSystem.C_FACTOR));
        Nozzle n1 = new Nozzle("n1", sm1, new FreePointLoc());
        Nozzle n2 = new Nozzle("n2", sm2, new FreePointLoc());
        
        d_rendMgr.taskAddAll(Arrays.asList(n1, n2)).run();
        d_rendMod.getSprayModels().taskAddAll(Arrays.asList(sm1, sm2)).run();
        d_rendMod.getPartList().taskAddAll(Arrays.asList(p1, p2)).run();
        d_rendMod.getSprinklerLinkModels().taskAddAll(Arrays.asList(slm1, slm2)).run();
        
        renderAndParse();
        Particle p1new = d_parseMod.getPartList().get((Object) "p1");
        Particle p2new = d_parseMod.getPartList().get((Object) "p2");
        SprayModel sm1new = d_parseMod.getSprayModels().get((Object) "sm1");
        SprayModel sm2new = d_parseMod.getSprayModels().get((Object) "sm2");
        // Neither link model is used by a device, and neither appears in the parsed model.
        assertNull(d_parseMod.getSprinklerLinkModels().get((Object) "slm1"));
        assertNull(d_parseMod.getSprinklerLinkModels().get((Object) "slm2"));
        
        Nozzle n1new = get(d_parseMgr, "n1"), n2new = get(d_parseMgr, "n2");
        
        assertEquals(p1, p1new);
        assertEquals(p2, p2new);
        assertEquals(sm1, sm1new);
        assertEquals(sm2, sm2new);
        // assertSame, not assertEquals: each parsed spray model must refer to the particle
        // instance stored in the parsed particle list, and each nozzle to the parsed spray model.
        assertSame(p1new, sm1new.getParticle());
        assertSame(p2new, sm2new.getParticle());
        assertEquals(n1, n1new);
        assertEquals(n2, n2new);
        assertSame(sm1new, n1new.getSprayModel());
        assertSame(sm2new, n2new.getSprayModel());
        }
    
    /**
     * Two aspirators differing in flow (10 vs 11) and in location. The second has only a point,
     * while the first also has a vector and a 7-degree angle.
     */
    public void testAspirators()
        {
        Aspirator a1 = new Aspirator("a1", SIUS.newud(10.0, UnitSystem.MASS_FLOW),
            new FreePointLoc(new UnitPoint3D(1,2,3, SI.METER), new Vector3d(4,5,6),
                new UnitDouble(7, NonSI.DEGREE_ANGLE)));
        Aspirator a2 = new Aspirator("a2", SIUS.newud(11.0, UnitSystem.MASS_FLOW),
            new FreePointLoc(new UnitPoint3D(4,5,6, SI.METER)));
        testRetrieval(a1, a2);
        }
    
    /**
     * Samplers rendered without any aspirator come back as GasPointMeasurer devices measuring soot
     * density, with their original locations.
     */
    public void testAspiratorSamplers()
        {
        AspiratorSampler s1 = new AspiratorSampler("s1", 
            new FreePointLoc(new UnitPoint3D(-1,2,0,SI.METER)));
        AspiratorSampler s2 = new AspiratorSampler("s2", 
            new FreePointLoc(new UnitPoint3D(0,2,0,SI.METER)));
            
        d_rendMgr.taskAdd(s1).run();
        d_rendMgr.taskAdd(s2).run();
        
        renderAndParse();
        // Lookup is by name through IDevice, because the parsed type is not AspiratorSampler. The
        // instanceof checks then establish the actual type.
        IDevice s1new = d_parseMgr.get(s1.getName()),
            s2new = d_parseMgr.get(s2.getName());
        assertNotNull(s1new); assertNotNull(s2new);
        assertTrue(s1new instanceof GasPointMeasurer);
        assertTrue(s2new instanceof GasPointMeasurer);
        assertEquals(Measurements.getExSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_DENSITY), ((GasPointMeasurer) s1new).getMeasurement());
        assertEquals(Measurements.getExSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_DENSITY), ((GasPointMeasurer) s2new).getMeasurement());
        assertEquals(s1.getLocation(), ((GasPointMeasurer) s1new).getLocation());
        assertEquals(s2.getLocation(), ((GasPointMeasurer) s2new).getLocation());
        }
    
    /**
     * Three heat detectors over two link models, with hd1 and hd2 sharing hlm1. The same pattern
     * is repeated for smoke detectors and sprinkler links below.
     */
    public void testHeatDetectors()
        {
        HeatLinkModel hlm1 = new HeatLinkModel("hlm1", SIUS.newud(0.0, UnitSystem.RTI), 
            SIUS.newud(1.0, UnitSystem.TEMPERATURE), SIUS.newud(2.0, UnitSystem.TEMPERATURE));
        HeatLinkModel hlm2 = new HeatLinkModel("hlm2", SIUS.newud(3.0, UnitSystem.RTI), 
            SIUS.newud(4.0, UnitSystem.TEMPERATURE), SIUS.newud(5.0, UnitSystem.TEMPERATURE));
        HeatDetector hd1 = new HeatDetector("hd1", hlm1, new FreePointLoc());
        HeatDetector hd2 = new HeatDetector("hd2", hlm1, new FreePointLoc());
        HeatDetector hd3 = new HeatDetector("hd3", hlm2, new FreePointLoc());
        
        d_rendMgr.taskAdd(hd1).run();
        d_rendMgr.taskAdd(hd2).run();
        d_rendMgr.taskAdd(hd3).run();
        d_rendMod.getHeatLinkModels().taskAdd(hlm1).run();
        d_rendMod.getHeatLinkModels().taskAdd(hlm2).run();
        
        renderAndParse();
        
        // Exactly the three detectors and the two link models are parsed. No extra records are
        // created for the shared model.
        assertSame(3, d_parseMgr.size());
        assertSame(2, d_parseMod.getHeatLinkModels().size());
        HeatLinkModel hlm1new = d_parseMod.getHeatLinkModels().get((Object) "hlm1"),
            hlm2new = d_parseMod.getHeatLinkModels().get((Object) "hlm2");
        HeatDetector hd1new = get(d_parseMgr, "hd1"),
            hd2new = get(d_parseMgr, "hd2"),
            hd3new = get(d_parseMgr, "hd3");
        assertEquals(hlm1, hlm1new);
        assertEquals(hlm2, hlm2new);
        assertEquals(hd1, hd1new);
        assertEquals(hd2, hd2new);
        assertEquals(hd3, hd3new);
        // Both hd1 and hd2 must point at the single parsed hlm1 instance, so a model shared before
        // rendering is still shared after parsing.
        assertSame(hlm1new, hd1new.getModel());
        assertSame(hlm1new, hd2new.getModel());
        assertSame(hlm2new, hd3new.getModel());
        }
    
    public void testSmokeDetectors()
        {
        // The second argument is left null. The two models differ in obscuration value (1 vs 2)
        // and in their nested model type, Cleary vs Heskestad.
        SmokeLinkModel slm1 = new SmokeLinkModel("slm1", SIUS.newud(1.0, UnitSystem.OBSCURATION), 
            null, new SmokeLinkModel.Cleary());
        SmokeLinkModel slm2 = new SmokeLinkModel("slm2", SIUS.newud(2.0, UnitSystem.OBSCURATION), 
            null, new SmokeLinkModel.Heskestad());
        SmokeDetector sd1 = new SmokeDetector("sd1", slm1, new FreePointLoc());
        SmokeDetector sd2 = new SmokeDetector("sd2", slm1, new FreePointLoc());
        SmokeDetector sd3 = new SmokeDetector("sd3", slm2, new FreePointLoc());
        
        d_rendMgr.taskAdd(sd1).run();
        d_rendMgr.taskAdd(sd2).run();
        d_rendMgr.taskAdd(sd3).run();
        d_rendMod.getSmokeLinkModels().taskAdd(slm1).run();
        d_rendMod.getSmokeLinkModels().taskAdd(slm2).run();
        
        renderAndParse();
        
        assertSame(3, d_parseMgr.size());
        assertSame(2, d_parseMod.getSmokeLinkModels().size());
        SmokeLinkModel slm1new = d_parseMod.getSmokeLinkModels().get((Object) "slm1"),
            slm2new = d_parseMod.getSmokeLinkModels().get((Object) "slm2");
        SmokeDetector sd1new = get(d_parseMgr, "sd1"),
            sd2new = get(d_parseMgr, "sd2"),
            sd3new = get(d_parseMgr, "sd3");
        assertEquals(slm1, slm1new);
        assertEquals(slm2, slm2new);
        assertEquals(sd1, sd1new);
        assertEquals(sd2, sd2new);
        assertEquals(sd3, sd3new);
        // As with heat detectors, the detectors that shared slm1 resolve to one parsed model
        // instance.
        assertSame(slm1new, sd1new.getModel());
        assertSame(slm1new, sd2new.getModel());
        assertSame(slm2new, sd3new.getModel());
        }
    
    public void testSprinklerLinks()
        {
        SprinklerLinkModel slm1 = new SprinklerLinkModel("slm1", SIUS.newud(0.0, UnitSystem.RTI), 
            SIUS.newud(1.0, UnitSystem.TEMPERATURE), SIUS.newud(2.0, UnitSystem.TEMPERATURE),
            SIUS.newud(3.0, UnitSystem.C_FACTOR));
        SprinklerLinkModel slm2 = new SprinklerLinkModel("slm2", SIUS.newud(4.0, UnitSystem.RTI), 
            SIUS.newud(5.0, UnitSystem.TEMPERATURE), SIUS.newud(6.0, UnitSystem.TEMPERATURE),
            SIUS.newud(7.0, UnitSystem.C_FACTOR));
        
        // The variables are named sd*, but the objects are SprinklerLink devices.
        SprinklerLink sd1 = new SprinklerLink("sd1", slm1, new FreePointLoc());
        SprinklerLink sd2 = new SprinklerLink("sd2", slm1, new FreePointLoc());
        SprinklerLink sd3 = new SprinklerLink("sd3", slm2, new FreePointLoc());
        
        d_rendMgr.taskAdd(sd1).run();
        d_rendMgr.taskAdd(sd2).run();
        d_rendMgr.taskAdd(sd3).run();
        d_rendMod.getSprinklerLinkModels().taskAdd(slm1).run();
        d_rendMod.getSprinklerLinkModels().taskAdd(slm2).run();
        
        renderAndParse();
        
        assertSame(3, d_parseMgr.size());
        assertSame(2, d_parseMod.getSprinklerLinkModels().size());
        SprinklerLinkModel slm1new = d_parseMod.getSprinklerLinkModels().get((Object) "slm1"),
            slm2new = d_parseMod.getSprinklerLinkModels().get((Object) "slm2");
        SprinklerLink sd1new = get(d_parseMgr, "sd1"),
            sd2new = get(d_parseMgr, "sd2"),
            sd3new = get(d_parseMgr, "sd3");
        assertEquals(slm1, slm1new);
        assertEquals(slm2, slm2new);
        assertEquals(sd1, sd1new);
        assertEquals(sd2, sd2new);
        assertEquals(sd3, sd3new);
        // Identity check: sd1 and sd2 must share the parsed slm1, and sd3 must have slm2.
        assertSame(slm1new, sd1new.getModel());
        assertSame(slm1new, sd2new.getModel());
        assertSame(slm2new, sd3new.getModel());
        }
    
    public void testThermocouples()
        {
        // The numeric arguments differ between the two thermocouples (1.0/2.0 vs 3.0/4.0), which
        // lets testRetrieval tell them apart.
        Thermocouple thcp1 = new Thermocouple("thcp1", SIUS.newud(1.0, UnitSystem.LENGTH), 2.0, 
            new FreePointLoc());
        Thermocouple thcp2 = new Thermocouple("thcp2", SIUS.newud(3.0, UnitSystem.LENGTH), 4.0, 
            new FreePointLoc());
        testRetrieval(thcp1, thcp2);
        }
    
    public void testPressureCoeffMeasurer()
        {
        // The two pressure-coefficient measurers differ only in their velocity value. Both use a
        // default AttachedPointLoc.
        PressureCoeffMeasurer d1 = new PressureCoeffMeasurer("d1", 
            SIUS.newud(1.0, UnitSystem.VELOCITY), new AttachedPointLoc());
        PressureCoeffMeasurer d2 = new PressureCoeffMeasurer("d2", 
            SIUS.newud(2.0, UnitSystem.VELOCITY), new AttachedPointLoc());
        testRetrieval(d1, d2);
        }
    
    public void testGaugeHeatFluxMeasurer()
        {
        // The two gauge heat-flux measurers differ only in their temperature value.
        GaugeHeatFluxMeasurer d1 = new GaugeHeatFluxMeasurer("d1", 
            SIUS.newud(1.0, UnitSystem.TEMPERATURE), new AttachedPointLoc());
        GaugeHeatFluxMeasurer d2 = new GaugeHeatFluxMeasurer("d2", 
            SIUS.newud(2.0, UnitSystem.TEMPERATURE), new AttachedPointLoc());
        testRetrieval(d1, d2);
        }
    
    public void testInnerTempMeasurer()
        {
        // The two inner-temperature measurers differ only in their length value.
        InnerTempMeasurer d1 = new InnerTempMeasurer("d1", 
            SIUS.newud(1.0, UnitSystem.LENGTH), new AttachedPointLoc());
        InnerTempMeasurer d2 = new InnerTempMeasurer("d2", 
            SIUS.newud(2.0, UnitSystem.LENGTH), new AttachedPointLoc());
        testRetrieval(d1, d2);
        }
    
    public void testGasPointMeasurer()
        {
        // Same default location for both. They differ only in the quantity measured.
        GasPointMeasurer d1 = new GasPointMeasurer("d1", 
            Measurements.ABSORPTION_COEFFICIENT, new FreePointLoc());
        GasPointMeasurer d2 = new GasPointMeasurer("d2", 
            Measurements.DIVERGENCE, new FreePointLoc());
        testRetrieval(d1, d2);
        }
    
    public void testSolidPointMeasurer()
        {
        // Attached locations for both, with different surface quantities.
        SolidPointMeasurer d1 = new SolidPointMeasurer("d1", 
            Measurements.ADIABATIC_SURFACE_TEMPERATURE, new AttachedPointLoc());
        SolidPointMeasurer d2 = new SolidPointMeasurer("d2", 
            Measurements.INCIDENT_HEAT_FLUX, new AttachedPointLoc());
        testRetrieval(d1, d2);
        }
    
    /**
     * Layer measurers along vertical 1 m segments. d1 to d3 each set exactly one of the three
     * flags, and d4 sets all three.
     */
    public void testLayerMeasurer()
        {
        LayerMeasurer d1 = new LayerMeasurer("d1", true, false, false, 
            new UnitLineSeg3D(0,0,0,0,0,1,SI.METER));
        LayerMeasurer d2 = new LayerMeasurer("d2", false, true, false, 
            new UnitLineSeg3D(1,0,0,1,0,1,SI.METER));
        LayerMeasurer d3 = new LayerMeasurer("d3", false, false, true, 
            new UnitLineSeg3D(0,1,0,0,1,1,SI.METER));
        LayerMeasurer d4 = new LayerMeasurer("d4", true, true, true, 
            new UnitLineSeg3D(3,0,0,3,0,1,SI.METER));
        
        d_rendMgr.taskAddAll(Arrays.asList(d1, d2, d3, d4)).run();
        renderAndParse();
        
        // Four measurers are rendered and six devices are parsed. d1 to d3 come back as
        // themselves, and d4 is replaced by three devices.
        assertSame(6, d_parseMgr.size());
        
        IBeamDevice d1new = get(d_parseMgr, "d1"),
            d2new = get(d_parseMgr, "d2"),
            d3new = get(d_parseMgr, "d3");
        
        assertEquals(d1, d1new);
        assertEquals(d2, d2new);
        assertEquals(d3, d3new);
        
        // No device is parsed under the plain name d4.
        assertNull(d_parseMgr.get((Object) "d4"));
        
        // The parsed names are "d4->" followed by the pin name of each of d4's three infos:
        // height, upper temperature and lower temperature.
        IBeamDevice d4height = get(d_parseMgr, "d4->" + d4.getHeightInfo().getPin().getName()),
            d4utemp = get(d_parseMgr, "d4->" + d4.getUpperTempInfo().getPin().getName()),
            d4ltemp = get(d_parseMgr, "d4->" + d4.getLowerTempInfo().getPin().getName());
        assertNotNull(d4height);
        assertNotNull(d4utemp);
        assertNotNull(d4ltemp);
        
        // All three split devices keep d4's beam, the segment from (3,0,0) to (3,0,1) m.
        assertEquals(d4.getBeam(), d4height.getBeam());
        assertEquals(d4.getBeam(), d4utemp.getBeam());
        assertEquals(d4.getBeam(), d4ltemp.getBeam());
        }
    
    public void testPathObsMsr()
        {
        // Two path obscuration measurers on parallel 1 m segments, 1 m apart in x.
        PathObscurationMeasurer d1 = new PathObscurationMeasurer("d1",
            new UnitLineSeg3D(0,0,0,0,0,1,SI.METER));
        PathObscurationMeasurer d2 = new PathObscurationMeasurer("d2",
            new UnitLineSeg3D(1,0,0,1,0,1,SI.METER));
        
        testRetrieval(d1, d2);
        }
    
    /**
     * Nine flow measurers: each of three flow quantities crossed with each of three directions
     * (both, positive, negative). All nine use a default AARectangle, so the quantity and the
     * direction are what tell them apart.
     */
    public void testFlowMsr()
        {
        FlowMeasurer f1a = new FlowMeasurer("f1a", Measurements.HEAT_FLOW, 
            new AARectangle(), FlowMeasurer.FLOWDIR_BOTH);
        FlowMeasurer f1b = new FlowMeasurer("f1b", Measurements.HEAT_FLOW, 
            new AARectangle(), FlowMeasurer.FLOWDIR_POS);
        FlowMeasurer f1c = new FlowMeasurer("f1c", Measurements.HEAT_FLOW, 
            new AARectangle(), FlowMeasurer.FLOWDIR_NEG);
        
        FlowMeasurer f2a = new FlowMeasurer("f2a", Measurements.MASS_FLOW, 
            new AARectangle(), FlowMeasurer.FLOWDIR_BOTH);
        FlowMeasurer f2b = new FlowMeasurer("f2b", Measurements.MASS_FLOW, 
            new AARectangle(), FlowMeasurer.FLOWDIR_POS);
        FlowMeasurer f2c = new FlowMeasurer("f2c", Measurements.MASS_FLOW, 
            new AARectangle(), FlowMeasurer.FLOWDIR_NEG);
        
        FlowMeasurer f3a = new FlowMeasurer("f3a", Measurements.VOLUME_FLOW, 
            new AARectangle(), FlowMeasurer.FLOWDIR_BOTH);
        FlowMeasurer f3b = new FlowMeasurer("f3b", Measurements.VOLUME_FLOW, 
            new AARectangle(), FlowMeasurer.FLOWDIR_POS);
        FlowMeasurer f3c = new FlowMeasurer("f3c", Measurements.VOLUME_FLOW, 
            new AARectangle(), FlowMeasurer.FLOWDIR_NEG);
        
        // testRetrieval compares only neighbours in this order. So f1c is checked against f2a, but
        // f1a is never checked against f3c.
        testRetrieval(f1a, f1b, f1c, f2a, f2b, f2c, f3a, f3b, f3c);
        }
    
    public void testAABoxMsr()
        {
        // Both measure heat release rate. The boxes differ in size: a 1 m cube and a 2 m cube from
        // the origin.
        AABoxMeasurer d1 = new AABoxMeasurer("d1", 
            Measurements.HRR, new UnitAABox(0,0,0,1,1,1,SI.METER));
        AABoxMeasurer d2 = new AABoxMeasurer("d2", 
            Measurements.HRR, new UnitAABox(0,0,0,2,2,2,SI.METER));
        testRetrieval(d1, d2);
        }
    
    /**
     * Shared round trip for devices that need no supporting objects. It adds all the devices,
     * renders and parses, checks that the parsed count equals the argument count, and checks that
     * each parsed device equals its original.
     */
    @SuppressWarnings("unchecked")
    private <T extends IDevice> void testRetrieval(T... objects)
        {
        // Render the objects and parse them back
        d_rendMod.getDevices().taskAddAll(Arrays.asList(objects)).run();
        renderAndParse();
        // Comparing counts means the parse must produce exactly one device per rendered device,
        // with no splits or extras, unlike the aspirator and layer tests.
        assertSame(objects.length, d_parseMod.getDevices().size());
        
        T lastObj = null;
        for (T oldObj : objects)
            {
            // Lookup is by the original's name. The cast is unchecked, so a wrong type would fail
            // as a ClassCastException where the result is used.
            T newObj = (T) get(d_parseMgr, oldObj.getName());
            assertEquals(oldObj, newObj);
            // Each parsed device must also differ from the parsed device just before it. This
            // shows that the equality above is not satisfied by devices that all compare equal.
            // For two objects there is one such check, and for nine there are eight.
            if (lastObj != null)
                assertUnequal(lastObj, newObj);
            
            lastObj = newObj;
            }
        }
    
    /**
     * Writes every object of the render model into the buffer, then parses that text into the
     * parse model. Tests must call this only after they have filled the render model, and must run
     * their assertions afterwards.
     */
    private void renderAndParse()
        {
        d_renderer.renderAllObjects(d_renderProps);
        try
            {
            // d_parseMod is passed twice, as both of the parser's model arguments.
            d_parser.parseBuffer(d_renderProps.toString(), d_parseMod, d_parseMod);
            }
        catch (Exception e)
            {
            // Any parse exception is printed and turned into a test failure, so test methods need
            // no throws clause.
            e.printStackTrace();
            fail();
            }
        }
    
    /**
     * Typed lookup that casts the manager's result to whatever type the caller assigns it to, for
     * example HeatDetector or IBeamDevice. Because of erasure, a mismatch shows up at the caller,
     * not here.
     */
    @SuppressWarnings("unchecked")
    private <T extends IDevice> T get(DeviceManager mgr, String id)
        {
        return (T) mgr.get(id);
        }
    
    /**
     * Counterpart to assertEquals using o1's equals. o1 must not be null, or this throws before
     * asserting.
     */
    private void assertUnequal(Object o1, Object o2)
        {
        assertFalse(o1.equals(o2));
        }
    }
