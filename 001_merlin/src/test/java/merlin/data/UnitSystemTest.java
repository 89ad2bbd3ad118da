package merlin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.jscience.physics.units.SI;
import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;
import merlin.actions.Save;
import merlin.io.MerlinIO;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import melvotra.units.UnitDouble;

public class UnitSystemTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	/**
	 * Switching to English units relabels an unnamed floor in feet without marking the model
	 * modified, and the choice is saved with the model.
	 */
	@Test
	public void unitSystemRelabelsAndIsSaved() throws Exception
	{
		MerlinData data = new MerlinData();
		data.setInitialUnitSystem(SIUS.getInstance());
		Floor floor = data.activeFloor();
		data.beginWrite();
		floor.setWorkingZ(new UnitDouble(3.048, SI.METER));
		data.endWrite();
		assertEquals("Floor 3.048 m", floor.getName());
		data.modified = false;
		data.setUnitSystem(EnglishUS.getInstance());
		assertEquals("Floor 10.0 ft", floor.getName());
		assertFalse(data.modified);

		File model = File.createTempFile("model", ".pth");
		model.deleteOnExit();
		data.filename = model.getPath();
		Save.saveToFile(null, data, false);
		MerlinIO.OpenResult res = new MerlinIO().openModel(null, data.filename);
		assertSame(EnglishUS.getInstance(), res.data.getUnitSystem());
	}
}
