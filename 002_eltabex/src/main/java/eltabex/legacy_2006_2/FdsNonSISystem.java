/*
 * Supplies the units of the "English" system, with each getter returning a fixed jscience Unit
 * built once in a static field or taken straight from SI or NonSI. Most units combine foot, pound,
 * BTU and Rankine, while time stays in seconds. Several getters return metric units as written:
 * molecular weight in g/mol, the pre-exponential factor in cm³/(mol·s), heat release per volume in
 * kW/m³, and pipe pressure in bar. Callers reach the one shared instance through getInstance() and
 * use the AbstractUnitSystem getters it overrides.
 */
package eltabex.legacy_2006_2;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

public class FdsNonSISystem extends AbstractUnitSystem {

  //private data
  private static final Unit d_rti = NonSI.FOOT.multiply(SI.SECOND).root(2).label("&#8730(ft&#183s");
  private static final Unit d_density = NonSI.POUND.divide(NonSI.FOOT.pow(3));
  /**
   * A gradient is a temperature difference, so Rankine is used here because its degree is the same
   * size as a Fahrenheit degree. The label still reads in Fahrenheit per foot.
   */
  private static final Unit d_atmGrad = NonSI.RANKINE.divide(NonSI.FOOT).label(NonSI.FAHRENHEIT.toString()+"/"+NonSI.FOOT.toString());
  private static final Unit d_accel = NonSI.FOOT.divide(SI.SECOND.pow(2));
  private static final Unit d_ambientPressure = NonSI.MILLIMETER_OF_MERCURY;
  private static final Unit d_velocity = NonSI.FOOT.divide(SI.SECOND);
  private static final Unit d_diameter = NonSI.INCH;
  private static final Unit d_specEnergy = NonSI.BTU.divide(NonSI.POUND);
  /**
   * Specific heat is BTU per pound per Rankine degree.
   */
  private static final Unit d_specHeat = NonSI.BTU.divide(NonSI.POUND).divide(NonSI.RANKINE);//dimensionaly the same as entropy
  private static final Unit d_absorptionCoefficient = NonSI.FOOT.pow(-1);
  private static final Unit d_REACPreExpFactor = SI.CENTI(SI.METER).pow(3).divide(SI.MOLE).divide(SI.SECOND);
  private static final Unit d_energyPerMol = NonSI.BTU.divide(SI.MOLE);
  private static final Unit d_visibility = NonSI.FOOT.pow(2).divide(NonSI.POUND);
  private static final Unit d_molecularWeight = SI.GRAM.divide(SI.MOLE);
  /**
   * Kilogram divided by kilogram is dimensionless.
   */
  private static final Unit d_massFrac = SI.KILOGRAM.divide(SI.KILOGRAM);//mix frac has the same units
  private static final Unit d_diffusion = NonSI.FOOT.pow(2).divide(SI.SECOND);
  /**
   * Thermal conductivity is BTU per hour per foot-Rankine, so BTU/(h·ft·°R).
   */
  private static final Unit d_conductivity = NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.multiply(NonSI.RANKINE));//thermal conductivity
  private static final Unit d_burnRate = NonSI.POUND.divide(NonSI.FOOT.pow(2)).divide(SI.SECOND);
  private static final Unit d_extCoefficient = SI.SECOND.pow(-1);
  private static final Unit d_hrrpua = NonSI.BTU.divide(NonSI.HOUR).divide(NonSI.FOOT.pow(2));
  private static final Unit d_hrrpuv = SI.KILO(SI.WATT).divide(SI.METER.pow(3));
  private static final Unit d_surfDensity = NonSI.POUND.divide(NonSI.FOOT.pow(2));
  private static final Unit d_volFlux = NonSI.FOOT.pow(3).divide(SI.SECOND);
  /**
   * This is a dimensionless unit shown under its own "kg/kg" symbol, unlike d_massFrac, which is
   * built as a quotient.
   */
  private static final Unit d_mixFrac = Unit.ONE.alternate("kg/kg");
  private static final Unit d_unitless = Unit.ONE;//dimensionally the same as transmission, emissivity, albedo
  /**
   * Obscuration and kappa0 both come out as inverse feet, the same dimension as
   * d_absorptionCoefficient.
   */
  private static final Unit d_obscure = Unit.ONE.divide(NonSI.FOOT);
  private static final Unit d_kappa0 = Unit.ONE.divide(NonSI.FOOT);

  //characteristic unit system
  private static final FdsNonSISystem s_fdsSystem = new FdsNonSISystem();
  /**
   * Static fields initialize in textual order, so every unit constant above is already set when
   * this shared instance is created.
   */
  public static FdsNonSISystem getInstance() { return (s_fdsSystem);  }

  /**  The name of the NonSI Unit system */
  public static final String NAME = "English";

  @Override
  public String getSystemName() { return(NAME);  }

  @Override
  public Unit getDiffusionUnit() {  return(d_diffusion); }

  @Override
  public Unit getLengthUnit() { return(NonSI.FOOT); }

  /**
   * Absolute temperatures use Fahrenheit, while derived units that contain temperature use
   * Rankine.
   */
  @Override
  public Unit getTempUnit() { return(NonSI.FAHRENHEIT);  }

  /**
   * Seconds are kept, so velocity, diffusion and flux units are all per second.
   */
  @Override
  public Unit getTimeUnit() { return(SI.SECOND);  }

  @Override
  public Unit getRtiUnit() { return(d_rti); }

  @Override
  public Unit getDensityUnit() { return(d_density); }

  @Override
  public Unit getAtmGradUnit() { return(d_atmGrad); }

  @Override
  public Unit getAccelUnit() { return(d_accel); }

  /**
   * Ambient pressure is millimetres of mercury, while pipe pressure below is bar.
   */
  @Override
  public Unit getAmbientPressureUnit() { return(d_ambientPressure); }

  @Override
  public Unit getVelocityUnit() { return(d_velocity); }

  @Override
  public Unit getDiameterUnit() { return(d_diameter); }

  @Override
  public Unit getSpecEnergyUnit() { return(d_specEnergy); }

  @Override
  public Unit getSpecHeatUnit() { return(d_specHeat); }

  @Override
  public Unit getPipePressureUnit() { return(NonSI.BAR); }

  @Override
  public Unit getAbsorptionCoefficientUnit() { return(d_absorptionCoefficient); }

  @Override
  public Unit getREACPreExpFactorUnit() { return(d_REACPreExpFactor); }

  @Override
  public Unit getEnergyPerMolUnit() { return(d_energyPerMol); }

  @Override
  public Unit getVisibilityUnit() { return(d_visibility); }

  @Override
  public Unit getMolecularWeightUnit() { return(d_molecularWeight); }

  @Override
  public Unit getMassFractionUnit() { return(d_massFrac); }

  @Override
  public Unit getConductivityUnit() { return(d_conductivity); }

  @Override
  public Unit getAngleUnit() { return(NonSI.DEGREE_ANGLE);  }

  @Override
  public Unit getBurningRateUnit() { return(d_burnRate); }

  @Override
  public Unit getExtinguishingCoefficientUnit() { return(d_extCoefficient); }

  @Override
  public Unit getHRRPUAUnit() { return(d_hrrpua); }

  @Override
  public Unit getHRRPUVUnit() { return(d_hrrpuv); }

  @Override
  public Unit getSurfaceDensityUnit() { return(d_surfDensity); }

  @Override
  public Unit getVolumeFluxUnit() { return(d_volFlux); }

  @Override
  public Unit getMixFracUnit() { return(d_mixFrac); }

  @Override
  public Unit getObscurationUnit() { return(d_obscure); }

  @Override
  public Unit getKappa0Unit() { return(d_kappa0); }

  @Override
  public Unit getUnitlessUnit() { return(d_unitless); }

}
