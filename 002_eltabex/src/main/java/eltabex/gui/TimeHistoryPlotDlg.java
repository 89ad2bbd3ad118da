/*
 * Shows a resizable window with a list of the data series on the left and a graph on the right.
 * Column 0 of the data holds time, so the list shows the remaining labels and list index i maps to
 * data column i+1. Selecting a list entry plots that column against time, and an empty selection
 * clears the graph. The Export menu writes the graph as it is currently drawn to a PNG file.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eltabex.Intl;
import eltabex.io.TimeHistoryData;

import melvotra.gui.Graph;
import melvotra.gui.Series;
import melvotra.gui.guiAction;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiFrame;
import melvotra.gui.guiMenu;

public class TimeHistoryPlotDlg extends guiFrame
{
	private static final Color LINE_COLOR = new Color(0,64,128);

	private final TimeHistoryData d_data;
	private final Graph d_graph;
	private final JList d_list;
	private int d_showindex = 0;

	public TimeHistoryPlotDlg(JFrame owner, TimeHistoryData data)
	{
		super("Time History Plots");
		super.setResizable(true);
		d_data = data;
		
		// Its model hides the time column, so the list holds one entry per plotted quantity.
		d_list = new JList(new ListData());
		d_list.addListSelectionListener(new ListReactor());

		d_graph = new Graph();
		d_graph.setPreferredSize(new Dimension(500, 400));

		Container content = super.getContentPane();
		content.setLayout(new BorderLayout());
		
		JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
								buildNav(), buildVis());
		content.add(pane, BorderLayout.CENTER);
		setJMenuBar(buildMenuBar());
		
		// Fires ListReactor, so the first quantity is plotted before the window is packed and
		// shown.
		d_list.setSelectedIndex(0);
		pack();
		center();
	}
	private JMenuBar buildMenuBar()
	{
		JMenuBar bar = new JMenuBar();
		JMenu exportMenu = new guiMenu(Intl.__("Export"));
		exportMenu.add(new ExportAction());
		bar.add(exportMenu);
		return bar;
	}
	private Container buildNav()
	{
		JScrollPane jsp = new JScrollPane(d_list);
		jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		Dimension d = jsp.getPreferredSize();
		// The minimum is set from a copy because d is widened right after; the preferred width is
		// then at least 100 pixels.
		jsp.setMinimumSize(new Dimension(d));
		d.width = Math.max(100, d.width);
		jsp.setPreferredSize(d);
		
		return jsp;
	}
	private Container buildVis()
	{
		return d_graph;
	}
	/**
	 * Index is a list position; one is added to reach the data column, and each row supplies
	 * column 0 as x and that column as y.
	 */
	public void showDataFor(int index)
	{
		d_graph.reset();
		String label = d_data.getLabels().get(index+1);
		String quantity = d_data.getQuantities().get(index+1);
		String units = d_data.getUnits().get(index+1);
		d_graph.setTitle(label);
		d_graph.setXTitle(Intl.__("Time")+" (s)");
		d_graph.setYTitle(quantity+" ("+units+")");
		
		int n = d_data.getNumValues();
		double[] xs = new double[n];
		double[] ys = new double[n]; 
		double minx = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;
		for (int i = 0; i < n; ++i) {
			xs[i] = d_data.getValues(i).get(0);
			ys[i] = d_data.getValues(i).get(index+1);
			minx = Math.min(minx, xs[i]);
			maxx = Math.max(maxx, xs[i]);
			miny = Math.min(miny, ys[i]);
			maxy = Math.max(maxy, ys[i]);
		}
		Series s = new Series(xs, ys, label, LINE_COLOR, 13, 0, 3);
		d_graph.addSeries(s);
		d_graph.repaint();
	}
	private class ListReactor implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// Skips events sent while the selection is still changing, so the graph is rebuilt
			// once per selection.
			if (e.getValueIsAdjusting()) return;
			d_showindex = d_list.getSelectedIndex();
			if (d_showindex < 0) {
				d_graph.reset();
				d_graph.repaint();
				return;
			}
			showDataFor(d_showindex);
		}
	}
	private class ListData extends AbstractListModel
	{
		public int getSize()
		{
			// One less than the label count, leaving out the time column.
			return d_data.getLabels().size()-1;
		}
		public Object getElementAt(int index)
		{
			return d_data.getLabels().get(index+1);
		}
	}
	private class ExportAction extends guiAction
	{
		public ExportAction()
		{
			super("Image Capture...");
		}
		public void actionPerformed(ActionEvent e)
		{
			guiFileChooser gfc = new guiFileChooser("PNG","Portable Network Graphics (PNG) Images");
			gfc.setAcceptAllFileFilterUsed(false); // only PNG
			gfc.setSelectedFile(new File("untitled.png"));
			if (gfc.showSaveDialog(TimeHistoryPlotDlg.this) ==
								JFileChooser.APPROVE_OPTION) {
				File dest = gfc.getSelectedFile();
				// The image takes the graph's current on-screen size, so the exported PNG matches
				// what is displayed.
				BufferedImage img = new BufferedImage(d_graph.getWidth(),d_graph.getHeight(),BufferedImage.TYPE_INT_ARGB); // width, height, alpha
				Graphics2D g2d = img.createGraphics();
				d_graph.paint(g2d);
				g2d.dispose();
				try {
					// The check ignores case; when the chosen name lacks the extension, ".png" is
					// appended, so a chosen "plot" is written as "plot.png".
					if (dest.getName().toLowerCase().endsWith(".png")) {
						ImageIO.write(img,"png",dest);
					} else {
						ImageIO.write(img,"png",new File(dest.getPath()+".png"));
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(TimeHistoryPlotDlg.this,
							"Error saving image: "+ex.getMessage());
				}
			}
		}
	}
}
