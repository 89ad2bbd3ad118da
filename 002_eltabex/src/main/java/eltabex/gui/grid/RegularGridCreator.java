/*
 * Builds a Swing panel where the user enters X, Y and Z cell counts for a uniform mesh, and keeps
 * the status labels around those fields current: the physical cell size, a per-axis cell-size
 * ratio with an icon, the cell count for this mesh and for the whole model, and a hint when the Y
 * or Z count is not built from factors 2, 3 and 5. The constructor builds the panel, then
 * setValues loads either an existing Grid or the defaults. Each key release in the fields or in
 * the containing GridPanel re-runs updateWarnings. d_comm is the document listener on every field
 * and also holds the observers added through addObserver. createGrid turns the field values into a
 * new Grid.
 */
package eltabex.gui.grid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;

import melvotra.gui.Comm;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitPoint3D;
import melvotra.util.IntVR;

public class RegularGridCreator implements GridCreator
{
	/**
	 * Two-decimal format used for both the cell-size text and the ratio text.
	 */
	private static final DecimalFormat FMT2 = new DecimalFormat("0.00");
	private static final DecimalFormat FMT3 = new DecimalFormat("0.000");

	/**
	 * Icons are loaded from the system class path when the class initializes; each ratio label
	 * shows one of these four at a time.
	 */
	private static final Icon ICON_GOOD = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/good.png"));
	private static final Icon ICON_MAYBE = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/maybe.png"));
	private static final Icon ICON_BAD = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/bad.png"));
	private static final Icon ICON_NONE = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/none.png"));

	private PyroMod d_pyMod;
	
	private guiLabel d_labX, d_labY, d_labZ;
	private guiLabel d_labWarnRatioX, d_labWarnRatioY, d_labWarnRatioZ;
	private MultiLineLabel d_warningLabel;
	private guiLabel d_labCellsForGrid;
	private guiLabel d_labTotalCells;
	private guiLabel d_labCellSz;
	private guiIntField d_fldX, d_fldY, d_fldZ;
	/**
	 * Grid being edited, or null when a new mesh is being defined; updateTotalCells skips it so
	 * its stored count is not added on top of the field values.
	 */
	private Grid d_currentGrid;
	private guiPanel d_panel;
	private GridPanel d_gp;
	private final Comm d_comm;

	
	/** @param gp the gridding panel this mesh creator is contained in */
	public RegularGridCreator(GridPanel gp)
	{
		PyroMod mod = EltaBex.getApp_2().getMediator();
		d_pyMod = mod;
		d_comm = new Comm();
		d_gp = gp;
		d_panel = createPanel();
		// With null this fills the fields with the defaults 20, 20 and 6, and it already calls
		// updateWarnings once.
		setValues(null);
		updateWarnings();
	}

	
	public void addObserver(Observer o)
	{
		d_comm.addObserver(o);
	}

	
	public void deleteObserver(Observer o)
	{
		d_comm.deleteObserver(o);
	}


	public guiPanel getPanel()
	{
		return d_panel;
	}


	private guiPanel createPanel()
	{
		guiPanel panel = new guiPanel();
		panel.setLayout(new GridBagLayout());

		d_fldX = new guiIntField();
		d_fldY = new guiIntField();
		d_fldZ = new guiIntField();
		
		// Every text edit in the three fields is reported to d_comm, independently of the key
		// listener added below.
		d_fldX.getDocument().addDocumentListener(d_comm);
		d_fldY.getDocument().addDocumentListener(d_comm);
		d_fldZ.getDocument().addDocumentListener(d_comm);
		
		int row = 0;
		
		// Each axis row has three columns: caption, count field, ratio label.
		d_labX = new guiLabel(Intl.__("X Cells")+":");
		d_labWarnRatioX = mkRatioWarningLabel();
		GridBagUtil.add(panel, d_labX, 0, row, 1,1, 0,0, 5, 12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_fldX, 1,row, 1,1, 0,0, 5,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_labWarnRatioX, 2,row, 1,1, 0,0, 5, 12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
		
		row++;
		
		d_labY = new guiLabel(Intl.__("Y Cells")+":");
		d_labWarnRatioY = mkRatioWarningLabel();
		GridBagUtil.add(panel, d_labY, 0, row, 1,1, 0,0, 5, 12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_fldY, 1,row, 1,1, 0,0, 5,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_labWarnRatioY, 2,row, 1,1, 0,0, 5, 12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

		row++;
		
		d_labZ = new guiLabel(Intl.__("Z Cells")+":");
		d_labWarnRatioZ = mkRatioWarningLabel();
		GridBagUtil.add(panel, d_labZ, 0, row, 1,1, 0,0, 12, 12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_fldZ, 1,row, 1,1, 0,0, 12,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_labWarnRatioZ, 2,row, 1,1, 0,0, 12, 12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

		d_labCellSz = new guiLabel();

		// These placeholder texts are replaced on the first updateTotalCells call, which runs
		// before the panel is returned to callers.
		d_labCellsForGrid = new guiLabel(Intl.__("Number of cells for %s: %d"));
		d_labTotalCells = new guiLabel(Intl.__("Total number of cells: %d"));
		
		row++;
		GridBagUtil.add(panel, d_labCellSz, 0, row, 6, 1, 0,0, 12,5,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(panel, d_labCellsForGrid, 0, row, 6,1, 0,0, 12,5,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(panel, d_labTotalCells, 0, row, 6,1, 0,0, 12,5,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
		
		row++;
		d_warningLabel = new MultiLineLabel(Intl.__("The number of cells is potentially inefficient. For maximum efficiency, the number should be factorable by 2, 3 and 5."));
		d_warningLabel.setColumns(40);
		d_warningLabel.setForeground(Color.blue);
		d_warningLabel.setVisible(false);
		GridBagUtil.add(panel, d_warningLabel, 0, row, 6,1, 0,0, 12,12,GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);

		GridBagUtil.addGlue(panel);

		d_fldX.setValueRange(IntVR.above(1, true));
		d_fldY.setValueRange(IntVR.above(1, true));
		d_fldZ.setValueRange(IntVR.above(1, true));
		
		UpdateComponentsListener ucl = new UpdateComponentsListener();
		d_fldX.addKeyListener(ucl);
		d_fldY.addKeyListener(ucl);
		d_fldZ.addKeyListener(ucl);
		// Cell size and ratios depend on the bounds held by the GridPanel, so key releases
		// reaching that panel also refresh the labels.
		d_gp.addKeyListener(ucl);

		// All three ratio labels get the size of the widest expected text, so the layout does not
		// shift as their text changes.
		Dimension minSize = calcMinWarningLblSize(d_labWarnRatioX);
		d_labWarnRatioX.setPreferredSize(minSize);
		d_labWarnRatioY.setPreferredSize(minSize);
		d_labWarnRatioZ.setPreferredSize(minSize);

		return panel;
	 }


	
	public void updateWarnings()
	{
		updateInefWarning();
		updateRatioWarnings();
		updateCellSz();
		updateTotalCells();
	}


	
	private guiLabel mkRatioWarningLabel()
	{
		guiLabel labWarn = new guiLabel(Intl.__("Cell Size Ratio: %r"));
		labWarn.setIcon(ICON_NONE);
		String base = Intl.__("<html>Ratio of this cell dimention to the shortest.<br>For best results, use cubic cells (ratio of 1.0).");
		labWarn.setToolTipText(base);
		return labWarn;
	}


	/**
	 * Product of the division counts on the three axes, e.g. 20, 20 and 6 divisions give 2400
	 * cells.
	 */
	private static int countCells(Grid g)
	{
		return g.getXDivisions().length * g.getYDivisions().length * g.getZDivisions().length;
	}


	
	public void updateTotalCells()
	{
		int cellsTotal = 0;
		
		// count cells in other grids
		for (Grid g : d_pyMod.getGridManager())
		{
			if (d_currentGrid == g) continue;
			cellsTotal += countCells(g);
		}

		int x;
		// Empty, non-numeric or sub-1 text counts as 1, so the label always shows a positive
		// product; e.g. empty X with Y=20 and Z=6 gives 120.
		try { x = Math.max(1, Integer.parseInt(d_fldX.getText())); }
		catch (Throwable t) { x = 1; }
		
		int y;
		try { y = Math.max(1, Integer.parseInt(d_fldY.getText())); }
		catch (Throwable t) { y = 1; }
		
		int z;
		try { z = Math.max(1, Integer.parseInt(d_fldZ.getText())); }
		catch (Throwable t) { z = 1; }
		
		int cellsGrid = (x*y*z);
		cellsTotal += cellsGrid;

		String gridText = String.format(Intl.__("Number of cells for mesh: %d"), cellsGrid);
		d_labCellsForGrid.setText(gridText);
		
		// The model-wide total is shown only when the grid manager holds more than one grid;
		// otherwise the line is blanked.
		if (d_pyMod.getGridManager().size() > 1)
		{
			String totText = String.format(Intl.__("Total number of cells in model: %d"), cellsTotal);
			d_labTotalCells.setText(totText);
		}
		else
		{
			d_labTotalCells.setText("");
		}
	}
	
	public void updateCellSz()
	{
		int x,y,z;
		double dx, dy, dz;
		
		try
		{			
			x = Integer.parseInt(d_fldX.getText());
			y = Integer.parseInt(d_fldY.getText());
			z = Integer.parseInt(d_fldZ.getText());
			
			// On bad counts, non-positive extents or a failing bounds lookup, the method returns
			// early and the label keeps its previous text.
			if (x < 1 || y < 1 || z < 1) return;
			
			dx = d_gp.tryGetMaxX() - d_gp.tryGetMinX();
			dy = d_gp.tryGetMaxY() - d_gp.tryGetMinY();
			dz = d_gp.tryGetMaxZ() - d_gp.tryGetMinZ();

			if (dx <= 0 || dy <= 0 || dz <= 0) return;
		}
		catch (Throwable t) { return; }
		
		// Cell edge per axis is extent divided by count, e.g. an X extent of 10 with 20 cells
		// shows 0.50.
		String sz = FMT2.format(dx/x) + " x " + FMT2.format(dy/y) + " x " + FMT2.format(dz/z);

		String text = String.format(Intl.__("Cell Size (%1$s): %2$s"),
			d_gp.getUnit().toString(), sz);
		d_labCellSz.setText(text);
	}


	private static final Color ORANGE_TEXT = Color.ORANGE.darker().darker().darker().darker();
	
	public void updateRatioWarnings()
	{
		// Labels are reset first, so any early return below leaves them blank with ICON_NONE.
		d_labWarnRatioX.setText("");
		d_labWarnRatioY.setText("");
		d_labWarnRatioZ.setText("");
		d_labWarnRatioX.setIcon(ICON_NONE);
		d_labWarnRatioY.setIcon(ICON_NONE);
		d_labWarnRatioZ.setIcon(ICON_NONE);

		// Restores the normal text color in case a previous bad ratio turned a label orange.
		d_labWarnRatioX.setForeground(d_labTotalCells.getForeground());
		d_labWarnRatioY.setForeground(d_labTotalCells.getForeground());
		d_labWarnRatioZ.setForeground(d_labTotalCells.getForeground());
		
		int x, y, z;
		double dx, dy, dz;
		
		try
		{
			x = Integer.parseInt(d_fldX.getText());
			y = Integer.parseInt(d_fldY.getText());
			z = Integer.parseInt(d_fldZ.getText());
			
			if (x < 1 || y < 1 || z < 1) return;
			
			dx = d_gp.tryGetMaxX() - d_gp.tryGetMinX();
			dy = d_gp.tryGetMaxY() - d_gp.tryGetMinY();
			dz = d_gp.tryGetMaxZ() - d_gp.tryGetMinZ();
			
			if (dx <= 0 || dy <= 0 || dz <= 0) return;
		}
		catch (Throwable t) { return; }

		if (dx <= 0. || dy <= 0. || dz <= 0.) return;
		
		// too thin warning
		
		double szX = dx/x, szY = dy/y, szZ = dz/z;
		// Each axis ratio is taken against the smallest cell edge, so the smallest axis always
		// gets a ratio of 1.
		double smallCell = min(szX, szY, szZ);
		
		updateRatioWarning(d_labWarnRatioX, x, szX, smallCell);
		updateRatioWarning(d_labWarnRatioY, y, szY, smallCell);
		updateRatioWarning(d_labWarnRatioZ, z, szZ, smallCell);
	}
	
	
	
	private static Dimension calcMinWarningLblSize(guiLabel sampleLbl)
	{
		// The label text is swapped only to measure the preferred size and is put back before
		// returning.
		String txt = sampleLbl.getText();
		// Counts of 10000 and a ratio of 10000 produce the longest text expected, including the
		// suggestion suffix.
		String warning = getWarning(10000, 10000.);
		sampleLbl.setText(warning);
		Dimension size = sampleLbl.getPreferredSize();
		sampleLbl.setText(txt);
		return size;
	}



	private static String getWarning(int cellsWanted, double ratio)
	{
		String warnBase = Intl.__("Cell Size Ratio: %r");
		
		String strRat = FMT2.format(ratio);
		warnBase = warnBase.replaceFirst("%r", strRat);
		
		// The suggestion suffix appears only past 1.25, the same threshold at which
		// updateRatioWarning stops showing ICON_GOOD.
		if (ratio > 1.25)
		{
			String subBase = " " + Intl.__("(suggested cells: %s)");
			subBase = subBase.replaceFirst("%s", Integer.toString(cellsWanted));
			warnBase += subBase;
		}

		return warnBase;
	}


	private static void updateRatioWarning(guiLabel lbl, int count, double sz, double smallCell)
	{
		// Example: extents 100, 100 and 10 with counts 20, 20 and 5 give edges 5, 5 and 2; X has
		// ratio 2.5, so want is 50, the count that would shrink X cells to the smallest edge.
		double ratio = sz/smallCell;
		int want = (int) (ratio * count);

		String warning = getWarning(want, ratio);
		lbl.setText(warning);

		// Ratio of 2 or more shows ICON_BAD with dark orange text, above 1.25 shows ICON_MAYBE,
		// anything else ICON_GOOD.
		if (ratio >= 2.)
		{
			lbl.setIcon(ICON_BAD);
			lbl.setForeground(ORANGE_TEXT);
		}
		else if (ratio > 1.25)
		{
			lbl.setIcon(ICON_MAYBE);
		}
		else
		{
			lbl.setIcon(ICON_GOOD);
		}
	}


	
	/**
	 * Smallest of one or more values; the first argument guarantees at least one.
	 */
	private double min(double v1, double... vals)
	{
		double min = v1;
		for (double v : vals)
		{
			min = Math.min(min, v);
		}
		return min;
	}



	/**
	 * Every key release or item change re-runs all four label updates.
	 */
	private class UpdateComponentsListener implements KeyListener, ItemListener
	{
		public void keyPressed(KeyEvent e) {}
		public void keyTyped(KeyEvent e) {}
		public void keyReleased(KeyEvent e)
		{
			updateWarnings();
		}
		public void itemStateChanged(ItemEvent e)
		{
			updateWarnings();
		}
	}
	
	
	
	private void updateInefWarning()
	{
		try
		{
			// Only the Y and Z counts are checked; a parse failure leaves colors and warning
			// visibility as they were.
			int y = Integer.parseInt(d_fldY.getText());
			int z = Integer.parseInt(d_fldZ.getText());

			boolean yInef = !div235(y);
			boolean zInef = !div235(z);

			Color fgInef = Color.BLUE;
			Color fgOK = Color.BLACK;
			
			// Blue captions match the blue text of d_warningLabel, linking each flagged axis to
			// the hint.
			d_labY.setForeground(yInef ? fgInef : fgOK);
			d_labZ.setForeground(zInef ? fgInef : fgOK);
			d_warningLabel.setVisible(yInef || zInef);
		}
		catch (NumberFormatException nfe) {}
	}


	public int getDefaultDivsX() { return 20; }
	public int getDefaultDivsY() { return 20; }
	public int getDefaultDivsZ() { return 6; }

	public String getPanelName()
	{
		return Intl.__("Uniform");
	}

	/**
	 * Stores the grid before filling the fields so the refresh at the end leaves it out of the
	 * other-grid sum.
	 */
	public void setValues(Grid g)
	{
		d_currentGrid = g;
		
		if (g != null)
		{
			d_fldX.setValue(g.getXDivisions().length);
			d_fldY.setValue(g.getYDivisions().length);
			d_fldZ.setValue(g.getZDivisions().length);
		}
		else
		{
			d_fldX.setValue(getDefaultDivsX());
			d_fldY.setValue(getDefaultDivsY());
			d_fldZ.setValue(getDefaultDivsZ());
		}

		updateWarnings();
	}


	/**
	 * Checks the fields in X, Y, Z order and stops at the first one that fails.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if (!d_fldX.validateData(showWarn, allowModify)) return false;
		if (!d_fldY.validateData(showWarn, allowModify)) return false;
		if (!d_fldZ.validateData(showWarn, allowModify)) return false;
		return true;
	}


	/**
	 * These read the fields directly, so callers should run validateData first.
	 */
	public int getNumX() { return d_fldX.getValue(); }
	public int getNumY() { return d_fldY.getValue(); }
	public int getNumZ() { return d_fldZ.getValue(); }


	public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt)
	{
		return new Grid("Mesh", minPt, maxPt, getNumX(), getNumY(), getNumZ());
	}
	
	
	/**
	 * Divides out factors of 2, 3 and 5 until a bare 2, 3 or 5 remains, e.g. 60 → 30 → 15 → 5 is
	 * true, while 14 → 7 is false; 1 and values below 1 are false.
	 */
	public static boolean div235(int n)
	{
		if (n < 1) return false;
		if (n == 2 || n == 3 || n == 5) return true;
		if (n%2 == 0) return div235(n/2);
		if (n%3 == 0) return div235(n/3);
		if (n%5 == 0) return div235(n/5);
		return false;
	}


	
	/** Gets the next efficient mesh division count, decreases from the number specified */
	public static int getNextDiv235Down(int n)
	{
		// Counts down while i stays above 1, so 7 gives 6 and any n of 1 or less gives -1.
		for (int i = n; i > 1; --i) { if (div235(i)) return i; }
		return -1;
	}
	
	
	/** Gets the next efficient mesh division count, increases from the number specified */
	public static int getNextDiv235Up(int n)
	{
		// For n of 1 or less the first match is 2; e.g. 7 gives 8.
		for (int i = n; i < Integer.MAX_VALUE; ++i) { if (div235(i)) return i; }
		return -1;
	}


	/**
	 * Cell sizes follow directly from bounds and counts, so there is nothing to precompute.
	 */
	public void calcCellSizes()
	{
		// nothing to do - this is uniform
	}


	public static boolean isGridRegular(Grid g)
	{
		// Every division is compared with exact double equality in the application's length unit;
		// each axis must have at least one division because index 0 is read first.
		Unit unit = EltaBex.getApp_2().getUnitSystem().getLengthUnit();
				
		double xLen = g.getXDivisions()[0].getValue(unit);
		double yLen = g.getYDivisions()[0].getValue(unit);
		double zLen = g.getZDivisions()[0].getValue(unit);

		for (int i = 0; i < g.getXDivisions().length; ++i)
		{
			if (g.getXDivisions()[i].getValue(unit) != xLen) return false;
		}
		
		for (int i = 0; i < g.getYDivisions().length; ++i)
		{
			if (g.getYDivisions()[i].getValue(unit) != yLen) return false;
		}
		
		for (int i = 0; i < g.getZDivisions().length; ++i)
		{
			if (g.getZDivisions()[i].getValue(unit) != zLen) return false;
		}
		
		return true;
	}
}
