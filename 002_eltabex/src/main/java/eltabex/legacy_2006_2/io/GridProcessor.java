/*
 * Builds Grid objects from PDIM, GRID and TRNX/TRNY/TRNZ input records in two phases. While
 * records arrive, process() fills one TempGridInfo with bounds from PDIM and division counts from
 * GRID. That entry moves to the completed list when a further PDIM or GRID record starts after
 * both are set. Each TRN card is meanwhile queued in a per-axis list, tagged with a 1-based mesh
 * number. Grids are built only in done(): it closes the pending grid, attaches each queued card to
 * its mesh, and validates ranges and ordering. It then builds a uniform or stretched Grid per
 * entry and runs the grid manager's add task for it.
 */
package eltabex.legacy_2006_2.io;

import java.util.Arrays;
import java.util.Vector;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.Rectifier;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.IntValueRange;

/**
 * Keeps state across calls, so a single instance has to receive every grid-related record of the
 * input before done() is called.
 */
public class GridProcessor extends AFDSRecordProcessor {

	private int		        d_iNextGridNumber;
	/**
	 * Completed grid descriptions in the order they were closed; the entry at position n-1 is the
	 * grid that a TRN card with mesh number n is applied to.
	 */
	private Vector          d_gridInfos;
	/**
	 * Grid currently being assembled from PDIM and GRID records; it is replaced by a fresh
	 * TempGridInfo each time it is moved into d_gridInfos.
	 */
	private TempGridInfo    d_currentGridInfo;

    //
    // We need to store all of the TRN-Cards until the Grids have been found and created.
    //
    private Vector          d_trnx;
    private Vector          d_trny;
    private Vector          d_trnz;
    
    private boolean         d_trnWarningShown = false;
    
    /**
     * Name kept by a grid when none of its PDIM or GRID records carries a non-empty comment.
     */
    private static final String s_defGridName = "Grid";
    
    //__________________________________________________________________________
    public GridProcessor( FDSParsingInfo parsingInfo ) {
		super( parsingInfo );
        d_iNextGridNumber = 1;
        d_gridInfos = new Vector();
        d_trnx = new Vector();
        d_trny = new Vector();
        d_trnz = new Vector();
        // Creates the first TempGridInfo, which the PDIM and GRID branches of process() write into
        // directly.
        resetTempData();
	}
	
    //__________________________________________________________________________
	public String getFDSTypeParsed() {
        return "GRID";
	}

    //__________________________________________________________________________
	public boolean process( FDSInputRecord rec  ) throws FDSRecordFormatException {
       
        String      name;
        
        double      cc;
        double      pc;
		Double		gridIndexI;
		int			gridIndex;
        Double		ideriv;
        
        boolean     err = false;
        
        // A malformed record surfaces as a runtime exception inside this block and is turned into
        // an FDSRecordFormatException for the record. For example, a missing XBAR gives a null
        // that throws NullPointerException when unboxed.
        try{
            
            if ("PDIM".equals(rec.getType())) {
                //
                //  Get the grid corners from the XBAR, YBAR & ZBAR parms.
                //
                if (d_currentGridInfo.d_haveBounds && d_currentGridInfo.d_haveNumDivisions)
                {
                    // A PDIM arriving when the current grid already has both bounds and divisions
                    // starts the next grid, so the finished one is stored first. A PDIM that
                    // follows only a GRID record completes that same grid instead.
                    finishTempGridInfo();
                }
                
                name = rec.getComment();
                // A non-empty comment names the grid; a later PDIM or GRID comment for the same
                // grid replaces it.
                if (name!=null && name.equals("") == false)
                {
                    d_currentGridInfo.d_gridName = name;
                }
                
                Double dbl;
                // The lower corner is optional per axis and stays at 0 when XBAR0, YBAR0 or ZBAR0
                // is absent, whereas XBAR, YBAR and ZBAR are required.
                dbl = (Double) rec.getValue("XBAR0");
                if (dbl!=null)
                    d_currentGridInfo.d_min.x = dbl.doubleValue();
                dbl = (Double) rec.getValue("YBAR0");
                if (dbl!=null)
                    d_currentGridInfo.d_min.y = dbl.doubleValue();
                dbl = (Double) rec.getValue("ZBAR0");
                if (dbl!=null)
                    d_currentGridInfo.d_min.z = dbl.doubleValue();

                d_currentGridInfo.d_max.x = ((Double) rec.getValue("XBAR")).doubleValue();
                d_currentGridInfo.d_max.y = ((Double) rec.getValue("YBAR")).doubleValue();
                d_currentGridInfo.d_max.z = ((Double) rec.getValue("ZBAR")).doubleValue();
                
                //
                //  Ensure the min and max coordinates go with the correct xyz
                //
                Rectifier.rectify(d_currentGridInfo.d_min, d_currentGridInfo.d_max);

                // Together with d_haveNumDivisions, this flag lets the next PDIM or GRID record,
                // or done(), close this grid.
                d_currentGridInfo.d_haveBounds = true;
                
            } else if ("GRID".equals(rec.getType())) {
                //
                //  Get the grid divisions from the IBAR, JBAR & KBAR parms.
                //
                if (d_currentGridInfo.d_haveBounds && d_currentGridInfo.d_haveNumDivisions)
                {
                    // Same rule as for PDIM: a GRID record after a grid that is already complete
                    // starts a new one, while a GRID after only a PDIM completes that grid.
                    finishTempGridInfo();
                }

                name = rec.getComment();
                if (name!=null && name.equals("") == false)
                {
                    d_currentGridInfo.d_gridName = name;
                }
                
                // Each division count is checked against the value range that Grid publishes for
                // its key.
                d_currentGridInfo.d_xDiv = rec.extractInt("IBAR", 2, (IntValueRange)Grid.getValueRange("IBAR"), false );
                d_currentGridInfo.d_yDiv = rec.extractInt("JBAR", 2, (IntValueRange)Grid.getValueRange("JBAR"), false );
                d_currentGridInfo.d_zDiv = rec.extractInt("KBAR", 2, (IntValueRange)Grid.getValueRange("KBAR"), false );
                d_currentGridInfo.d_haveNumDivisions = true;
                
            } else if ("TRNX".equals(rec.getType())) {
                
                cc = ((Double) rec.getValue("CC")).doubleValue();
                pc = ((Double) rec.getValue("PC")).doubleValue();
				// Without MESH_NUMBER the card belongs to the grid being assembled now: with two
				// grids already completed it gets 3. The default is written back into the record
				// before the IDERIV test, so a record that is then answered with false still
				// carries it.
				gridIndexI = (Double)rec.getValue( "MESH_NUMBER" );
				if( gridIndexI == null ) {
					gridIndexI = new Double( d_gridInfos.size()+1 );
					rec.setValue( "MESH_NUMBER", gridIndexI );
				}
                gridIndex = gridIndexI.intValue();
                
                // Cards carrying IDERIV are not queued, and process returns false for them.
                ideriv = (Double) rec.getValue("IDERIV");
                if (ideriv != null)
                {
                    return false;
                }
                
                TRNCard card = new TRNCard( cc, pc, gridIndex, rec );
                // The card is only queued here because the grid it names may not be complete yet;
                // applyTRNCards attaches it during done().
                d_trnx.add( card );
                
            } else if ("TRNY".equals(rec.getType())) {
                
                // Same handling as TRNX, with the card queued in the Y list.
                cc = ((Double) rec.getValue("CC")).doubleValue();
                pc = ((Double) rec.getValue("PC")).doubleValue();
				gridIndexI = (Double)rec.getValue( "MESH_NUMBER" );
				if( gridIndexI == null ) {
					gridIndexI = new Double( d_gridInfos.size()+1 );
					rec.setValue( "MESH_NUMBER", gridIndexI );
				}
                gridIndex = gridIndexI.intValue();
                
                ideriv = (Double) rec.getValue("IDERIV");
                if (ideriv != null)
                {
                    return false;
                }
                
                TRNCard card = new TRNCard( cc, pc, gridIndex, rec );
                d_trny.add( card );
                
            } else if ("TRNZ".equals(rec.getType())) {
                
                // Same handling as TRNX, with the card queued in the Z list.
                cc = ((Double) rec.getValue("CC")).doubleValue();
                pc = ((Double) rec.getValue("PC")).doubleValue();
				gridIndexI = (Double)rec.getValue( "MESH_NUMBER" );
				if( gridIndexI == null ) {
					gridIndexI = new Double( d_gridInfos.size()+1 );
					rec.setValue( "MESH_NUMBER", gridIndexI );
				}
                gridIndex = gridIndexI.intValue();
                
                ideriv = (Double) rec.getValue("IDERIV");
                if (ideriv != null)
                {
                    return false;
                }
                
                TRNCard card = new TRNCard( cc, pc, gridIndex, rec );
                d_trnz.add( card );
                
            } else {
                // Any other record type is not handled by this processor.
                return false;
            }
        }
        catch( NullPointerException e ) {
            err = true;
        }
        catch( ClassCastException e ) {
            err = true;
        }
        catch( ArrayIndexOutOfBoundsException e ) {
            err = true;
        }
        
        // The caught exception is dropped here; the caller gets a format exception that identifies
        // only the record.
        if(err) {
            throw new FDSRecordFormatException( rec );
        }
        
        return true;
	}

    //__________________________________________________________________________
    public void done() throws FDSRecordFormatException {
        //
        //  See if there is still a grid that needs to be created?
        //
        if (d_currentGridInfo.d_haveBounds && d_currentGridInfo.d_haveNumDivisions)
        {
            finishTempGridInfo();
        }

        // Grids, including any TRN scaling, are built only now, after all records have been read.
        createGrids();
    }

    //__________________________________________________________________________
    private void resetTempData()
    {
        d_currentGridInfo = new TempGridInfo();
    }

    //__________________________________________________________________________
    private void finishTempGridInfo()
    {
        //
        //  Add the temp. grid info to the vector of grid info items.
        //
        d_gridInfos.add( d_currentGridInfo );
        
        //
        //  Clear the current grid info
        //
        resetTempData();
    }

    //__________________________________________________________________________
    private void checkTempGridInfoTRNCards() throws FDSRecordFormatException
    {
        // Runs after applyTRNCards has copied each card onto its grid in input order. On each
        // axis, every card needs strictly larger CC and PC than the card before it. A card at CC
        // 2, PC 1 followed by one at CC 3, PC 0.5 is out of order. A card at CC 3, PC 1 after CC
        // 2, PC 1 repeats PC and is rejected as incorrect.
        for (int m = 0; m < d_gridInfos.size(); m += 1)
        {
            TempGridInfo currentGridInfo = (TempGridInfo)d_gridInfos.get(m);
            
            if (currentGridInfo.d_trnx.size() > 0) {
                double lastPC = ((TRNCard)currentGridInfo.d_trnx.get(0)).pc;
                double lastCC = ((TRNCard)currentGridInfo.d_trnx.get(0)).cc;
                
                for (int n = 1; n < currentGridInfo.d_trnx.size(); n += 1)
                {
                    TRNCard card = (TRNCard)currentGridInfo.d_trnx.get(n);
                    
                    int index = card.d_gridIndex;
                    // A decrease in either coordinate is reported first, so the second test is
                    // reached only when neither value dropped and one of them is equal.
                    if (card.cc < lastCC || card.pc < lastPC) {
                        throw new FDSRecordFormatException( card.d_rec,
                            "The TRNX records for grid number " + index
                            + " are specified out of order. For each TRNX" + "\n"
                            + "record applied to the same grid, CC and PC must increase." );
                    }
                    if (card.cc == lastCC || card.pc == lastPC) {
                        throw new FDSRecordFormatException( card.d_rec,
                            "The TRNX records for grid number " + index
                            + " are specified incorrectly. For each TRNX" + "\n"
                            + "record applied to the same grid, CC and PC must increase." );
                    }
                    
                    lastPC = card.pc;
                    lastCC = card.cc;
                }
            }
            
            // The same strictly-increasing rule applies to the Y cards.
            if (currentGridInfo.d_trny.size() > 0) {
                double lastPC = ((TRNCard)currentGridInfo.d_trny.get(0)).pc;
                double lastCC = ((TRNCard)currentGridInfo.d_trny.get(0)).cc;
                
                for (int n = 1; n < currentGridInfo.d_trny.size(); n += 1)
                {
                    TRNCard card = (TRNCard)currentGridInfo.d_trny.get(n);
                    
                    int index = card.d_gridIndex;
                    if (card.cc < lastCC || card.pc < lastPC) {
                        throw new FDSRecordFormatException( card.d_rec,
                            "The TRNY records for grid number " + index
                            + " are specified out of order. For each TRNY" + "\n"
                            + "record applied to the same grid, CC and PC must increase." );
                    }
                    if (card.cc == lastCC || card.pc == lastPC) {
                        throw new FDSRecordFormatException( card.d_rec,
                            "The TRNY records for grid number " + index
                            + " are specified incorrectly. For each TRNY" + "\n"
                            + "record applied to the same grid, CC and PC must increase." );
                    }
                    
                    lastPC = card.pc;
                    lastCC = card.cc;
                }
            }
            
            // The same strictly-increasing rule applies to the Z cards.
            if (currentGridInfo.d_trnz.size() > 0) {
                double lastPC = ((TRNCard)currentGridInfo.d_trnz.get(0)).pc;
                double lastCC = ((TRNCard)currentGridInfo.d_trnz.get(0)).cc;
                
                for (int n = 1; n < currentGridInfo.d_trnz.size(); n += 1)
                {
                    TRNCard card = (TRNCard)currentGridInfo.d_trnz.get(n);
                    
                    int index = card.d_gridIndex;
                    if (card.cc < lastCC || card.pc < lastPC) {
                        throw new FDSRecordFormatException( card.d_rec,
                            "The TRNZ records for grid number " + index
                            + " are specified out of order. For each TRNZ" + "\n"
                            + "record applied to the same grid, CC and PC must increase." );
                    }
                    if (card.cc == lastCC || card.pc == lastPC) {
                        throw new FDSRecordFormatException( card.d_rec,
                            "The TRNZ records for grid number " + index
                            + " are specified incorrectly. For each TRNZ" + "\n"
                            + "record applied to the same grid, CC and PC must increase." );
                    }
                    
                    lastPC = card.pc;
                    lastCC = card.cc;
                }
            }
        }
    }

    //__________________________________________________________________________
    private void applyTRNCards() throws FDSRecordFormatException 
    {
        // Attaches every queued card to the grid selected by its 1-based mesh number and rejects
        // numbers outside 1 to the grid count. CC and PC must lie strictly inside that grid's
        // bounds on the card's axis: for bounds 0 to 10, a value of 0 or 10 fails. Any attached
        // card marks its grid non-uniform.
        String          msg;
        TempGridInfo    gridInfo;    // Info for the current mesh
        TRNCard         card;        // Card describing the reference grid line
        
        double          cc;
        double          pc;
        int             index;
        
        //-------
        // X's
        //-------
        for (int l = 0; l < d_trnx.size(); l += 1) 
        {
            card = (TRNCard)d_trnx.get(l);
            index = card.d_gridIndex;
			// Mesh number 0 or below, or above the number of completed grids, cannot be mapped to
			// an entry of d_gridInfos.
			if(	index > d_gridInfos.size() || index <= 0 ) 
			{	
				throw new FDSRecordFormatException( card.d_rec,
					"The grid number, " + index + ", is invalid.  It must be from 1 to " + d_gridInfos.size() + " for this model." );
			}
            // Mesh numbers are 1-based while the list is 0-based.
            gridInfo = (TempGridInfo)d_gridInfos.get(index-1);

            cc = card.cc;
            pc = card.pc;
            if( cc <= gridInfo.d_min.x || cc >= gridInfo.d_max.x )
            {
                msg = "The computational coordinate (CC) for scaling grid number " + index
                      + " is invalid.  It must be between " + gridInfo.d_min.x + " and " + gridInfo.d_max.x + " (non-inclusive)." ;
                throw new FDSRecordFormatException( card.d_rec, msg );
            }
            if( pc <= gridInfo.d_min.x || pc >= gridInfo.d_max.x )
            {
                msg = "The physical coordinate (PC) for scaling grid number "+index
                      + " is invalid.  It must be between " + gridInfo.d_min.x + " and " + gridInfo.d_max.x + " (non-inclusive)." ;
                throw new FDSRecordFormatException( card.d_rec, msg );
            }
            gridInfo.d_trnx.add( card );
            gridInfo.d_nonUniform = true;
        }
        
        //-------
        // Y's
        //-------
        for (int l = 0; l < d_trny.size(); l += 1) 
        {
            card = (TRNCard)d_trny.get(l);
            index = card.d_gridIndex;
			if(	index > d_gridInfos.size() || index <= 0 ) 
			{	
				throw new FDSRecordFormatException( card.d_rec,
					"The grid number, " + index + ", is invalid.  It must be from 1 to " + d_gridInfos.size() + " for this model." );
			}
            gridInfo = (TempGridInfo)d_gridInfos.get(index-1);

            cc = card.cc;
            pc = card.pc;
            if( cc <= gridInfo.d_min.y || cc >= gridInfo.d_max.y )
            {
                msg = "The computational coordinate (CC) for scaling grid number " + index
                      + " is invalid.  It must be between " + gridInfo.d_min.y + " and " + gridInfo.d_max.y + " (non-inclusive)." ;
                throw new FDSRecordFormatException( card.d_rec, msg );
            }
            if( pc <= gridInfo.d_min.y || pc >= gridInfo.d_max.y )
            {
                msg = "The physical coordinate (PC) for scaling grid number "+index
                      + " is invalid.  It must be between " + gridInfo.d_min.y + " and " + gridInfo.d_max.y + " (non-inclusive)." ;
                throw new FDSRecordFormatException( card.d_rec, msg );
            }
            gridInfo.d_trny.add( card );
            gridInfo.d_nonUniform = true;
        }
        
        //-------
        // Z's
        //-------
        for (int l = 0; l < d_trnz.size(); l += 1) 
        {
            card = (TRNCard)d_trnz.get(l);
            index = card.d_gridIndex;
			if(	index > d_gridInfos.size() || index <= 0 ) 
			{	
				throw new FDSRecordFormatException( card.d_rec,
					"The grid number, " + index + ", is invalid.  It must be from 1 to " + d_gridInfos.size() + " for this model." );
			}
            gridInfo = (TempGridInfo)d_gridInfos.get(index-1);
            
            // All X and Y cards are attached before this loop. A Z card on a grid that has both is
            // therefore a third scaled axis and is rejected, while Z with only one of X or Y is
            // accepted.
            if (gridInfo.d_trnx.size() > 0 && gridInfo.d_trny.size() > 0)
            {                
                msg = "Grid scalings have been specified along all three axes for grid number " + index
                      + ", but FDS4 only allows" + "\n" + "scaling along two axes.";
                throw new FDSRecordFormatException( card.d_rec, msg );
            }
            
            cc = card.cc;
            pc = card.pc;
            if( cc <= gridInfo.d_min.z || cc >= gridInfo.d_max.z )
            {
                msg = "The computational coordinate (CC) for scaling grid number " + index
                      + " is invalid.  It must be between " + gridInfo.d_min.z + " and " + gridInfo.d_max.z + " (non-inclusive)." ;
                throw new FDSRecordFormatException( card.d_rec, msg );
            }
            if( pc <= gridInfo.d_min.z || pc >= gridInfo.d_max.z )
            {
                msg = "The physical coordinate (PC) for scaling grid number "+index
                      + " is invalid.  It must be between " + gridInfo.d_min.z + " and " + gridInfo.d_max.z + " (non-inclusive)." ;
                throw new FDSRecordFormatException( card.d_rec, msg );
            }
            gridInfo.d_trnz.add( card );
            gridInfo.d_nonUniform = true;
        }
        
        // Ordering is checked per grid only after attachment, since cards for one grid may be
        // interleaved with cards for other grids in the input.
        checkTempGridInfoTRNCards();
    }

    //__________________________________________________________________________
    private void createGrids() throws FDSRecordFormatException
    {
        TempGridInfo    gridInfo;
        Grid            grid;
		UnitPoint3D		minPt, maxPt;
        // Corners and cell widths are all expressed in the SI system's length unit.
        Unit            lengthUnit = FdsSISystem.getInstance().getLengthUnit();
        UnitDouble[]    xs;
        UnitDouble[]    ys;
        UnitDouble[]    zs;
        
        //
        //  Apply the TRN cards to the temporary grid info
        //
        applyTRNCards();

        for (int l = 0; l < d_gridInfos.size(); l += 1) 
        {
            gridInfo = (TempGridInfo)d_gridInfos.get(l);
            grid = null;
            
			minPt = new UnitPoint3D( gridInfo.d_min, lengthUnit );
			maxPt = new UnitPoint3D( gridInfo.d_max, lengthUnit );
            
            // A grid with any TRN card gets explicit cell widths on all three axes. Axes without
            // cards get evenly sized cells from Grid.makeUniformDivisions, so xs, ys and zs are
            // all non-null when the Grid is built.
            if (gridInfo.d_nonUniform)
            {
                System.out.println("Creating a non-uniform grid...");
                //
                //  Make the vectors that have non-uniform divisions.
                //
                xs = (UnitDouble[])null;
                ys = (UnitDouble[])null;
                zs = (UnitDouble[])null;
                
                //
                //  Make the XS vector (UnitDouble[].
                //
                if (gridInfo.d_trnx.size() != 0)
                {
                    // Bounds are passed as plain doubles in the length unit, and the widths
                    // returned are tagged with that same unit.
                    xs = makeNonUniformDivisions( gridInfo.d_trnx, minPt.x( lengthUnit ), maxPt.x( lengthUnit ), gridInfo.d_xDiv );
                }
                else
                {
                    xs = Grid.makeUniformDivisions( gridInfo.d_xDiv, minPt.xu(), maxPt.xu() );
                }
                
                //
                //  Make the YS vector (UnitDouble[].
                //
                if (gridInfo.d_trny.size() != 0)
                {
                    ys = makeNonUniformDivisions( gridInfo.d_trny, minPt.y( lengthUnit ), maxPt.y( lengthUnit ), gridInfo.d_yDiv );
                }
                else
                {
                    ys = Grid.makeUniformDivisions( gridInfo.d_yDiv, minPt.yu(), maxPt.yu() );
                }
                
                //
                //  Make the ZS vector (UnitDouble[].
                //
                if (gridInfo.d_trnz.size() != 0)
                {
                    zs = makeNonUniformDivisions( gridInfo.d_trnz, minPt.z( lengthUnit ), maxPt.z( lengthUnit ), gridInfo.d_zDiv );
                }
                else
                {
                    zs = Grid.makeUniformDivisions( gridInfo.d_zDiv, minPt.zu(), maxPt.zu() );
                }

                //
                //  Make the non-uniform grid.
                //
                grid = new Grid( minPt, maxPt, xs, ys, zs, gridInfo.d_gridName );
            }
            else
            {
                System.out.println("Creating a uniform grid...");
                //
                //  Make the uniform grid.
                //
                grid = new Grid( minPt, maxPt, gridInfo.d_xDiv, gridInfo.d_yDiv, gridInfo.d_zDiv, gridInfo.d_gridName );
                
            }

            //
            //  Ensure the grid has a unique name!
            //
            makeUnique( grid, Grid.class );
            
            //
            //  Add the task to create the grid...it will be combined w/ the rest of the parsing tasks later.
            //
            getContainer().getGridManager().taskAdd( grid ).run();
            
            //
            //  Tell the parser a new grid object was (potentially created).
            //
            flagPyroTypeAffected( Grid.class );
        }

        //
        //  Reset the temp data...in case there are more grids defined in the file.
        //
        resetTempData();
    }

    //__________________________________________________________________________
    private UnitDouble[] makeNonUniformDivisions(Vector points, double min, double max, int numDiv)
    {
        // Returns an array with one cell width per division, numDiv entries in total. Each card
        // closes a segment from the previous PC, starting at min, up to its own PC. A final
        // segment runs from the last PC up to max, so the widths add up to max minus min.
        Unit            length = FdsSISystem.getInstance().getLengthUnit();
        UnitDouble[]    divs;
        TRNCard         pt;
        
        int             numOldCells;
        int             numCells;
        double          oldPC;
        double          oldCC;
        double          cellWid;
        
        divs = new UnitDouble[numDiv];
        
        numOldCells = 0;
        oldPC = min;
        oldCC = min;
        cellWid = 0.0;
        numCells = 0;
        for (int i = 0; i < points.size(); i += 1)
        {
            pt = (TRNCard)points.get(i);
            
            // A segment gets numDiv cells times the card's CC share of the domain, rounded, less
            // the cells already used. The clamp keeps at least one cell and reserves one for each
            // later card and for the closing segment. Example: min 0, max 10, numDiv 10, one card
            // at CC 5, PC 3 gives 5 cells of width 0.6, then 5 cells of width (10-3)/5 = 1.4.
            numCells = (int)Math.round( (pt.cc-min)/(max-min)*numDiv ) - numOldCells;
            numCells = Math.max( 1, Math.min( numCells, numDiv - numOldCells - (points.size()-i) ) );
            cellWid = (pt.pc-oldPC)/numCells;
            
            // Arrays.fill stores the same UnitDouble object in every cell of the segment.
            Arrays.fill(divs, numOldCells, numOldCells+numCells, new UnitDouble(cellWid, length));
            
            oldPC = pt.pc;
            oldCC = pt.cc;
            numOldCells += numCells;
        }
        
        // All cells not assigned to a card's segment belong to the final segment, which stretches
        // from the last PC to max.
        numCells = numDiv-numOldCells;
        cellWid = (max-oldPC)/numCells;
        Arrays.fill(divs, numOldCells, numOldCells+numCells, new UnitDouble(cellWid, length));
        return divs;
    }
    
    //__________________________________________________________________________
    private static class TempGridInfo
    {
        /**
         * True once a PDIM record supplied bounds; the grid is closed only when this and
         * d_haveNumDivisions are both true.
         */
        public boolean d_haveBounds;
        public boolean d_haveNumDivisions;
        /**
         * Set by applyTRNCards when any card is attached; it selects the constructor that takes
         * explicit cell widths.
         */
        public boolean d_nonUniform;
        public boolean d_haveSpacing;
        
        /**
         * Corner coordinates after Rectifier.rectify. Both are 0 until a PDIM record sets them,
         * and the TRN range checks compare CC and PC against them.
         */
        public Point3d d_min;
        public Point3d d_max;

        /**
         * Division counts per axis, 1 until a GRID record sets them; makeNonUniformDivisions sizes
         * its width array from these.
         */
        public int d_xDiv;
        public int d_yDiv;
        public int d_zDiv;
        
        public String d_gridName;
        
        /**
         * Cards attached to this grid in input order; they are filled only during done() by
         * applyTRNCards.
         */
        public Vector d_trnx;
        public Vector d_trny;
        public Vector d_trnz;
        
        public TempGridInfo()
        {
            d_min = new Point3d(0, 0, 0);
            d_max = new Point3d(0, 0, 0);
            d_haveBounds = false;
            d_haveNumDivisions = false;
            d_nonUniform = false;
            d_haveSpacing = false;
            
            d_xDiv = 1;
            d_yDiv = 1;
            d_zDiv = 1;
            
            d_gridName = s_defGridName;
            
            d_trnx = new Vector();
            d_trny = new Vector();
            d_trnz = new Vector();
        }
    }
    
    //__________________________________________________________________________
    private class TRNCard
    {
        /**
         * Source record, kept so that validation errors found during done() can point at the card
         * that caused them.
         */
        public final FDSInputRecord d_rec;
        
        public final double cc;
        public final double pc;
        /**
         * 1-based mesh number, taken from MESH_NUMBER or its default and truncated by intValue.
         */
        public final int d_gridIndex;
        
        public TRNCard(double cc, double pc, int gridIndex, FDSInputRecord rec)
        {
            this.cc = cc;
            this.pc = pc;
            d_gridIndex = gridIndex;
            d_rec = rec;
        }
    }

}
