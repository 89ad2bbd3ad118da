package melvotra.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import melvotra.util.Global;

/**
 * A 2-D line plot of one or more series, with a title, axis titles and labelled axes that cover
 * the range of the data.
 */
public class Graph extends JPanel {

	private static final int TICKS = 5;

	private final List<Series> d_series = new ArrayList<Series>();
	private String d_title = "";
	private String d_xTitle = "";
	private String d_yTitle = "";

	public Graph() {
		setBackground(Color.WHITE);
	}

	public void setTitle(String title) {
		d_title = title;
	}

	public void setXTitle(String title) {
		d_xTitle = title;
	}

	public void setYTitle(String title) {
		d_yTitle = title;
	}

	public void addSeries(Series s) {
		d_series.add(s);
	}

	/** Removes all series and titles. */
	public void reset() {
		d_series.clear();
		d_title = d_xTitle = d_yTitle = "";
		repaint();
	}

	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth(), h = getHeight();
		g.setColor(getBackground());
		g.fillRect(0, 0, w, h);
		FontMetrics fm = g.getFontMetrics();
		int fh = fm.getHeight();
		int left = 70, right = 20, top = 2 * fh, bottom = 3 * fh;
		int pw = w - left - right, ph = h - top - bottom;
		g.setColor(Color.BLACK);
		g.drawString(d_title, (w - fm.stringWidth(d_title)) / 2, fh + fm.getAscent() / 2);
		g.drawString(d_xTitle, left + (pw - fm.stringWidth(d_xTitle)) / 2, h - fh / 2);
		AffineTransform at = g.getTransform();
		g.rotate(-Math.PI / 2);
		g.drawString(d_yTitle, -(top + (ph + fm.stringWidth(d_yTitle)) / 2), fm.getAscent());
		g.setTransform(at);
		if (pw <= 0 || ph <= 0)
			return;
		g.drawRect(left, top, pw, ph);

		double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE;
		double miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
		for (Series s : d_series) {
			for (int i = 0; i < s.d_x.length; i++) {
				minx = Math.min(minx, s.d_x[i]);
				maxx = Math.max(maxx, s.d_x[i]);
				miny = Math.min(miny, s.d_y[i]);
				maxy = Math.max(maxy, s.d_y[i]);
			}
		}
		if (minx > maxx)
			return;
		// a flat range still gets a visible axis
		if (maxx == minx) {
			minx -= 0.5;
			maxx += 0.5;
		}
		if (maxy == miny) {
			miny -= 0.5;
			maxy += 0.5;
		}
		for (int i = 0; i <= TICKS; i++) {
			double fx = minx + (maxx - minx) * i / TICKS;
			double fy = miny + (maxy - miny) * i / TICKS;
			int px = left + pw * i / TICKS, py = top + ph - ph * i / TICKS;
			g.drawLine(px, top + ph, px, top + ph + 4);
			g.drawLine(left - 4, py, left, py);
			String sx = Global.formatGraph(fx), sy = Global.formatGraph(fy);
			g.drawString(sx, px - fm.stringWidth(sx) / 2, top + ph + 4 + fm.getAscent());
			g.drawString(sy, left - 6 - fm.stringWidth(sy), py + fm.getAscent() / 2);
		}
		for (Series s : d_series) {
			g.setColor(s.d_color);
			g.setStroke(new BasicStroke(Math.max(1, s.d_lineWidth)));
			Path2D.Double path = new Path2D.Double();
			for (int i = 0; i < s.d_x.length; i++) {
				double px = left + (s.d_x[i] - minx) / (maxx - minx) * pw;
				double py = top + ph - (s.d_y[i] - miny) / (maxy - miny) * ph;
				if (i == 0)
					path.moveTo(px, py);
				else
					path.lineTo(px, py);
				if (s.d_markerSize > 0) {
					int m = s.d_markerSize, x0 = (int) px - m / 2, y0 = (int) py - m / 2;
					if (s.d_markerStyle == 0)
						g.fillRect(x0, y0, m, m);
					else
						g.fillOval(x0, y0, m, m);
				}
			}
			g.draw(path);
		}
	}
}
