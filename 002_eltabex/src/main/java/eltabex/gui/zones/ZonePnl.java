/*
 * Editor panel for a single zone, used through IEditor: init loads a zone into the fields, and
 * commit or preview write the fields back through save. A zone marked outer disables the panel,
 * and commit and save leave it untouched. Leak areas are held in LeakTblMdl as a map from each
 * other zone to an area. Saving replaces all of the zone's leaks with one new leak per nonzero
 * table entry, running the leak manager's remove and add tasks directly rather than through the
 * task manager.
 */
package eltabex.gui.zones;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.util.FilteredCollection;
import melvotra.util.IObjectFilter;
import melvotra.util.SortCache;

/**
 * The GUI panel for editing zones.  This panel shows the name and has options for setting the color, box bounds, and
 * zone leak areas.
 */

public class ZonePnl extends guiPanel implements IEditor<Zone>{
    
    private final guiTextField d_nameFld;
    private final ColorButton d_colorBtn;
    private final AABoxGeomEditor d_boxPnl;
    private final LeakTblMdl d_leakTblMdl;
    private final guiTable d_leakTable;
    
    public ZonePnl( ){
        super( new GridBagLayout( ) );
        guiLabel nameLbl        = new guiLabel( Intl.__("Name:") );
        d_nameFld       = new guiTextField( );
        // The name is for display only; renaming happens through the dialog's rename action.
        d_nameFld.setEditable( false );
        guiLabel colorLbl       = new guiLabel( Intl.__("Color:") );
        d_colorBtn      = new ColorButton( );
        d_boxPnl        = new AABoxGeomEditor( false, true );
        TitleSeparator geomLbl       = new TitleSeparator( Intl.__("Bounding Box") );
        TitleSeparator leakLbl       = new TitleSeparator( Intl.__("Leakage Areas") );
        d_leakTblMdl    = new LeakTblMdl( EltaBex.getApp_2( ).getMediator( ) );
        d_leakTable     = new guiTable( d_leakTblMdl, ListSelectionModel.SINGLE_SELECTION );
        guiTableEditor tblEditor = new guiTableEditor( d_leakTable, 0 );
        d_leakTable.setPreferredScrollableViewportSize( new Dimension( 300, 100 ) );
        // row is incremented before each use, so the components occupy grid rows 1 to 6.
        int row = 0;
        
        // row 1
        row++;
        GridBagUtil.add( this, nameLbl,    0, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE,       0.0, 0.0, GridBagConstraints.WEST );
        GridBagUtil.add( this, d_nameFld, 1, row, 1, 1, 0, 6, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST );
        
        // row 2
        row++;
        GridBagUtil.add( this, colorLbl,    0, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE,       0.0, 0.0, GridBagConstraints.WEST );
        GridBagUtil.add( this, d_colorBtn, 1, row, 1, 1, 0, 6, 6, 0, GridBagConstraints.NONE,       0.0, 0.0, GridBagConstraints.WEST );
        
        // row 3
        row++;
        GridBagUtil.add( this, leakLbl, 0, row, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST );
        
        // row 4
        row++;
        // The leak table is the only component here with vertical fill.
        GridBagUtil.add( this, tblEditor, 0, row, 2, 1, 0, 12, 6, 0, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.WEST );
        
        // row 5
        row++;
        GridBagUtil.add( this, geomLbl, 0, row, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST );
        
        // row 6
        GridBagUtil.add( this, d_boxPnl, 0, ++row, 2, 1, 0, 12, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST );
    }
    
    public guiPanel getEditorPanel( ){
        return this;
    }
    
    /**
     * Returns null if validation fails. Otherwise previewObj itself is modified and returned.
     * Because save also rewrites the zone's leaks, a preview changes them as well.
     */
    public Zone preview( Zone previewObj ){
        if( !validateData( false, false ) ){
            return null;
        }
        save( previewObj );
        return previewObj;
    }
    
    /**
     * A null zone only disables the panel and clears the modified flag; the fields keep whatever
     * was loaded before.
     */
    public void init( Zone dataObj ){
        setEnabled( dataObj != null && !dataObj.isOuter( ) );
        if( dataObj != null ){
            d_nameFld.setText( dataObj.getName( ) );
            d_colorBtn.setColor( dataObj.getColor( ) );
            d_boxPnl.load( new AABoxGeom( GeomUtil.getBounds( dataObj ) ) );
            d_leakTblMdl.load( dataObj );
        }
        setModified( false );
    }
    
    /**
     * Outer zones come back unchanged. Otherwise save runs between pauseUpdates and resumeUpdates,
     * and the panel is marked unmodified.
     */
    public Zone commit( Zone dataObj ){
        if( dataObj.isOuter( ) ){
            return dataObj;
        }
        dataObj.pauseUpdates( );
        save( dataObj );
        setModified( false );
        dataObj.resumeUpdates( );
        return dataObj;
    }
    
    protected void save( Zone dataObj ){
        if( dataObj.isOuter( ) ){
            return;
        }
        dataObj.setColor( d_colorBtn.getColor( ) );
        AABoxGeom boxGeom = d_boxPnl.save( );
        // The editor's box geometry is reduced to its bounding box and stored in the geometry
        // length unit, Geometry.LU.
        dataObj.setBox( new UnitAABox( boxGeom.getBoundingBox( new AABox( ) ), Geometry.LU ) );
        d_leakTblMdl.save( dataObj );
    }
    
    /**
     * Two-column table of every other zone and its leak area, shown in the unit system's area
     * unit. Rows follow d_sortedZones; areas live in d_leaks.
     */
    static class LeakTblMdl extends AbstractTableModel{
                
        private static final int COL_ZONE     = 0;
        private static final int COL_LEAK_AREA   = 1;
        
        private final PyroMod d_domain;
        private final Unit d_areaUnit;
        
        private SortCache<Zone> d_sortedZones;
        /**
         * Keyed by object identity, so each Zone instance has at most one entry. A missing entry
         * means there is no leak with that zone.
         */
        private Map<Zone, UnitDouble> d_leaks;
        
        public LeakTblMdl( PyroMod domain ){
            d_domain = domain;
            d_areaUnit = EltaBex.getApp_2( ).getUnitSystem( ).getUnit( UnitSystem.AREA );
            d_leaks = new IdentityHashMap<Zone, UnitDouble>( );
            // Until load is called the table has no rows.
            d_sortedZones = new SortCache<Zone>( Collections.EMPTY_LIST );
        }
        
        public void load( final Zone zone ){
            // list every zone except the one being edited
            d_sortedZones = new SortCache<Zone>( new FilteredCollection( d_domain.getZoneMgr( ).sortByName( ), Zone.class, new IObjectFilter<Zone>( ){
                public boolean shouldFilter( Zone o ){
                    if( o == zone ) return true;
                    return false;
                }
            } ) );
            // When the zone has more than one leak to the same other zone, only the last one read
            // is kept.
            d_leaks.clear(  );
            for( Leak leak : zone.getLeaks( ) ){
                Zone otherZone = leak.otherZone( zone );
                d_leaks.put( otherZone, leak.area );
            }
            fireTableDataChanged( );
        }
        
        /**
         * The copy of the old leaks is taken before the remove task runs. The new leaks are built
         * with the edited zone as the first zone, in the map's iteration order, which is
         * unspecified.
         */
        public void save( Zone zone ){
            List<Leak> oldLeaks = new ArrayList<Leak>( zone.getLeaks( ) );
            d_domain.getZoneLeakMgr( ).taskRemoveAll( oldLeaks, null ).run( );
            List<Leak> newLeaks = new ArrayList<Leak>( d_leaks.size( ) );
            for( Map.Entry<Zone, UnitDouble> entry : d_leaks.entrySet( ) ){
                Leak leak = new Leak( zone, entry.getKey( ), entry.getValue( ) );
                newLeaks.add( leak );
            }
            d_domain.getZoneLeakMgr( ).taskAddAll( newLeaks ).run( );
        }
        
        public int getRowCount( ){
            return d_sortedZones.size( );
        }

        public int getColumnCount( ){
            return 2;
        }
        
        public Class<?> getColumnClass( int columnIndex ){
            switch( columnIndex ){
                case COL_ZONE:
                    return String.class;
                case COL_LEAK_AREA:
                    return Double.class;
                default:
                    return null;
            }
        }
        
        public String getColumnName( int column ){
            switch( column ){
                case COL_ZONE:
                    return Intl.__("Zone");
                case COL_LEAK_AREA:
                    return Intl.__("Leak Area")+" ("+d_areaUnit+")";
                default:
                    return null;
            }
        }
        
        public boolean isCellEditable( int rowIndex, int columnIndex ){
            if( columnIndex == COL_LEAK_AREA ) return true;
            return false;
        }
        
        public Object getValueAt( int rowIndex, int columnIndex ){
            Zone zone = d_sortedZones.get( rowIndex );
            switch( columnIndex ){
                case COL_ZONE:
                    return zone.getName( );
                case COL_LEAK_AREA:
                    UnitDouble la = d_leaks.get( zone );
                    // Zones without an entry show 0.0; stored areas are converted to d_areaUnit.
                    return ( la == null ) ? 0.0 : la.getValue( d_areaUnit );
                default:
                    return null;
            }
        }
        
        public void setValueAt( Object value, int rowIndex, int columnIndex ){
            if( columnIndex != COL_LEAK_AREA ){
                return;
            }
            Double val = ( Double )value;
            // Negative input is ignored silently, leaving the cell unchanged.
            if( val != null && val < 0.0 ){
                return;
            }
            // The row maps to the same sorted zone as in getValueAt. Entering 2.5 stores 2.5 in
            // the area unit, while entering 0 or clearing the cell removes the entry, so that zone
            // gets no leak on save.
            Zone zone = d_sortedZones.get( rowIndex );
            if( val == null || val == 0.0 ){
                d_leaks.remove( zone );
            }else{
                d_leaks.put( zone, new UnitDouble( val, d_areaUnit ) );
            }
            fireTableCellUpdated( rowIndex, columnIndex );
        }
    }
}
