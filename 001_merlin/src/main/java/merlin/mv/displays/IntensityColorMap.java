package merlin.mv.displays;

import java.awt.Color;

/**
 * Maps an intensity in 0..1 to a colour running from blue (0) through cyan, green and yellow to
 * red (1).
 */
public class IntensityColorMap
{
	public static Color color(double value, float alpha)
	{
		float v = (float) Math.max(0, Math.min(1, value));
		// hue 2/3 (blue) at 0 down to 0 (red) at 1
		Color c = Color.getHSBColor((1 - v) * 2f / 3f, 1f, 1f);
		return new Color(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, alpha);
	}
}
