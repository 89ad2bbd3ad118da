package eltabex.io.fds.v5.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.IControl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;

// This gets told, during the main rendering loops, that a given object
// represents a source of a signal.  This renderer will keep note of that object
// primarily for two reasons:
//  * all signal source objects are rendered with a name
//  * any signal source objects that are on sinks will be rendered within the
//    record of the sink objects within the renderConnections() function.
//
// The names of the objects are decided based on connectivity, so the
// connections are written *after* rendering of DEVC's and CTRL's is done.
public class PinConnectionRenderer extends AFDS5Renderer {

	private final FDSNameMap d_nameMap;

	/**
	 * Several output pins of one source can map to the same OutputRetrieval, so they share one
	 * record and one ID.
	 */
	private final Map<IOutPin, OutputRetrieval> d_outPinMap =
		new HashMap<IOutPin, OutputRetrieval>();

	/**
	 * Emptied by renderConnections, so a second call does not write the same records again.
	 */
	private final List<InputRetrieval> d_inPinRetrievals =
		new ArrayList<InputRetrieval>();

	public PinConnectionRenderer(FDSNameMap nameMap) {
		d_nameMap = nameMap;
	}

	/** {@inheritDoc} */
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		// Registered for the base type, so this renderer is offered every object.
		types.add(IPyroObject.class);
	}

	@Override
	public boolean shouldRenderDependendedOn(IPyroObject obj, DepSnapshot deps) {
		// Never rendered as a dependency of another object; its records come only from
		// renderConnections.
		return false;
	}

	@Override
	public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
		return renderConnections(props, null);
	}

	/**
	 * Used in the first pass to gather CTRL/DEVC info for the provided output
	 * pins.
	 * 
	 * @param recType      either CTRL or DEVC are the outputs per the FDS docs
	 * @param idKey        the key within the returned record to set the ID
	 * @param outPins      the pins to render, all attached to the same source
	 * @return             the second field is a boolean indicating whether this
	 *                     provided outPin(s) needed a new record (true) or
	 *                     already had one (false)
	 */
	public Pair<FDSRenderRecord, Boolean> generateRecord(
			String recType, String idKey, IOutPin... outPins)
	{
		assert recType.equals("CTRL") || recType.equals("DEVC");
		assert outPins.length > 0;

		// find out if one already exists
		OutputRetrieval ret = d_outPinMap.get(outPins[0]);
		if (ret != null) {
			return new Pair<FDSRenderRecord, Boolean>(ret.rec, false);
		}

		ISignalSource source = outPins[0].getAttachedSource();
		String baseName = getOutPinName(outPins, recType);
		// The name map produces the final ID from the base name, so it can differ from baseName.
		String id = d_nameMap.generateName(recType, baseName);
		FDSRenderRecord rec = FDS5Const.newRenderRecord(recType);
		rec.setValue(idKey, id);
		ret = new OutputRetrieval(rec, recType, id);
		for (IOutPin pin : outPins) {
			assert pin.getAttachedSource() == source;
			d_outPinMap.put(pin, ret);
		}

		return new Pair<FDSRenderRecord, Boolean>(rec, true);
	}

	/**
	 * Used in the second pass to retrieve the ID/name used in FDS for the
	 * supplied output pin.
	 * 
	 * @param outPin      the output pin to retrieve
	 * @return            retrieved ID
	 */
	public String getID(IOutPin outPin) {
		// The pin must have been passed to generateRecord first, otherwise get returns null and
		// this throws.
		return d_outPinMap.get(outPin).id;
	}

	/**
	 * Used in the second pass to mark an input pin whose connections are
	 * written when connections are being rendered.
	 * 
	 * @param pin            the inpin to retrieve
	 * @param rec            record to write connection data to
	 * @param ctrlInputKey   name of the input for CTRL records
	 * @param devcInputKey   name of the input for DEVC records
	 */
	public void markForInputRetrieval(
			IInPin pin, FDSRenderRecord rec, String ctrlInputKey, String devcInputKey)
	{
		d_inPinRetrievals.add(new InputRetrieval(pin, rec, ctrlInputKey, devcInputKey));
	}

	// Called at the end of the second pass to complete.
	public boolean renderConnections(IFDSRecordRenderer props, IPyroObject src) {

		IdentityHashSet<IPyroObject> sinks = new IdentityHashSet<IPyroObject>();

		String lastType = null;
		for (InputRetrieval output : d_inPinRetrievals) {

			//Get all the outpins that feed this inpin
			List<OutputRetrieval> inputs = getConnectedPinRecords(output.pin);

			// Mixed CTRL and DEVC inputs all go under one key, so both keys must be the same here.
			// Duplicate IDs are dropped.
			if (inputs.size() > 1) {
				assert output.ctrlInputKey.equals(output.devcInputKey);
				List<String> inputIDs = getConnectedIDs(inputs);
				output.rec.setValue(output.ctrlInputKey, inputIDs);
			}
			else if (inputs.size() == 1) {
				OutputRetrieval input = inputs.iterator().next();

				String inputIDKey = input.recType.equals("CTRL") ? output.ctrlInputKey : output.devcInputKey;
				Object value;
				// A list-typed field gets a one-element list even for a single input.
				if (output.rec.getSpec().fields.get(inputIDKey) instanceof FDSRecordSpec.ListFld) {
					value = Arrays.asList(new String[] { input.id });
				} else {
					value = input.id;
				}

				output.rec.setValue(inputIDKey, value);
			}

			// render() passes null, so each record is then attributed to the sink that owns the
			// input pin.
			IPyroObject rendSrc = (src == null ? output.pin.getAttachedSink() : src);
			props.render(output.rec, rendSrc);
		}

		//Return if we rendered anything back to the caller
		boolean rendered = !d_inPinRetrievals.isEmpty();
		d_inPinRetrievals.clear();
		return rendered;
	}

	private List<String> getConnectedIDs(List<OutputRetrieval> connections) {

		//We want to make sure that we are not creating any duplicates while maintaining order
		//So we run through them and jam them in a LinkedHashSet, which tracks order and ensures uniqueness
		//And then pop them all back into an ArrayList to return, which preserves order

		Set<String> ids = new LinkedHashSet<String>(connections.size());
		for (OutputRetrieval ret : connections) {
			ids.add(ret.id);
		}
		return new ArrayList<String>(ids);

	}

	private List<OutputRetrieval> getConnectedPinRecords(IInPin inPin) {
		List<OutputRetrieval> outputs = new ArrayList<OutputRetrieval>();
		getConnectedPinRecords(inPin, outputs);
		return outputs;
	}

	// To be used after the first rendering loop, uses info set up during the
	// first render pass to determine what CTRL/DEVC this particular input pin
	// is connected to.  Also descends through noop CTRL objects to the
	// outputs feeding them.
	private void getConnectedPinRecords(IInPin inPin, List<OutputRetrieval> outputs) {
		Set<? extends IOutPin> connections = inPin.getConnections();
		for (IOutPin conn : connections) {

			// A noop control writes no record of its own, so its inputs are used in its place.
			if (conn.getAttachedSource() instanceof IControl &&
				((IControl) conn.getAttachedSource()).isNoop())
			{
				IControl ctrl = (IControl) conn.getAttachedSource();

				// ONLY descend into NOOP CTRL's whose inputs are compatible
				// with the pin at hand.
				boolean compatible = false;
				for (IOutPin opin : ctrl.getInputPin().getConnections()) {
					if (inPin.isCompatible(opin)) {
						compatible = true;
						break;
					}
				}
				// If none of the control's inputs suits this pin, the whole noop branch
				// contributes nothing.
				if (compatible) {
					getConnectedPinRecords(ctrl.getInputPin(), outputs);
				}
			}
			else {
				OutputRetrieval rec = d_outPinMap.get(conn);
				if (rec != null) {
					outputs.add(rec);
				}
				// Note: outpins without a record are skipped
			}
		}
	}

	// generates the name that should be used for a set of output pins that
	// represents an output on a devc/ctrl
	public static String getOutPinName(IOutPin[] pins, String recType) {
		// For example, a source "TC" with three output pins, given only its pin "T", gives
		// "TC->T". An unnamed source uses the record type as its name.
		ISignalSource source = pins[0].getAttachedSource();
		String name = (source instanceof INamed ? ((INamed) source).getName() : recType);
		List<? extends IOutPin> allOutPins = source.getOutputPins();
		// if the source has more output pins than given, include the name of the output pin
		if (allOutPins.size() > pins.length) {
			name += "->"+pins[0].getName();
		}
		return name;
	}

	// Holds the CTRL/DEVC record generated for output pins along with its
	// type and generated ID, so that it can be looked up later on as input
	// pins are processed.
	private static class OutputRetrieval {
		public final FDSRenderRecord rec;
		public final String recType;
		public final String id;
		public OutputRetrieval(FDSRenderRecord rec, String recType, String id) {
			this.rec = rec;
			this.recType = recType;
			this.id = id;
		}
	}

	// We use this during the main render pass to mark inputs whose
	// connections are filled in later on.
	private static class InputRetrieval {
		public final IInPin pin;
		public final FDSRenderRecord rec;
		public final String ctrlInputKey;
		public final String devcInputKey;
		public InputRetrieval(IInPin pin, FDSRenderRecord rec, String ctrlInputKey, String devcInputKey) {
			this.pin = pin;
			this.rec = rec;
			this.ctrlInputKey = ctrlInputKey;
			this.devcInputKey = devcInputKey;
		}
	}

}
