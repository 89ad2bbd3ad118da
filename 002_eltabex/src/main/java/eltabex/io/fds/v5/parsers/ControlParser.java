package eltabex.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.Ramp;
import eltabex.domain.controls.AControl;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.IntEqualOp;
import eltabex.domain.controls.IntGreaterThanOp;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.SumOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.controls.Util;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * Turns CTRL records into chains of controls. The function gives the first control (ANY an OR,
 * ALL an AND, ONLY and AT_LEAST a count compared with N, TIME_DELAY, DEADBAND and CUSTOM their
 * controls); a latching control is followed by a latch and an initially active one by a NOT. The
 * end of the chain is registered under the record's ID and its start waits for the INPUT_IDs,
 * which the PinConnParser connects. KILL and RESTART records become simulation control devices.
 * Set points and trip values are in the FDS unit of the input quantity; they take that unit when
 * the input is connected.
 */
public class ControlParser extends AFDS5Parser {

	private final PinConnParser d_pinConns;
	
	/** the controls made by this parse */
	private final List<IControl> d_ctrls = new ArrayList<IControl>();

	public ControlParser(FDS5ParsingInfo parsingInfo, PinConnParser pinConns) {
		super(parsingInfo);
		d_pinConns = pinConns;
	}

	public void getRecordTypes(Set<String> types) {
		types.add("CTRL");
	}

	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
	}

	/**
	 * Called once the inputs are connected: removes the controls that do nothing from the chains,
	 * e.g. an ALL of a single input, or a latch after a latching input.
	 */
	public void finish() {
		for (IControl ctrl : d_ctrls)
			Util.deleteNoops(ctrl.getInputPin());
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String id = rec.getString("ID");
		if (!checkName(rec, id))
			return false;
		String type = rec.getString("FUNCTION_TYPE");
		if (type == null) {
			addWarning(rec, String.format(Intl.__("%1$s %2$s has no %3$s."), "CTRL", id, "FUNCTION_TYPE"),
					String.format(Intl.__("Adding %s to additional records section."), "CTRL"));
			return false;
		}
		
		if (type.equals("KILL") || type.equals("RESTART")) {
			ASimCtrlDevice devc = type.equals("KILL") ? new KillDevice(id) : new RestartFileDevc(id);
			getContainer().getDevices().taskAdd(devc).run();
			flagObjectAdded(devc);
			if (rec.contains("INPUT_ID"))
				d_pinConns.markInputForRetrieval(rec, devc.getInputPin(), rec.<String>getList("INPUT_ID", false));
			else
				markSingleInputForRetrieval(rec, devc, d_pinConns, "DEVC_ID", "CTRL_ID");
			return true;
		}
		
		boolean latch = rec.getBoolean("LATCH", true);
		boolean initState = rec.getBoolean("INITIAL_STATE", true);
		IControl first;
		IInPin input;
		if (type.equals("ANY") || type.equals("ALL")) {
			first = type.equals("ANY") ? new OrOp() : new AndOp();
			input = first.getInputPin();
		}
		else if (type.equals("ONLY") || type.equals("AT_LEAST")) {
			int n = rec.getInteger("N", true);
			SumOp sum = new SumOp();
			first = type.equals("ONLY") ? new IntEqualOp(n) : new IntGreaterThanOp(n - 1);
			first.getInputPin().connect(sum.getOutputPins().get(0));
			input = sum.getInputPin();
			d_ctrls.add(sum);
		}
		else if (type.equals("TIME_DELAY")) {
			first = new TimeDelayCtrl(rec.getUnitDouble("DELAY", true));
			input = first.getInputPin();
		}
		else if (type.equals("DEADBAND")) {
			List<Double> bounds = rec.getList("SETPOINT", false);
			if (bounds == null || bounds.size() < 2 || bounds.get(0) == null || bounds.get(1) == null)
				throw new FDSRecordFormatException(rec, String.format(Intl.__("%s must have 2 values."), "SETPOINT"));
			int tripDir = "UPPER".equals(rec.getString("ON_BOUND")) ? DeadbandCtrl.TRIP_UPPER : DeadbandCtrl.TRIP_LOWER;
			first = new DeadbandCtrl(tripDir, new UnitDouble(bounds.get(0), Unit.ONE), new UnitDouble(bounds.get(1), Unit.ONE));
			input = first.getInputPin();
			latch = false;
		}
		else if (type.equals("CUSTOM")) {
			String rampID = rec.getString("RAMP_ID");
			Ramp ramp = rampID != null ? getParsingInfo().getRamp(rampID, UnitSystem.UNITLESS, UnitSystem.UNITLESS) : null;
			if (ramp == null)
				throw new FDSRecordFormatException(rec, String.format(Intl.__("Ramp %s could not be found."), rampID));
			first = new CustomCtrl(initState, getTripValues(ramp));
			input = first.getInputPin();
			initState = false;
		}
		else {
			addWarning(rec, String.format(Intl.__("CTRL FUNCTION_TYPE %s is not yet supported."), type),
					String.format(Intl.__("Adding %s to additional records section."), "CTRL"));
			return false;
		}
		d_ctrls.add(first);
		
		IOutPin out = first.getOutputPins().get(0);
		if (latch) out = chain(new LatchCtrl(), out);
		if (initState) out = chain(new NotOp(), out);
		// The control that gives the output carries the record's ID, so it is written back under it.
		((AControl) out.getAttachedSource()).setName(id);
		
		d_pinConns.addOutputName(out, id);
		List<String> inputs = rec.getList("INPUT_ID", false);
		if (inputs == null)
			addWarning(rec, String.format(Intl.__("%1$s %2$s has no %3$s."), "CTRL", id, "INPUT_ID"), Intl.__("Control has no input."));
		d_pinConns.markInputForRetrieval(rec, input, inputs);
		return true;
	}
	
	private IOutPin chain(IControl ctrl, IOutPin in) {
		ctrl.getInputPin().connect(in);
		d_ctrls.add(ctrl);
		return ctrl.getOutputPins().get(0);
	}
	
	/**
	 * The output of a CUSTOM control changes wherever the ramp changes between positive and not
	 * positive; with linear interpolation, that is where the ramp crosses zero.
	 */
	private static Set<UnitDouble> getTripValues(Ramp ramp) {
		Set<UnitDouble> trips = new TreeSet<UnitDouble>();
		List<Ramp.Entry> pts = ramp.getRecords();
		for (int m = 1; m < pts.size(); ++m) {
			double t0 = pts.get(m - 1).t.getValueNoUnit(), f0 = pts.get(m - 1).f.getValueNoUnit();
			double t1 = pts.get(m).t.getValueNoUnit(), f1 = pts.get(m).f.getValueNoUnit();
			if ((f0 > 0) != (f1 > 0))
				trips.add(new UnitDouble(t0 + (t1 - t0) * f0 / (f0 - f1), Unit.ONE));
		}
		return trips;
	}
}
