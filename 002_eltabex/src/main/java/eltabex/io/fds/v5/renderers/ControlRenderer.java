package eltabex.io.fds.v5.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.Ramp;
import eltabex.domain.controls.ADblCompareOp;
import eltabex.domain.controls.AIntCompareOp;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DblLessThanOp;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.IntGreaterThanOp;
import eltabex.domain.controls.IntLessThanOp;
import eltabex.domain.controls.IntNotEqualOp;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.SumOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * Writes controls as CTRL records, the inverse of the ControlParser: OR as ANY, AND as ALL, NOT as
 * an initially active ALL, a latch as a latching ANY, a count compared with N as ONLY or AT_LEAST
 * over the inputs of the count, a time delay as TIME_DELAY, a deadband as DEADBAND, and a custom
 * control or a comparison with a value as CUSTOM with a RAMP that changes sign at each trip value.
 * The records get their inputs from the PinConnectionRenderer, which also writes them; controls
 * that do nothing are left to it to skip. A manual control writes its own text.
 */
public class ControlRenderer extends AFDS5UniqueRenderer {
	
	private final PinConnectionRenderer d_pinConns;
	
	public ControlRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns) {
		super(nameMap);
		d_pinConns = pinConns;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(IControl.class);
	}
	
	@Override
	protected boolean render(IFDSRecordRenderer props, IPyroObject o) {
		IControl ctrl = (IControl) o;
		if (ctrl.isNoop() || ctrl instanceof SumOp) return false;
		
		Pair<FDSRenderRecord, Boolean> pr = d_pinConns.generateRecord("CTRL", "ID",
				ctrl.getOutputPins().toArray(new IOutPin[0]));
		// A control passed twice (as dependency and as added control) is written once.
		if (!pr.v2) return false;
		FDSRenderRecord rec = pr.v1;
		
		if (ctrl instanceof ManualCtrl) {
			rec.setCustomText(((ManualCtrl) ctrl).getFDSText());
			props.render(rec, ctrl);
			return true;
		}
		
		IInPin input = ctrl.getInputPin();
		boolean initState = false;
		if (ctrl instanceof OrOp || ctrl instanceof LatchCtrl) {
			rec.setValue("FUNCTION_TYPE", "ANY");
		}
		else if (ctrl instanceof AndOp || ctrl instanceof NotOp) {
			rec.setValue("FUNCTION_TYPE", "ALL");
			initState = ctrl instanceof NotOp;
		}
		else if (ctrl instanceof AIntCompareOp) {
			int n = ((AIntCompareOp) ctrl).getN();
			// A count of at most n-1 is "not at least n", a count other than n is "not only n".
			if (ctrl instanceof IntGreaterThanOp || ctrl instanceof IntLessThanOp) {
				rec.setValue("FUNCTION_TYPE", "AT_LEAST");
				rec.setValue("N", ctrl instanceof IntGreaterThanOp ? n + 1 : n);
			}
			else {
				rec.setValue("FUNCTION_TYPE", "ONLY");
				rec.setValue("N", n);
			}
			initState = ctrl instanceof IntLessThanOp || ctrl instanceof IntNotEqualOp;
			// The inputs counted are those of the count feeding the comparison.
			if (input.getConnectedSources().size() == 1 && input.getConnectedSources().iterator().next() instanceof SumOp)
				input = ((SumOp) input.getConnectedSources().iterator().next()).getInputPin();
		}
		else if (ctrl instanceof TimeDelayCtrl) {
			rec.setValue("FUNCTION_TYPE", "TIME_DELAY");
			rec.setValue("DELAY", ((TimeDelayCtrl) ctrl).getTimeDelay());
		}
		else if (ctrl instanceof DeadbandCtrl) {
			DeadbandCtrl db = (DeadbandCtrl) ctrl;
			rec.setValue("FUNCTION_TYPE", "DEADBAND");
			List<Double> bounds = new ArrayList<Double>();
			bounds.add(inputValue(input, db.getLowerBound()));
			bounds.add(inputValue(input, db.getUpperBound()));
			rec.setValue("SETPOINT", bounds);
			rec.setValue("ON_BOUND", db.getTripDirection() == DeadbandCtrl.TRIP_UPPER ? "UPPER" : "LOWER");
		}
		else if (ctrl instanceof CustomCtrl || ctrl instanceof ADblCompareOp) {
			SortedSet<UnitDouble> trips;
			if (ctrl instanceof CustomCtrl) {
				trips = ((CustomCtrl) ctrl).getTripValues();
				initState = ((CustomCtrl) ctrl).getInitialState();
			}
			else {
				trips = new TreeSet<UnitDouble>();
				trips.add(((ADblCompareOp) ctrl).getN());
				initState = ctrl instanceof DblLessThanOp;
			}
			String rampID = RampRenderer.createID(getNameMap(), rec.getString("ID"), "RAMP");
			rec.setValue("FUNCTION_TYPE", "CUSTOM");
			rec.setValue("RAMP_ID", rampID);
			RampRenderer.render(props, rampID, signRamp(input, trips));
		}
		else {
			return false;
		}
		rec.setValue("INITIAL_STATE", initState, false);
		rec.setValue("LATCH", ctrl instanceof LatchCtrl);
		d_pinConns.markForInputRetrieval(input, rec, "INPUT_ID", "INPUT_ID");
		return false;
	}
	
	/**
	 * @return the value in the FDS unit of the quantity connected to input
	 */
	private static double inputValue(IInPin input, UnitDouble val) {
		for (IOutPin out : input.getConnections())
			if (out instanceof IDoubleOutPin)
				return val.getValue(SIUS.unit(((IDoubleOutPin) out).getUnitType()));
		return val.getValueNoUnit();
	}
	
	/**
	 * A ramp that is -1 below the first trip value and changes sign at each trip value, crossing
	 * zero exactly there.
	 */
	private static Ramp signRamp(IInPin input, SortedSet<UnitDouble> trips) {
		List<Double> ts = new ArrayList<Double>();
		for (UnitDouble trip : trips) ts.add(inputValue(input, trip));
		List<Ramp.Entry> entries = new ArrayList<Ramp.Entry>();
		double sign = -1;
		entries.add(entry(ts.get(0) - 1, sign));
		for (int m = 0; m < ts.size(); ++m) {
			entries.add(entry(ts.get(m), 0));
			sign = -sign;
			double next = m + 1 < ts.size() ? (ts.get(m) + ts.get(m + 1)) / 2 : ts.get(m) + 1;
			entries.add(entry(next, sign));
		}
		return new Ramp(entries, UnitSystem.UNITLESS, UnitSystem.UNITLESS);
	}
	
	private static Ramp.Entry entry(double t, double f) {
		return new Ramp.Entry(new UnitDouble(t, Unit.ONE), new UnitDouble(f, Unit.ONE));
	}
	
}
