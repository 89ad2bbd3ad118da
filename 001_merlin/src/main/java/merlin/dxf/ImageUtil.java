/*
 * Renders a DXF drawing from a DxfImageProvider2D into an RGB BufferedImage sized to the drawing
 * bounds times a scale factor, with antialiasing and quality rendering hints turned on.
 * getPreferredRes suggests a scale that brings a width into the 512 to 4096 pixel range, and main
 * shows one rendered file in a window.
 */
package merlin.dxf;

import de.caff.dxf.image.DxfImageProvider2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class ImageUtil
	{
	private static final int MIN_RES = 512;
	private static final int MAX_RES = 4096;

	public static BufferedImage toImage(DxfImageProvider2D img, Color bkgColor, float scale)
		{
		Rectangle2D r = img.getBounds();
		double assr = r.getHeight() / r.getWidth();
		// Pixel sizes are truncated, so a width of 100.7 at scale 4 gives 402 pixels; a zero
		// result in either direction makes the BufferedImage constructor throw
		// IllegalArgumentException.
		int w = (int) (r.getWidth() * scale);
		int h = (int) (r.getHeight() * scale);
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) bi.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		img.paint(g, w, h, bkgColor);
		return bi;
		}

	/**
	 * Only the width decides the result: 200 gives 512/200 = 2.56, 8192 gives 4096/8192 = 0.5, and
	 * any width from 512 to 4096 gives 1.
	 */
	public static float getPreferredRes(double w, double h)
		{
		if (w < MIN_RES)
			{
			return (float) (MIN_RES / w);
			}
		if (w > MAX_RES)
			{
			return (float) (MAX_RES / w);
			}
		return 1.0f;
		}

	public static float getPreferredRes(Rectangle2D r)
		{
		return getPreferredRes(r.getWidth(), r.getHeight());
		}

	public static void main(String[] args) throws Exception
		{
		JFrame frame = new JFrame();
		// Reads the DXF path from the first argument and renders it on black at four times its
		// bounds.
		BufferedImage bi = toImage(new DxfImageProvider2D(args[0]), Color.BLACK, 4.0f);
		JLabel l = new JLabel(new ImageIcon(bi));
		frame.getContentPane().add(l);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		}
	}
