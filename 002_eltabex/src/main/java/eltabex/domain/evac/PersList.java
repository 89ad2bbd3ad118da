/*
 * Holds the project's personalities as a unique map of Pers entries, and supplies a fixed table of
 * five ready-made profiles. Each profile is built in the static initializer as a new Pers with the
 * same set of named properties: a distribution selector, mean, spread parameter and lower and
 * upper bounds for speed, diameter and tau, plus torso and shoulder sizes. Entries are stored
 * under the name given to their Pers, so iteration sees Adult, Male, Female, Child, Elderly in
 * that order.
 */
package eltabex.domain.evac;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jscience.physics.units.SI;

import eltabex.domain.managers.ADepPyroUniqueMap;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * Personalities (lists of properties for persons).
 */
public class PersList extends ADepPyroUniqueMap<Pers>
{
	static final long serialVersionUID = 1;
	
	public PersList()
	{
		super(false);
	}
	
	@Override
	public Class<Pers> getType()
	{
		// Supplies the element class to the generic base, which cannot recover Pers at run time
		// because of type erasure.
		return Pers.class;
	}
	
	/**
	 * LinkedHashMap keeps the put order below. This declaration must stay above the static block,
	 * because static initializers run in textual order and initPredefined would otherwise meet a
	 * null map.
	 */
	public static final Map<String,Pers> PREDEFINED=new LinkedHashMap();
	static
	{
		// Runs once, when PersList is first initialized, so the table is full before any code can
		// read it.
		initPredefined();
	}
	private static void initPredefined()
	{
		// One variable is reused, but each profile gets a new Pers, so the five map entries are
		// distinct objects.
		Pers pers;
		
		pers=new Pers("Adult");
		// Every profile sets each *_DIST selector to 1, for speed, diameter and tau alike.
		pers.setProp("VELOCITY_DIST",1);
		// Speeds use SIUS.unit(UnitSystem.VELOCITY), while sizes use metres and times use seconds.
		pers.setProp("VEL_MEAN",new UnitDouble(1.25,SIUS.unit(UnitSystem.VELOCITY)));
		// For speed and diameter the bounds lie PARA either side of the mean: Adult speed 1.25 ±
		// 0.3 gives 0.95 and 1.55.
		pers.setProp("VEL_PARA",0.3);
		pers.setProp("VEL_LOW",new UnitDouble(0.95,SIUS.unit(UnitSystem.VELOCITY)));
		pers.setProp("VEL_HIGH",new UnitDouble(1.55,SIUS.unit(UnitSystem.VELOCITY)));
		pers.setProp("DIAMETER_DIST",1);
		pers.setProp("DIA_MEAN",new UnitDouble(0.51,SI.METER));
		// Adult diameter 0.51 ± 0.07 gives the 0.44 and 0.58 m bounds below.
		pers.setProp("DIA_PARA",0.07);
		pers.setProp("DIA_LOW",new UnitDouble(0.44,SI.METER));
		pers.setProp("DIA_HIGH",new UnitDouble(0.58,SI.METER));
		pers.setProp("D_TORSO_MEAN",new UnitDouble(0.30,SI.METER));
		pers.setProp("D_SHOULDER_MEAN",new UnitDouble(0.19,SI.METER));
		pers.setProp("TAU_EVAC_DIST",1);
		pers.setProp("TAU_MEAN",new UnitDouble(1.0,SI.SECOND));
		pers.setProp("TAU_PARA",0.1);
		// Tau bounds of 0.80 and 1.20 s lie 0.2 s either side of the 1.0 s mean, twice TAU_PARA,
		// and are identical in all five profiles.
		pers.setProp("TAU_LOW",new UnitDouble(0.80,SI.SECOND));
		pers.setProp("TAU_HIGH",new UnitDouble(1.20,SI.SECOND));
		// The key matches the name passed to the Pers constructor.
		PREDEFINED.put("Adult",pers);
		
		pers=new Pers("Male");
		pers.setProp("VELOCITY_DIST",1);
		pers.setProp("VEL_MEAN",new UnitDouble(1.35,SIUS.unit(UnitSystem.VELOCITY)));
		// Male speed 1.35 ± 0.2 gives 1.15 and 1.55, sharing its upper bound with Adult.
		pers.setProp("VEL_PARA",0.2);
		pers.setProp("VEL_LOW",new UnitDouble(1.15,SIUS.unit(UnitSystem.VELOCITY)));
		pers.setProp("VEL_HIGH",new UnitDouble(1.55,SIUS.unit(UnitSystem.VELOCITY)));
		pers.setProp("DIAMETER_DIST",1);
		pers.setProp("DIA_MEAN",new UnitDouble(0.54,SI.METER));
		pers.setProp("DIA_PARA",0.04);
		pers.setProp("DIA_LOW",new UnitDouble(0.50,SI.METER));
		pers.setProp("DIA_HIGH",new UnitDouble(0.58,SI.METER));
		pers.setProp("D_TORSO_MEAN",new UnitDouble(0.32,SI.METER));
		pers.setProp("D_SHOULDER_MEAN",new UnitDouble(0.20,SI.METER));
		pers.setProp("TAU_EVAC_DIST",1);
		pers.setProp("TAU_MEAN",new UnitDouble(1.0,SI.SECOND));
		pers.setProp("TAU_PARA",0.1);
		pers.setProp("TAU_LOW",new UnitDouble(0.80,SI.SECOND));
		pers.setProp("TAU_HIGH",new UnitDouble(1.20,SI.SECOND));
		PREDEFINED.put("Male",pers);
		
		pers=new Pers("Female");
		pers.setProp("VELOCITY_DIST",1);
		pers.setProp("VEL_MEAN",new UnitDouble(1.15,SIUS.unit(UnitSystem.VELOCITY)));
		pers.setProp("VEL_PARA",0.2);
		pers.setProp("VEL_LOW",new UnitDouble(0.95,SIUS.unit(UnitSystem.VELOCITY)));
		pers.setProp("VEL_HIGH",new UnitDouble(1.35,SIUS.unit(UnitSystem.VELOCITY)));
		pers.setProp("DIAMETER_DIST",1);
		pers.setProp("DIA_MEAN",new UnitDouble(0.48,SI.METER));
		pers.setProp("DIA_PARA",0.04);
		pers.setProp("DIA_LOW",new UnitDouble(0.44,SI.METER));
		pers.setProp("DIA_HIGH",new UnitDouble(0.52,SI.METER));
		pers.setProp("D_TORSO_MEAN",new UnitDouble(0.28,SI.METER));
		pers.setProp("D_SHOULDER_MEAN",new UnitDouble(0.18,SI.METER));
		pers.setProp("TAU_EVAC_DIST",1);
		pers.setProp("TAU_MEAN",new UnitDouble(1.0,SI.SECOND));
		pers.setProp("TAU_PARA",0.1);
		pers.setProp("TAU_LOW",new UnitDouble(0.80,SI.SECOND));
		pers.setProp("TAU_HIGH",new UnitDouble(1.20,SI.SECOND));
		PREDEFINED.put("Female",pers);
		
		pers=new Pers("Child");
		pers.setProp("VELOCITY_DIST",1);
		pers.setProp("VEL_MEAN",new UnitDouble(0.90,SIUS.unit(UnitSystem.VELOCITY)));
		// Child speed 0.90 ± 0.3 gives 0.60 and 1.20; Adult, Child and Elderly use spread 0.3,
		// Male and Female 0.2.
		pers.setProp("VEL_PARA",0.3);
		pers.setProp("VEL_LOW",new UnitDouble(0.60,SIUS.unit(UnitSystem.VELOCITY)));
		pers.setProp("VEL_HIGH",new UnitDouble(1.20,SIUS.unit(UnitSystem.VELOCITY)));
		pers.setProp("DIAMETER_DIST",1);
		pers.setProp("DIA_MEAN",new UnitDouble(0.42,SI.METER));
		pers.setProp("DIA_PARA",0.03);
		pers.setProp("DIA_LOW",new UnitDouble(0.39,SI.METER));
		pers.setProp("DIA_HIGH",new UnitDouble(0.45,SI.METER));
		pers.setProp("D_TORSO_MEAN",new UnitDouble(0.24,SI.METER));
		pers.setProp("D_SHOULDER_MEAN",new UnitDouble(0.14,SI.METER));
		pers.setProp("TAU_EVAC_DIST",1);
		pers.setProp("TAU_MEAN",new UnitDouble(1.0,SI.SECOND));
		pers.setProp("TAU_PARA",0.1);
		pers.setProp("TAU_LOW",new UnitDouble(0.80,SI.SECOND));
		pers.setProp("TAU_HIGH",new UnitDouble(1.20,SI.SECOND));
		PREDEFINED.put("Child",pers);
		
		pers=new Pers("Elderly");
		pers.setProp("VELOCITY_DIST",1);
		pers.setProp("VEL_MEAN",new UnitDouble(0.80,SIUS.unit(UnitSystem.VELOCITY)));
		// Elderly has the lowest speed mean, 0.80, so 0.80 ± 0.3 gives the lowest bound, 0.50.
		pers.setProp("VEL_PARA",0.3);
		pers.setProp("VEL_LOW",new UnitDouble(0.50,SIUS.unit(UnitSystem.VELOCITY)));
		pers.setProp("VEL_HIGH",new UnitDouble(1.10,SIUS.unit(UnitSystem.VELOCITY)));
		pers.setProp("DIAMETER_DIST",1);
		pers.setProp("DIA_MEAN",new UnitDouble(0.50,SI.METER));
		pers.setProp("DIA_PARA",0.04);
		pers.setProp("DIA_LOW",new UnitDouble(0.46,SI.METER));
		pers.setProp("DIA_HIGH",new UnitDouble(0.54,SI.METER));
		pers.setProp("D_TORSO_MEAN",new UnitDouble(0.30,SI.METER));
		pers.setProp("D_SHOULDER_MEAN",new UnitDouble(0.18,SI.METER));
		pers.setProp("TAU_EVAC_DIST",1);
		pers.setProp("TAU_MEAN",new UnitDouble(1.0,SI.SECOND));
		pers.setProp("TAU_PARA",0.1);
		pers.setProp("TAU_LOW",new UnitDouble(0.80,SI.SECOND));
		pers.setProp("TAU_HIGH",new UnitDouble(1.20,SI.SECOND));
		PREDEFINED.put("Elderly",pers);
	}
}
