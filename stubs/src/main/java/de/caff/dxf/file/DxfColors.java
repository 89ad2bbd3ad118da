/*
 * Small stand-in for the DXF library the code was written against: the RGB values of the AutoCAD
 * colour index (ACI) 0..255, computed from the table's layout.
 */
package de.caff.dxf.file;

public class DxfColors {
	public static int[] red = new int[256];
	public static int[] green = new int[256];
	public static int[] blue = new int[256];

	static {
		// 1..9: red, yellow, green, cyan, blue, magenta, white, dark grey, light grey
		int[] named = { 0x000000, 0xff0000, 0xffff00, 0x00ff00, 0x00ffff, 0x0000ff, 0xff00ff, 0xffffff, 0x808080, 0xc0c0c0 };
		for (int i = 0; i < named.length; i++)
			set(i, named[i] >> 16, (named[i] >> 8) & 0xff, named[i] & 0xff);
		// 10..249: 24 hues in steps of 15 degrees, each in 5 brightnesses, full and half saturated
		int[] levels = { 255, 165, 127, 76, 38 };
		for (int i = 10; i < 250; i++) {
			double hue = (i - 10) / 10 * 15 / 60.0;
			int sector = (int) hue;
			double f = hue - sector;
			int v = levels[(i % 10) / 2];
			int min = i % 2 == 0 ? 0 : v / 2;
			int up = (int) (min + (v - min) * f);
			int down = (int) (min + (v - min) * (1 - f));
			switch (sector) {
			case 0: set(i, v, up, min); break;
			case 1: set(i, down, v, min); break;
			case 2: set(i, min, v, up); break;
			case 3: set(i, min, down, v); break;
			case 4: set(i, up, min, v); break;
			default: set(i, v, min, down);
			}
		}
		// 250..255: greys
		int[] greys = { 51, 91, 132, 173, 214, 255 };
		for (int i = 0; i < greys.length; i++)
			set(250 + i, greys[i], greys[i], greys[i]);
	}

	private static void set(int i, int r, int g, int b) {
		red[i] = r;
		green[i] = g;
		blue[i] = b;
	}
}
