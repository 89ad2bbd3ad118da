/*
 * Holds the parameters of a sprinkler link (an RTI value, an activation temperature, an optional
 * initial temperature and a C-factor) plus a free-text note, as a named object. Each setter stores
 * its value and then calls changedEvt so that listeners see the edit. Equality combines the
 * inherited comparison with propEquals, which compares the four quantities, and propHash hashes
 * the same four. The note takes no part in either. The initial temperature may be null because it
 * goes through the theUtil helpers, but the other three quantities are dereferenced directly and
 * must be non-null.
 */
package eltabex.domain.devices.detectors;

import org.jscience.physics.units.SI;

import eltabex.domain.NamedPyroObject;
import eltabex.domain.devices.IDeviceModel;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class SprinklerLinkModel extends NamedPyroObject implements IDeviceModel {
	static final long serialVersionUID = 1L;
	private String d_fyi;
	private UnitDouble d_rti;
	private UnitDouble d_activationTemp;
	private UnitDouble d_initTemp;
	private UnitDouble d_cFactor;

	public SprinklerLinkModel(String name) {
		// Default model: RTI 100 in the SI RTI unit, no initial temperature (null in the third
		// slot), activation at 74 °C and a C-factor of 0.
		this(name,new UnitDouble(100.0, SIUS.getInstance().getRtiUnit()),null, new UnitDouble(74.0,SI.CELSIUS),SIUS.newud(0.0,UnitSystem.C_FACTOR));
	}
	public SprinklerLinkModel(String name, UnitDouble rti, UnitDouble initTemp,
			UnitDouble activationTemp, UnitDouble cFactor) {
		super(name);
		d_rti = rti;
		d_activationTemp =activationTemp;
		d_initTemp =initTemp;
		d_cFactor = cFactor;
	}

public String getFYI(){
	// Callers get an empty string rather than null while no note has been set.
	return (d_fyi==null)? "" : d_fyi;
}
public void setFYI(String fyi){
	d_fyi = fyi;
	changedEvt();
}

public boolean equals(Object obj) {
	if (obj == this) return true;
	// Both the inherited check and propEquals must hold, so models with equal quantities but
	// different names are not equal.
	if (super.equals(obj) && propEquals(obj)) return true;
	return false;
}

public boolean propEquals(Object obj) {
	if (obj == this) return true;
	if (!(obj instanceof SprinklerLinkModel)) return false;
	SprinklerLinkModel desc = (SprinklerLinkModel)obj;
	if(d_cFactor.equals(desc.d_cFactor)&&
		d_rti.equals(desc.d_rti)&&
		d_activationTemp.equals(desc.d_activationTemp)&&
				theUtil.equal(d_initTemp,desc.d_initTemp)) return true;
	return false;		
}

public int propHash() {
	// Sums the hashes of exactly the fields propEquals compares, so property-equal models hash
	// alike.
	return d_cFactor.hashCode()+d_rti.hashCode()+d_activationTemp.hashCode()+theUtil.hashCode(d_initTemp);
}

public UnitDouble getRti() {
	return d_rti;
}
public void setRti(UnitDouble rti) {
	d_rti = rti;
	changedEvt();
}
public UnitDouble getInitialTemp() {
	return d_initTemp;
}
public void setInitialTemp(UnitDouble initTemp) {
	d_initTemp = initTemp;
	changedEvt();
}
public UnitDouble getActivationTemp() {
	return d_activationTemp;
}
public void setActivationTemp(UnitDouble actTemp) {
	d_activationTemp = actTemp;
	changedEvt();
}
public UnitDouble getCFactor() {
	return d_cFactor;
}
public void setCFactor(UnitDouble cFactor) {
	d_cFactor = cFactor;
	changedEvt();
}

}
