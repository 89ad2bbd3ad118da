package eltabex.legacy_2006_2;

import org.jscience.physics.units.Unit;

/**
 * The units in which the 2006 model shows and reads each kind of quantity. getUnit takes the unit
 * type numbers of the 2006 records (see AbstractUnitSystem).
 */
public interface UnitSystem {
	public String getSystemName();
	public Unit getUnit(int unitType);
	public Unit getLengthUnit();
	public Unit getTempUnit();
	public Unit getTimeUnit();
	public Unit getRtiUnit();
	public Unit getDensityUnit();
	public Unit getAccelUnit();
	public Unit getDiffusionUnit();
	public Unit getAngleUnit();
	public Unit getVelocityUnit();
	public Unit getAmbientPressureUnit();
	public Unit getAtmGradUnit();
	public Unit getSpecHeatUnit();
	public Unit getSpecEnergyUnit();
	public Unit getAbsorptionCoefficientUnit();
	public Unit getREACPreExpFactorUnit();
	public Unit getEnergyPerMolUnit();
	public Unit getVisibilityUnit();
	public Unit getMolecularWeightUnit();
	public Unit getMassFractionUnit();
	public Unit getConductivityUnit();
	public Unit getBurningRateUnit();
	public Unit getExtinguishingCoefficientUnit();
	public Unit getHRRPUAUnit();
	public Unit getSurfaceDensityUnit();
	public Unit getVolumeFluxUnit();
	public Unit getHRRPUVUnit();
	public Unit getMixFracUnit();
	public Unit getKappa0Unit();
	public Unit getUnitlessUnit();
	public Unit getObscurationUnit();
	public Unit getDiameterUnit();
	public Unit getPipePressureUnit();
}
