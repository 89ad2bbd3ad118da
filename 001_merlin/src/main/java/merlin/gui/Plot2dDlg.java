package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;

import melvotra.gui.Graph;
import melvotra.gui.Series;
import melvotra.gui.guiFrame;
import melvotra.util.CSVLineParser;

/**
 * Plots the columns of a simulation's CSV result file (room usage or door flow) against time,
 * the first column. The list picks the column to show.
 */
public class Plot2dDlg extends guiFrame
{
	private static final Color LINE_COLOR = new Color(0, 64, 128);

	/** How the values of a column are shown. */
	public static abstract class Mode
	{
		abstract String getYTitle();

		abstract double[] convert(double[] times, double[] values);
	}

	/** The values as they are: occupant counts at each time. */
	public static class CountMode extends Mode
	{
		public static final CountMode INSTANCE = new CountMode();

		String getYTitle()
		{
			return Intl.__("Occupants");
		}

		double[] convert(double[] times, double[] values)
		{
			return values;
		}
	}

	/** Counts per output interval divided by the interval: persons per second. */
	private final Mode d_flowRateMode = new Mode()
	{
		String getYTitle()
		{
			return Intl.__("Flow Rate (pers/s)");
		}

		double[] convert(double[] times, double[] values)
		{
			double[] rates = new double[values.length];
			for (int i = 0; i < values.length; i++)
			{
				double dt = times[i] - (i == 0 ? 0 : times[i - 1]);
				rates[i] = dt > 0 ? values[i] / dt : 0;
			}
			return rates;
		}
	};

	private final Graph d_graph = new Graph();
	private final JList d_list = new JList();
	private List<String> d_labels = new ArrayList<String>();
	private List<double[]> d_rows = new ArrayList<double[]>();
	private Mode d_mode = CountMode.INSTANCE;

	public Plot2dDlg()
	{
		super(Intl.__("Time History Plots"));
		d_graph.setPreferredSize(new Dimension(500, 400));
		d_list.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting() && d_list.getSelectedIndex() >= 0)
					showColumn(d_list.getSelectedIndex() + 1);
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(d_list), d_graph),
			BorderLayout.CENTER);
		pack();
	}

	public Mode getFlowRateMode()
	{
		return d_flowRateMode;
	}

	/**
	 * Reads the file (asking for one when it is null or cannot be read) and shows its first data
	 * column.
	 */
	public void loadDataFile(File file, Mode mode)
	{
		if (file == null || !file.canRead())
			file = guiUtil.getOpenFile(this, "LastDir.Open", "csv", Intl.__("Simulation Results"));
		if (file == null)
			return;
		d_mode = mode;
		try
		{
			read(file);
		}
		catch (IOException | NumberFormatException e)
		{
			JOptionPane.showMessageDialog(this, String.format(Intl.__("Could not read %s:\n%s"), file, e),
				getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		setTitle(file.getName());
		d_list.setListData(d_labels.subList(Math.min(1, d_labels.size()), d_labels.size()).toArray());
		if (d_labels.size() > 1)
			d_list.setSelectedIndex(0);
	}

	private void read(File file) throws IOException
	{
		List<String> labels = new ArrayList<String>();
		List<double[]> rows = new ArrayList<double[]>();
		BufferedReader in = new BufferedReader(new FileReader(file));
		try
		{
			for (String line = in.readLine(); line != null; line = in.readLine())
			{
				List<String> fields = fields(line);
				if (labels.isEmpty())
					labels = fields;
				else if (!fields.isEmpty())
				{
					double[] row = new double[fields.size()];
					for (int i = 0; i < row.length; i++)
						row[i] = Double.parseDouble(fields.get(i));
					rows.add(row);
				}
			}
		}
		finally
		{
			in.close();
		}
		d_labels = labels;
		d_rows = rows;
	}

	/** The trimmed fields of a line; the empty field after a trailing comma is dropped. */
	private static List<String> fields(String line)
	{
		List<String> fields = new ArrayList<String>();
		for (String f : CSVLineParser.parse(line, ",", "\""))
			fields.add(f.trim());
		if (!fields.isEmpty() && fields.get(fields.size() - 1).isEmpty())
			fields.remove(fields.size() - 1);
		return fields;
	}

	private void showColumn(int col)
	{
		double[] times = new double[d_rows.size()];
		double[] values = new double[d_rows.size()];
		for (int i = 0; i < times.length; i++)
		{
			times[i] = d_rows.get(i)[0];
			values[i] = d_rows.get(i)[col];
		}
		d_graph.reset();
		d_graph.setTitle(d_labels.get(col));
		d_graph.setXTitle(Intl.__("Time") + " (s)");
		d_graph.setYTitle(d_mode.getYTitle());
		d_graph.addSeries(new Series(times, d_mode.convert(times, values), d_labels.get(col), LINE_COLOR, 13, 0, 3));
		d_graph.repaint();
	}
}
