/*
 * Shows a polygon's vertices as rows of a three-column X/Y/Z table and turns them back into a
 * polygon for geometry sources. Values move from an IPolygon into the table through load, from the
 * table into a Point3d array through getPoints, and back out through save, which builds the new
 * polygon. validateData checks that array (no empty cells, at least three distinct points, all
 * coplanar) before save is used. Each change to the table model is passed to getComm().touch, and
 * polyProp is the single path for reading and writing a source's geometry.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPolygon;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.PropertyUtil;

/** Edits a polygon.
 */
public class PolygonEditor extends guiPanel implements IGeomEditor<IPolygon>
{
    /**
     * Name of the one face this editor reports through getFaceNames.
     */
    public static final String FACE_NAME = Intl.__("Face");

    /** * Model backing the table */
    private final guiDefaultTableModel d_model;

    /**
     * The table from the guiTableEditor, which adds row add, insert, clipboard and delete actions
     * around it.
     */
    private final guiTable d_table;

    /** Construct a new polygon editor */
    public PolygonEditor()
    {
        super(new GridBagLayout());

        // Declaring every column as UnitDouble makes the UnitDouble renderer set below apply to
        // all three columns.
        Class[] clazzes = new Class[] { UnitDouble.class, UnitDouble.class, UnitDouble.class };
        String[] headers = new String[] { Intl.__("X"), Intl.__("Y"), Intl.__("Z") };

        guiTableEditor editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers,
            clazzes), guiTableEditor.ADD | guiTableEditor.INSERT | guiTableEditor.CLIPBOARD | guiTableEditor.DELETE);
        d_table = editor.getTable();
        // A keystroke on a selected cell moves focus into the cell's text field, so typing starts
        // an edit at once.
        d_table.setSurrendersFocusOnKeystroke(true);
        d_table.setDefaultRenderer(UnitDouble.class, new UDRenderer());
        // One editor instance serves all three columns; a JTable edits only one cell at a time.
        UDEditor cellEditor = new UDEditor();
        d_table.getColumnModel().getColumn(0).setCellEditor(cellEditor);
        d_table.getColumnModel().getColumn(1).setCellEditor(cellEditor);
        d_table.getColumnModel().getColumn(2).setCellEditor(cellEditor);
        d_table.setPreferredScrollableViewportSize(new Dimension(200, 100));

        // Kept so rows can be read and written directly by load, getPoints and rowOfPoint.
        d_model = (guiDefaultTableModel)d_table.getModel();

        guiLabel lbl = new guiLabel(Intl.__("Points:"));
        GridBagUtil.add(this, lbl, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.NORTHWEST);
        GridBagUtil.add(this, editor, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.NORTHWEST);

        d_model.addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                // Forwards every model change, including the row rebuilds done by load, to
                // getComm().touch.
                getComm().touch(e);
            }
        });
    }

    public int getNumSides()
    {
        // Counts table rows, so consecutive duplicate rows count here even though getPoints drops
        // them.
        return d_model.getRowCount();
    }

    private static class UDRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
        {
            UnitDouble val = (UnitDouble)value;
            // A null cell, such as a newly added row, is drawn blank rather than failing.
            String text = (val == null) ? "" : Global.format(val);
            return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row,
                column);
        }
    }

    private static class UDEditor extends DefaultCellEditor implements TableCellEditor
    {
        public UDEditor()
        {
            super(new JTextField());
        }

        public Object getCellEditorValue()
        {
            // The raw text is parsed in the application's current length unit; text that fails to
            // parse gives null, which getPoints treats as an empty cell.
            Object text = super.getCellEditorValue();
            if (text == null) { return null; }

            try
            {
                UnitDouble ud = Global.parseUnitDouble(text.toString(), EltaBex.getApp().getUnitSystem()
                    .getLengthUnit());
                return ud;
            }
            catch (ParseException e)
            {
                return null;
            }
        }

        public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column)
        {
            UnitDouble ud = (UnitDouble)value;
            // The edit field starts with the same formatted text the renderer shows.
            String text = (ud == null) ? "" : Global.format(ud);
            return super.getTableCellEditorComponent(table, text, isSelected, row, column);
        }

        @Override
        public boolean stopCellEditing()
        {
            // Refusing to stop while the text does not parse keeps the editor open on the bad
            // entry, so an unparseable value never reaches the model as a silent null.
            Object text = super.getCellEditorValue();
            if (text != null)
            {
                try
                {
                    Global.parseUnitDouble(text.toString(), EltaBex.getApp().getUnitSystem()
                        .getLengthUnit());
                }
                catch (ParseException e)
                {
                    return false;
                }
            }
            return super.stopCellEditing();
        }
    }

    /******************************************************************************************
     * Implementation of IGeomEditor
     ******************************************************************************************/

    public String[] getFaceNames()
    {
        return new String[] { FACE_NAME };
    }
    public int getNumFaces()
    {
        return 1;
    }
    public String getGeomName()
    {
        return Intl.__("Polygon");
    }
    public guiPanel getPanel()
    {
        return this;
    }

    public boolean validateData(Collection<? extends IGeomSrc> objs, boolean error, boolean verify)
    {
        if (verify)
        {
            // With verify set, an open cell edit is committed first; if it cannot be committed,
            // validation fails without any message.
            if (!d_table.commitEditing()) { return false; }
        }

        Point3d[] points = getPoints();
        if (points == null)
        {
            error(error, Intl.__("Empty cells are not permitted."));
            return false;
        }
        else if (points.length == 0)
        {
            // An empty table is accepted only when more than one object is edited; save then
            // yields null and save(objs) leaves their geometry untouched. With one object an empty
            // table falls through to the three-point check.
            if (objs.size() > 1)
            {
                return true;
            }
        }

        // Counted after consecutive duplicates are removed, so rows A, A, B give two points and
        // fail.
        if (points.length < 3)
        {
            error(error, Intl.__("Polygons must have at least 3 points."));
            return false;
        }

        // Tolerance is in Geometry.LU. The table rows of the returned indices are selected before
        // the message is shown.
        int[] nonCoplanar = Util3D.getNonCoplanar(1e-06, points);
        if (nonCoplanar.length > 0)
        {
            d_table.getSelectionModel().clearSelection();
            for (int index : nonCoplanar)
            {
                // The returned indices refer to the deduplicated array, so each must be mapped
                // back to a table row.
                int row = rowOfPoint(index);
                d_table.getSelectionModel().addSelectionInterval(row, row);
            }
            error(error, Intl.__("All points must be coplanar."));
            return false;
        }

        return true;
    }

    private void error(boolean error, String msg)
    {
        if (error)
        {
            // Only when error is true does a modal dialog appear; otherwise the caller just
            // receives false.
            JOptionPane.showMessageDialog(this, msg, Intl.__("Invalid Polygon"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    public void load(Collection<? extends IGeomSrc> objs)
    {
        // A value that is not an IPolygon is treated as no polygon, which clears the table.
        Object poly = PropertyUtil.getProperty(polyProp, objs);
        if (!(poly instanceof IPolygon))
        {
            poly = null;
        }

        load((IPolygon)poly);
    }

    public void save(Collection<? extends IGeomSrc> objs)
    {
        IPolygon poly = save();
        if (poly != null)
        {
            PropertyUtil.setProperty(polyProp, poly, objs);
        }
    }

    /******************************************************************************************
     * Internal helper methods
     ******************************************************************************************/

    /** @return the table row of the given index into the points returned by getPoints */
    private int rowOfPoint(int index)
    {
        Point3d prev = null;
        int kept = -1;
        for (int row = 0; row < d_model.getRowCount(); row++)
        {
            UnitDouble x = (UnitDouble)d_model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble)d_model.getValueAt(row, 1);
            UnitDouble z = (UnitDouble)d_model.getValueAt(row, 2);
            Point3d p = new Point3d(x.getValue(Geometry.LU), y.getValue(Geometry.LU), z
                .getValue(Geometry.LU));
            if (!p.equals(prev))
            {
                kept++;
            }
            if (kept == index)
            {
                return row;
            }
            prev = p;
        }
        return index;
    }

    /** @return the points currently in the table */
    private Point3d[] getPoints()
    {
        List<Point3d> points = new ArrayList<Point3d>();
        Point3d prev = null;
        for (int row = 0; row < d_model.getRowCount(); row++)
        {
            // Get the point from the table
            UnitDouble x = (UnitDouble)d_model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble)d_model.getValueAt(row, 1);
            UnitDouble z = (UnitDouble)d_model.getValueAt(row, 2);

            // A single empty cell makes the whole result null, which validateData reports and save
            // turns into no polygon.
            if ((x == null) || (y == null) || (z == null)) { return null; }

            // Coordinates are read in Geometry.LU whatever unit they were typed in, so all later
            // checks use one unit.
            Point3d p = new Point3d(x.getValue(Geometry.LU), y.getValue(Geometry.LU), z
                .getValue(Geometry.LU));

            // Add the point to the polygon, but don't add consecutive duplicates.
            if (!p.equals(prev))
            {
                points.add(p);
            }

            prev = p;
        }

        return points.toArray(new Point3d[points.size()]);
    }

    /** Load the given polygon */
    public void load(IPolygon polygon)
    {
        if (polygon == null)
        {
            // A null polygon clears every row, leaving an empty table.
            d_model.setNumRows(0);
            return;
        }
        Unit lu = EltaBex.getApp().getUnitSystem().getLengthUnit();

        // Rows are resized first so setValueAt can fill each existing row in place.
        d_model.setNumRows(polygon.getNumPoints());
        for (int m = 0; m < polygon.getNumPoints(); m++)
        {
            Point3d p = polygon.getPoint(m);

            // Each coordinate is held in Geometry.LU and linked to the application's length unit,
            // so getPoints can read it back in Geometry.LU.
            d_model.setValueAt(UnitDouble.from(p.x, Geometry.LU, lu), m, 0);
            d_model.setValueAt(UnitDouble.from(p.y, Geometry.LU, lu), m, 1);
            d_model.setValueAt(UnitDouble.from(p.z, Geometry.LU, lu), m, 2);
        }

    }

    /** @return the polygon being edited */
    public IPolygon save()
    {
        Point3d[] points = getPoints();
        // An empty table or any empty cell gives null rather than a polygon.
        return (points == null) || (points.length == 0) ? null : GeomUtil.newPoly(points);
    }

    /** Property controlling the geometry for an object */
    private final PropertyUtil.IProp<IGeomSrc, IPolygon> polyProp = new PropertyUtil.AProp<IGeomSrc, IPolygon>(
            IGeomSrc.class)
    {
        @Override
        public Object get(IGeomSrc obj)
        {
            return obj.getGeom();
        }
        @Override
        public void set(IGeomSrc obj, IPolygon prop)
        {
            obj.setGeom(prop);
        }
        @Override
        public boolean equal(IPolygon obj1, IPolygon obj2)
        {
            // Polygons are compared with GeomUtil.polysEqual, which replaces the default equality
            // check.
            return GeomUtil.polysEqual(obj1, obj2);
        }
    };
}
