/*
 * Edits a ControlBridge's activation logic: the user picks an input type and an action with radio
 * buttons, and a hyperlinked sentence lets them fill in the details through small popup helper
 * windows. Every radio change runs through updatePanels, which first lets the action panel adjust
 * to the input and then pushes both codes into StatementPnl. StatementPnl keeps all choices in one
 * shared ControlDesc and redraws the sentence from it. On commit the statement builds a source pin
 * that is wired into the bridge's input pin, and each selected destination sink is rewired to the
 * bridge's first output pin while mediator updates are paused. Sinks, logic pins and numeric pins
 * are read from the model on first use and cached.
 */
package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSObjectCollection;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.gui.ResizableWindow;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWarningReport;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.parsers.FDS5Parser;
import eltabex.io.fds.v5.renderers.FDS5Renderer;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.TitleSeparator;
import melvotra.gui.Utils;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.io.StringPrintWriter;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.FilteredCollection;
import melvotra.util.IdentityHashSet;
import melvotra.util.IntVR;
import melvotra.util.SortCache;
import melvotra.util.WarningReport;

/**
 * Implements IEditor for ControlBridge. init loads a bridge, or disables the panel for null.
 * preview validates silently and applies only the input pin to the object it is given. commit
 * applies the input pin and also reassigns the destination sinks.
 */
public class ControlPnl extends guiPanel implements IEditor<ControlBridge> {

    /**
     * Left inset in pixels that indents each radio button under its title separator.
     */
    private static final int INDENT = 18;
    private final ActionPnl d_actionPnl;
    private final InputPnl d_inputTypePnl;
    private final StatementPnl d_statementPnl;
    /**
     * Sinks that were wired to the bridge when it was loaded from its domain. commit disconnects
     * any of them that are no longer selected. It stays empty when init is given sink names or
     * when the bridge has no domain.
     */
    private List<ISignalSink> d_originalSinks = Collections.emptyList();

    public ControlPnl() {
        this(true);
    }

    /**
     * displaySinks is handed to the ControlDesc that StatementPnl builds. The grid rows start at 1
     * because of the pre-increment. Only the statement panel has vertical weight, so it takes all
     * extra height.
     */
    public ControlPnl(boolean displaySinks) {
        super(new GridBagLayout());
        d_actionPnl = new ActionPnl();
        d_inputTypePnl = new InputPnl();
        d_statementPnl = new StatementPnl(displaySinks);
        int row = 0;
        GridBagUtil.add(this, d_inputTypePnl, 0, ++row, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_actionPnl, 0, ++row, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_statementPnl, 0, ++row, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
        // One listener is shared by every radio button in both panels, so any change re-derives
        // which actions are visible and refreshes the statement.
        ActionListener updateList = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updatePanels();
            }
        };
        d_actionPnl.addListener(updateList);
        d_inputTypePnl.addListener(updateList);
        // The default is create with time input, set before the first updatePanels so the
        // statement starts from a consistent pair. updatePanels marks the statement modified
        // through changed(), so the flag is cleared afterwards. The panel stays disabled until
        // init supplies a bridge.
        d_actionPnl.d_createBtn.setSelected(true);
        d_inputTypePnl.d_timeBtn.setSelected(true);
        updatePanels();
        setEnabled(false);
        setModified(false);
    }

    /**
     * validateData(false, false) shows no dialogs and commits no pending cell edits. An invalid
     * form returns null instead of a partly built preview. Destination sinks are never touched
     * here.
     */
    @Override
    public ControlBridge preview(ControlBridge previewObj) {
        if (!validateData(false, false)) {
            return null;
        }
        savePin(previewObj);
        return previewObj;
    }

    /**
     * Overridden so that every enable change also re-checks which input-type buttons can be
     * offered.
     */
    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        updateAvailOptions();
    }

    /**
     * isDataValid ignores its first two arguments, so the -1 values only fill those slots. The
     * first call scans the model for logic pins and the second for numeric pins; both results are
     * cached after the first scan.
     */
    private void updateAvailOptions() {
        //-- Enable the detector button only if some device in the model has a logic output.
        boolean detEnabled = d_statementPnl.isDataValid(-1, -1, ControlDesc.INPUT_DEVICE);
        d_inputTypePnl.d_detectorBtn.setEnabled(isEnabled() && detEnabled);
        // A tooltip explains a disabled button only while the panel itself is enabled. A panel
        // disabled as a whole shows no tooltip.
        if (isEnabled() && !detEnabled) {
            d_inputTypePnl.d_detectorBtn.setToolTipText(Intl.__("No detectors or triggering devices are currently in the model."));
        } else {
            d_inputTypePnl.d_detectorBtn.setToolTipText(null);
        }
        //-- Now do the same for devices with a numeric output usable by a deadband.
        boolean dbEnabled = d_statementPnl.isDataValid(-1, -1, ControlDesc.INPUT_DEADBAND);
        d_inputTypePnl.d_thermostatBtn.setEnabled(isEnabled() && dbEnabled);
        if (isEnabled() && !dbEnabled) {
            d_inputTypePnl.d_thermostatBtn.setToolTipText(Intl.__("No device input for a deadband is currently in model."));
        } else {
            d_inputTypePnl.d_thermostatBtn.setToolTipText(null);
        }
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * Uses the no-names form, so the sinks are taken from the domain's reverse dependencies.
     */
    @Override
    public void init(ControlBridge dataObj) {
        init(dataObj, null);
    }

    /**
     * setEnabled runs before load, so detector and deadband availability are already set when the
     * radio buttons are restored. Loading ends in updatePanels, which marks the panel modified, so
     * the flag is cleared last. With sinkNames given, sinks are set by name and the domain is not
     * consulted.
     */
    public void init(ControlBridge dataObj, Collection<String> sinkNames) {
        setEnabled(dataObj != null);
        if (dataObj != null) {
            load(dataObj, sinkNames);
        }
        setModified(false);
    }

    /**
     * Order matters here. The sinks go into the ControlDesc first. statementPnl.load then fills
     * d_action and d_input from the pin, and only after that are the radio buttons set from those
     * fields and updatePanels run.
     */
    private void load(ControlBridge dataObj, Collection<String> sinkNames) {
        if (sinkNames != null) {
            d_statementPnl.d_desc.setSinkNames(sinkNames);
        } else if (dataObj.getDomain() != null) {
            // Each reverse dependent that is an input pin contributes the sink attached to it. For
            // example, two devices whose input pins are wired to this bridge give two original
            // sinks. Other kinds of dependents are skipped.
            DepSnapshot deps = dataObj.getDomain().getReverseDependencies(dataObj);
            Set<IDirectDependent> dependents = deps.getDependents(dataObj);
            d_originalSinks = new ArrayList<ISignalSink>(dependents.size());
            for (IDirectDependent dependent : dependents) {
                if (dependent instanceof IInPin) {
                    d_originalSinks.add(((IInPin) dependent).getAttachedSink());
                }
            }
            d_statementPnl.d_desc.setSinks(d_originalSinks);
        }
        d_statementPnl.load(dataObj.getInputPin());
        d_actionPnl.setValue(d_statementPnl.d_desc.d_action);
        d_inputTypePnl.setValue(d_statementPnl.d_desc.d_input);
        updatePanels();
    }

    /**
     * Returns the same object in every case. If the user cancels the reassignment prompt, nothing
     * is saved, not even the input pin.
     */
    @Override
    public ControlBridge commit(ControlBridge dataObj) {
        // Set when the user declines to take over sinks that have other controls. The panel is
        // then reloaded so it shows only the sinks actually wired.
        boolean reinit = false;
        //-- Check if destination objects already have controllers.  Give user
        //   option of proceeding.
        Set<ISignalSink> modifyObjs = Collections.emptySet();
        // Conflicts are checked and sinks rewired only when sinks are held as objects. In
        // named-sink mode d_dstObjNames is non-null and destinations are left as they are.
        if (d_statementPnl.d_desc.d_dstObjNames == null) {
            // An identity set, so sinks are matched by reference and never merged by equals.
            modifyObjs = new IdentityHashSet<ISignalSink>(d_statementPnl.d_desc.d_dstObjs);
            List<ISignalSink> alreadyAssigned = new ArrayList<ISignalSink>();
            for (ISignalSink sink : modifyObjs) {
                // A sink counts as already assigned when its input pin has a connection whose
                // first connected source is not this bridge. Only that first source is checked.
                if (!sink.getInputPin().getConnections().isEmpty()) {
                    ISignalSource src = sink.getInputPin().getConnectedSources().iterator().next();
                    if (src != dataObj) {
                        alreadyAssigned.add(sink);
                    }
                }
            }
            if (!alreadyAssigned.isEmpty()) {
                String msg = String.format(Intl.__("WARNING: Some of the selected activation objects already have\n"
                        + "different controls assigned to them. Would to like to assign\n"
                        + "\"%s\" to them instead?"), dataObj.getName());
                int selOption = JOptionPane.showConfirmDialog(this, msg, Intl.__("Reassign Activation Logic"), JOptionPane.YES_NO_CANCEL_OPTION);
                // Closing the dialog or choosing cancel ends here. YES keeps every selected sink
                // and takes each one over. NO drops the conflicting sinks from the set to rewire.
                if (selOption != JOptionPane.YES_OPTION && selOption != JOptionPane.NO_OPTION) {
                    return dataObj; // User cancelled.
                } else if (selOption == JOptionPane.NO_OPTION) {
                    modifyObjs.removeAll(alreadyAssigned);
                    reinit = true;
                }
            }
        }

        // Pausing mediator updates groups the pin changes and change events below until
        // resumeUpdates runs at the end.
        EltaBex.getApp_2().getMediator().pauseUpdates();
        savePin(dataObj);
        //-- Switch sinks if destination changed.
        if (d_statementPnl.d_desc.d_dstObjNames == null) {
            // Original sinks that are no longer selected are cut loose. For example, if the
            // originals are A and B and the selection is now B and C, only A is disconnected here,
            // and B and C are rewired in the next loop.
            for (ISignalSink originalSink : d_originalSinks) {
                if (!modifyObjs.contains(originalSink)) {
                    originalSink.getInputPin().disconnectAll();
                    originalSink.changedEvt();
                }
            }
            // Each selected sink is disconnected from everything first, so afterwards this
            // bridge's first output pin is its only source.
            for (ISignalSink sink : modifyObjs) {
                sink.getInputPin().disconnectAll();
                sink.getInputPin().connect(dataObj.getOutputPins().get(0));
                sink.changedEvt();
            }
        }
        setModified(false);
        // The reload runs before updates resume. It reads the sinks from the domain again, so it
        // reflects the rewiring just done.
        if (reinit) {
            init(dataObj);
        }
        EltaBex.getApp_2().getMediator().resumeUpdates();
        return dataObj;
    }

    /**
     * Replaces every input connection of the bridge with the pin the statement builds. The
     * statement may build no pin, which leaves the input unconnected. When the pin belongs to a
     * control, that control's rename task is run with the bridge's name. changedEvt fires in both
     * cases, so clearing the input is announced as well.
     */
    private void savePin(ControlBridge dataObj) {
        IOutPin srcPin = d_statementPnl.save();
        dataObj.getInputPin().disconnectAll();
        if (srcPin != null) {
            dataObj.getInputPin().connect(srcPin);
            if (srcPin.getAttachedSource() instanceof IControl) {
                ((IControl) srcPin.getAttachedSource()).taskSetName(dataObj.getName()).run();
            }
        }
        dataObj.changedEvt();
    }

    /**
     * setInput may change the selected action when the current one is hidden, so it must run
     * before getValue reads the action passed to the statement.
     */
    private void updatePanels() {
        d_actionPnl.setInput(d_inputTypePnl.getValue());
        d_statementPnl.setData(d_actionPnl.getValue(), d_inputTypePnl.getValue());
    }

    /**
     * Radio group for create, remove or multiple. Its visible buttons depend on the input type.
     */
    private static class ActionPnl extends guiPanel {

        private guiRadioButton d_createBtn = new guiRadioButton(Intl.__("Create/Activate"));
        private guiRadioButton d_removeBtn = new guiRadioButton(Intl.__("Remove/Deactivate"));
        private guiRadioButton d_multipleBtn = new guiRadioButton(Intl.__("Multiple"));

        public ActionPnl() {
            super(new GridBagLayout());
            TitleSeparator ts = new TitleSeparator(Intl.__("Action to Perform"));
            new guiButtonGroup(new AbstractButton[]{d_createBtn, d_removeBtn, d_multipleBtn});
            int row = 0;
            {
                row++;
                GridBagUtil.add(this, ts, 0, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(this, d_createBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(this, d_removeBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(this, d_multipleBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            }
        }

        /**
         * The whole panel is hidden for custom and deadband input. For time input all three
         * buttons show. For device input only create and remove show, so a selected multiple falls
         * back to create. At most one fallback applies per call, checked in the order written.
         */
        public void setInput(int input) {
            setVisible(input != ControlDesc.INPUT_CUSTOM && input != ControlDesc.INPUT_DEADBAND);
            if (isVisible()) {
                d_createBtn.setVisible(input == ControlDesc.INPUT_TIME || input == ControlDesc.INPUT_DEVICE);
                d_removeBtn.setVisible(d_createBtn.isVisible());
                d_multipleBtn.setVisible(input == ControlDesc.INPUT_TIME || input == ControlDesc.INPUT_DEADBAND);
                if (!d_multipleBtn.isVisible() && d_multipleBtn.isSelected()) {
                    d_createBtn.setSelected(true);
                } else if (!d_createBtn.isVisible() && d_createBtn.isSelected()) {
                    d_multipleBtn.setSelected(true);
                } else if (!d_removeBtn.isVisible() && d_removeBtn.isSelected()) {
                    d_multipleBtn.setSelected(true);
                }
            }
        }

        /**
         * The same listener goes on all three buttons, so any selection change reaches
         * ControlPnl.updatePanels.
         */
        public void addListener(ActionListener list) {
            d_createBtn.addActionListener(list);
            d_removeBtn.addActionListener(list);
            d_multipleBtn.addActionListener(list);
        }

        /**
         * An unknown action code leaves the current selection unchanged.
         */
        public void setValue(int action) {
            switch (action) {
                case ControlDesc.ACTION_CREATE:
                    d_createBtn.setSelected(true);
                    break;
                case ControlDesc.ACTION_REMOVE:
                    d_removeBtn.setSelected(true);
                    break;
                case ControlDesc.ACTION_MULTIPLE:
                    d_multipleBtn.setSelected(true);
                    break;
            }
        }

        /**
         * -1 only when no button is selected. The constructor selects create, so this does not
         * happen in normal use.
         */
        public int getValue() {
            if (d_createBtn.isSelected()) {
                return ControlDesc.ACTION_CREATE;
            } else if (d_removeBtn.isSelected()) {
                return ControlDesc.ACTION_REMOVE;
            } else if (d_multipleBtn.isSelected()) {
                return ControlDesc.ACTION_MULTIPLE;
            } else {
                return -1;
            }
        }
    }

    /**
     * Radio group for the input type. Time is selected by default.
     */
    private static class InputPnl extends guiPanel {

        private guiRadioButton d_timeBtn = new guiRadioButton(Intl.__("Time"));
        private guiRadioButton d_detectorBtn = new guiRadioButton(Intl.__("Detector"));
        private guiRadioButton d_thermostatBtn = new guiRadioButton(Intl.__("Deadband Control (e.g. Thermostat)"));
        private guiRadioButton d_customBtn = new guiRadioButton(Intl.__("Custom"));

        public InputPnl() {
            super(new GridBagLayout());
            TitleSeparator ts = new TitleSeparator(Intl.__("Input Type"));
            new guiButtonGroup(new AbstractButton[]{d_timeBtn, d_detectorBtn, d_thermostatBtn, d_customBtn});
            d_timeBtn.setSelected(true);
            int row = 0;
            {
                row++;
                GridBagUtil.add(this, ts, 0, row, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(this, d_timeBtn, 0, ++row, 2, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(this, d_detectorBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(this, d_thermostatBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(this, d_customBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            }
        }

        public void addListener(ActionListener list) {
            d_timeBtn.addActionListener(list);
            d_detectorBtn.addActionListener(list);
            d_thermostatBtn.addActionListener(list);
            d_customBtn.addActionListener(list);
        }

        /**
         * Any code other than the three known ones selects Custom.
         */
        public void setValue(int value) {
            switch (value) {
                case ControlDesc.INPUT_TIME:
                    d_timeBtn.setSelected(true);
                    break;
                case ControlDesc.INPUT_DEVICE:
                    d_detectorBtn.setSelected(true);
                    break;
                case ControlDesc.INPUT_DEADBAND:
                    d_thermostatBtn.setSelected(true);
                    break;
                default:
                    d_customBtn.setSelected(true);
            }
        }

        /**
         * Custom is the fallback, so the result is always one of the four input codes.
         */
        public int getValue() {
            if (d_timeBtn.isSelected()) {
                return ControlDesc.INPUT_TIME;
            } else if (d_detectorBtn.isSelected()) {
                return ControlDesc.INPUT_DEVICE;
            } else if (d_thermostatBtn.isSelected()) {
                return ControlDesc.INPUT_DEADBAND;
            } else {
                return ControlDesc.INPUT_CUSTOM;
            }
        }
    }

    /**
     * Table of times and create/remove events, used when the input is time and the action is
     * multiple. Times are shown in the application's current time unit.
     */
    private static class TimeActivationPanel extends guiPanel {

        // Events
        private final String ACTIVATE = Intl.__("Create");
        /**
         * The event column offers only these two localized labels. parseTimes maps a cell to
         * activate by comparing it with ACTIVATE.
         */
        private final String DEACTIVATE = Intl.__("Remove");
        private final guiTable d_table;

        public TimeActivationPanel() {
            Unit tunit = EltaBex.getApp_2().getUnitSystem().getTimeUnit();
            // The time column header includes the current time unit. The column classes make the
            // first column hold Double values and the second hold Strings.
            String[] columnHeaders = new String[]{String.format(Intl.__("Time (%s)"), tunit), Intl.__("Event")};
            Class<?>[] columnClasses = new Class<?>[]{Double.class, String.class};
            d_table = guiTableUtil.fixedColumnTable(columnHeaders, columnClasses);
            guiTableEditor editor = new guiTableEditor(d_table, 0);
            d_table.setColumnOptions(1, new String[]{ACTIVATE, DEACTIVATE});
            setLayout(new BorderLayout());
            add(editor, BorderLayout.CENTER);
        }

        /**
         * Collects the complete table rows into a map from time to whether the event activates.
         * Uses the time unit of the current unit system.
         */
        private Map<UnitDouble, Boolean> parseTimes() {
            // The TreeMap orders events by time, and a repeated time keeps the event of the later
            // row. A row missing either cell is skipped. For example, rows (10, Create), (5,
            // Remove), (10, Remove) give {5: false, 10: false}.
            Unit tunit = EltaBex.getApp_2().getUnitSystem().getTimeUnit();
            Map<UnitDouble, Boolean> timeMap = new TreeMap<UnitDouble, Boolean>();
            for (int m = 0; m < d_table.getRowCount(); m++) {
                Double v = (Double) d_table.getValueAt(m, 0);
                String act = (String) d_table.getValueAt(m, 1);
                if (v == null || act == null) {
                    continue;
                }
                boolean activate = act == ACTIVATE;
                timeMap.put(new UnitDouble(v, tunit), activate);
            }
            return timeMap;
        }

        /**
         * A hidden table always passes, so it never blocks the other input types. Pending cell
         * edits are committed only when allowModify is true. At least one complete row is required
         * after the base checks.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!isVisible()) {
                return true;
            }
            if (allowModify && !d_table.commitEditing()) {
                return false;
            }
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }
            Map<UnitDouble, Boolean> timeMap = parseTimes();
            if (timeMap.isEmpty()) {
                if (showWarn) {
                    JOptionPane.showMessageDialog(Utils.findParentWindow(this),
                            Intl.__("You must enter at least one timed event."), Intl.__("Missing Time Events"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            return true;
        }

        /**
         * Rebuilds the rows from a CustomCtrl. The starting state is the control's initial state
         * XOR invert, and each trip value flips it. Each time is shifted by delay and converted to
         * the current time unit. For example, initial state off, no invert, trips at 10 and 20
         * give rows (10, Create) and (20, Remove). Rows are written through the model starting at
         * row 0.
         */
        public void load(CustomCtrl ctrl, boolean invert, UnitDouble delay) {
            boolean lastState = ctrl.getInitialState() ^ invert;
            Unit tu = EltaBex.getApp_2().getUnitSystem().getTimeUnit();
            int row = 0;
            for (UnitDouble val : ctrl.getTripValues()) {
                boolean currentState = !lastState;
                String act = currentState ? ACTIVATE : DEACTIVATE;
                UnitDouble time = val.add(delay);
                d_table.getModel().setValueAt(time.getValue(tu), row, 0);
                d_table.getModel().setValueAt(act, row, 1);
                row++;
                lastState = currentState;
            }
        }

        /**
         * Assumes the data has been validated.
         */
        public ILogicOutPin save() {
            // Must be called after validation. An empty table still returns null instead of
            // failing.
            Map<UnitDouble, Boolean> timeMap = parseTimes();
            if (timeMap.isEmpty()) {
                return null;
            }
            // Get rid of log entries that don't change the ILogicSrc state.
            Iterator<Map.Entry<UnitDouble, Boolean>> entryit = timeMap.entrySet().iterator();
            // Example: {5: true, 10: true, 20: false, 30: false} keeps only 5 and 20, because 10
            // and 30 repeat the state before them.
            boolean lastActivate = entryit.next().getValue(); // We already checked that timeMap isn't empty.
            while (entryit.hasNext()) {
                Map.Entry<UnitDouble, Boolean> next = entryit.next();
                if (next.getValue() == lastActivate) {
                    entryit.remove();
                } else {
                    lastActivate = next.getValue();
                }
            }
            boolean initiallyOn = !timeMap.values().iterator().next(); // CREATE means initially off, and vice verus.
            // A single remaining toggle becomes a Timer at that time. For example, {5: true} gives
            // a Timer at 5 that is initially off. Two or more toggles become a CustomCtrl whose
            // input is wired to the first output of the shared Clock instance.
            if (timeMap.size() == 1) {
                Timer timer = new Timer(timeMap.keySet().iterator().next(), initiallyOn);
                return (ILogicOutPin) timer.getOutputPins().get(0);
            } else {
                CustomCtrl ctrl = new CustomCtrl(initiallyOn, timeMap.keySet());
                Clock clock = Clock.INSTANCE;
                ctrl.getInputPin().connect(clock.getOutputPins().get(0));
                return (ILogicOutPin) ctrl.getOutputPins().get(0);
            }
        }
    }

    /**
     * Holds the shared ControlDesc and shows it as an HTML sentence whose links open helper
     * popups. It also hosts the custom FDS text editor and the time table, and each of those is
     * visible only for its input type.
     */
    static class StatementPnl extends guiPanel {

        private static final String CUSTOM_CARD = Intl.__("Custom");
        private static final String TIME_CARD = Intl.__("Time");
        /**
         * Kept next to the base class flag. isModified reports true when either one is set.
         */
        private boolean d_modified = false;
        private final JEditorPane d_editor;
        private final JTextArea d_customEditor;
        private final DocumentListener d_customListener;
        private final JScrollPane d_customSP;
        private final TimeActivationPanel d_timePnl;
        private final guiPanel d_customPnl;
        private final guiCheckBox d_linkWithModelCB;
        /**
         * Shared state that the popup callbacks write, that load and save read, and that
         * ControlPnl reads directly to set its radio buttons.
         */
        final ControlDesc d_desc;

        /**
         * The statement pane is read-only HTML, and its links go to hyperlinkSelected. Grid rows
         * are: custom panel in row 0, statement in row 1, time table in row 2. GridBagLayout skips
         * invisible components, so the one visible editor takes three parts of the extra height
         * and the statement one part.
         */
        public StatementPnl(boolean displaySinks) {
            super(new GridBagLayout());
            d_desc = new ControlDesc(true, displaySinks);
            d_editor = new JEditorPane("text/html", "");
            d_editor.addHyperlinkListener(new HyperlinkListener() {

                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    hyperlinkSelected(e);
                }
            });
            d_editor.setEditable(false);
            JScrollPane sp = new JScrollPane(d_editor);
            // The HTML wrapper lets the checkbox caption break over two lines.
            d_linkWithModelCB = new guiCheckBox("<html>" + Intl.__("Synchronize entered controls with model<br>(EltaBex may slightly alter the controls).") + "</html>");
            {
                d_customPnl = new guiPanel(new GridBagLayout());
                guiLabel customLbl = new guiLabel(Intl.__("Enter FDS CTRL Records:"));
                d_customEditor = new JTextArea();
                d_customEditor.setEditable(true);
                d_customEditor.setFont(d_editor.getFont());
                d_customSP = new JScrollPane(d_customEditor);
                GridBagUtil.add(d_customPnl, d_linkWithModelCB, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(d_customPnl, customLbl, 0, 1, 1, 1, 6, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(d_customPnl, d_customSP, 0, 2, 1, 1, 6, 0, 6, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.CENTER);
            }
            d_timePnl = new TimeActivationPanel();
            GridBagUtil.add(this, d_customPnl, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH,
                    1.0, 0.75, GridBagConstraints.CENTER);
            GridBagUtil.add(this, sp, 0, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 0.25, GridBagConstraints.CENTER);
            GridBagUtil.add(this, d_timePnl, 0, 2, 1, 1, 6, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 0.75, GridBagConstraints.CENTER);
            sp.setPreferredSize(new Dimension(300, 150));
            d_customSP.setPreferredSize(new Dimension(200, 150));
            d_timePnl.setPreferredSize(new Dimension(200, 150));

            // Registered only after every component exists, so edits to the custom text reach this
            // panel through StatementPnlDocumentListener.
            d_customListener = new StatementPnlDocumentListener(this);
            d_customEditor.getDocument().addDocumentListener(d_customListener);
        }

        /**
         * Case-insensitive ordering. The sorted custom control names use it, and so does the
         * binary search in ListHelperWindow, so both must sort the same way.
         */
        static Comparator<String> newNameComparator() {
            return new Comparator<String>() {

                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            };
        }

        /**
         * Accepts CTRL, RAMP and TABL records, and DEVC records only when QUANTITY is TIME. A DEVC
         * with any other QUANTITY, or with none, is rejected. The constant-first equals also
         * handles a missing QUANTITY.
         */
        private static boolean isValidCustomRec(FDSRecord rec) {
            if (rec.getType().equals("CTRL")
                    || rec.getType().equals("RAMP")
                    || rec.getType().equals("TABL")
                    || (rec.getType().equals("DEVC") && "TIME".equals(rec.getString("QUANTITY")))) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Copies every parse warning into a report that shows only the line number and warning
         * columns. The dialog is modal, so the caller waits until it is closed.
         */
        private void showSimplifiedWarnings(FDSWarningReport fullReport) {
            WarningReport<FDSParseWarning> simpleWarnings = new WarningReport<FDSParseWarning>(
                    FDSParseWarning.class,
                    new int[]{FDSParseWarning.WARNINGINFO_LINE_NUMBER, FDSParseWarning.WARNINGINFO_WARNING},
                    new String[]{Intl.__("Line"), Intl.__("Warning")},
                    FDSParseWarning.WARNINGINFO_LINE_NUMBER);
            for (FDSParseWarning warning : fullReport.getWarnings()) {
                simpleWarnings.addWarning(warning);
            }
            WarningDlg<FDSParseWarning> dlg = WarningDlg.create(this,
                    Intl.__("FDS Warnings"),
                    Intl.__("The following table lists some problems reading the FDS controls."),
                    simpleWarnings);
            dlg.doModal();
        }

        /**
         * Returns null when the input is not custom, no control name is chosen, a record type is
         * not accepted, parsing throws, or the named control is missing or has no input. Unlinked
         * text is stored as-is in a ManualCtrl. Linked text is parsed into a throwaway model, and
         * the pin feeding the named control is returned. Dialogs appear only when showWarn is
         * true.
         */
        private IOutPin parseCustomControl(boolean showWarn) {
            if (d_desc.d_input != ControlDesc.INPUT_CUSTOM) {
                return null;
            }
            if (d_desc.d_customCtrlName == null) {
                if (showWarn) {
                    JOptionPane.showMessageDialog(this,
                            Intl.__("At least one CTRL record with a valid ID must be specified."),
                            Intl.__("No CTRL Found"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return null;
            }
            //-- If the user does not want to link the types, create a manual control.
            if (!d_linkWithModelCB.isSelected()) {
                ManualCtrl ctrl = new ManualCtrl(d_customEditor.getText(), d_desc.d_customCtrlName);
                return ctrl.getOutputPins().get(0);
            }
            //-- Linking the model with the records, first parse the cards.
            FDSWarningReport warnings = new FDSWarningReport();
            try {
                List<FDSParseRecord> recs = getCustomRecords(warnings);
                // Warnings from reading the text are shown but do not stop the parse.
                if (showWarn && !warnings.isEmpty()) {
                    showSimplifiedWarnings(warnings);
                }
                // One record of a type that is not accepted rejects the whole text.
                for (FDSParseRecord rec : recs) {
                    if (!isValidCustomRec(rec)) {
                        if (showWarn) {
                            JOptionPane.showMessageDialog(this,
                                    Intl.__("Only enter records of type CTRL and RAMP.  You may additionally specify\n"
                                    + "DEVC records if the QUANTITY is \"TIME\"."), Intl.__("Invalid Custom Records"),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        return null;
                    }
                }
                // Build a new model and extract the control.
                FDS5Parser parser = new FDS5Parser();
                // A fresh PyroMod receives the parsed objects, so the user's records are never
                // added to the live model. The live mediator is also passed to the parser.
                PyroMod tempMod = new PyroMod();
                FDSParseResult result = parser.parseRecords(recs, tempMod, EltaBex.getApp_2().getMediator());
                if (showWarn && !result.warningReport.isEmpty()) {
                    showSimplifiedWarnings(result.warningReport);
                }
                ControlBridge ctrlFound = null;
                // Names must match exactly, including case, and the first matching control wins.
                for (ControlBridge ctrl : new FilteredCollection<ControlBridge>(result.extractedObjs, ControlBridge.class)) {
                    if (ctrl.getName().equals(d_desc.d_customCtrlName)) {
                        ctrlFound = ctrl;
                        break;
                    }
                }
                // Returns the first pin connected to the found control's input, which is the
                // output pin of whatever drives it, not the control itself. A control with no
                // input connection counts as invalid.
                if (ctrlFound != null && !ctrlFound.getInputPin().getConnections().isEmpty()) {
                    return ctrlFound.getInputPin().getConnections().iterator().next();
                } else {
                    if (showWarn) {
                        JOptionPane.showMessageDialog(this,
                                String.format(Intl.__("The specified CTRL, \"%s\", is invalid."), d_desc.d_customCtrlName),
                                Intl.__("Specified CTRL Invalid"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    return null;
                }
            } catch (Exception e) {
                if (showWarn) {
                    JOptionPane.showMessageDialog(this, e.getMessage(), Intl.__("FDS Format Error"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return null;
            }
        }

        /**
         * The checks run in order: base panel, then ControlDesc, then for custom input a full
         * trial parse, which may show its own dialogs. The pin from the trial parse is thrown
         * away.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }
            if (!d_desc.validateData(this, showWarn, allowModify)) {
                return false;
            }
            if (d_desc.d_input == ControlDesc.INPUT_CUSTOM) {
                IOutPin pin = parseCustomControl(showWarn);
                if (pin != null) {
                    return true;
                }
                return false;
            }
            return true;
        }

        /**
         * The ControlDesc loads first and sets d_action and d_input. For time input with the
         * multiple action, the table is filled from the CustomCtrl with no inversion and zero
         * delay. The asserts state the expected shape: exactly one source, a CustomCtrl whose only
         * input is the Clock.
         */
        public void load(IInPin inPin) {
            d_desc.load(inPin);
            if (d_desc.d_action == ControlDesc.ACTION_MULTIPLE && d_desc.d_input == ControlDesc.INPUT_TIME) {
                assert inPin.getConnections().size() == 1;
                ISignalSource src = inPin.getConnectedSources().iterator().next();
                assert src instanceof CustomCtrl;
                CustomCtrl ctrl = (CustomCtrl) src;
                assert ctrl.getInputPin().getConnections().size() == 1;
                ISignalSource ctrlSrc = ctrl.getInputPin().getConnectedSources().iterator().next();
                assert ctrlSrc instanceof Clock;
                d_timePnl.load((CustomCtrl) src, false, new UnitDouble(0, SI.SECOND));
            }
            // This check runs for every input type. With exactly one source that is not a
            // ManualCtrl, the attached sink is rendered with the FDS5 renderer, and only records
            // passing isValidCustomRec are written into the editor. Zero sources or several
            // sources fall through to the empty case below.
            if (inPin.getConnections().size() == 1) {
                ISignalSource src = inPin.getConnectedSources().iterator().next();
                if (!(src instanceof ManualCtrl)) {
                    // Linked with the model: render the control records into the editor.
                    d_linkWithModelCB.setSelected(true);
                    FDS5Renderer rend = new FDS5Renderer(EltaBex.getApp_2().getMediator());
                    FDSRenderProps rendProps = EltaBex.getApp_2().getFDSRenderProps();
                    FDSRecordCollector collector = new FDSRecordCollector(rendProps);
                    rend.renderObjects(collector, Arrays.asList(inPin.getAttachedSink()));
                    StringPrintWriter writer = new StringPrintWriter();
                    for (FDSRenderRecord rec : collector.getRecords()) {
                        if (isValidCustomRec(rec)) {
                            rec.renderRecord(writer, rendProps, DefaultFieldRenderer.INSTANCE);
                        }
                    }
                    String rendered = writer.toString();
                    d_customEditor.setText(rendered);
                    // A source without a name leaves the chosen custom control name null.
                    String name = src instanceof INamed ? ((INamed) src).getName() : null;
                    d_desc.setCustomCtrlName(name);
                    return;
                }
                // Got a manual ctrl.  Grab the text.
                d_linkWithModelCB.setSelected(false);
                ManualCtrl ctrl = (ManualCtrl) src;
                d_desc.setCustomCtrlName(ctrl.getName());
                // The document listener is detached while the text is replaced, so loading neither
                // marks the panel modified nor rebuilds the message; the names of the text it
                // replaced are dropped all the same.
                d_customEditor.getDocument().removeDocumentListener(d_customListener);
                d_customEditor.setText(ctrl.getFDSText());
                d_customCtrlNames = null;
                d_customEditor.getDocument().addDocumentListener(d_customListener);
            } else {
                // We have nothing.
                d_linkWithModelCB.setSelected(false);
                d_customEditor.setText("");
                d_desc.setCustomCtrlName(null);
            }
        }

        /**
         * A non-null pin from the ControlDesc always wins. Otherwise the time table is used for
         * time input with the multiple action, and custom input is parsed again without dialogs.
         * Any other case returns null.
         */
        public IOutPin save() {
            IOutPin opin = d_desc.save();
            if (opin != null) {
                return opin;
            }
            if (d_desc.d_input == ControlDesc.INPUT_TIME && d_desc.d_action == ControlDesc.ACTION_MULTIPLE) {
                return d_timePnl.save();
            } else if (d_desc.d_input == ControlDesc.INPUT_CUSTOM) {
                return parseCustomControl(false);
            }
            return null;
        }

        /**
         * objType and action are ignored. Only device and deadband inputs depend on what the model
         * holds, and each query may trigger its cached scan.
         */
        public boolean isDataValid(int objType, int action, int input) {
            if (input == ControlDesc.INPUT_DEVICE) {
                return !getLogicPins().isEmpty();
            } else if (input == ControlDesc.INPUT_DEADBAND) {
                return getMsrPins().size() > 0;
            } else {
                return true;
            }
        }

        /**
         * Rebuilds the sentence first, then marks the panel modified.
         */
        final void changed() {
            updateMessage();
            setModified(true);
        }

        /**
         * Pushes the action and input into the ControlDesc and shows only the editor that fits
         * them. The custom panel shows only for custom input, and the time table only for time
         * input with the multiple action.
         */
        private void setData(int action, int input) {
            d_desc.setData(action, input);
            d_customPnl.setVisible(input == ControlDesc.INPUT_CUSTOM);
            d_timePnl.setVisible(input == ControlDesc.INPUT_TIME && action == ControlDesc.ACTION_MULTIPLE);
            changed();
            updateMessage();
        }

        @Override
        public boolean isModified() {
            if (super.isModified() || d_modified) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void setModified(boolean modified) {
            d_modified = modified;
            super.setModified(modified);
        }

        /**
         * For custom input the sentence is disabled until the text yields at least one
         * unreferenced control name. getCustomCtrlNames may parse the whole text to find out.
         */
        private void updateMessage() {
            String msg = d_desc.formatMessage();
            d_editor.setText(msg);
            d_editor.setEnabled(d_desc.d_input != ControlDesc.INPUT_CUSTOM || !getCustomCtrlNames().isEmpty());
        }

        /**
         * The link description is used as an id, and unknown ids do nothing. The popup position is
         * the link's start offset converted to screen coordinates, placed just below the text.
         * Only ACTIVATED events open a popup. A BadLocationException leaves caretLoc null, so the
         * click is ignored.
         */
        final void hyperlinkSelected(HyperlinkEvent evt) {
            if (!isEnabled()) {
                return;
            }
            String id = evt.getDescription();
            Rectangle caretLoc = null;
            if (evt.getSourceElement() == null) {
                return;
            }
            try {
                caretLoc = d_editor.modelToView(evt.getSourceElement().getStartOffset());
            } catch (BadLocationException e) {
            }
            if (caretLoc == null) {
                return;
            }
            if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // Example: with the pane at screen (100, 200) and the link rectangle at (40, 30)
                // with height 15, the popup opens at (140, 245).
                Point loc = new Point(d_editor.getLocationOnScreen());
                loc.x += caretLoc.x;
                loc.y += caretLoc.y + caretLoc.height;
                if (id.equals("LOGIC")) {
                    selectLogic(loc);
                } else if (id.equals("ACTIVATE")) {
                    selectActivate(loc);
                } else if (id.equals("N")) {
                    selectN(loc);
                } else if (id.equals("T")) {
                    selectT(loc);
                } else if (id.equals("DBLOWERV")) {
                    selectDBBound(loc, true);
                } else if (id.equals("DBUPPERV")) {
                    selectDBBound(loc, false);
                } else if (id.equals("DBLOWERL")) {
                    selectDBLogic(loc, true);
                } else if (id.equals("DBUPPERL")) {
                    selectDBLogic(loc, false);
                } else if (id.equals("DETSOURCES")) {
                    selectDetectorSources(loc);
                } else if (id.equals("MSRSOURCES")) {
                    selectMeasurerSource(loc);
                } else if (id.equals("SINKS")) {
                    selectSinks(loc);
                } else if (id.equals("DELAY")) {
                    selectDelay(loc);
                } else if (id.equals("CUSTOMINPUT")) {
                    selectCustomInput(loc);
                }
            }
        }
        /**
         * Built on first use by getSinks and never rebuilt.
         */
        private Set<ISignalSink> d_sinks = null;

        /**
         * Collects every device, and every FDSObject among the obstructions, that is a sink with a
         * logic input pin. They are ordered case-insensitively by ControlDesc.getName. Because the
         * TreeSet uses this comparator, two sinks whose names differ only in case count as one,
         * and the first one added is kept.
         */
        private Set<ISignalSink> getSinks() {
            if (d_sinks != null) {
                return d_sinks;
            }
            beginWaitCursor();
            PyroMod domain = EltaBex.getApp_2().getMediator();
            d_sinks = new TreeSet<ISignalSink>(new Comparator<ISignalSink>() {

                @Override
                public int compare(ISignalSink o1, ISignalSink o2) {
                    String name1 = ControlDesc.getName(o1);
                    String name2 = ControlDesc.getName(o2);
                    return name1.compareToIgnoreCase(name2);
                }
            });
            for (IDevice devc : domain.getDevices()) {
                if (devc instanceof ISignalSink) {
                    ISignalSink sink = (ISignalSink) devc;
                    if (sink.getInputPin() instanceof ILogicInPin) {
                        d_sinks.add(sink);
                    }
                }
            }
            for (FDSObject obj : new FDSObjectCollection<FDSObject>(
                    domain.getObstructions().toCollection(), true, FDSObject.class)) {
                if (obj instanceof ISignalSink) {
                    ISignalSink sink = (ISignalSink) obj;
                    if (sink.getInputPin() instanceof ILogicInPin) {
                        d_sinks.add(sink);
                    }
                }
            }
            endWaitCursor();
            return d_sinks;
        }

        /**
         * Does nothing in named-sink mode or when the model has no sinks. The chosen list replaces
         * d_dstObjs and comes back in the window's name order.
         */
        private void selectSinks(Point loc) {
            if (d_desc.d_dstObjNames != null) {
                return;
            }
            Set<ISignalSink> sinks = getSinks();
            if (sinks.isEmpty()) {
                return;
            }
            // Passing the raw class lets createHelperWindow pick the constructor that matches the
            // parent window.
            MultiSelectHelperWindow<ISignalSink> wnd = createHelperWindow(MultiSelectHelperWindow.class);
            wnd.initAllObjs(sinks);
            wnd.init(loc, d_desc.d_dstObjs, new MultiSelectHelperWindow.Callback<ISignalSink>() {

                @Override
                public void select(List<ISignalSink> selected) {
                    d_desc.d_dstObjs = selected;
                    changed();
                }
            });
        }

        private void beginWaitCursor() {
        }

        private void endWaitCursor() {
        }
        /**
         * Built on first use by getLogicPins and never rebuilt.
         */
        private Set<ILogicOutPin> d_logicPins = null;

        /**
         * Collects every logic output pin of every signal-source device, ordered
         * case-insensitively by name. Pins whose names differ only in case collapse into one
         * entry.
         */
        private Set<ILogicOutPin> getLogicPins() {
            if (d_logicPins != null) {
                return d_logicPins;
            }
            beginWaitCursor();
            PyroMod domain = EltaBex.getApp_2().getMediator();
            d_logicPins = new TreeSet<ILogicOutPin>(new Comparator<ILogicOutPin>() {

                @Override
                public int compare(ILogicOutPin o1, ILogicOutPin o2) {
                    String name1 = ControlDesc.getName(o1);
                    String name2 = ControlDesc.getName(o2);
                    return name1.compareToIgnoreCase(name2);
                }
            });
            for (IDevice devc : domain.getDevices()) {
                if (devc instanceof ISignalSource) {
                    for (IOutPin pin : ((ISignalSource) devc).getOutputPins()) {
                        if (pin instanceof ILogicOutPin) {
                            d_logicPins.add((ILogicOutPin) pin);
                        }
                    }
                }
            }
            endWaitCursor();
            return d_logicPins;
        }

        /**
         * Does nothing when there are no logic pins. The chosen pins replace d_srcDetectors.
         */
        private void selectDetectorSources(Point loc) {
            Set<ILogicOutPin> logicPins = getLogicPins();
            if (logicPins.isEmpty()) {
                return;
            }
            MultiSelectHelperWindow<ILogicOutPin> wnd = createHelperWindow(MultiSelectHelperWindow.class);
            wnd.initAllObjs(logicPins);
            wnd.init(loc, d_desc.d_srcDetectors, new MultiSelectHelperWindow.Callback<ILogicOutPin>() {

                @Override
                public void select(List<ILogicOutPin> selected) {
                    d_desc.d_srcDetectors = selected;
                    changed();
                }
            });
        }
        /**
         * Built on first use by getMsrPins and never rebuilt.
         */
        private SortCache<IDoubleOutPin> d_msrPins = null;

        /**
         * Gathers every numeric output pin of every signal-source device into a list first.
         * SortCache then orders the list with the case-insensitive name comparator, and its
         * positions are the indices used by the measurer popup.
         */
        private SortCache<IDoubleOutPin> getMsrPins() {
            if (d_msrPins != null) {
                return d_msrPins;
            }
            beginWaitCursor();
            List<IDoubleOutPin> pins = new ArrayList<IDoubleOutPin>();
            PyroMod domain = EltaBex.getApp_2().getMediator();
            for (IDevice devc : domain.getDevices()) {
                if (devc instanceof ISignalSource) {
                    for (IOutPin pin : ((ISignalSource) devc).getOutputPins()) {
                        if (pin instanceof IDoubleOutPin) {
                            pins.add((IDoubleOutPin) pin);
                        }
                    }
                }
            }
            d_msrPins = new SortCache<IDoubleOutPin>(pins, new Comparator<IDoubleOutPin>() {

                @Override
                public int compare(IDoubleOutPin o1, IDoubleOutPin o2) {
                    String name1 = ControlDesc.getName(o1);
                    String name2 = ControlDesc.getName(o2);
                    return name1.compareToIgnoreCase(name2);
                }
            });
            endWaitCursor();
            return d_msrPins;
        }

        /**
         * The list values are simply positions 0..n-1 in the cache. The starting selection is the
         * current measurer's position, or -1 when none is set. A negative value from the popup
         * clears the measurer.
         */
        private void selectMeasurerSource(Point loc) {
            SortCache<IDoubleOutPin> msrPins = getMsrPins();
            if (msrPins.size() == 0) {
                return;
            }
            ListHelperWindow wnd = newListHelperWindow();
            int[] vals = new int[msrPins.size()];
            for (int m = 0; m < vals.length; m++) {
                vals[m] = m;
            }
            String[] names = new String[msrPins.size()];
            for (int m = 0; m < names.length; m++) {
                names[m] = ControlDesc.getName(msrPins.get(m));
            }
            int iniSel = (d_desc.d_srcMeasurer == null) ? -1 : msrPins.indexOf(d_desc.d_srcMeasurer);
            wnd.init(loc, true, iniSel, vals, names, new ListHelperWindow.Callback() {

                @Override
                public void select(int value) {
                    if (value >= 0) {
                        d_desc.d_srcMeasurer = msrPins.get(value);
                    } else {
                        d_desc.d_srcMeasurer = null;
                    }
                    changed();
                }
            });
        }

        /**
         * Parses the whole editor text against the FDS5 record specs. The null and "TAIL"
         * arguments go straight to FDSGrammar.parse. Problems that are only warnings are collected
         * in the given report.
         */
        private List<FDSParseRecord> getCustomRecords(FDSWarningReport warnings) throws FDSParseException {
            return FDSGrammar.parse(d_customEditor.getText(), null, warnings, FDS5Const.getRecordSpecs(), "TAIL");
        }
        /**
         * Cached top-level custom control names, where null means not computed yet.
         * StatementPnl.load resets the cache to null when it loads a manual control's text.
         */
        List<String> d_customCtrlNames = null;

        /**
         * Collects the IDs of CTRL records and of TIME DEVC records. It then drops every ID that
         * appears in any CTRL INPUT_ID list, leaving only roots that nothing else consumes.
         * Example: CTRL A with INPUT_ID B, CTRL B, and DEVC T with QUANTITY TIME give [A, T]. A
         * parse failure returns an empty list and caches nothing, so the next call parses again.
         */
        final List<String> getCustomCtrlNames() {
            if (d_customCtrlNames != null) {
                return d_customCtrlNames;
            }
            Set<String> names = new TreeSet<String>(newNameComparator());
            try {
                d_customEditor.getText();
                FDSWarningReport warnings = new FDSWarningReport();
                List<String> allNames = new ArrayList<String>();
                Set<String> refedNames = new HashSet<String>();
                List<FDSParseRecord> records = getCustomRecords(warnings);
                for (FDSParseRecord rec : records) {
                    if (rec.getType().equals("CTRL")) {
                        String id = rec.getString("ID");
                        if (id != null) {
                            allNames.add(id);
                        }
                        List<String> inputids = rec.getList("INPUT_ID", true);
                        if (inputids != null) {
                            refedNames.addAll(inputids);
                        }
                    } else if (rec.getType().equals("DEVC")
                            && "TIME".equals(rec.getString("QUANTITY"))) {
                        String id = rec.getString("ID");
                        if (id != null) {
                            allNames.add(id);
                        }
                    }
                }
                for (String name : allNames) {
                    if (!refedNames.contains(name)) {
                        names.add(name);
                    }
                }
            } catch (Exception e) {
                return Collections.emptyList();
            }
            d_customCtrlNames = new ArrayList<String>(names);
            return d_customCtrlNames;
        }

        /**
         * Entries are the cached names in order, and each value is its position. The starting
         * selection is the current name's position, or -1. With no names the list is empty, and
         * committing returns -1, which clears the name.
         */
        private void selectCustomInput(Point loc) {
            List<String> ctrlNames = getCustomCtrlNames();
            String[] names = ctrlNames.toArray(new String[ctrlNames.size()]);
            int[] vals = new int[ctrlNames.size()];
            int iniSel = -1;
            for (int m = 0; m < names.length; m++) {
                vals[m] = m;
                if (names[m].equals(d_desc.d_customCtrlName)) {
                    iniSel = m;
                }
            }
            ListHelperWindow wnd = newListHelperWindow();
            wnd.init(loc, true, iniSel, vals, names, new ListHelperWindow.Callback() {

                @Override
                public void select(int value) {
                    if (value >= 0) {
                        d_desc.setCustomCtrlName(names[value]);
                    } else {
                        d_desc.setCustomCtrlName(null);
                    }
                    changed();
                }
            });
        }

        /**
         * The field starts at the current delay and is checked by UnitDoubleVR.above at zero
         * seconds. The value is only stored when Enter is pressed with valid data.
         */
        private void selectDelay(Point loc) {
            ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
            guiUnitDoubleField fld = new guiUnitDoubleField(d_desc.d_delay, UnitDoubleVR.above(0, SI.SECOND, true));
            wnd.init(loc, fld, new ValueFieldHelperWindow.Callback<UnitDouble>() {

                @Override
                public void select(UnitDouble val) {
                    d_desc.d_delay = val;
                    changed();
                }
            });
        }

        /**
         * The two links show one flag, d_dbUpper, from both sides. For the upper link "on" means
         * d_dbUpper is true. For the lower link "off" means d_dbUpper is true. So choosing off at
         * the lower bound gives the same result as choosing on at the upper bound.
         */
        private void selectDBLogic(Point loc, boolean lower) {
            ListHelperWindow wnd = newListHelperWindow();
            String[] names = new String[]{Intl.__("on"), Intl.__("off")};
            int[] vals = new int[]{1, 0};
            boolean iniVal = lower ? !d_desc.d_dbUpper : d_desc.d_dbUpper;
            int iniSel = iniVal ? 1 : 0;
            wnd.init(loc, false, iniSel, vals, names, new ListHelperWindow.Callback() {

                @Override
                public void select(int value) {
                    if (lower) {
                        d_desc.d_dbUpper = value == 0;
                    } else {
                        d_desc.d_dbUpper = value == 1;
                    }
                    changed();
                }
            });
        }

        /**
         * Writes element 0 or element 1 of the shared d_dbRange array in place. Unlike the delay
         * and time fields, no range validator is attached here.
         */
        private void selectDBBound(Point loc, boolean lower) {
            ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
            UnitDouble val = lower ? d_desc.d_dbRange[0] : d_desc.d_dbRange[1];
            guiUnitDoubleField fld = new guiUnitDoubleField(val);
            wnd.init(loc, fld, new ValueFieldHelperWindow.Callback<UnitDouble>() {

                @Override
                public void select(UnitDouble val) {
                    if (lower) {
                        d_desc.d_dbRange[0] = val;
                    } else {
                        d_desc.d_dbRange[1] = val;
                    }
                    changed();
                }
            });
        }

        /**
         * The values 0 to 4 match the positions of the names, so d_logicType is used directly as
         * the starting value.
         */
        private void selectLogic(Point loc) {
            ListHelperWindow wnd = newListHelperWindow();
            String[] names = new String[]{Intl.__("any"), Intl.__("all"), Intl.__("at least n"), Intl.__("no more than n"),
                Intl.__("exactly n")};
            int[] vals = new int[]{0, 1, 2, 3, 4};
            wnd.init(loc, false, d_desc.d_logicType, vals, names, new ListHelperWindow.Callback() {

                @Override
                public void select(int value) {
                    d_desc.d_logicType = value;
                    changed();
                }
            });
        }

        /**
         * Activate maps to 1 and deactivate to 0, and the choice is stored back as a boolean.
         */
        private void selectActivate(Point loc) {
            ListHelperWindow wnd = newListHelperWindow();
            String[] names = new String[]{Intl.__("activate"), Intl.__("deactivate")};
            int[] vals = new int[]{1, 0};
            wnd.init(loc, false, d_desc.d_sourceActivates ? 1 : 0, vals, names, new ListHelperWindow.Callback() {

                @Override
                public void select(int value) {
                    d_desc.d_sourceActivates = (value == 1);
                    changed();
                }
            });
        }

        /**
         * The count field is checked by IntVR.above with 1 as the bound.
         */
        private void selectN(Point loc) {
            ValueFieldHelperWindow<Integer> wnd = newVFHelperWindow();
            guiIntField fld = new guiIntField(d_desc.d_n, IntVR.above(1, true));
            wnd.init(loc, fld, new ValueFieldHelperWindow.Callback<Integer>() {

                @Override
                public void select(Integer val) {
                    d_desc.d_n = val;
                    changed();
                }
            });
        }

        /**
         * The field starts at 0 seconds with the zero-second validator. ControlDesc.TBEGIN is
         * registered as a special entry paired with null before the current d_t is set into the
         * field.
         */
        private void selectT(Point loc) {
            ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
            guiUnitDoubleField fld = new guiUnitDoubleField(new UnitDouble(0, SI.SECOND), UnitDoubleVR.above(0, SI.SECOND, true));
            fld.addSpecialValue(ControlDesc.TBEGIN, null);
            fld.setValue(d_desc.d_t);
            wnd.init(loc, fld, new ValueFieldHelperWindow.Callback<UnitDouble>() {

                @Override
                public void select(UnitDouble val) {
                    d_desc.d_t = val;
                    changed();
                }
            });
        }

        /**
         * The raw class result is returned under the caller's chosen T, so no runtime type check
         * is made.
         */
        private <T> ValueFieldHelperWindow<T> newVFHelperWindow() {
            return createHelperWindow(ValueFieldHelperWindow.class);
        }

        private ListHelperWindow newListHelperWindow() {
            return createHelperWindow(ListHelperWindow.class);
        }

        private HelperWindow newHelperWindow() {
            return createHelperWindow(HelperWindow.class);
        }

        /**
         * Frame is checked before Window because every Frame is also a Window. With no parent
         * window the no-argument constructor is used. Any failure during reflective construction
         * returns null.
         */
        private <T extends HelperWindow> T createHelperWindow(Class<T> clazz) {
            Component parent = Utils.findParentWindow(this);
            try {
                if (parent instanceof Frame) {
                    return clazz.getConstructor(Frame.class).newInstance((Frame) parent);
                } else if (parent instanceof Window) {
                    return clazz.getConstructor(Window.class).newInstance((Window) parent);
                } else {
                    return clazz.getConstructor().newInstance();
                }
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Popup window that hides itself when it loses focus, is closed, or leaves the normal frame
     * state. So clicking elsewhere dismisses it without applying a choice.
     */
    static class HelperWindow extends ResizableWindow {

        public HelperWindow() {
            init();
        }

        public HelperWindow(Frame parent) {
            super(parent);
            init();
        }

        public HelperWindow(Window parent) {
            super(parent);
            init();
        }

        /**
         * All three constructors call this, so every helper window gets the same hiding behaviour.
         */
        private void init() {
            WindowAdapter wa = new WindowAdapter() {

                // Hide the window when it changes state, loses focus or is closed.
                @Override
                public void windowStateChanged(WindowEvent e) {
                if (e.getNewState() != Frame.NORMAL) {
                    setVisible(false);
                }
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                setVisible(false);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        };
            addWindowStateListener(wa);
            addWindowFocusListener(wa);
            addWindowListener(wa);
        }
    }

    /**
     * Popup holding one value field. The value reaches the callback only when Enter is pressed
     * with valid data.
     */
    static class ValueFieldHelperWindow<T> extends HelperWindow {

        public ValueFieldHelperWindow() {
        }

        public ValueFieldHelperWindow(Frame parent) {
            super(parent);
        }

        public ValueFieldHelperWindow(Window parent) {
            super(parent);
        }

        /**
         * Enter with a valid value hides the window and then calls the callback. Enter with an
         * invalid value, or Escape, only hides it; validateData(true) may first show its own
         * warning. Any other key is left to the field. The field is set to 12 columns before the
         * window is packed and placed at loc.
         */
        public void init(Point loc, guiValueField<T> fld, final ValueFieldHelperWindow.Callback<T> callback) {
            fld.setColumns(12);
            fld.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER || evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        if (evt.getKeyCode() == KeyEvent.VK_ENTER && fld.validateData(true)) {
                            T val = (T) fld.getValue();
                            setVisible(false);
                            callback.select(val);
                        } else {
                            setVisible(false);
                        }
                    }
                }
            });
            getContentPane().add(fld, BorderLayout.CENTER);
            pack();
            setLocation(loc);
            setVisible(true);
        }

        /**
         * Receives the field's value after the window is hidden.
         */
        public interface Callback<T> {

            void select(T value);
        }
    }

    /**
     * Popup list with single selection. It returns the value paired with the chosen name, not the
     * list index.
     */
    static class ListHelperWindow extends HelperWindow {

        public ListHelperWindow() {
        }

        public ListHelperWindow(Frame parent) {
            super(parent);
        }

        public ListHelperWindow(Window parent) {
            super(parent);
        }

        /**
         * initialSel is a value, not an index, and it is mapped to the first position holding that
         * value, or -1. For example, values {1, 0} with initialSel 0 select index 1. A mouse
         * release commits, so one click picks an item.
         */
        public void init(Point loc, boolean showSearchHelper, int initialSel, int[] itemVals, String[] itemNames,
                Callback callback) {
            assert itemVals.length == itemNames.length;
            JList optionsList = new JList(itemNames);
            JScrollPane sp = new JScrollPane(optionsList);
            optionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            int iniix = -1;
            for (int m = 0; m < itemVals.length; m++) {
                if (initialSel == itemVals[m]) {
                    iniix = m;
                    break;
                }
            }
            optionsList.setSelectedIndex(iniix);
            optionsList.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseReleased(MouseEvent e) {
                commitSelection(optionsList, itemVals, initialSel, callback);
            }
            });
            optionsList.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    commitSelection(optionsList, itemVals, initialSel, callback);
                } else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setVisible(false);
                }
            }
            });
            getContentPane().add(sp, BorderLayout.CENTER);
            // The search field appears only when asked for and the list has more than eight items.
            // The binary search assumes itemNames is already sorted with newNameComparator.
            // Example: names {alpha, beta, gamma} and text "b" give -2, so the insertion point 1
            // selects beta. Text past the end selects the last item.
            if (showSearchHelper && itemVals.length > 8) {
                Comparator<String> comparator = StatementPnl.newNameComparator();
                final guiTextField findFld = new guiTextField();
                findFld.addKeyListener(new KeyAdapter() {

                    @Override
                    public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        commitSelection(optionsList, itemVals, initialSel, callback);
                    } else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        setVisible(false);
                    } else {
                        String str = findFld.getText();
                        int idx = Arrays.binarySearch(itemNames, str, comparator);
                        if (idx < 0) {
                            idx = -idx - 1;
                        }
                        if (idx > itemNames.length - 1) {
                            idx = itemNames.length - 1;
                        }
                        optionsList.clearSelection();
                        optionsList.setSelectedIndex(idx);
                        optionsList.ensureIndexIsVisible(idx);
                    }
                }
                });
                guiPanel findPnl = new guiPanel(new BorderLayout());
                findPnl.add(findFld);
                findPnl.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
                add(findPnl, BorderLayout.NORTH);
            }
            // Focus is requested before pack, placement and showing, so Enter and Escape reach the
            // list.
            requestFocus();
            pack();
            setLocation(loc);
            setVisible(true);
        }

        /**
         * Example: with nothing selected and initialSel -1, the callback gets -1, which the
         * callers treat as clearing the choice.
         */
        final void commitSelection(JList optionsList, int[] itemVals, int initialSel, Callback callback) {
            // Falls back to the initial value when nothing is selected, then hides the window.
            int selix = optionsList.getSelectedIndex();
            int result = selix >= 0 ? itemVals[selix] : initialSel;
            setVisible(false);
            callback.select(result);
        }

        /**
         * Receives the chosen value, or the initial value when nothing was selected.
         */
        public interface Callback {

            void select(int value);
        }
    }

    /**
     * Checkbox table over all available objects. initAllObjs builds it once, and init then loads
     * the current selection, sets the OK action and shows the window.
     */
    static class MultiSelectHelperWindow<T> extends HelperWindow {

        /**
         * Holds both the sorted objects and the selected indices. The table and the label read
         * from it.
         */
        TableModel<T> d_tableModel;
        guiTable d_table;
        private JButton d_okBtn;
        private JButton d_clearBtn;
        private JButton d_selAllBtn;

        public MultiSelectHelperWindow() {
        }

        public MultiSelectHelperWindow(Frame parent) {
            super(parent);
        }

        public MultiSelectHelperWindow(Window parent) {
            super(parent);
        }

        /**
         * True when no objects were supplied to initAllObjs.
         */
        public boolean isEmpty() {
            if (d_tableModel.getRowCount() == 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * With no objects, only an explanatory label is added. Otherwise it builds the table with
         * a checkbox column and a name column, Clear and Select All buttons, a selection count
         * label, an OK button, and a find field when there are more than eight rows. The window is
         * packed either way.
         */
        public void initAllObjs(Collection<? extends T> availObjs) {
            d_tableModel = new TableModel<T>(availObjs);
            if (d_tableModel.getRowCount() > 0) {
                d_table = new guiTable(d_tableModel, 0);
                guiTableEditor editor = new guiTableEditor(d_table, 0);
                d_table.setTableHeader(null);
                d_table.setShowVerticalLines(false);
                d_table.setColumnSelectionAllowed(false);
                d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // The checkbox column is fixed to the width of a rendered unchecked box plus 20
                // pixels.
                TableCellRenderer rend = d_table.getCellRenderer(0, 0);
                Component comp = rend.getTableCellRendererComponent(d_table, Boolean.FALSE, false, false, 0, 0);
                int width = comp.getPreferredSize().width + 20;
                d_table.getColumnModel().getColumn(0).setMaxWidth(width);
                d_table.getColumnModel().getColumn(0).setMinWidth(width);
                d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width, 100));
                d_okBtn = new JButton(Intl.__("OK"));
                d_clearBtn = new JButton(Intl.__("Clear"));
                d_clearBtn.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        d_tableModel.clearSel();
                    }
                });
                d_selAllBtn = new JButton(Intl.__("Select All"));
                d_selAllBtn.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        d_tableModel.selectAll();
                    }
                });
                // Clear and Select All are made 4 pixels shorter than their preferred height.
                d_clearBtn.setPreferredSize(new Dimension(d_clearBtn.getPreferredSize().width, d_clearBtn.getPreferredSize().height - 4));
                d_selAllBtn.setPreferredSize(new Dimension(d_selAllBtn.getPreferredSize().width, d_selAllBtn.getPreferredSize().height - 4));

                // Compares display names case-insensitively, which matches the order of the cache
                // that findLowerBound searches.
                Comparator<Object> comparator = new Comparator<Object>() {

                    @Override
                    public int compare(Object o1, Object o2) {
                        return ControlDesc.getName(o1).compareToIgnoreCase(ControlDesc.getName(o2));
                    }
                };
                if (d_table.getRowCount() > 8) {
                    final guiTextField findFld = new guiTextField();
                    findFld.addKeyListener(new KeyAdapter() {

                        @Override
                        public void keyPressed(KeyEvent evt) {
                            // Enter and Escape both close the window without applying the
                            // selection. Only the OK button applies it.
                            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                                setVisible(false);
                            } else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                                setVisible(false);
                            } else {
                                String str = findFld.getText();
                                // A negative index means no match, and nothing changes. Past the
                                // end, the last row is used. The model index is converted to a
                                // view index before the row is selected and scrolled into view.
                                int ix = d_tableModel.d_objCache.findLowerBound(str, comparator);
                                if (ix < 0) {
                                    return;
                                }
                                if (ix > d_tableModel.getRowCount() - 1) {
                                    ix = d_tableModel.getRowCount() - 1;
                                }
                                int row = d_table.convertRowIndexToView(ix);
                                d_table.getSelectionModel().clearSelection();
                                d_table.getSelectionModel().setSelectionInterval(row, row);
                                d_table.scrollRectToVisible(d_table.getCellRect(row, 0, true));
                            }
                        }
                    });
                    guiPanel northPanel = new guiPanel(new BorderLayout());
                    northPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
                    northPanel.add(findFld);
                    add(northPanel, BorderLayout.NORTH);
                }
                // The label is refreshed on every model event, so checkbox edits, Clear and Select
                // All all update the count.
                final guiLabel numSelLbl = new guiLabel("");
                d_tableModel.addTableModelListener(new TableModelListener() {

                    @Override
                    public void tableChanged(TableModelEvent e) {
                        updateSelLabel(numSelLbl);
                    }
                });
                updateSelLabel(numSelLbl);
                guiPanel footerPnl = new guiPanel(new GridBagLayout());
                int row = 0;
                GridBagUtil.add(footerPnl, d_clearBtn, 0, ++row, 1, 1, 6, 0, 3, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(footerPnl, d_selAllBtn, 1, row, 1, 1, 6, 0, 3, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                row++;
                GridBagUtil.add(footerPnl, numSelLbl, 0, row, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(footerPnl, d_okBtn, 0, ++row, 2, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.EAST);
                add(editor, BorderLayout.CENTER);
                add(footerPnl, BorderLayout.SOUTH);
            } else {
                add(new guiLabel(Intl.__("There are currently no objects in the model.")), BorderLayout.CENTER);
            }
            pack();
        }

        /**
         * The tooltip lists at most ten names and skips the -1 entry used for objects outside the
         * cache. It adds ", ..." when the set holds more entries than were listed. The count shown
         * is the set size, which includes that -1 entry. Example: twelve cached selections give
         * ten names and then ", ...".
         */
        final void updateSelLabel(guiLabel selLbl) {
            String tooltip = "";
            int m = 0;
            for (Integer ix : d_tableModel.d_selObjs) {
                if (ix < 0) {
                    continue;
                }
                T obj = d_tableModel.d_objCache.get(ix);
                if (m++ != 0) {
                    tooltip += ", ";
                }
                tooltip += ControlDesc.getName(obj);
                if (m == 10) {
                    break;
                }
            }
            if (m < d_tableModel.d_selObjs.size()) {
                tooltip += ", ...";
            }
            selLbl.setText(String.format(Intl.__("Number selected: %d"), d_tableModel.d_selObjs.size()));
            selLbl.setToolTipText(tooltip);
        }

        /**
         * Any earlier OK listener is removed first, so only this call's callback runs. The window
         * was already packed by initAllObjs, so here it is only placed and shown.
         */
        public void init(Point loc, Collection<? extends T> selObjs, final MultiSelectHelperWindow.Callback<T> callback) {
            d_tableModel.load(selObjs);
            for (ActionListener list : d_okBtn.getActionListeners()) {
                d_okBtn.removeActionListener(list);
            }
            d_okBtn.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    callback.select(d_tableModel.save());
                }
            });
            setLocation(loc);
            setVisible(true);
        }

        /**
         * Receives the selected objects after the window is hidden.
         */
        interface Callback<T> {

            void select(List<T> selected);
        }

        /**
         * Selection is stored as indices into the sorted cache, and the TreeSet keeps them
         * ascending. As a result save() returns objects in name order (after any that are not in
         * the cache), not in the order they were picked.
         */
        static class TableModel<T> extends AbstractTableModel {

            /**
             * Column 0 holds the checkbox and column 1 the object's display name.
             */
            private static final int COL_ENABLED = 0;
            private static final int COL_DETECTOR = 1;
            private static final int NUM_COLS = 2;
            /**
             * Cache positions serve as row indices and as the keys stored in d_selObjs.
             */
            final SortCache<T> d_objCache;
            /**
             * Sorted indices, so save walks them in ascending order and the -1 entry comes first.
             */
            private final Set<Integer> d_selObjs;
            /**
             * Loaded objects that are not in the cache. They all share the index -1, and save()
             * returns them while that index is selected.
             */
            private final List<T> d_absentObjs = new ArrayList<T>();

            /**
             * The collection is cast unchecked so SortCache can hold it as Collection<T>.
             */
            public TableModel(Collection<? extends T> availObjs) {
                d_objCache = new SortCache<T>((Collection<T>) availObjs);
                d_selObjs = new TreeSet<Integer>();
            }

            /**
             * Adds every row index and keeps any -1 entry already present.
             */
            public void selectAll() {
                for (int m = 0; m < d_objCache.size(); m++) {
                    d_selObjs.add(m);
                }
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }

            /**
             * Also removes the -1 entry, so objects outside the cache are dropped as well.
             */
            public void clearSel() {
                d_selObjs.clear();
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }

            /**
             * Each object not found in the cache is remembered and adds the single -1 key.
             * Example: loading [x, y] with only x cached gives keys {-1, index of x} and one
             * absent object, y.
             */
            public void load(Collection<? extends T> sel) {
                d_selObjs.clear();
                d_absentObjs.clear();
                for (T obj : sel) {
                    int ix = d_objCache.indexOf(obj);
                    if (ix < 0) {
                        d_absentObjs.add(obj);
                    }
                    d_selObjs.add(ix);
                }
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }

            /**
             * The -1 key expands into every absent object, so the list can be longer than the
             * number of keys used for its initial capacity.
             */
            public List<T> save() {
                List<T> result = new ArrayList<T>(d_selObjs.size());
                for (Integer ix : d_selObjs) {
                    if (ix < 0) {
                        result.addAll(d_absentObjs);
                    } else {
                        result.add(d_objCache.get(ix));
                    }
                }
                return result;
            }

            @Override
            public int getColumnCount() {
                return NUM_COLS;
            }

            /**
             * One row per cached object.
             */
            @Override
            public int getRowCount() {
                return d_objCache.size();
            }

            @Override
            public String getColumnName(int column) {
                return "";
            }

            /**
             * Only the checkbox column can be edited.
             */
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                if (columnIndex == COL_ENABLED) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                switch (columnIndex) {
                    case COL_ENABLED:
                        return Boolean.class;
                    case COL_DETECTOR:
                        return String.class;
                    default:
                        return null;
                }
            }

            /**
             * The row index serves as both the cache position and the selection key. Checked rows
             * report Boolean.TRUE.
             */
            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                switch (columnIndex) {
                    case COL_ENABLED:
                        return d_selObjs.contains(rowIndex) ? Boolean.TRUE : Boolean.FALSE;
                    case COL_DETECTOR:
                        return ControlDesc.getName(d_objCache.get(rowIndex));
                    default:
                        return null;
                }
            }

            /**
             * A null value is ignored. The checkbox column adds or removes the row index. The
             * change event then reaches the listener that refreshes the count label.
             */
            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                if (aValue == null) {
                    return;
                }
                switch (columnIndex) {
                    case COL_ENABLED:
                        if ((Boolean) aValue) {
                            d_selObjs.add(rowIndex);
                        } else {
                            d_selObjs.remove(rowIndex);
                        }
                        break;
                    default:
                        assert (false);
                }
                fireTableChanged(new TableModelEvent(this, rowIndex));
            }
        }
    }
}
