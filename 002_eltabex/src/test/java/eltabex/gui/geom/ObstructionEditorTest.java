package eltabex.gui.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.Unit;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.Application;
import melvotra.units.UnitDouble;

public class ObstructionEditorTest {
	@BeforeClass
	public static void startApp() {
		System.setProperty("nosplash", "true");
		if (Application.getApp() == null)
			new EltaBex();
	}

	/** Values that differ between the edited obstructions are kept per obstruction on save. */
	@Test
	public void saveKeepsWhatDiffers() {
		PyroMod model = EltaBex.getApp().getMediator();
		Surface inert = model.getDefaultSurface();
		Surface adiabatic = model.getSurfaceMgr().get(Surface.ADIABATIC);
		Unit dens = EltaBex.getApp().getUnitSystem().getDensityUnit();
		AABoxGeom box = new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1));
		Obstruction a = new Obstruction("A", box, new Surface[] { inert });
		Surface[] bSurfs = { adiabatic, inert, inert, inert, inert, inert };
		Obstruction b = new Obstruction("B", box, bSurfs);
		a.setBulkDensity(new UnitDouble(100, dens));
		b.setBulkDensity(new UnitDouble(200, dens));
		List<IObstruction> objs = Arrays.<IObstruction>asList(a, b);

		ObstructionEditor ed = new ObstructionEditor(model, new AABoxGeomEditor(false, true));
		ed.load(model, objs);
		ed.save(model, objs);

		assertSame(inert, a.getSurfaces()[0]);
		assertSame(adiabatic, b.getSurfaces()[0]);
		assertSame(inert, b.getSurfaces()[5]);
		assertEquals(100, a.getBulkDensity().getValue(dens), 1e-9);
		assertEquals(200, b.getBulkDensity().getValue(dens), 1e-9);
	}
}
