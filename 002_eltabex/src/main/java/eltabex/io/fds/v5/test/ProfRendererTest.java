/*
 * Checks that ProfRenderer writes a PROF record with ID, IOR, XYZ and QUANTITY. The constructor
 * builds a Measurements holding INSIDE_WALL_TEMPERATURE and wraps it in the MeasurementMap that
 * the renderer uses to look up quantity names. The single test renders one ProfRec, parses it back
 * and checks each field.
 */
package eltabex.io.fds.v5.test;

import org.jscience.physics.units.SI;

import eltabex.domain.measure.Measurements;
import eltabex.domain.output.ProfRec;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.test.ParseTest;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.MeasurementMap;
import eltabex.io.fds.v5.renderers.ProfRenderer;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class ProfRendererTest extends ParseTest {
    private FDSStringRenderer d_renderer;
    private ProfRenderer d_rend;

    public ProfRendererTest() {
        super(FDS5Const.getRecordSpecs());
        Measurements msres = new Measurements();
        // The add is built as a task and takes effect through run(), so the measurement exists
        // before the map is made from it.
        msres.taskAdd(Measurements.INSIDE_WALL_TEMPERATURE).run();
        MeasurementMap mmap = new MeasurementMap(msres);
        // The second constructor argument is null; the shown test needs only the measurement map.
        d_rend = new ProfRenderer(mmap, null);
    }

    @Override
    public void setUp() {
        // A fresh string renderer per test keeps toString limited to the one PROF record under
        // test.
        d_renderer = new FDSStringRenderer(new FDSRenderProps());
    }

    public void test_default() throws FDSRecordFormatException {
        ProfRec rec = new ProfRec(
                "test",
                ProfRec.IOR_X,
                Measurements.INSIDE_WALL_TEMPERATURE,
                new UnitPoint3D(1.0, 2.0, 3.0, SI.METER)
        );
        d_rend.render(d_renderer, rec);
        
        FDSParseRecord r = parseRecord(d_renderer.toString());
        assertEquals("PROF", r.getType());
        Util.assertDefined(r, "ID", "IOR", "XYZ", "QUANTITY");

        assertEquals("test",
                r.getString("ID"));
        // IOR_X must render as the integer 1.
        assertEquals(1, (int)r.getInteger("IOR"));
        assertEquals("INSIDE WALL TEMPERATURE",
                r.getString("QUANTITY"));
        FDSArray<UnitDouble> xyz = r.getArray("XYZ", true);
        // The three parsed values are rebuilt into a point so each coordinate can be checked
        // against the 1.0, 2.0, 3.0 metre input.
        UnitPoint3D upXYZ = new UnitPoint3D(xyz.get(0), xyz.get(1), xyz.get(2));
        assertEquals(Double.valueOf(1.0), Double.valueOf(upXYZ.x()));
        assertEquals(Double.valueOf(2.0), Double.valueOf(upXYZ.y()));
        assertEquals(Double.valueOf(3.0), Double.valueOf(upXYZ.z()));
    }
}
