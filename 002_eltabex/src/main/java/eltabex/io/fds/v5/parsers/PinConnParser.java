package eltabex.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v5.renderers.PinConnectionRenderer;

/**
 * This class maps CTRL id names to pins. Also provides a way to add input pins to be retrieved when
 * possible. It provides a <code>process</code> method for finalizing any retrievals. <br>
 * <br>
 * <strong>WARNING: FDS Specific</strong>
 */
public class PinConnParser extends AFDS5Parser {

    /**
     * A pending link from one input pin to the outputs named by inputIDs. It is resolved in
     * process, once all names are registered.
     */
    public static class InputRetrieval {
        public final FDSParseRecord rec; // Record for context
        public final IInPin inPin; // Pin to connect to output
        @SuppressWarnings("hiding")
        public final List<String> inputIDs; // ID(s) to connect to (can be ["NULL"])

        public InputRetrieval(FDSParseRecord rec, IInPin inPin, List<String> inputIDs) {
            this.rec = rec;
            this.inPin = inPin;
            this.inputIDs = inputIDs;
        }
    }

    /**
     * One FDS ID may map to several output pins, for example the pins of one measurer info. The
     * list keeps registration order, and process takes the first compatible pin.
     */
    private final Map<String, List<IOutPin>> d_idPinMap = new HashMap<String, List<IOutPin>>();
    private final List<InputRetrieval> d_retrievalList = new ArrayList<InputRetrieval>();
    // We'll always want to know the FDS name of an output; even if we bridge it.
    private final Map<IOutPin, String> d_outPinCtrlNameMap = new IdentityHashMap<IOutPin, String>();

    /**
     * Create a new control pin multi-map. It loads up all of the already existing device names in
     * the source containers stored in the {@link FDS5ParsingInfo}.
     * 
     * @param parsingInfo The parsing information containing the containers to extract names from.
     */
    public PinConnParser(FDS5ParsingInfo parsingInfo) {
        // Preloading lets records in this file name outputs of objects that already exist in the
        // source containers.
        super(parsingInfo);

        // Preload names from potentially pre-existing objects
        for (PyroMod src : parsingInfo.getSourceContainers()) {
            for (IDevice devc : src.getDevices()) {
                // Layer measurer pins are registered under names built from each measure info.
                // Other signal sources register every output pin under the device name. Devices
                // that are neither register nothing.
                if (devc instanceof LayerMeasurer) {
                    LayerMeasurer msr = (LayerMeasurer)devc;
                    addMsrInfoNames(msr.getHeightInfo());
                    addMsrInfoNames(msr.getLowerTempInfo());
                    addMsrInfoNames(msr.getUpperTempInfo());
                } else if (devc instanceof ISignalSource) {
                    // Register every output pin of the device under the device's name
                    ISignalSource dsrc = (ISignalSource)devc;
                    for (IOutPin pin : dsrc.getOutputPins()) {
                        addOutputName(pin, devc.getName());
                    }
                }
            }
        }
    }

    private void addMsrInfoNames(MeasureOutInfo mi) {
        List<IOutPin> pins = mi.getPins();
        // An info without pins registers no name.
        if (pins.isEmpty())
            return;

        // All pins of one info share a single name, built from the whole pin array.
        String name = PinConnectionRenderer.getOutPinName(pins.toArray(new IOutPin[pins.size()]), "");
        for (IOutPin pin : pins) {
            addOutputName(pin, name);
        }
    }

    /**
     * This returns a collection of all pending retrievals.
     * 
     * @return A collection of all pending retrievals. This is unmodifiable.
     */
    public List<InputRetrieval> getRetrievals() {
        // A read-only view of the live list, so retrievals marked later still show up in it.
        return Collections.unmodifiableList(d_retrievalList);
    }

    /**
     * Returns a map from the OutputPins in the FDS CTRL namespace to their FDS names. If the pin
     * assumed the CTRL role (i.e. through bridging), then the name is also assumed.
     * 
     * @return Map of OutputPins to FDS CTRL names.
     */
    public Map<IOutPin, String> getPinFDSNameMap() {
        // Returns the live map, not a copy, so callers see later registrations.
        return d_outPinCtrlNameMap;
    }

    /**
     * Returns whether or not the given output name is in the list of seen output names.
     * 
     * @param fdsID A valid FDS CTRL-like object name.
     * @return Whether or not the given output name is in the list of seen output names.
     */
    public boolean outputNameExists(String fdsID) {
        // True only for names passed to addOutputName, including the preloaded ones.
        return d_idPinMap.containsKey(fdsID);
    }

    /**
     * This will add the control as an output of the given id.
     * 
     * @param outPin The OutputPin of the control.
     * @param fdsID A valid FDS CTRL ID to add as an output for this control.
     * @return Always true.
     */
    public boolean addOutputName(IOutPin outPin, String fdsID) {
        // The same pin added twice under one ID appears twice in that ID's list. A pin registered
        // under a second ID stays in both lists, but only the latest name is kept in the
        // pin-to-name map.
        List<IOutPin> list = d_idPinMap.get(fdsID);
        if (list == null) {
            list = new ArrayList<IOutPin>();
            d_idPinMap.put(fdsID, list);
        }

        // We'll also save the name.
        d_outPinCtrlNameMap.put(outPin, fdsID);
        list.add(outPin);

        return true;
    }

    /**
     * This will mark an input for future retrieval. This retrieval will actually happen when the
     * {@link #process(Collection, Collection)} method is called. The inNames can be an empty list or
     * contain a single "NULL" entry to denote that no control is being picked for input.
     * 
     * @param inPin The input to mark for future retrieval.
     * @param inNames The input IDs for this input. May be empty or have a single "NULL" element.
     *            If null is given, it is converted to an empty list.
     */
    public void markInputForRetrieval(FDSParseRecord rec, IInPin inPin, List<String> inNames) {
        // A null list becomes empty, so process makes no connection for this input.
        if (inNames == null)
            inNames = new ArrayList<String>(0);
        d_retrievalList.add(new InputRetrieval(rec, inPin, inNames));
    }

    /**
     * Get the record types this parser can handle.
     * 
     * @param types A set of record types this parser can handle. The set will be added to.
     */
    public void getRecordTypes(Set<String> types) {
        types.add("CTRL");
        types.add("DEVC");
        types.add("OBST");
        types.add("VENT");
        types.add("HOLE");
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
    public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException {

        // Each ID must resolve to a registered name and to a compatible pin, or the whole pass
        // throws. Connections made before the throw stay in place. The record collections are not
        // touched.
        for (InputRetrieval ret : d_retrievalList) {
            for (String inputID : ret.inputIDs) {
                // A "NULL" entry means no control is picked for this input.
                if ("NULL".equals(inputID))
                    continue;
                // Get the list of outputs that correspond to this ID
                List<IOutPin> outPins;
                outPins = d_idPinMap.get(inputID);

                // Make sure we got a valid parameter
                if (outPins == null) {
                    throw new FDSRecordFormatException(ret.rec, String.format(Intl.__("Could not find control input: %s"), inputID));
                }

                // Now we have a list of active output pins (probably only one)

                // Try to get an output pin for this input.
                boolean connected = false;
                for (IOutPin outPin : outPins) {
                    // The first compatible pin in registration order wins, and the rest under that
                    // ID are ignored.
                    if (ret.inPin.canConnect(outPin)) {
                        // Connect it
                        ret.inPin.connect(outPin);
                        connected = true;
                        break; // Don't try further connections
                    }
                }
                if (!connected) {
                    throw new FDSRecordFormatException(ret.rec, String.format(Intl.__("Invalid input, %s."), inputID));
                }
            }
        }
    }

    /**
     * No record is handled one at a time here. All work happens in the collection overload.
     */
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        return false;
    }
}
