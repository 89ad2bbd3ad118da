package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;

import org.jscience.physics.units.SI;
import org.junit.Test;

import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

public class guiValueFieldTest {

	@Test
	public void intFieldChecksTextRangeAndEmpty() {
		guiIntField f = new guiIntField(5, IntVR.between(1, 10, true, true));
		assertTrue(f.validateData(false, false));
		f.setText("11");
		assertFalse(f.validateData(false, false));
		f.setText("x");
		assertFalse(f.validateData(false, false));
		assertNull(f.getValue());
		f.setText("");
		assertFalse(f.validateData(false, false));
		f.setEmptyAllowed(true);
		assertTrue(f.validateData(false, false));
	}

	@Test
	public void spinBoxStepsStopAtItsMinAndMax() {
		SpinBox box = new SpinBox(5, 0, 5);
		((JButton) box.getComponent(1)).doClick();
		assertEquals(5, box.getValue());
		box.setValue(0);
		((JButton) box.getComponent(2)).doClick();
		assertEquals(0, box.getValue());
	}

	@Test
	public void specialValueShowsAndReadsByName() {
		guiIntField f = new guiIntField(IntVR.between(1, 10, true, true));
		f.addSpecialValue("AUTO", Integer.valueOf(99));
		f.setValue(99);
		assertEquals("AUTO", f.getText());
		assertEquals(Integer.valueOf(99), f.getValue());
		assertTrue(f.validateData(false, false));
	}

	@Test
	public void allowModifyRewritesValidTextOnly() {
		guiDoubleField f = new guiDoubleField();
		f.setText("2");
		assertTrue(f.validateData(false, false));
		assertEquals("2", f.getText());
		assertTrue(f.validateData(false, true));
		assertEquals(Double.valueOf(2.0), f.getValue());
		assertFalse("2".equals(f.getText()));
	}

	@Test
	public void unitFieldTakesDoubleRangeInDisplayUnit() {
		guiUnitDoubleField f = new guiUnitDoubleField(SI.METER, DoubleVR.above(0.0, false));
		f.setValue(new UnitDouble(2.0, SI.METER));
		assertTrue(f.validateData(false, false));
		assertEquals(2.0, f.getValue().getValue(SI.METER), 1e-9);
		f.setText("0");
		assertFalse(f.validateData(false, false));
	}
}
