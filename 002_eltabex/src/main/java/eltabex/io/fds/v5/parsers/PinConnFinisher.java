package eltabex.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.IFDSRecordParser;

/**
 * This class can be treated as an IFDSRecordParser, but really serves the purpose of handling
 * control bridging chains.
 */
public class PinConnFinisher implements IFDSRecordParser {

    private final FDSParsingInfo d_pi;
    private final PinConnParser d_pinConns;
    private final ControlParser d_ctrlParser;

    public PinConnFinisher(FDSParsingInfo pi, PinConnParser pinConns, ControlParser ctrl) {
        d_pi = pi;
        d_pinConns = pinConns;
        d_ctrlParser = ctrl;
    }

    /**
     * Get the record types this parser can handle.
     * 
     * @param types A set of record types this parser can handle. The set will be added to.
     */
    public void getRecordTypes(Set<String> types) {
        // Only CTRL is registered. process never touches the record collections it is given.
        types.add("CTRL");
    }

    /**
     * Get the unsupported fields for a specific record type.
     * 
     * @param type The record type.
     * @param unsupportedFields The set of unsupported fields. The set will be added to.
     */
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {

    }

    /**
     * Process the records for this parser.
     * 
     * @param recs Records to process this iteration. Must remove records it processes.
     * @param unprocessed Records that are unprocessed, maybe because it depends on records decoded
     *            by another parser. All records processed or removed from this set. These records
     *            may still be added back to the next iteration if all parsers see none of their
     *            objects dependent on the unprocessed records.
     * @throws FDSRecordFormatException If any of the records are malformed.
     */
    public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed)
            throws FDSRecordFormatException {
        // Before going further, the control parser needs finalization
        d_ctrlParser.finish();

        // Keyed by pin identity. A null value marks a logic output already seen feeding a control
        // sink, so the second pass does not bridge it. A non-null value is the one bridge shared
        // by every non-control sink fed from that pin. The control parser was finished first, so
        // these pins and connections are final.
        Map<ILogicOutPin, ControlBridge> cbs = new IdentityHashMap<ILogicOutPin, ControlBridge>();

        for (PinConnParser.InputRetrieval ret : d_pinConns.getRetrievals()) {
            Set<? extends IOutPin> opins = ret.inPin.getConnections();

            // Bridge only when the input is a logic pin and its sink is not a control. Every other
            // retrieval falls to the else branch.
            if (!(ret.inPin.getAttachedSink() instanceof IControl) && ret.inPin instanceof ILogicInPin) {
                // Here we have a logic control going into a non-control sink. That needs a bridge
                List<IOutPin> outPins = new ArrayList<IOutPin>(opins);
                // Iterates over a copy because disconnect and connect below change the pin's
                // connection set.
                for (IOutPin outPin : outPins) {
                    ControlBridge cb = cbs.get(outPin);
                    // A null entry left by the control-sink branch also reads as missing here, so
                    // a bridge is created and replaces it.
                    if (cb == null) {
                        // Bridge doesn't exist yet, make one
                        cb = addBridge((ILogicOutPin)outPin, d_pinConns.getPinFDSNameMap().get(outPin));
                        assert (outPin instanceof ILogicOutPin);
                        cbs.put((ILogicOutPin)outPin, cb);
                    }
                    // Disconnect from the control output and attach to the bridge
                    ret.inPin.disconnect(outPin);
                    // The sink is rewired to the bridge's first output, so it no longer sees the
                    // control output directly.
                    ret.inPin.connect(cb.getOutputPins().get(0));
                }
            } else {
                // Here we have a logic control going into a control sink. There is absolutely no reason
                // to bridge it. But, we still need to track this output name so that we don't bridge it
                // later (or a bridge with that name will exist).
                for (IOutPin outPin : opins) {
                    if (outPin instanceof ILogicOutPin) {
                        // Never overwrites an entry, so an existing bridge for this pin is kept.
                        if (!cbs.containsKey(outPin)) {
                            cbs.put((ILogicOutPin)outPin, null);
                        }
                    }
                }
            }
        }

        ////////////////////////////////////////////////////////////////////
        // Some messages shouldn't be bridged but need to be. Namely, TIMER
        // updates. Since it is the end, we don't actually need to know about
        // connections. We just need to bridge any output that was named in the
        // FDS file in the CTRL namespace.
        //////////////////////////////////////////////////////////////////

        // Bridge any unbridged outputs
        for (Map.Entry<IOutPin, String> entry : d_pinConns.getPinFDSNameMap().entrySet()) {
            IOutPin outPin = entry.getKey();
            String ctrlName = entry.getValue();
            if (outPin instanceof ILogicOutPin) {
                // Logic outputs already bridged or seen feeding a control sink are skipped. Of the
                // rest, outputs of non-device sources and of Timer devices get a bridge. Outputs
                // of other devices get none.
                if (!cbs.containsKey(outPin)) {
                    // Give all timers bridges.
                    if (!(outPin.getAttachedSource() instanceof IDevice) || (outPin.getAttachedSource() instanceof Timer)) {
                        ControlBridge cb = addBridge((ILogicOutPin)outPin, ctrlName);
                        cbs.put((ILogicOutPin)outPin, cb);
                    }
                }
            }
        }
    }

    // Adds a ControlBridge that takes as input the given outPin
    private ControlBridge addBridge(ILogicOutPin outPin, String ctrlName) {
        ControlBridge cb = new ControlBridge(getBridgeName(outPin, ctrlName));
        assert (cb.getInputPin().isCompatible(outPin));
        cb.getInputPin().connect(outPin);
        // The bridge joins the container's controls now, not at a later commit.
        d_pi.getContainer().getControls().taskAdd(cb).run();
        // Add the new bridge so that its not added as an additional record later
        d_pi.getParseResult().extractedObjs.add(cb);
        return cb;
    }

    /**
     * If the source has exactly one logic output, the bridge takes the CTRL name as is. Otherwise
     * the pin name is appended, e.g. "C1" with pin "out2" gives "C1->out2".
     */
    private String getBridgeName(ILogicOutPin outPin, String ctrlName) {
        // Check if we're gonna bridge everything output by this control source
        int lcount = 0;
        for (IOutPin opin : outPin.getAttachedSource().getOutputPins()) {
            if (opin instanceof ILogicOutPin)
                lcount++;
        }
        if (lcount == 1)
            return ctrlName;

        // Stick the output name in with the control name so that its obvious
        // what is going on
        return ctrlName + "->" + outPin.getName();
    }
}
