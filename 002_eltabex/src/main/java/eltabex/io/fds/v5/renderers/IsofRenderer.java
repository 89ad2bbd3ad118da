package eltabex.io.fds.v5.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Isosurface;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.MeasurementMap;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * An IObjRenderer for Isosurface objects that writes ISOF records.
 */
public class IsofRenderer extends AFDS5Renderer
{
    //--------------------------------------------------------------------
    
	private final MeasurementMap d_measurementMap;
	
    //! Creates a new IsofRenderer.
    /*!
     * @param mmap  MeasurementMap that will be used to retrieve
     *        measurement information.
     */
    public IsofRenderer(MeasurementMap mmap) {
        super();
		d_measurementMap = mmap;
    }

    //--------------------------------------------------------------------

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Isosurface.class);
    }
    
    //--------------------------------------------------------------------
    
    //! Renders an Isosurface object as an ISOF FDS record.
    /*!
     * Preconditions:
     * - @p o is a non-null Isosurface.
     *
     * Postconditions:
     * - An ISOF FDS record renders to @p props that describes the
     *   given Isosurface.
     * - This function returns true.
     *
     * @return True.
     */
    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject o)
    {
    	Isosurface obj = (Isosurface)o;
    	List<UnitDouble> contours = obj.getContours();
    	// Contours are converted to the SI unit for the measurement's unit type, whatever units
    	// they were entered in.
    	Unit siunit = SIUS.unit(obj.getMeasurement().getUnitType());
    	
    	FDSRenderRecord rec = FDS5Const.newRenderRecord("ISOF");
    	// The measurement is written under QUANTITY and, where it applies, SPEC_ID.
    	d_measurementMap.renderMeasurement(rec, "QUANTITY", null,
    		"SPEC_ID", null, obj.getMeasurement());
    	// VALUE keeps the contour order. No contours gives an empty list.
    	List<Double> values = new ArrayList<Double>(contours.size());
    	for (UnitDouble contour : contours) {
    		values.add(contour.getValue(siunit));
    	}
    	rec.setValue("VALUE", values);
    	props.render(rec, o);
    	// Always true. The record is rendered unconditionally.
    	return true;
    }
}
