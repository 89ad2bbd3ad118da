/*
 * An aspirator at a free point that draws from any number of samplers through sampler lines, each
 * with its own flow rate and delay, plus a bypass flow rate. It reports one fixed aspiration
 * measurement through a single measure output info. It is also a dependent of its samplers: the
 * dependency snapshot names them, only samplers can replace them, and taskReplaceDep rewires a
 * line as an undoable task. Changes to the flow rate or the lines fire change events.
 */
package eltabex.domain.devices.aspiration;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.StaticMsr;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.geom.PrimProps;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.Task;

/**
 * Aspiration device.
 */
public class Aspirator extends APointSrcDevc implements IMeasurer, IDirectDependent {
	static final long serialVersionUID = 1L;
	
	/**
	 * The one measurement that every aspirator reports; its unit type also sets the type of the
	 * double output pin.
	 */
	public static final StaticMsr ASPIRATION = new StaticMsr(
			1217530, 
			Intl.__("Aspiration"), 
			UnitSystem.ASPIRATION_OBSCURATION,
			0,
			18808833,
			true);
	
	/**
	 * Links one sampler to the flow rate drawn from it and its delay. All fields are final,
	 * equality covers all three, and the hash is their sum, so equal lines hash alike.
	 */
	public static class SamplerLine implements Serializable {
		static final long serialVersionUID = 1L;
		
		public final AspiratorSampler d_sampler;
		public final UnitDouble d_flowrate;
		public final UnitDouble d_delay;

		/**
		 * Defaults to zero mass flow and a delay of zero seconds.
		 */
		public SamplerLine(AspiratorSampler sampler) {
			this(
					sampler,
					SIUS.newud(0.0, UnitSystem.MASS_FLOW),
					new UnitDouble(0.0, SI.SECOND)
			);
		}
		
		public SamplerLine(AspiratorSampler sampler, UnitDouble flowrate, UnitDouble delay) {
			d_sampler = sampler;
			d_flowrate = flowrate;
			d_delay = delay;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof SamplerLine)) {
				return false;
			} else {
				SamplerLine line = (SamplerLine)obj;
				if (d_sampler.equals(line.d_sampler)
						&& d_flowrate.equals(line.d_flowrate)
						&& d_delay.equals(line.d_delay)) 
				{
					return true;
				} else {
					return false;
				}
			}
		}
		
		@Override
		public int hashCode() {
			return d_sampler.hashCode() + d_flowrate.hashCode() + d_delay.hashCode();
		}
	}

	private UnitDouble d_bypassFlowrate;
	/**
	 * Keyed by sampler identity, not equals, so two equal but distinct samplers get separate
	 * lines. Each value's d_sampler is the key it is stored under.
	 */
	private Map<AspiratorSampler,SamplerLine> d_samplerLines;
	/**
	 * Declared as Object so that deserialization can hold the older bare pin until readObject
	 * wraps it; the casts below expect a MeasureOutInfo.
	 */
	private Object d_outPin;
	
	public Aspirator(String name, FreePointLoc loc) {
		this(name, SIUS.newud(0.0, UnitSystem.MASS_FLOW), loc);
	}
	
	public Aspirator(String name, UnitDouble bypassFlowrate, FreePointLoc loc) {
		super(name, loc);
		d_bypassFlowrate = bypassFlowrate;
		d_outPin = createOutInfo(new DoubleOutPin(this, ASPIRATION.getUnitType()));
		d_samplerLines = new IdentityHashMap<AspiratorSampler,SamplerLine>();
	}
	
	/**
	 * The pin argument is not used; latching comes from the single measure output info.
	 */
	public boolean latches(ILogicOutPin pin) {
		return getMsrInfo().latches();
	}
	
	private MeasureOutInfo createOutInfo(IDoubleOutPin outPin) {
		return new MeasureOutInfo(this, true, outPin, Intl.__("ALARM"));
	}
	
	/**
	 * When the stream reports a version below 29, the field is expected to hold a bare double pin,
	 * which is wrapped here so that the casts elsewhere succeed.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		//upgrade older files
		if (stream instanceof EltaBexObjectInputStream 
				&& ((EltaBexObjectInputStream)stream).getVersion() < 29)
		{
			assert d_outPin instanceof IDoubleOutPin;
			d_outPin = createOutInfo((IDoubleOutPin)d_outPin);
		}
	}
	
	@Override
	public Object clone() {
		Aspirator clone = (Aspirator)super.clone();
		// A new map keeps the clone from sharing this object's lines map; the lines can be shared
		// because their fields are final.
		clone.d_samplerLines = new IdentityHashMap<AspiratorSampler,SamplerLine>();
		clone.d_samplerLines.putAll(d_samplerLines);
		// The output info is cloned with the new aspirator as its owner.
		clone.d_outPin = ((MeasureOutInfo)d_outPin).clone(clone);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Aspirator)) {
			return false;
		} else {
			Aspirator asp = (Aspirator) obj;
			// The size check is needed because sampLinesEqual only looks for each of the first
			// lines in the second collection. With equal sizes and distinct lines, that makes the
			// match two-way.
			if (super.equals(obj) && 
				d_bypassFlowrate.equals(asp.d_bypassFlowrate) && 
				d_outPin.equals(asp.d_outPin) && 
				d_samplerLines.size() == asp.d_samplerLines.size() && 
				sampLinesEqual(d_samplerLines.values(), asp.d_samplerLines.values()))
			{
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	public boolean isMixFracOnly() {
		return ASPIRATION.isMixFracOnly();
	}

	/**
	 * For each line in the first collection, scans the second for an equal line, so the cost is
	 * the product of the sizes. An empty first collection returns true.
	 */
	private static boolean sampLinesEqual(
			Collection<SamplerLine> lines1,
			Collection<SamplerLine> lines2) 
	{
		for (SamplerLine line1 : lines1) {
			boolean found = false;
			for (SamplerLine line2 : lines2) {
				if (line1.equals(line2)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	public List<? extends IOutPin> getOutputPins() {
		List<IOutPin> pins = new ArrayList<IOutPin>(2);
		((MeasureOutInfo)d_outPin).getPins(pins);
		return pins;
	}

	public int getNumMeasurements() {
		return 1;
	}

	public Measurement getMeasurement() {
		return ASPIRATION;
	}
	
	public Measurement getMeasurement(int ix) {
		return getMeasurement();
	}

	public MeasureOutInfo getMsrInfo() {
		return (MeasureOutInfo)d_outPin;
	}

	public MeasureOutInfo getMsrInfo(int ix) {
		return getMsrInfo();
	}

	/**
	 * Get the flowrate of gas through the aspirator when no spec is sampled.
	 */
	public UnitDouble getBypassFlowrate() {
		return d_bypassFlowrate;
	}
	
	public void setBypassFlowrate(UnitDouble rate) {
		d_bypassFlowrate = rate;
		changedEvt();
	}
	
	public void setSamplerLines(Collection<SamplerLine> lines) {
		// The event from each setSamplerLine call and the final event all fire between
		// pauseUpdates and resumeUpdates. Lines missing from the argument are dropped by the
		// clear.
		pauseUpdates(); {
			d_samplerLines.clear();
			for (SamplerLine l : lines) {
				setSamplerLine(l);
			}
			changedEvt();
		} resumeUpdates();
	}
	
	public Collection<SamplerLine> getSamplerLines() {
		// A read-only view backed by the map, so later changes to the lines show through it.
		return Collections.unmodifiableCollection(d_samplerLines.values());
	}
	
	public void setSamplerLine(SamplerLine line) {
		// Replaces any line already stored for the same sampler instance.
		d_samplerLines.put(line.d_sampler, line);
		changedEvt();
	}
	
	public boolean removeSamplerLine(AspiratorSampler sampler) {
		if (d_samplerLines.remove(sampler) != null) {
			changedEvt();
			return true;
		} else {
			return false;
		}
	}

	public SamplerLine getSamplerLine(AspiratorSampler sampler) {
		return d_samplerLines.get(sampler);
	}
	
	public boolean isConnectedTo(AspiratorSampler sampler) {
		return d_samplerLines.containsKey(sampler);
	}
	
	//===================IDirectDependent methods===================
	
	public boolean takeDepSnapshot(DepSnapshot deps) {
		// Registers the connected samplers as what this aspirator depends on.
		return deps.add(this, d_samplerLines.keySet());
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T original, Set<T> rpl) {
		// A sampler may only be replaced by another sampler, so candidates of other types are
		// removed from the set.
		Util.removeAllNotOfType(rpl, AspiratorSampler.class, false);
	}

	/**
	 * For an old sampler, the task moves its flow rate and delay onto a new line for the
	 * replacement. If the replacement is null or already connected, the task only drops the old
	 * line. Any other dependency gives null.
	 */
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
		if (!(old instanceof AspiratorSampler)) {
			return null;
		} else {
			return new AUndoableTask() {
				private SamplerLine d_oldLine;
				private SamplerLine d_addedLine;
				@Override
				public void undo() {
					// The new line is removed before the old one goes back. If the replacement was
					// already connected, d_addedLine is null, so that existing line is kept.
					if (d_addedLine != null) {
						d_samplerLines.remove(d_addedLine.d_sampler);
					}
					d_samplerLines.put(d_oldLine.d_sampler, d_oldLine);
					changedEvt();
				}
				@Override
				public void run() {
					// Saved so undo can put back exactly the line that was removed.
					d_oldLine = d_samplerLines.remove(old);
					d_addedLine = null;
					if (replacement != null && !d_samplerLines.containsKey(replacement)) {
						AspiratorSampler replSamp = (AspiratorSampler) replacement;
						SamplerLine replLine = new SamplerLine(replSamp, d_oldLine.d_flowrate, d_oldLine.d_delay);
						d_samplerLines.put(replSamp, replLine);
						d_addedLine = replLine;
					}
					changedEvt();
				}
			};
		}
	}
	
	//===================IGeometric methods===================
	
	private static final PrimProps s_primProps = PrimProps.pointPrimProps(Color.DARK_GRAY);
	
	/**
	 * Dark gray, against light gray for samplers.
	 */
	protected PrimProps getPrimProps() {
		return s_primProps;
	}
	
}
