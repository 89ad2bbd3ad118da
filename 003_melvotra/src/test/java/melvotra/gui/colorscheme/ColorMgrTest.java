package melvotra.gui.colorscheme;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.Properties;

import org.junit.Test;

public class ColorMgrTest {

	private static class Colors extends ColorMgr {
		final ColorScheme custom = new ColorScheme("Custom");

		Colors() {
			ColorScheme def = new ColorScheme("Default");
			def.setColor("background", Color.BLACK);
			custom.setColor("background", Color.BLACK);
			addScheme(def);
			addScheme(custom);
			setCurrentColorScheme(def);
		}
	}

	@Test
	public void storedSchemeAndColoursComeBack() {
		Colors a = new Colors();
		a.setCurrentColorScheme(a.custom);
		a.setColor("background", new Color(10, 20, 30));
		Properties p = new Properties();
		a.store(p);
		Colors b = new Colors();
		final int[] changes = { 0 };
		b.addColorChangedListener(new ColorChangedListener() {
			public void colorChanged(ColorChangedEvent e) {
				changes[0]++;
			}
		});
		b.load(p);
		assertEquals("Custom", b.getCurrentColorScheme().getName());
		assertEquals(new Color(10, 20, 30), b.getColor("background"));
		assertEquals(1, changes[0]);
	}
}
