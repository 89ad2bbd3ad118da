/*
 * Holds an editable description of one rule that decides when signal sinks are created or removed.
 * It can render that rule as an HTML sentence, check it, and convert it to and from a graph of
 * control operators. Callers set the public fields or call the setters, then use formatMessage for
 * display, validateData before committing, and save to build the operator chain whose output pin
 * drives the sinks. load works the other way: it walks back from an input pin's connections
 * through NotOp, TimeDelayCtrl and LatchCtrl wrappers and fills the fields. When the graph has no
 * recognised shape, load falls back to the custom input kind. save and load share one chain order:
 * sources, per-source NotOp, combining operator, latch, optional delay, and a final NotOp for
 * removal.
 */
package eltabex.gui.controls;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.controls.ADblCompareOp;
import eltabex.domain.controls.AIntCompareOp;
import eltabex.domain.controls.ALogicOp;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DblGreaterThanOp;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.IntEqualOp;
import eltabex.domain.controls.IntGreaterThanOp;
import eltabex.domain.controls.IntLessThanOp;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.SumOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IIntegerOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

import melvotra.gui.Utils;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

public class ControlDesc {
	/**
	 * Codes for d_action. MULTIPLE is produced by load for multi-event timers and deadbands; save
	 * builds nothing for it except in deadband mode.
	 */
	public static final int ACTION_CREATE = 0, ACTION_REMOVE = 1, ACTION_MULTIPLE = 2;
	/**
	 * Codes for d_input, which selects the branch taken by formatMessage, validateData, save and
	 * load.
	 */
	public static final int INPUT_TIME = 0, INPUT_DEVICE = 1, INPUT_DEADBAND = 2, INPUT_CUSTOM = 3;
	/**
	 * Codes for d_logicType. They only matter when more than one source detector is selected; GE,
	 * LE and EQ compare the count of active sources with d_n.
	 */
	public static final int LOGIC_OR = 0, LOGIC_AND = 1, LOGIC_GE = 2, LOGIC_LE = 3, LOGIC_EQ = 4;
	
	/**
	 * Text shown in place of a time when d_t is null, meaning the start of the run.
	 */
	public static final String TBEGIN = Intl.__("TBEGIN");
	/**
	 * These href targets are written into the links that format() builds, one per clickable part
	 * of the sentence.
	 */
	public static final String HREF_SINKS = "SINKS", HREF_LOGIC = "LOGIC", HREF_DETSOURCES = "DETSOURCES", HREF_ACTIVATE = "ACTIVATE";
	public static final String HREF_N = "N", HREF_T = "T";
	public static final String HREF_DBLOWERV = "DBLOWERV", HREF_DBUPPERV = "DBUPPERV", HREF_DBLOWERL = "DBLOWERL", HREF_DBUPPERL = "DBUPPERL";
	public static final String HREF_MSRSOURCE = "MSRSOURCES";
	public static final String HREF_DELAY = "DELAY";
	public static final String HREF_CUSTOMINPUT = "CUSTOMINPUT";

	/**
	 * When true, format() wraps placeholders in links and formatMessage uses the fuller editable
	 * wording. When false, only plain text is produced.
	 */
	private final boolean d_editable;
	/**
	 * When false, getSinksStr returns an empty string, so the sink part of every sentence is
	 * blank.
	 */
	private final boolean d_displaySinks;
	// if d_dstObjNames is non null then dst objs are described by name
	public int d_action, d_input;
	/**
	 * Exactly one of the two sink descriptions is in use. setSinks and setSinkNames each clear the
	 * other, and a non-null name collection takes precedence wherever both are read.
	 */
	public Collection<String> d_dstObjNames = null;
	public Collection<? extends ISignalSink> d_dstObjs = Collections.emptyList();
	/**
	 * The detector pins used in device mode. Their count picks single-source or combined wording
	 * and operators.
	 */
	public List<? extends ILogicOutPin> d_srcDetectors = Collections.emptyList();
	public int d_logicType = LOGIC_OR;
	/**
	 * The threshold used by LOGIC_GE, LOGIC_LE and LOGIC_EQ. save shifts it by one for the strict
	 * integer comparisons.
	 */
	public int d_n = 1;
	/**
	 * When false, every source is inverted through a NotOp, so the rule reacts to deactivation.
	 */
	public boolean d_sourceActivates = true; // when source attains active level
	/**
	 * A delay greater than zero inserts a TimeDelayCtrl after the latch in save and adds a delay
	 * line to the message.
	 */
	public UnitDouble d_delay = new UnitDouble(0.0, SI.SECOND);
	// timer mode settings
	public UnitDouble d_t = null;
	// measurer mode settings
	public IDoubleOutPin d_srcMeasurer = null;
	public boolean d_dbUpper = true; // deadband logic trips upper value
	/**
	 * The lower bound sits at index 0 and the upper at index 1. validateData requires lower <
	 * upper, and setSourceMeasurer re-expresses both bounds in the measurer's unit.
	 */
	public UnitDouble[] d_dbRange = { new UnitDouble(23, SI.CELSIUS),
			new UnitDouble(27, SI.CELSIUS)};
	
	// custom mode settings
	public String d_customCtrlName = null;
	
	public ControlDesc(boolean editable, boolean displaySinks) {
		d_editable = editable;
		d_displaySinks = displaySinks;
	}
	
	private void changed() {
		// change notification hook, currently does nothing
	}
	
	/**
	 * Picks a display name. Output pins go through the pin-specific overload, named domain objects
	 * use getName, and anything else, such as a sink name string, uses toString.
	 */
	public static String getName(Object obj) {
		if (obj instanceof IOutPin) {
			return getName((IOutPin)obj);
		} else if (obj instanceof INamed) {
			return ((INamed)obj).getName();
		} else {
			return obj.toString();
		}
	}
	
	/**
	 * A pin whose source has no name shows the pin's own name. Otherwise the source's name is
	 * used, with "->pinName" added only when that source has more than one pin of the same kind.
	 * Example: a named device "Pump" with two logic pins, one called "Trip", gives "Pump->Trip";
	 * with a single logic pin it gives just "Pump".
	 */
	public static String getName(IOutPin pin) {
		if (pin.getAttachedSource() == null || !(pin.getAttachedSource() instanceof INamed)) {
			return pin.getName();
		}
		
		ISignalSource src = pin.getAttachedSource();
		String baseName = ((INamed)src).getName();
		int alike = countAlikePins(src, pin);
		if (alike <= 1) {
			return baseName;
		} else {
			return baseName + "->" + pin.getName();
		}
	}
	
	/**
	 * Pins are grouped into three kinds: logic, integer, and everything else, which counts as
	 * double. The returned count includes the given pin itself when the source lists it among its
	 * output pins.
	 */
	private static int countAlikePins(ISignalSource src, IOutPin pin) {
		int alikePins = 0;
		Class testClazz;
		if (pin instanceof ILogicOutPin) {
			testClazz = ILogicOutPin.class;
		} else if (pin instanceof IIntegerOutPin) {
			testClazz = IIntegerOutPin.class;
		} else {
			testClazz = IDoubleOutPin.class;
		}		
		for (IOutPin otherPin : src.getOutputPins()) {
			if (testClazz.isInstance(otherPin)) {
				alikePins += 1;
			}
		}
		return alikePins;
	}
	
	/**
	 * Sets the mode pair directly without calling changed(), unlike the other setters.
	 */
	public void setData(int action, int input) {
		d_action = action;
		d_input = input;
	}
	
	public void setCustomCtrlName(String name) {
		d_customCtrlName = name;
		changed();
	}
	
	public void setDelay(UnitDouble val) {
		d_delay = val;
		changed();
	}
	
	/**
	 * Replaces one bound of the range only. The other bound and the lower/upper order are not
	 * checked here; validateData does that.
	 */
	public void setDBBound(UnitDouble val, boolean lower) {
		if (lower) {
			d_dbRange[0] = val;
		} else {
			d_dbRange[1] = val;
		}
		changed();
	}
	
	/**
	 * Maps a link choice onto the single d_dbUpper flag. Activating at the lower crossing means
	 * d_dbUpper = false, and activating at the upper crossing means true. load calls
	 * setDBLogic(true, true) for TRIP_LOWER and setDBLogic(true, false) for TRIP_UPPER, which
	 * keeps this mapping consistent with save.
	 */
	public void setDBLogic(boolean activate, boolean lower) {
		if (lower) {
			d_dbUpper = !activate;
		} else {
			d_dbUpper = activate;
		}
		changed();
	}
	
	public void setLogicType(int val) {
		d_logicType = val;
		changed();
	}
	
	public void setN(int val) {
		d_n = val;
		changed();
	}
	
	public void setT(UnitDouble val) {
		d_t = val;
		changed();
	}
	
	/**
	 * Besides storing the pin, this converts both deadband bounds with UnitDouble.reinterpret into
	 * the unit the application's unit system gives for the pin's unit type. A null pin leaves the
	 * bounds as they are.
	 */
	public void setSourceMeasurer(IDoubleOutPin measurerPin) {
		d_srcMeasurer = measurerPin;
		if (measurerPin != null) {
			Unit unit = EltaBex.getApp_2().getUnitSystem().getUnit(measurerPin.getUnitType());
			d_dbRange[0] = d_dbRange[0].reinterpret(unit);
			d_dbRange[1] = d_dbRange[1].reinterpret(unit);
		}
		changed();
	}
	
	public void setSourceActivates(boolean activates) {
		d_sourceActivates = activates;
		changed();
	}
	
	public void setSources(List<? extends ILogicOutPin> sources) {
		d_srcDetectors = sources;
		changed();
	}
	
	public void setSinks(Collection<? extends ISignalSink> sinks) {
		d_dstObjNames = null;
		d_dstObjs = sinks;
		changed();
	}
	
	public void setSinkNames(Collection<String> names) {
		d_dstObjNames = names;
		d_dstObjs = Collections.emptyList();
		changed();
	}
	
	/**
	 * Lists at most two names inside HTML-escaped angle brackets and appends ", ..." when there
	 * are more. Example: three sinks A, B, C give "&lt;A, B, ...&gt;". An empty collection gives
	 * the localized "nothing" text.
	 */
	private <T> String getListStr(Collection<? extends T> objs) {
		// The loop stops once maxM names have been appended, so at most two getName calls are made
		// however large the collection is.
		if (objs.isEmpty()) {
			return Intl.__("&lt;nothing&gt;");
		} else {
			String str = "&lt;";
			int maxNumObjs = 2;
			int m = 0;
			int maxM = Math.min(2, objs.size());
			for (T obj : objs) {
				if (m != 0) { str += ", "; }
				str += getName(obj);
				m += 1;
				if (m >= maxM)
					break;
			}
			if (objs.size() > maxNumObjs) {
				str += ", ...";
			}
			str += "&gt;";
			return str;
		}
	}
	
	/**
	 * In editable custom mode this text becomes the link label for HREF_CUSTOMINPUT.
	 */
	private String getCustomInputStr() {
		if (d_customCtrlName == null) {
			return "&lt;nothing&gt;";
		} else {
			return d_customCtrlName;
		}
	}
	
	private String getSinksStr() {
		if (!d_displaySinks) {
			return "";
		}
		// A raw Collection is used because the sinks may be name strings or sink objects; getName
		// handles both.
		Collection objs = (d_dstObjNames != null) ? d_dstObjNames : d_dstObjs;
		return getListStr(objs);
	}
	
	private String getInputDetectorsStr() {
		return getListStr(d_srcDetectors);
	}
	
	private String getInputMeasurerStr() {
		if (d_srcMeasurer == null) {
			return "&lt;nothing&gt;";
		}
		return getName(d_srcMeasurer);
	}
	
	/**
	 * Expands two kinds of tag into java.util.Formatter syntax, then calls String.format with
	 * args. Tag indices are zero-based args positions. The tag "<%N>" links to argument N+1 as
	 * href and shows argument N+2 as text. The tag "<%Nlabel>" links argument N+1 around the
	 * literal label. Example, editable: "<%1>" with args (SINKS, "&lt;A&gt;") becomes <a
	 * href="%1$s">%2$s</a>, which renders as a link to SINKS reading &lt;A&gt;.
	 */
	private String format(String htmlMsg, Object... args) {
		StringBuffer buf = new StringBuffer(htmlMsg.length());
		// Plain placeholders must be handled first. The labelled pattern would otherwise split a
		// multi-digit tag such as "<%12>" into index 1 and label "2".
		Pattern pattern = Pattern.compile("\\<\\%([0-9]+)\\>");
		Matcher matcher = pattern.matcher(htmlMsg);
		while (matcher.find()) {
			String ix = matcher.group(1);
			int i = Integer.parseInt(ix);
			if (d_editable) {
				// The dollar signs are escaped because appendReplacement treats "$" as a group
				// reference. The escaped form yields literal "%1$s" style specifiers.
				matcher.appendReplacement(buf, "<a href=\"%" + i + "\\$s\">%" + (i + 1) + "\\$s</a>");
			} else {
				// Non-editable mode drops the href argument and keeps only the text argument, so
				// the message reads as plain text.
				matcher.appendReplacement(buf, "%" + (i + 1) + "\\$s");
			}
		}
		matcher.appendTail(buf);
		htmlMsg = buf.toString();
		buf.setLength(0);		
		// A label may not contain '>' or '.', so a label ends at the tag's closing bracket.
		// Example: "<%5activates>" becomes <a href="%5$s">activates</a>, or just "activates" when
		// not editable.
		pattern = Pattern.compile("\\<\\%([0-9]+)([^\\>.]+)\\>");
		matcher = pattern.matcher(htmlMsg);
		while (matcher.find()) {			
			String ix = matcher.group(1);
			String str = matcher.group(2);
			int i = Integer.parseInt(ix);
			if (d_editable) {
				matcher.appendReplacement(buf, "<a href=\"%" + i + "\\$s\">" + str + "</a>");
			} else {
				matcher.appendReplacement(buf, str);
			}
		}
		matcher.appendTail(buf);
		htmlMsg = buf.toString();
		// Literal "%n$s" specifiers already present in the message, such as the "%5$s" in the
		// deadband texts, pass through the regex passes unchanged. They are filled here without a
		// link.
		return String.format(htmlMsg, args);
	}
	
	/**
	 * Builds the sentence for the current mode. Whenever no branch matches the mode and action
	 * combination, an empty string is returned; for example, device input with ACTION_MULTIPLE
	 * gives only the delay line.
	 */
	public String formatMessage() {
		String str = "";
		if (this.d_input == INPUT_CUSTOM) {
			if (d_editable) {
				String sinksStr = getSinksStr();
				String srcStr = getCustomInputStr();
				// Chooses singular or plural wording from the active sink description. Zero or one
				// sink uses "exists".
				if ((d_dstObjNames != null) ? (d_dstObjNames.size() <= 1) : (d_dstObjs.size() <= 1)) {
					str = format(Intl.__("<%1> exists when <%3> is true."),
						HREF_SINKS, sinksStr, HREF_CUSTOMINPUT, srcStr);
				} else {
					str = format(Intl.__("<%1> exist when <%3> is true."),
						HREF_SINKS, sinksStr, HREF_CUSTOMINPUT, srcStr);				
				}
			} else {
				str = Intl.__("Activation is based on custom logic.");				
			}
		} else if (this.d_input == INPUT_DEVICE) {
			String sinksStr = getSinksStr();
			String inputStr = getInputDetectorsStr();
			// Zero detectors also take the single-source wording; the detector list then shows the
			// localized "nothing" text.
			if (d_srcDetectors.size() <= 1) {
				if (d_action == ACTION_CREATE && d_sourceActivates) {
					str = format(Intl.__("Create <%1> when <%3> <%5activates>."),
						HREF_SINKS, sinksStr, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_CREATE && !d_sourceActivates) {
					str = format(Intl.__("Create <%1> when <%3> <%5deactivates>."),
						HREF_SINKS, sinksStr, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3> <%5activates>."),
						HREF_SINKS, sinksStr, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && !d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3> <%5deactivates>."),
						HREF_SINKS, sinksStr, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				}
			} else {
				if (d_action == ACTION_CREATE && d_logicType == LOGIC_OR && d_sourceActivates) {
					// The argument order is HREF_SINKS, sinks, HREF_LOGIC, HREF_DETSOURCES,
					// sources, HREF_ACTIVATE. So "<%3any of>" links to LOGIC, "<%4>" links
					// DETSOURCES around the source list, and "<%6...>" links to ACTIVATE.
					str = format(Intl.__("Create <%1> when <%3any of> <%4> <%6activates>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_CREATE && d_logicType == LOGIC_OR && !d_sourceActivates) {
					str = format(Intl.__("Create <%1> when <%3any of> <%4> <%6deactivates>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_CREATE && d_logicType == LOGIC_AND && d_sourceActivates) {
					str = format(Intl.__("Create <%1> when <%3all of> <%4> <%6activate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_CREATE && d_logicType == LOGIC_AND && !d_sourceActivates) {
					str = format(Intl.__("Create <%1> when <%3all of> <%4> <%6deactivate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_CREATE && d_logicType == LOGIC_LE && d_sourceActivates) {
					// Counting variants insert HREF_N and d_n after HREF_LOGIC. This shifts the
					// sources to indices 5 and 6 and the activation link to index 7, hence "<%6>"
					// and "<%8...>".
					str = format(Intl.__("Create <%1> when <%3no more than> <%4> of <%6> <%8activate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_CREATE && d_logicType == LOGIC_LE && !d_sourceActivates) {
					str = format(Intl.__("Create <%1> when <%3no more than> <%4> of <%6> <%8deactivate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_CREATE && d_logicType == LOGIC_GE && d_sourceActivates) {
					str = format(Intl.__("Create <%1> when <%3at least> <%4> of <%6> <%8activate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_CREATE && d_logicType == LOGIC_GE && !d_sourceActivates) {
					str = format(Intl.__("Create <%1> when <%3at least> <%4> of <%6> <%8deactivate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_CREATE && d_logicType == LOGIC_EQ && d_sourceActivates) {
					str = format(Intl.__("Create <%1> when <%3exactly> <%4> of <%6> <%8activate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_CREATE && d_logicType == LOGIC_EQ && !d_sourceActivates) {
					str = format(Intl.__("Create <%1> when <%3exactly> <%4> of <%6> <%8deactivate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && d_logicType == LOGIC_OR && d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3any of> <%4> <%6activates>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && d_logicType == LOGIC_OR && !d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3any of> <%4> <%6deactivates>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && d_logicType == LOGIC_AND && d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3all of> <%4> <%6activate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && d_logicType == LOGIC_AND && !d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3all of> <%4> <%6deactivate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && d_logicType == LOGIC_LE && d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3no more than> <%4> of <%6> <%8activate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && d_logicType == LOGIC_LE && !d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3no more than> <%4> of <%6> <%8deactivate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && d_logicType == LOGIC_GE && d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3at least> <%4> of <%6> <%8activate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && d_logicType == LOGIC_GE && !d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3at least> <%4> of <%6> <%8deactivate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && d_logicType == LOGIC_EQ && d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3exactly> <%4> of <%6> <%8activate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				} else if (d_action == ACTION_REMOVE && d_logicType == LOGIC_EQ && !d_sourceActivates) {
					str = format(Intl.__("Remove <%1> when <%3exactly> <%4> of <%6> <%8deactivate>."),
						HREF_SINKS, sinksStr, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, inputStr, HREF_ACTIVATE);
				}
			}
			// A delay line is always offered when editing so it can be clicked, but in read-only
			// mode it appears only when the delay is positive. For ACTION_MULTIPLE the line
			// contains only the "<br>".
			if (d_editable || d_delay.getValueNoUnit() > 0.0) {
				String str2 = "<br>";
				if (d_action == ACTION_REMOVE) {
					str2 += format(Intl.__("Delay removal by <%1>."),
						HREF_DELAY, Global.format(d_delay));
				} else if (d_action == ACTION_CREATE) {
					str2 += format(Intl.__("Delay creation by <%1>."),
						HREF_DELAY, Global.format(d_delay));
				}
				str += str2;
			}
		} else if (this.d_input == INPUT_TIME) {
			String sinksStr = getSinksStr();
			if (d_action == ACTION_CREATE) {
				str = format(Intl.__("Create <%1> at t = <%3>."),
					HREF_SINKS, sinksStr, HREF_T, formatT());
			} else if (d_action == ACTION_REMOVE) {
				str = format(Intl.__("Remove <%1> at t = <%3>."),
					HREF_SINKS, sinksStr, HREF_T, formatT());
			} else if (d_action == ACTION_MULTIPLE) {
				if (d_editable) {
					str = format(Intl.__("Create and remove <%1> based on the following sequence of events:"),
						HREF_SINKS, sinksStr);
				} else {
					str = format(Intl.__("Create and remove <%1> based on multiple timed events."),
						HREF_SINKS, sinksStr);
				}
			}
		} else if (this.d_input == INPUT_DEADBAND) {
			String sinksStr = getSinksStr();
			String srcStr = getInputMeasurerStr();
			if (d_dbUpper) {
				// Arguments 0 and 7 are the lower and upper level links, 1 and 2 the sinks, 3 and
				// 4 the measurer, and 5 and 6 the lower value. The upper value link "<%9>" takes
				// href argument 9 and text argument 10. The measurer's second mention uses "%5$s"
				// without a link.
				str = format(Intl.__("Turn <%1off> <%2> when <%4> falls below <%6> and turn <%8on> when %5$s rises above <%9>."),
					HREF_DBLOWERL, HREF_SINKS, sinksStr, HREF_MSRSOURCE, srcStr, HREF_DBLOWERV, Global.format(d_dbRange[0]),
					HREF_DBUPPERL, HREF_DBUPPERV, Global.format(d_dbRange[1]));
			} else {
				str = format(Intl.__("Turn <%1on> <%2> when <%4> falls below <%6> and turn <%8off> when %5$s rises above <%9>."),
					HREF_DBLOWERL, HREF_SINKS, sinksStr, HREF_MSRSOURCE, srcStr, HREF_DBLOWERV, Global.format(d_dbRange[0]),
					HREF_DBUPPERL, HREF_DBUPPERV, Global.format(d_dbRange[1]));
			}
		}
		return str;
	}
	
	/**
	 * A null time is shown as TBEGIN rather than formatted.
	 */
	private String formatT() {
		return (d_t == null) ? TBEGIN : Global.format(d_t);
	}
	
	/**
	 * Returns false at the first failing check for the current mode and shows an error dialog only
	 * when showWarn is set. The dialog is parented to the result of Utils.findParentWindow. Modes
	 * not checked here, including custom, always pass.
	 */
	public boolean validateData(Component parent, boolean showWarn, boolean modify) {
		parent = Utils.findParentWindow(parent);
		if (d_input == INPUT_TIME) {
			// A null time means the beginning of the run, and only creation may happen then. save
			// turns CREATE at that time into an unconnected pin, which removal has no counterpart
			// for.
			if (d_action == ACTION_REMOVE && d_t == null) {
				if (showWarn) {
					JOptionPane.showMessageDialog(parent, String.format(Intl.__("%s may only be entered if the action type is Create/Activate."), TBEGIN),
						Intl.__("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
				}
				return false;	
			}
		} else if (d_input == INPUT_DEVICE) {
			if (d_srcDetectors.isEmpty()) {
				if (showWarn) {
					JOptionPane.showMessageDialog(parent, Intl.__("You must select at least one source detector."),
						Intl.__("No Source Detectors Selected"), JOptionPane.ERROR_MESSAGE);
				}
				return false;					
			}
		} else if (d_input == INPUT_DEADBAND) {
			if (d_srcMeasurer == null) {
				if (showWarn) {
					JOptionPane.showMessageDialog(parent, Intl.__("You must select a source device."),
						Intl.__("No Source Device Selected"), JOptionPane.ERROR_MESSAGE);
				}
				return false;					
			}
			// compareTo >= 0 rejects equal bounds too; for example 25 °C and 25 °C fail.
			if (d_dbRange[0].compareTo(d_dbRange[1]) >= 0) {
				if (showWarn) {
					JOptionPane.showMessageDialog(parent, Intl.__("The lower bound of the deadband must be less than the upper bound."),
						Intl.__("Invalid Deadband Range"), JOptionPane.ERROR_MESSAGE);
				}
				return false;					
			}
		}
		return true;				
	}

	/**
	 * Builds new operator objects wired to the chosen sources and returns the pin that should
	 * drive the sinks. A null return means the sinks get no control input. That happens for
	 * creation at the start of the run, for device mode with no detectors, and for ACTION_MULTIPLE
	 * outside deadband mode. load maps an unconnected input pin back to CREATE at TBEGIN.
	 */
	public IOutPin save() {
		if (d_action == ControlDesc.ACTION_CREATE && d_input == ControlDesc.INPUT_TIME && d_t == null) {
			return null;
		}
		
		IOutPin srcPin = null;
		
		if (d_input == ControlDesc.INPUT_TIME) {
			// timer device
			if (d_action == ControlDesc.ACTION_CREATE || d_action == ControlDesc.ACTION_REMOVE) {
				// The second argument is true only for removal. load recognises the result by
				// reading TripFlags.initiallyOn from the timer's alarm info.
				Timer timer = new Timer(d_t, (d_action == ControlDesc.ACTION_REMOVE));
				srcPin = (IOutPin) timer.getOutputPins().get(0);
			}
		} else if (d_input == ControlDesc.INPUT_DEVICE) {
			// logic devices
			if (d_action == ControlDesc.ACTION_CREATE || d_action == ControlDesc.ACTION_REMOVE) {
				// The same inversion is applied to each source before combining. load accepts a
				// combined graph only when either none or all of its sources are inverted.
				boolean invert = !d_sourceActivates;
				if (d_srcDetectors.size() > 1) {
					int lt = d_logicType; 
					if (lt == ControlDesc.LOGIC_AND || lt == ControlDesc.LOGIC_OR) {
						// logic or/and
						ALogicOp op = (lt == ControlDesc.LOGIC_AND) ? new AndOp() : new OrOp();
						for (IOutPin outPin : d_srcDetectors) {
							if (invert) {
								NotOp not = new NotOp();
								not.getInputPin().connect(outPin);
								outPin = not.getOutputPins().get(0);
							}
							op.getInputPin().connect(outPin);
						}
						srcPin = op.getOutputPins().get(0);
					} else {
						// numeric comparison
						AIntCompareOp op = null;
						if (lt == ControlDesc.LOGIC_GE) {
							// The integer operators are strict, so the threshold is shifted. For
							// example, "at least 2" becomes sum > 1 and "no more than 2" becomes
							// sum < 3; load reverses this with getN()+1 and getN()-1.
							op = new IntGreaterThanOp(d_n - 1);
						} else if (lt == ControlDesc.LOGIC_LE) {
							op = new IntLessThanOp(d_n + 1);
						} else if (lt == ControlDesc.LOGIC_EQ) {
							op = new IntEqualOp(d_n);
						}
						if (op != null) {
							// Each logic source, inverted if needed, feeds one SumOp, and the sum
							// feeds the integer comparison.
							SumOp sop = new SumOp();
							for (IOutPin outPin : d_srcDetectors) {
								if (invert) {
									NotOp not = new NotOp();
									not.getInputPin().connect(outPin);
									outPin = not.getOutputPins().get(0);
								}
								sop.getInputPin().connect(outPin);						
							}
							op.getInputPin().connect(sop.getOutputPins().get(0));
							srcPin = op.getOutputPins().get(0);
						}
					}
				} else if (d_srcDetectors.size() == 1) {
					srcPin = d_srcDetectors.get(0);
					if (invert) {
						NotOp not = new NotOp();
						not.getInputPin().connect(srcPin);
						srcPin = not.getOutputPins().get(0);
					}
				}
				// handle latching and delay time
				if (srcPin != null) {
					// A latch is always inserted in device mode, and load requires it to recognise
					// the device shape. The following delay and NotOp are layered on the latched
					// signal.
					LatchCtrl latch = new LatchCtrl();
					latch.getInputPin().connect(srcPin);
					srcPin = latch.getOutputPins().get(0);
	
					if (d_delay.getValueNoUnit() > 0.0) {
						TimeDelayCtrl delay = new TimeDelayCtrl(d_delay);
						delay.getInputPin().connect(srcPin);
						srcPin = delay.getOutputPins().get(0);
					}
	
					// Removal is expressed by inverting the final signal, so the sinks exist until
					// the rule fires. load reads an odd number of NotOps at this point as
					// ACTION_REMOVE.
					if (d_action == ControlDesc.ACTION_REMOVE) {
						NotOp not = new NotOp();
						not.getInputPin().connect(srcPin);
						srcPin = not.getOutputPins().get(0);
					}
				}
			}
		} else if (d_input == ControlDesc.INPUT_DEADBAND) {
			if (d_srcMeasurer != null) {
				// TRIP_UPPER stands for d_dbUpper true and TRIP_LOWER for false. load() maps the two
				// values back the same way.
				int tripDir = d_dbUpper ? DeadbandCtrl.TRIP_UPPER : DeadbandCtrl.TRIP_LOWER;
				// Both bounds are passed in their current units. The controller reads the measurer
				// pin directly, with no latch or delay.
				DeadbandCtrl ctrl = new DeadbandCtrl(tripDir, d_dbRange[0], d_dbRange[1]);
				ctrl.getInputPin().connect(d_srcMeasurer);
				srcPin = ctrl.getOutputPins().get(0);
			}
		}
		
		return srcPin;
	}
	
	/**
	 * Rebuilds the fields from the graph that feeds inPin, trying the recognised shapes in turn.
	 * Fields of shapes that do not match keep their previous values. Only d_input is forced to
	 * INPUT_CUSTOM when nothing matched.
	 */
	public void load(IInPin inPin) { 
		if (inPin.getConnections().isEmpty()) {
			d_action = ControlDesc.ACTION_CREATE;
			d_input = ControlDesc.INPUT_TIME;
			setT(null);
			return;
		}
		
		boolean custom = true;
		// The first unwrap strips any run of one wrapper kind directly behind the pin. ACCUM_NONE
		// means the pin feeds straight from a single source, or from several sources.
		DupAccumulation accum = accumulateDuplicates(inPin.getConnections());
		int accumType = accum.getAccumType();
		if (accumType == DupAccumulation.ACCUM_NONE) {
			if (accum.d_nextInputs.size() == 1) {
				ISignalSource src = accum.d_nextInputs.iterator().next().getAttachedSource();
				// A double comparison fed only by the Clock is a time rule. Greater-than means
				// creation after time N, and any other comparison means removal.
				if (src instanceof ADblCompareOp) {
					ADblCompareOp cmpOp = (ADblCompareOp)src;
					if (cmpOp.getInputPin().getConnectedSources().size() == 1) {
						ISignalSource cmpIn = cmpOp.getInputPin().getConnectedSources().iterator().next();
						if (cmpIn instanceof Clock) {
							int action = (cmpOp instanceof DblGreaterThanOp) ? ControlDesc.ACTION_CREATE : ControlDesc.ACTION_REMOVE;
							this.d_action = action;
							this.d_input = ControlDesc.INPUT_TIME;
							setT(cmpOp.getN());
							custom = false;
						}
					}
				} else if (src instanceof Timer) {
					Timer timer = (Timer) src;
					int action = TripFlags.initiallyOn(timer.getAlarmInfo().tripFlags) ? ControlDesc.ACTION_REMOVE : ControlDesc.ACTION_CREATE;
					UnitDouble t = timer.getAlarmInfo().setpoint;
					this.d_action = action;
					this.d_input = ControlDesc.INPUT_TIME;
					setT(t);
					custom = false;
				} else if (src instanceof CustomCtrl) {
					CustomCtrl customCtrl = (CustomCtrl) src;
					if (customCtrl.getInputPin().getConnectedSources().size() == 1) {
						ISignalSource customSrc = customCtrl.getInputPin().getConnectedSources().iterator().next();
						if (customSrc instanceof Clock) {
							// One trip value gives a single timed action. Several trip values give
							// the multi-event mode, which has no single d_t to restore.
							if (customCtrl.getTripValues().size() == 1) {
								int action = customCtrl.getInitialState() ? ControlDesc.ACTION_REMOVE : ControlDesc.ACTION_CREATE;
								this.d_action = action;
								this.d_input = ControlDesc.INPUT_TIME;
								setT(customCtrl.getTripValues().first());
								custom = false;
							} else if (customCtrl.getTripValues().size() > 1) {
								this.d_action = ControlDesc.ACTION_MULTIPLE;
								this.d_input = ControlDesc.INPUT_TIME;
								custom = false;
							}
						}
					}
				} else if (src instanceof DeadbandCtrl) {
					DeadbandCtrl deadbandCtrl = (DeadbandCtrl) src;
					if (deadbandCtrl.getInputPin().getConnections().size() == 1) {
						IOutPin dbsrc = deadbandCtrl.getInputPin().getConnections().iterator().next();
						this.d_action = ControlDesc.ACTION_MULTIPLE;
						this.d_input = ControlDesc.INPUT_DEADBAND;
						setDBBound(deadbandCtrl.getLowerBound(), true);
						setDBBound(deadbandCtrl.getUpperBound(), false);
						// Other trip directions leave d_dbUpper unchanged.
						if (deadbandCtrl.getTripDirection() == DeadbandCtrl.TRIP_LOWER) {
							setDBLogic(true, true);
						} else if (deadbandCtrl.getTripDirection() == DeadbandCtrl.TRIP_UPPER) {
							setDBLogic(true, false);							
						}
						// The measurer is set after the bounds so that the bounds are converted
						// into the measurer's unit.
						setSourceMeasurer((IDoubleOutPin) dbsrc);
						custom = false;
					}
				} else if (src instanceof IDevice && src instanceof ISignalSource && !(src instanceof Timer)) {
					// A latching device pin connected directly is read as a plain
					// create-on-activate rule with one source and no delay.
					ILogicOutPin opin = (ILogicOutPin) accum.d_nextInputs.iterator().next();
					if (opin.latches()) {
						this.d_action = ControlDesc.ACTION_CREATE;
						this.d_input = ControlDesc.INPUT_DEVICE;
						setSources(Arrays.asList(opin));
						custom = false;
					}
				}
			}
		} else {
			int action = ControlDesc.ACTION_CREATE;
			// Removal wraps the chain in one NotOp, so an odd count means REMOVE. For example, two
			// stacked NotOps cancel and give CREATE.
			if (accumType == DupAccumulation.ACCUM_INVERT) {
				if (accum.d_invertCount % 2 == 1) {
					action = ControlDesc.ACTION_REMOVE;
				}
				// Each following unwrap peels the next wrapper kind, in the reverse of save's
				// order: inversion, then delay, then latch.
				accum = accumulateDuplicates(accum.d_nextInputs);
				accumType = accum.getAccumType();
			}
			this.d_action = action;

			UnitDouble delay = new UnitDouble(0.0, SI.SECOND);
			if (accumType == DupAccumulation.ACCUM_TDELAY) {
				delay = accum.d_delay;
				accum = accumulateDuplicates(accum.d_nextInputs);
				accumType = accum.getAccumType();
			}
			// The delay is reset to zero when no TimeDelayCtrl was found, so a stale delay from
			// earlier edits does not survive the load.
			setDelay(delay);
			this.d_input = ControlDesc.INPUT_DEVICE;
			// Without a latch, custom stays true. d_input then becomes INPUT_CUSTOM while d_action
			// and d_delay keep what was set above.
			boolean latch = accumType == DupAccumulation.ACCUM_LATCH;
			if (latch) {
				accum = accumulateDuplicates(accum.d_nextInputs);
				accumType = accum.getAccumType();
				// A single source behind an odd inversion under the latch is a deactivation rule
				// for that one device.
				if (accumType == DupAccumulation.ACCUM_INVERT && accum.d_invertCount % 2 == 1) {
					if (accum.d_nextInputs.size() == 1) {
						ISignalSource src = accum.d_nextInputs.iterator().next().getAttachedSource();
						if (src instanceof IDevice && !(src instanceof Timer)) {
							setSourceActivates(false);
							setSources(Arrays.asList((ILogicOutPin) accum.d_nextInputs.iterator().next()));
							custom = false;
						}
					}
				} else if (accum.d_nextInputs.size() > 0) {
					ISignalSource src = accum.d_nextInputs.iterator().next().getAttachedSource();
					if (src instanceof IDevice && !(src instanceof Timer)) {
						setSourceActivates(true);
						setSources(Arrays.asList((ILogicOutPin) accum.d_nextInputs.iterator().next()));
						custom = false;
					} else if (src instanceof ALogicOp || src instanceof AIntCompareOp) {
						// The combining operator's inputs are the candidate sources. For integer
						// comparisons, they are taken from the SumOp that must be its only input;
						// otherwise the set is emptied so nothing matches.
						Set<? extends IOutPin> logicInputs = ((IControl)src).getInputPin().getConnections();
						if (src instanceof AIntCompareOp) {
							logicInputs = ((AIntCompareOp)src).getInputPin().getConnections();
							if (logicInputs.size() == 1 && logicInputs.iterator().next().getAttachedSource() instanceof SumOp) {
								logicInputs = ((SumOp)logicInputs.iterator().next().getAttachedSource()).getInputPin().getConnections();
							} else {
								logicInputs = Collections.emptySet();
							}
						}
						if (logicInputs.size() > 0) {
							List<ILogicOutPin> inputs = new ArrayList<ILogicOutPin>();
							int invalidCount = 0;
							int invertCount = 0;
							for (IOutPin input : logicInputs) {
								// Each input is unwrapped separately. It may carry only an odd
								// NotOp run, and must end at a single device pin that is not a
								// Timer; anything else counts as invalid.
								DupAccumulation accum2 = accumulateDuplicates(Arrays.asList(input));
								int at2 = accum2.getAccumType();
								if (at2 == DupAccumulation.ACCUM_INVERT && accum2.d_invertCount % 2 == 1) {
									invertCount += 1;
								} else if (at2 != DupAccumulation.ACCUM_NONE) {
									invalidCount += 1;
								}
								if (!accum2.d_nextInputs.isEmpty()) {
									IOutPin pin = accum2.d_nextInputs.iterator().next(); 
									if (pin.getAttachedSource() instanceof IDevice && !(pin.getAttachedSource() instanceof Timer)) {
										inputs.add((ILogicOutPin)accum2.d_nextInputs.iterator().next());
									} else {
										invalidCount += 1;
									}
								} else {
									invalidCount += 1;
								}
							}
							// Mixed inversion cannot be expressed by the single d_sourceActivates
							// flag, so only all-inverted or none-inverted inputs are accepted.
							if (invalidCount == 0 && (invertCount == 0 || invertCount == logicInputs.size())) {
								setSourceActivates(invertCount == 0);
								setSources(inputs);
								int logicType = -1, n = -1;
								if (src instanceof AndOp) { logicType = ControlDesc.LOGIC_AND; }
								else if (src instanceof OrOp) { logicType = ControlDesc.LOGIC_OR; }
								else if (src instanceof IntGreaterThanOp) { logicType = ControlDesc.LOGIC_GE; n = ((AIntCompareOp)src).getN()+1; }
								else if (src instanceof IntLessThanOp) { logicType = ControlDesc.LOGIC_LE; n = ((AIntCompareOp)src).getN()-1;  }
								else if (src instanceof IntEqualOp) { logicType = ControlDesc.LOGIC_EQ; n = ((AIntCompareOp)src).getN();  }
								// An unrecognised operator type leaves custom set, although
								// sources and activation were already stored.
								if (logicType != -1) {
									setLogicType(logicType);
									if (n != -1) {
										setN(n);
									}
									custom = false;
								}
							}
						}
					}
				}
			}
		}
		
		if (custom) {
			this.d_input = ControlDesc.INPUT_CUSTOM;
		}
	}
	
	/**
	 * Records one run of identical wrappers peeled off a pin chain, and d_nextInputs holds the
	 * connections found behind the run. The type priority is latch, then inversion, then a
	 * positive delay.
	 */
	private static class DupAccumulation {
		private static final int ACCUM_LATCH = 0, ACCUM_INVERT = 1, ACCUM_TDELAY = 2, ACCUM_NONE = 3;

		/**
		 * Several stacked latches collapse into this one flag.
		 */
		private boolean d_latch = false;
		private int d_invertCount = 0;
		/**
		 * The sum of all consecutive delays. A zero total reports ACCUM_NONE, so a zero-length
		 * TimeDelayCtrl does not stop a later wrapper of another kind from being absorbed.
		 */
		private UnitDouble d_delay = new UnitDouble(0.0, SI.SECOND);
		private Collection<? extends IOutPin> d_nextInputs;
		
		public DupAccumulation(Collection<? extends IOutPin> nextInputs) {
			d_nextInputs = nextInputs;
		}
		
		public int getAccumType() {
			if (d_latch) {
				return ACCUM_LATCH;
			} else if (d_invertCount > 0) {
				return ACCUM_INVERT;
			} else if (d_delay.getValueNoUnit() > 0.0) {
				return ACCUM_TDELAY;
			} else {
				return ACCUM_NONE;
			}
		}
	}
	
	/**
	 * Starts a fresh accumulation over the given connections and peels as far as the rules allow.
	 */
	private DupAccumulation accumulateDuplicates(Collection<? extends IOutPin> inputs) {
		DupAccumulation accum = new DupAccumulation(inputs);
		accumulateDuplicates(accum);
		return accum;
	}
	
	/**
	 * Follows a chain only while it has exactly one input. Each step absorbs a wrapper of the
	 * current kind and moves d_nextInputs to that wrapper's input connections. It stops at the
	 * first wrapper of a different kind, leaving d_nextInputs pointing at that wrapper's output.
	 * Example: NotOp, NotOp, LatchCtrl gives invert count 2, with the latch left for the next
	 * call.
	 */
	private void accumulateDuplicates(DupAccumulation accum) {
		if (accum.d_nextInputs.size() != 1)
			return;
		ISignalSource src = accum.d_nextInputs.iterator().next().getAttachedSource();
		if (src instanceof LatchCtrl) {
			if (accum.getAccumType() != DupAccumulation.ACCUM_NONE && accum.getAccumType() != DupAccumulation.ACCUM_LATCH) { return; }
			accum.d_latch = true;
			accum.d_nextInputs = ((IControl)src).getInputPin().getConnections();
			accumulateDuplicates(accum);
		} else if (src instanceof NotOp) {
			if (accum.getAccumType() != DupAccumulation.ACCUM_NONE && accum.getAccumType() != DupAccumulation.ACCUM_INVERT) { return; }
			accum.d_invertCount += 1;
			accum.d_nextInputs = ((IControl)src).getInputPin().getConnections();
			accumulateDuplicates(accum);				
		} else if (src instanceof TimeDelayCtrl) {
			if (accum.getAccumType() != DupAccumulation.ACCUM_NONE && accum.getAccumType() != DupAccumulation.ACCUM_TDELAY) { return; }
			accum.d_delay = accum.d_delay.add(((TimeDelayCtrl)src).getTimeDelay());
			accum.d_nextInputs = ((IControl)src).getInputPin().getConnections();
			accumulateDuplicates(accum);				
		}		
	}
}
