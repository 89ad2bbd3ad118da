/*
 * Describes one group of occupants as a map from property keys to values: name, description,
 * curves for maximum velocity, delay and diameter, a colour, and an urn of 3D models. initAll
 * fills in any missing key with its default, both on construction and after deserialization.
 * Per-agent values are drawn by reseeding a caller's Random from an agent id and a fixed
 * per-property seed, so an id always yields the same sample for each property. setProperty only
 * accepts keys already in the map and then fires a change event.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3f;

import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.data.stat.Urn;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/** 
 * This class represents a group of occupants with the same properties
 * such as maximum velocity, event delay, diameter and color.
 */

public class OccProfile extends AMerlinObj
						implements Serializable, ICompElement {
	static final long serialVersionUID = 1;
	private static final Random s_curveSeedGen = new Random();
	public static long newSeed() { return theUtil.randomSeed(s_curveSeedGen); }
	
	/***************************/
	/* PROPERTY TYPE CONSTANTS */
	/***************************/
	public static final Object 
			PROP_NAME = "OccProfile.NAME",
			PROP_DESC = "OccProfile.DESC",
			PROP_MAXVEL = "OccProfile.MAXVEL",
			PROP_DELAY = "OccProfile.DELAY",
			PROP_DIAMETER = "OccProfile.DIAMETER",
			PROP_COLOR = "OccProfile.COLOR",
			PROP_OCCMODEL = "OccProfile.OCCMODEL";
	
	// fixed per-property seeds, combined with an id to sample reproducible values
	private static final Map<Object, Long> s_curveSeeds = new HashMap<Object, Long>();
	static {
		s_curveSeeds.put(PROP_MAXVEL, 160705858904975L);
		s_curveSeeds.put(PROP_DELAY, 275670542901161L);
		s_curveSeeds.put(PROP_DIAMETER, 70367L);
		s_curveSeeds.put(PROP_OCCMODEL, 59846346733L);
	}
		
	/***********************/
	/* INTERNAL OCC PARAMS */
	/***********************/
	
	private Map<Object, Object> d_data = Collections.synchronizedMap(new HashMap<Object, Object>());
	
	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// Restores defaults for any key absent from the deserialized map; values that were read
		// are left untouched.
		initAll(d_data);
	}
	
	/**
	 * Constructor. Creates a new Occupant Profile with default values.
	 */
	public OccProfile() {
		initAll(d_data);		
	}
	
	@Override
	public boolean equals(Object o) {
		return o == this ||
			 (o instanceof OccProfile && d_data.equals(((OccProfile) o).d_data));
	}
	
	/**
	 * Defaults: 1.19 m/s maximum velocity, zero delay, 0.4558 m diameter, a blue-leaning RGB
	 * colour and an urn over the default 3D models.
	 */
	private static void initAll(Map<Object, Object> map) {
		init(map, PROP_NAME, "");
		init(map, PROP_DESC, "");
		init(map, PROP_MAXVEL, new ConstantCurve(new UnitDouble(1.19, SI.METER.divide(SI.SECOND))));
		init(map, PROP_DELAY, new ConstantCurve(new UnitDouble(0.0, SI.SECOND)));
		init(map, PROP_DIAMETER, new ConstantCurve(new UnitDouble(0.4558, SI.METER)));
		init(map, PROP_COLOR, new Point3f(0.4f,0.4f,1.0f));
		init(map, PROP_OCCMODEL, new Urn(MerlinUtil.getDefault3dModels()));
	}
	
	private static void init(Map<Object, Object> map, Object key, Object value) {
		if (!map.containsKey(key))
			map.put(key, value);
	}
	
	/**
	 * Create a copy of an existing OccProfile.
	 */
	public OccProfile(OccProfile other) {
		this();
		// The defaults are filled in first, and then every entry from the other profile overwrites
		// them.
		d_data.putAll(other.d_data);
	}
	
	private void set(Object key, Object val) {
		d_data.put(key, val);
		changedEvt(key);
	}
	
	/*****************************/
	/* ICompElement INTERFACE IMPL */
	/*****************************/
	
	@Override
	public Set<Object> getPropTypes(boolean includeHidden) {
		// Lists five keys; colour and model are left out whatever includeHidden says.
		return new HashSet<Object>(Arrays.asList(
				PROP_NAME,
				PROP_DESC,
				PROP_MAXVEL,
				PROP_DELAY,
				PROP_DIAMETER));
	}
	
	@Override
	public Object getProperty(Object key) {
		return d_data.containsKey(key) ? d_data.get(key) : NOT_SUPPORTED;
	}
	
	/**
	 * The key must have an entry in s_curveSeeds (max velocity, delay or diameter) and hold a
	 * curve. XOR with that seed gives each property its own reproducible stream for the same id.
	 * The caller's Random is reseeded as a side effect.
	 */
	public UnitDouble getCurveVal(Object key, Random rand, long preserveId) {
		final ICurve curve = (ICurve) getProperty(key);
		final Long seedObj = s_curveSeeds.get(key);
		assert curve != null && seedObj != null;
		rand.setSeed(preserveId ^ seedObj);
		return curve.getValue(rand);
	}
	
	/**
	 * Same seeding as getCurveVal, but for urn-valued keys; only the model key qualifies.
	 */
	public <T> T getBagVal(Object key, Random rand, long preserveId) {
		final Urn bag = (Urn) getProperty(key);
		final Long seedObj = s_curveSeeds.get(key);
		assert bag != null && seedObj != null;
		rand.setSeed(preserveId ^ seedObj);
		return (T) bag.getValue(rand);
	}
	
	@Override
	public <T> void setProperty(Object key, T value) {
		// Unknown keys are silently ignored, because initAll has already put every supported key
		// in the map.
		if (d_data.containsKey(key))
			set(key, value);
	}
	
	@Override
	public String getName() {
		return (String) getProperty(PROP_NAME);
	}
	
	@Override
	public String toString() {
		return "OccProfile[name=" + getName() + "]";
	}
	
	@Override
	public void setName(String name) {
		setProperty(PROP_NAME, name);
	}
	
	/*****************/
	/* INNER CLASSES */
	/*****************/
	
	/**
	 * A custom OccProfile.
	 */
	public static class Custom extends OccProfile {
		private static final long serialVersionUID = -1345983822464480721L;

		// default constructor
		public Custom() { super(); }
		
		// copy constructor
		public Custom(OccProfile occProfile) { super(occProfile); }
	}
}
