/*
 * Round-trip tests for the FDS 5 surface writer and reader. Each test builds a Surface in memory
 * and writes it with SurfaceRenderer into an FDSStringRenderer. It turns that text back into a
 * record with ParseTest.parseRecord and feeds the record to SurfaceParser, which places the result
 * in the PyroMod made in setUp. The test then fetches the surface by name from the model's surface
 * manager and compares its type, color and nested values with what was written. Tests whose
 * surfaces refer to materials or particles first render and parse those records, so the model
 * holds them before the surface record arrives.
 */
package eltabex.io.fds.v5.test;

import java.awt.Color;
import java.util.ArrayList;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.test.ParseTest;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.parsers.ExSpecParser;
import eltabex.io.fds.v5.parsers.FDS5ParsingInfo;
import eltabex.io.fds.v5.parsers.MaterialParser;
import eltabex.io.fds.v5.parsers.ParticleParser;
import eltabex.io.fds.v5.parsers.SurfaceParser;
import eltabex.io.fds.v5.parsers.ZoneParser;
import eltabex.io.fds.v5.renderers.ExSpecRenderer;
import eltabex.io.fds.v5.renderers.FDSNameMap;
import eltabex.io.fds.v5.renderers.MaterialRenderer;
import eltabex.io.fds.v5.renderers.ParticleRenderer;
import eltabex.io.fds.v5.renderers.SurfaceRenderer;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * @see eltabex.io.fds.v5.renderers.SurfaceRenderer
 * 
 */
public class SurfaceRenderTest extends ParseTest
{
	/**
	 * The constructed EltaBex is discarded, so it is made only for what its constructor does; the
	 * static block runs once when the class loads, before any setUp.
	 */
	static
	{
		new EltaBex();
	}

	/**
	 * Model that the parsers fill through d_pinfo; tests read parsed surfaces back from its
	 * surface manager. setUp replaces it before every test, so surface counts restart each time.
	 */
	private PyroMod				   d_mod;

	/**
	 * One map given to SurfaceRenderer, and in the layered test also to MaterialRenderer, so both
	 * renderers work from the same instance.
	 */
	private FDSNameMap			   d_nameMap;

	/**
	 * Spec renderer handed to SurfaceRenderer at construction; the tests never call it directly.
	 */
	private ExSpecRenderer			   d_specRenderer;

	/**
	 * Writer under test, built from d_nameMap, d_specRenderer and a null third argument.
	 */
	private SurfaceRenderer			   d_surfRenderer;

	/**
	 * Output target for the inert and adiabatic tests only; the other tests make a fresh
	 * FDSStringRenderer for each surface, so the text they parse holds only the record just
	 * rendered.
	 */
	private FDSStringRenderer d_fdsRenderProps;

	/**
	 * Parsing context shared by every parser built in setUp and in the tests; it ties them all to
	 * d_mod.
	 */
	private FDS5ParsingInfo			   d_pinfo;

	/**
	 * Reader under test; its results are looked up in d_mod rather than returned.
	 */
	private SurfaceParser			   d_surfParser;

	/**
	 * Passed into SurfaceParser when it is built.
	 */
	private ExSpecParser			   d_exSpecParser;

	/**
	 * @param name test name
	 */
	public SurfaceRenderTest(String name)
	{
		// Hands the FDS 5 record specs to ParseTest, so parseRecord reads the rendered text
		// against the FDS 5 record layout.
		super(name, FDS5Const.getRecordSpecs());
	}

	/**
	 * <p>
	 * Setup code executed prior to each test.
	 * </p>
	 * 
	 * @throws Exception
	 */
	protected void setUp() throws Exception
	{
		// ParseTest's own setup runs first, before the fields below are rebuilt.
		super.setUp();
		d_mod = new PyroMod();
		d_nameMap = new FDSNameMap();
		d_specRenderer = new ExSpecRenderer();
		d_surfRenderer = new SurfaceRenderer(d_nameMap, d_specRenderer, null);
		d_fdsRenderProps = new FDSStringRenderer(new FDSRenderProps());
		// d_mod is passed as both the second and the third argument, so both roles point at the
		// one model the tests inspect.
		d_pinfo = new FDS5ParsingInfo(null, d_mod, d_mod);
		d_exSpecParser = new ExSpecParser(d_pinfo);
		// The ZoneParser is used only as a constructor argument; d_pinfo and d_exSpecParser must
		// exist before SurfaceParser is built.
		ZoneParser zp = new ZoneParser(d_pinfo);
		d_surfParser = new SurfaceParser(d_pinfo, d_exSpecParser, zp);
	}

	public void testSurfaceRenderer_Inert()
	{
		// Only a name is given; the test expects the record parsed back to carry an
		// SurfDescStatic.Inert description.
		Surface intertSurf =
			new Surface("SURF02" );

		try
		{
			d_surfRenderer.render(d_fdsRenderProps, intertSurf);
			assertTrue(d_surfParser.process(parseRecord(d_fdsRenderProps
				.toString(), true)));
			// The expected counts rise by one per parsed surface record (5, then 6, then 7 in
			// later tests), so a fresh model is taken to start with four surfaces.
			assertEquals(5, d_mod.getSurfaceMgr().size());
			Surface surface = d_mod.getSurfaceMgr().get((Object)"SURF02");
			assertTrue(surface.getSurfDesc() instanceof SurfDescStatic.Inert);
		}
		catch (FDSRecordFormatException e)
		{
			fail();
		}
	}

	public void testSurfaceRenderer_Adiabatic()
	{
		// Color (5,5,5), a null third argument and an adiabatic description; the checks below
		// confirm that both the description type and the color survive the round trip.
		Surface preSurface =
			new Surface("SURF02", new Color(5, 5, 5), null, new SurfDescStatic.Adiabatic());

		try
		{
			d_surfRenderer.render(d_fdsRenderProps, preSurface);
			assertTrue(d_surfParser.process(parseRecord(d_fdsRenderProps
				.toString(), true)));
			assertEquals(5, d_mod.getSurfaceMgr().size());
			Surface postSurface = d_mod.getSurfaceMgr().get((Object)"SURF02");
			assertTrue(postSurface.getSurfDesc() instanceof SurfDescStatic.Adiabatic);
			assertEquals(new Color(5, 5, 5), postSurface.getColor());
		}
		catch (FDSRecordFormatException e)
		{
			fail();
		}
	}

	public void testSurfaceRenderer_Layered()
	{
		// All three materials are registered with the model's material manager here and parsed
		// from their rendered records further down.
		Material mat = new Material("MAT");
		d_mod.getMaterialMgr().taskAdd(mat);

		Material mat2 = new Material("MAT02");
		d_mod.getMaterialMgr().taskAdd(mat2);

		Material mat3 = new Material("MAT03");
		d_mod.getMaterialMgr().taskAdd(mat3);

		FDSStringRenderer pw = new FDSStringRenderer(new FDSRenderProps());
		FDSStringRenderer matWriter = new FDSStringRenderer(new FDSRenderProps());
		MaterialRenderer matRenderer = new MaterialRenderer(d_nameMap);
		// Uses the MaterialRenderer built on d_nameMap, the same map d_surfRenderer holds, and
		// writes each material into its own writer.
		matRenderer.render(matWriter, mat);

		FDSStringRenderer matWriter2 = new FDSStringRenderer(new FDSRenderProps());
		matRenderer.render(matWriter2, mat2);

		FDSStringRenderer matWriter3 = new FDSStringRenderer(new FDSRenderProps());
		matRenderer.render(matWriter3, mat3);

		try
		{
			// make sure the materials exist in the model
			MaterialParser matParse = new MaterialParser(d_pinfo);
			matParse.process(parseRecord(matWriter.toString()));
			matParse.process(parseRecord(matWriter2.toString()));
			matParse.process(parseRecord(matWriter3.toString()));

			// Setup reaction (manual type)
			HeatRelease.HRRType hrrType = new HeatRelease.HRRType(
				new UnitDouble(88.0, SIUS.unit(UnitSystem.HRRPUA)),
				TimeFunction.newDefault());
			// Heat release of type HRRType with 88.0 in HRRPUA units and an extinguishing
			// coefficient of 21.5; both values are checked again after parsing.
			HeatRelease hr =
				new HeatRelease(hrrType, new UnitDouble(21.5, SIUS
					.unit(UnitSystem.EXTINGUISHING_COEFFICIENT)));
			// Manual reaction taking the heat release, a d_heatOfVap value of 22.0 in
			// SIUS.unit(46), and immediate ignition.
			Fuel.IReaction reac =
				new Fuel.ManualReac(hr, new UnitDouble(22.0, SIUS.unit(46)),
					new Fuel.ManualReac.ImmediateIgnite());

			// Setup surface composition

			ArrayList<SurfComposition.SurfLayer.SurfComponent> comps =
				new ArrayList<>(1);

			// Single component: mass fraction 1.0 of material "MAT".
			comps.add(new SurfComposition.SurfLayer.SurfComponent(1.0, mat));

			ArrayList<SurfComposition.SurfLayer> surfList =
				new ArrayList<>(
					2);
			// One layer, 2.2 thick in LENGTH units, holding that component.
			surfList.add(new SurfComposition.SurfLayer(new UnitDouble(2.2, SIUS
				.unit(UnitSystem.LENGTH)), comps));

			// Arguments as checked below: d_initInnerTemp of 20.0 °C, d_tempRamp and d_backing at
			// their defaults, then false, null and the layer list.
			SurfComposition surfComp = new SurfComposition(new UnitDouble(20.0, SI.CELSIUS),
				TimeFunction.newDefault(), Backing.newDefault(), false, null, surfList);

			SpecInjList specInj = new SpecInjList();

			// Flat layered description combining the reaction, the composition and an empty
			// species-injection list.
			Surface preSurface =
				new Surface("SURF02", new Color(7, 7, 7), null, new LayeredSurfDesc(
					LayeredSurfDesc.Geometry.FLAT, reac, surfComp, specInj, null, false, null, null));

			d_surfRenderer.render(pw, preSurface);

			// parse written surface
			assertTrue(d_surfParser.process(parseRecord(pw.toString(), true)));

			// Parsing the materials above does not change this count; only the surface record adds
			// one.
			assertEquals(5, d_mod.getSurfaceMgr().size());
			Surface postSurface = d_mod.getSurfaceMgr().get((Object)"SURF02");
			assertTrue(postSurface.getSurfDesc() instanceof LayeredSurfDesc);
			assertEquals(new Color(7, 7, 7), postSurface.getColor());

			LayeredSurfDesc lsd = (LayeredSurfDesc)postSurface.getSurfDesc();
			// Each value is read back in the unit it was written in, so the expected number equals
			// the input: 2.2 in LENGTH units goes in and 2.2 comes out.
			assertEquals(Double.valueOf(2.2), Double.valueOf(lsd.d_surfComp.d_layers.get(0).
																							d_thickness.getValue(SIUS.unit(UnitSystem.LENGTH))));
			assertEquals("MAT", (lsd.d_surfComp.d_layers.get(0).
																getComponents().iterator().next()).
																d_material.getName());
			assertEquals(Double.valueOf(1.0), Double.valueOf((lsd.d_surfComp.d_layers.get(0).
																											getComponents().iterator().
																											next()).d_massFraction));
			// The temperature was set as 20.0 in SI.CELSIUS and is read through
			// SIUS.unit(UnitSystem.TEMPERATURE); the test expects 20.0 back.
			assertEquals(Double.valueOf(20.0), Double.valueOf(lsd.d_surfComp.d_initInnerTemp.
																												getValue(SIUS.unit(UnitSystem.TEMPERATURE))));
			// A newly obtained default is compared through equals, so the parsed ramp must equal
			// the default rather than be the same object.
			assertEquals(TimeFunction.newDefault(),  lsd.d_surfComp.d_tempRamp);
			assertEquals(Backing.newDefault(), lsd.d_surfComp.d_backing);
			// The reaction must come back as a ManualReac holding an HRRType, not as another
			// reaction or heat-release type.
			assertTrue(lsd.d_iReac instanceof Fuel.ManualReac);
			assertTrue(((Fuel.ManualReac)lsd.d_iReac).d_heatRelease.d_type instanceof HeatRelease.HRRType);
			assertEquals(Double.valueOf(88.0), 
									 Double.valueOf(((Fuel.ManualReac)lsd.d_iReac).
																	d_heatRelease.d_type.val.getValue(SIUS.unit(UnitSystem.HRRPUA))));
			assertEquals(Double.valueOf(21.5), 
									 Double.valueOf(((Fuel.ManualReac)lsd.d_iReac).
																	d_heatRelease.d_extingCoeff.getValue(SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT))));
			assertEquals(Double.valueOf(22.0), 
									 Double.valueOf(((Fuel.ManualReac)lsd.d_iReac).
																	d_heatOfVap.getValue(SIUS.unit(46))));								

			assertTrue(((Fuel.ManualReac)lsd.d_iReac).d_ignition instanceof Fuel.ManualReac.ImmediateIgnite);

			// Setup reaction (MLR type)
			HeatRelease.MLRType mlrType = new HeatRelease.MLRType(
				new UnitDouble(77.0, SIUS.unit(UnitSystem.MLRPUA)),
				TimeFunction.newDefault());
			// Second surface using MLRType: 77.0 in MLRPUA units, extinguishing coefficient 20.0
			// and heat value 23.0, built on "MAT02" instead of "MAT".
			hr =
				new HeatRelease(mlrType, new UnitDouble(20.0, SIUS
					.unit(UnitSystem.EXTINGUISHING_COEFFICIENT)));
			reac =
				new Fuel.ManualReac(hr, new UnitDouble(23.0, SIUS.unit(46)),
					new Fuel.ManualReac.ImmediateIgnite());

			// Setup surface composition

			comps =
				new ArrayList<>(
					3);
			comps.add(new SurfComposition.SurfLayer.SurfComponent(1.0, mat2));

			surfList =
				new ArrayList<>(
					2);
			surfList.add(new SurfComposition.SurfLayer(new UnitDouble(2.2, SIUS.unit(UnitSystem.LENGTH)),
				comps));

			surfComp = new SurfComposition(new UnitDouble(20.0, SI.CELSIUS),
				TimeFunction.newDefault(), Backing.newDefault(), false,
				null, surfList);
			
			specInj = new SpecInjList();


			preSurface =
				new Surface("SURF03", new Color(7, 7, 7), null, new LayeredSurfDesc(
					LayeredSurfDesc.Geometry.FLAT, reac, surfComp, specInj, null, false, null, null));


			// A fresh writer, so this parse sees only the SURF03 record.
			pw = new FDSStringRenderer(new FDSRenderProps());
			d_surfRenderer.render(pw, preSurface);

			assertTrue(d_surfParser.process(parseRecord(pw.toString(), true)));
			// SURF02 is still present, so adding SURF03 brings the count from 5 to 6.
			assertEquals(6, d_mod.getSurfaceMgr().size());
			postSurface = d_mod.getSurfaceMgr().get((Object)"SURF03");
			assertTrue(postSurface.getSurfDesc() instanceof LayeredSurfDesc);
			assertEquals(new Color(7, 7, 7), postSurface.getColor());

			lsd = (LayeredSurfDesc)postSurface.getSurfDesc();
			assertEquals(Double.valueOf(2.2), Double.valueOf(lsd.d_surfComp.d_layers.get(0).
																							d_thickness.getValue(SIUS.unit(UnitSystem.LENGTH))));
			assertEquals("MAT02", (lsd.d_surfComp.d_layers.get(0).
																getComponents().iterator().next()).
																d_material.getName());
			assertEquals(Double.valueOf(1.0), Double.valueOf((lsd.d_surfComp.d_layers.get(0).
																											getComponents().iterator().
																											next()).d_massFraction));
			assertEquals(Double.valueOf(20.0), Double.valueOf(lsd.d_surfComp.d_initInnerTemp.
																												getValue(SIUS.unit(UnitSystem.TEMPERATURE))));
			assertEquals(TimeFunction.newDefault(),  lsd.d_surfComp.d_tempRamp);
			assertTrue(lsd.d_iReac instanceof Fuel.ManualReac);
			// The heat-release type must now parse back as MLRType; its value is read in MLRPUA
			// units.
			assertTrue(((Fuel.ManualReac)lsd.d_iReac).d_heatRelease.d_type instanceof HeatRelease.MLRType);
			assertEquals(Double.valueOf(77.0), 
									 Double.valueOf(((Fuel.ManualReac)lsd.d_iReac).
																	d_heatRelease.d_type.val.getValue(SIUS.unit(UnitSystem.MLRPUA))));
			assertEquals(Double.valueOf(23.0), 
									 Double.valueOf(((Fuel.ManualReac)lsd.d_iReac).
																	d_heatOfVap.getValue(SIUS.unit(46))));								
			
		}
		catch (FDSRecordFormatException e)
		{
			fail();
		}
	}

	public void testSurfaceRenderer_Intake()
	{
		FDSStringRenderer pw = new FDSStringRenderer(new FDSRenderProps());

		// Time function for the first inflow; the parsed rate's func is later compared with it
		// through equals.
		TimeFunction tf = new TimeFunction.TanH(new UnitDouble(15.0, SI.SECOND));

		// Argument order matches the checks below: val 16.0, tanVelU 51.0, tanVelV 52.0, then tf
		// and null.
		AirFlow.NormalVel normVel = new AirFlow.NormalVel(
			new UnitDouble(16.0, SIUS.unit(UnitSystem.VELOCITY)),
			new UnitDouble(51.0, SIUS.unit(UnitSystem.VELOCITY)), new UnitDouble(52.0,
				SIUS.unit(UnitSystem.VELOCITY)), tf, null);

		// Slip factor 0.86 and a parabolic profile; both are read back as d_slipFactor and
		// d_profile.
		AirFlow af = new AirFlow(normVel, 0.86, new AirFlow.ParabolicProf(), null);
		Surface preSurface = new Surface("SURF02", new Color(7, 7, 7), null, 
																		 		 new InFlowSurfDesc(af));

		try
		{
			d_surfRenderer.render(pw, preSurface);
			// parse written surface
			assertTrue(d_surfParser.process(parseRecord(pw.toString(), true)));

			assertEquals(5, d_mod.getSurfaceMgr().size());
			Surface postSurface = d_mod.getSurfaceMgr().get((Object)"SURF02");
			assertTrue(postSurface.getSurfDesc() instanceof InFlowSurfDesc);

			InFlowSurfDesc ifsd = (InFlowSurfDesc)postSurface.getSurfDesc();
			assertEquals(Double.valueOf(0.86), Double.valueOf(ifsd.d_airFlow.d_slipFactor));
			// Tangential components are read through the shared d_rate fields; the normal value
			// 16.0 needs a cast to NormalVel, at the end of this block.
			assertEquals(Double.valueOf(51.0), Double.valueOf(ifsd.d_airFlow.d_rate.tanVelU.
																												getValue(SIUS.unit(UnitSystem.VELOCITY))));
			assertEquals(Double.valueOf(52.0), Double.valueOf(ifsd.d_airFlow.d_rate.tanVelV.
																												getValue(SIUS.unit(UnitSystem.VELOCITY))));
			assertEquals(tf, ifsd.d_airFlow.d_rate.func);

			assertTrue(ifsd.d_airFlow.d_profile instanceof AirFlow.ParabolicProf);
			assertTrue(ifsd.d_airFlow.d_rate instanceof AirFlow.NormalVel);
			assertEquals(Double.valueOf(16.0), 
									 Double.valueOf(((AirFlow.NormalVel)ifsd.d_airFlow.d_rate).
															 val.getValue(SIUS.unit(UnitSystem.VELOCITY))));

			pw = new FDSStringRenderer(new FDSRenderProps());

			tf = new TimeFunction.TanH(new UnitDouble(15.0, SI.SECOND));

			// Volume-flux rate: val 17.0 in VOLUME_FLUX units, tangential velocities 51.5 and
			// 52.5, and a new TanH(15 s) that must equal the parsed func.
			AirFlow.VolumeFlux volFlux = new AirFlow.VolumeFlux(new UnitDouble(17.0,
				SIUS.unit(UnitSystem.VOLUME_FLUX)), new UnitDouble(51.5, SIUS
				.unit(UnitSystem.VELOCITY)), new UnitDouble(52.5, SIUS
				.unit(UnitSystem.VELOCITY)), tf, null);

			// Atmospheric profile with d_exponent 0.4 and d_origin 12.0 m, both checked after
			// parsing.
			af = new AirFlow(volFlux, 0.86, new AirFlow.AtmosphericProf(0.4,
				new UnitDouble(12.0, SI.METER)), null);

			preSurface = new Surface("SURF03", new Color(7, 7, 7), null, new InFlowSurfDesc(af));

			d_surfRenderer.render(pw, preSurface);

			// parse written surface
			assertTrue(d_surfParser.process(parseRecord(pw.toString(), true)));

			// Third surface record in this test after two earlier ones: 4 + 2 = 6.
			assertEquals(6, d_mod.getSurfaceMgr().size());
			postSurface = d_mod.getSurfaceMgr().get((Object)"SURF03");
			assertTrue(postSurface.getSurfDesc() instanceof InFlowSurfDesc);

			ifsd = (InFlowSurfDesc)postSurface.getSurfDesc();
			assertEquals(Double.valueOf(0.86), Double.valueOf(ifsd.d_airFlow.d_slipFactor));
			assertEquals(Double.valueOf(51.5), Double.valueOf(ifsd.d_airFlow.d_rate.tanVelU.
																												getValue(SIUS.unit(UnitSystem.VELOCITY))));
			assertEquals(Double.valueOf(52.5), Double.valueOf(ifsd.d_airFlow.d_rate.tanVelV.
																												getValue(SIUS.unit(UnitSystem.VELOCITY))));
			assertEquals(tf, ifsd.d_airFlow.d_rate.func);

			assertTrue(ifsd.d_airFlow.d_profile instanceof AirFlow.AtmosphericProf);
			assertEquals(Double.valueOf(0.4), 
									 Double.valueOf(((AirFlow.AtmosphericProf)ifsd.d_airFlow.
																	d_profile).d_exponent));
			assertEquals(Double.valueOf(12.0), 
									 Double.valueOf(((AirFlow.AtmosphericProf)ifsd.d_airFlow.
																	d_profile).d_origin.getValue(SI.METER)));

			// The rate type must survive as VolumeFlux, not fall back to NormalVel.
			assertTrue(ifsd.d_airFlow.d_rate instanceof AirFlow.VolumeFlux);
			assertEquals(Double.valueOf(17.0), 
									 Double.valueOf(((AirFlow.VolumeFlux)ifsd.d_airFlow.
																	d_rate).val.getValue(SIUS.unit(UnitSystem.VOLUME_FLUX))));

			pw = new FDSStringRenderer(new FDSRenderProps());

			// TSquared replaces TanH here, so the round trip also covers a second time-function
			// kind.
			tf = new TimeFunction.TSquared(new UnitDouble(11.0, SI.SECOND));

			// Rate given as total mass flux, 17.0 in MASS_FLUX units, with the same tangential
			// values as before.
			AirFlow.TotalMassFlux tmf = new AirFlow.TotalMassFlux(new UnitDouble(17.0,
				SIUS.unit(UnitSystem.MASS_FLUX)), new UnitDouble(51.5, SIUS
				.unit(UnitSystem.VELOCITY)), new UnitDouble(52.5, SIUS
				.unit(UnitSystem.VELOCITY)), tf, null);

			af = new AirFlow(tmf, 0.86, new AirFlow.AtmosphericProf(0.4, new UnitDouble(
				12.0, SI.METER)), null);

			preSurface = new Surface("SURF04", new Color(7, 7, 7), null, new InFlowSurfDesc(af));

			d_surfRenderer.render(pw, preSurface);

			// parse written surface
			assertTrue(d_surfParser.process(parseRecord(pw.toString(), true)));

			// Third surface in this test: 4 + 3 = 7.
			assertEquals(7, d_mod.getSurfaceMgr().size());
			postSurface = d_mod.getSurfaceMgr().get((Object)"SURF04");
			assertTrue(postSurface.getSurfDesc() instanceof InFlowSurfDesc);

			ifsd = (InFlowSurfDesc)postSurface.getSurfDesc();
			assertEquals(Double.valueOf(0.86), Double.valueOf(ifsd.d_airFlow.d_slipFactor));
			assertEquals(Double.valueOf(51.5), Double.valueOf(ifsd.d_airFlow.d_rate.tanVelU.
																												getValue(SIUS.unit(UnitSystem.VELOCITY))));
			assertEquals(Double.valueOf(52.5), Double.valueOf(ifsd.d_airFlow.d_rate.tanVelV.
																												getValue(SIUS.unit(UnitSystem.VELOCITY))));
			assertEquals(tf, ifsd.d_airFlow.d_rate.func);

			assertTrue(ifsd.d_airFlow.d_profile instanceof AirFlow.AtmosphericProf);
			assertEquals(Double.valueOf(0.4), 
									 Double.valueOf(((AirFlow.AtmosphericProf)ifsd.d_airFlow.d_profile).
																	 d_exponent));
			assertEquals(Double.valueOf(12.0), 
									 Double.valueOf(((AirFlow.AtmosphericProf)ifsd.d_airFlow.d_profile).
																	 d_origin.getValue(SI.METER)));
			// The rate must parse back as TotalMassFlux, and its val is read in MASS_FLUX units.
			assertTrue(ifsd.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux);
			assertEquals(Double.valueOf(17.0), 
									 Double.valueOf(((AirFlow.TotalMassFlux)ifsd.d_airFlow.d_rate).
																	 val.getValue(SIUS.unit(UnitSystem.MASS_FLUX))));

		}
		catch (FDSRecordFormatException e)
		{
			fail();
		}
	}

	public void testSurfaceRenderer_Burner_no_part_inj()
	{
		FDSStringRenderer pw = new FDSStringRenderer(new FDSRenderProps());
		UnitDouble ex1 = new UnitDouble(1.0, SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT));
		UnitDouble hrr1 = new UnitDouble(2.0, SIUS.unit(UnitSystem.HRRPUA));
		TimeFunction tf = new TimeFunction.TanH(new UnitDouble(3.0, SI.SECOND));
		HeatRelease.HRRType hrType = new HeatRelease.HRRType(hrr1, tf);
		HeatRelease hr = new HeatRelease(hrType, ex1);
		// Default temperature regulation, the HRR heat release, and a null d_partInj, so no
		// particle record is needed.
		Surface preSurface = new Surface("SURF02", new Color(7, 7, 7), null,
			new BurnerSurfDesc(TempRegulation.newDefault(), hr, null));
		try
		{
			d_surfRenderer.render(pw, preSurface);
			assertTrue(d_surfParser.process(parseRecord(pw.toString(), true)));
			assertEquals(5, d_mod.getSurfaceMgr().size());

			Surface postSurface = d_mod.getSurfaceMgr().get((Object)"SURF02");
			assertTrue(postSurface.getSurfDesc() instanceof BurnerSurfDesc);
			BurnerSurfDesc bsd = (BurnerSurfDesc)postSurface.getSurfDesc();
			// Whole UnitDouble objects are compared through equals, not values pulled out with
			// getValue.
			assertEquals(ex1, bsd.d_heatRelease.d_extingCoeff);
			assertEquals(hrr1, bsd.d_heatRelease.d_type.val);
			assertEquals(tf, bsd.d_heatRelease.d_type.func);

			pw = new FDSStringRenderer(new FDSRenderProps());
			UnitDouble ex2 = new UnitDouble(11.0, SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT));
			UnitDouble hrr2 = new UnitDouble(12.0, SIUS.unit(UnitSystem.MLRPUA));
			TimeFunction tf2 = new TimeFunction.TSquared(new UnitDouble(13.0, SI.SECOND));
			HeatRelease.MLRType mlrType = new HeatRelease.MLRType(hrr2, tf2);
			HeatRelease hr2 = new HeatRelease(mlrType, ex2);
			// Second burner switches to MLRType with 12.0 MLRPUA, extinguishing coefficient 11.0
			// and TSquared(13 s).
			preSurface =
				new Surface("SURF03", new Color(7, 7, 7), null, new BurnerSurfDesc(TempRegulation
					.newDefault(), hr2, null));

			d_surfRenderer.render(pw, preSurface);
			assertTrue(d_surfParser.process(parseRecord(pw.toString(), true)));
			// SURF03 is added alongside SURF02: 5 + 1 = 6.
			assertEquals(6, d_mod.getSurfaceMgr().size());

			postSurface = d_mod.getSurfaceMgr().get((Object)"SURF03");

			assertTrue(postSurface.getSurfDesc() instanceof BurnerSurfDesc);
			bsd = (BurnerSurfDesc)postSurface.getSurfDesc();
			assertEquals(ex2, bsd.d_heatRelease.d_extingCoeff);
			assertEquals(hrr2, bsd.d_heatRelease.d_type.val);
			assertEquals(tf2, bsd.d_heatRelease.d_type.func);
		}
		catch (FDSRecordFormatException e)
		{
			fail();
		}
	}

	public void testSurfaceRenderer_Burner_w_part_inj()
	{
		FDSStringRenderer pw = new FDSStringRenderer(new FDSRenderProps());
		UnitDouble ex1 = new UnitDouble(1.0, SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT));
		UnitDouble hrr1 = new UnitDouble(2.0, SIUS.unit(UnitSystem.HRRPUA));
		TimeFunction tf = new TimeFunction.TanH(new UnitDouble(3.0, SI.SECOND));
		HeatRelease.HRRType hrType = new HeatRelease.HRRType(hrr1, tf);
		HeatRelease hr = new HeatRelease(hrType, ex1);

		Particle part = new Particle("PART01");
		// The particle goes into the model's particle list before any surface refers to it.
		d_mod.getPartList().taskAdd(part);

		UnitDouble massFlux = new UnitDouble(21.2, SIUS.unit(UnitSystem.MASS_FLUX));
		// Injection of that particle with the integer 21 and a mass flux of 21.2 in MASS_FLUX
		// units; after parsing it must equal d_partInj.
		ParticleInjection prtinj = new ParticleInjection(part, 21, massFlux);

		FDSStringRenderer partWriter = new FDSStringRenderer(new FDSRenderProps());
		// Separate name map used only by the particle writer, with the particle mapped under
		// "PART"; d_surfRenderer keeps using d_nameMap.
		FDSNameMap nameMap = new FDSNameMap();
		nameMap.mapToName("PART", part);
		ParticleRenderer partRen = new ParticleRenderer(nameMap);
		partRen.render(partWriter, part);

		Surface preSurface = new Surface("SURF02", new Color(7, 7, 7), null,
			new BurnerSurfDesc(TempRegulation.newDefault(), hr, prtinj));

		try
		{
			// make sure the right particles are in the model
			ParticleParser partParse = new ParticleParser(d_pinfo);
			// The particle record is parsed into the model before the surface is rendered and
			// parsed.
			partParse.process(parseRecord(partWriter.toString()));

			d_surfRenderer.render(pw, preSurface);

			assertTrue(d_surfParser.process(parseRecord(pw.toString(), true)));
			assertEquals(5, d_mod.getSurfaceMgr().size());
			Surface postSurface = d_mod.getSurfaceMgr().get((Object)"SURF02");

			assertTrue(postSurface.getSurfDesc() instanceof BurnerSurfDesc);
			BurnerSurfDesc bsd = (BurnerSurfDesc)postSurface.getSurfDesc();
			assertEquals(ex1, bsd.d_heatRelease.d_extingCoeff);
			assertEquals(hrr1, bsd.d_heatRelease.d_type.val);
			assertEquals(tf, bsd.d_heatRelease.d_type.func);
			// The whole injection is compared through ParticleInjection.equals.
			assertEquals(prtinj, bsd.d_partInj);

			massFlux = new UnitDouble(23.7, SIUS.unit(UnitSystem.MASS_FLUX));
			Particle part2 = new Particle("PART02");
			d_mod.getPartList().taskAdd(part2);
			// The new injection and part2 are built, but the SURF03 description below receives
			// null in that place.
			prtinj = new ParticleInjection(part, 23, massFlux);

			pw = new FDSStringRenderer(new FDSRenderProps());
			UnitDouble ex2 = new UnitDouble(11.0, SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT));
			UnitDouble hrr2 = new UnitDouble(12.0, SIUS.unit(UnitSystem.MLRPUA));
			TimeFunction tf2 = new TimeFunction.TSquared(new UnitDouble(13.0, SI.SECOND));
			HeatRelease.MLRType mlrType = new HeatRelease.MLRType(hrr2, tf2);
			HeatRelease hr2 = new HeatRelease(mlrType, ex2);
			// Second burner with an MLR heat release and no particle injection.
			preSurface =
				new Surface("SURF03", new Color(7, 7, 7), null, new BurnerSurfDesc(TempRegulation
					.newDefault(), hr2, null));

			d_surfRenderer.render(pw, preSurface);
			assertTrue(d_surfParser.process(parseRecord(pw.toString(), true)));
			// Count rises from 5 to 6 with SURF03; the particle record parsed earlier does not
			// change it.
			assertEquals(6, d_mod.getSurfaceMgr().size());

			postSurface = d_mod.getSurfaceMgr().get((Object)"SURF03");

			assertTrue(postSurface.getSurfDesc() instanceof BurnerSurfDesc);
			bsd = (BurnerSurfDesc)postSurface.getSurfDesc();
			assertEquals(ex2, bsd.d_heatRelease.d_extingCoeff);
			assertEquals(hrr2, bsd.d_heatRelease.d_type.val);
			assertEquals(tf2, bsd.d_heatRelease.d_type.func);			
		}
		catch (FDSRecordFormatException e)
		{
			fail();
		}
	}
}
