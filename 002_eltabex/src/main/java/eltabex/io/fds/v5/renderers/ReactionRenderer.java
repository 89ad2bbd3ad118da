/*
 * Turns a Reaction into one multi-line REAC record. render fills the fuel, suppression and
 * byproduct keys through helpers that all write into the same record, then hands the record to the
 * record renderer. Some groups of keys are written only when a controlling value calls for them,
 * such as MW_OTHER and the soot keys.
 */
package eltabex.io.fds.v5.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Byproducts;
import eltabex.domain.reaction.FireSuppression;
import eltabex.domain.reaction.Fuel;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.Soot;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

public class ReactionRenderer extends AFDS5Renderer
{

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Reaction.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Reaction obj = (Reaction)o;
		FDSRenderRecord rec = FDS5Const.newRenderRecord("REAC");
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getFYI(), false);
		renderFuel(rec, obj.getFuel());
		renderSuppression(rec, obj.getSuppression());
		renderByproducts(rec, obj.getByproducts());
		
		// The push/pop pair limits multi-line output to this one record, so records rendered later
		// use the earlier setting again.
		props.props().pushProps();
		props.props().setRenderMultiLine(true);
		props.render(rec, o);
		props.props().popProps();
		return true;
	}

	private void renderFuel(FDSRenderRecord rec, Fuel fuel)
	{
		rec.setValue("C", fuel.d_carbon, true);
		rec.setValue("H", fuel.d_hydrogen, true);
		rec.setValue("O", fuel.d_oxygen, true);
		rec.setValue("N", fuel.d_nitrogen, true);
		
		// OTHER is always written, but its molecular weight follows only when the other-component
		// amount is positive, and d_mwOther is then asserted to be non-null.
		rec.setValue("OTHER", fuel.d_other, false);
		if(fuel.d_other > 0.0)
		{
			assert(fuel.d_mwOther != null);
			rec.setValue("MW_OTHER", fuel.d_mwOther, true);
		}
		rec.setValue("Y_O2_INFTY", fuel.d_ambMassFracO2, false);
		rec.setValue("Y_F_INLET", fuel.d_massFracFuel, false);
		rec.setValue("HRRPUA_SHEET", fuel.d_hrrpuaUpperLimit, false);
	}
	
	private void renderSuppression(FDSRenderRecord rec, FireSuppression fs)
	{
		// Without a suppression object, X_O2_LL is still written, as 0.0, and no critical flame
		// temperature is emitted.
		if (fs == null)
			rec.setValue("X_O2_LL", 0.0, true);
		else
		{
			rec.setValue("X_O2_LL", fs.d_limitingOxygenIndex, false);
			rec.setValue("CRITICAL_FLAME_TEMPERATURE", fs.d_criticalFlameTemp, false);
		}
	}
	
	private void renderByproducts(FDSRenderRecord rec, Byproducts byp)
	{
		rec.setValue("IDEAL", byp.d_energy.d_ideal, false);
		// The energy is either a FuelEnergy, which gives HEAT_OF_COMBUSTION, or is cast to
		// OxygenEnergy for EPUMO2, so any other subtype would fail at that cast.
		if(byp.d_energy instanceof Byproducts.FuelEnergy)
		{
			Byproducts.FuelEnergy fe = (Byproducts.FuelEnergy)byp.d_energy;
			rec.setValue("HEAT_OF_COMBUSTION", fe.d_heatOfCombustion, true);
		}
		else
		{
			Byproducts.OxygenEnergy oe = (Byproducts.OxygenEnergy)byp.d_energy;
			rec.setValue("EPUMO2", oe.d_epumo2, false);
		}
		
		rec.setValue("CO_YIELD", byp.d_coYield, false);
		rec.setValue("H2_YIELD", byp.d_h2Yield, false);
		
		rec.setValue("SOOT_YIELD", byp.d_sootYield, false);
		// Soot properties are written only for a positive soot yield, and that case requires
		// d_soot to be set.
		if (byp.d_sootYield > 0.0)
		{
			assert(byp.d_soot != null);
			renderSoot(rec, byp.d_soot);
		}
	}
	
	private void renderSoot(FDSRenderRecord rec, Soot soot)
	{
		rec.setValue("SOOT_H_FRACTION", soot.d_hydrogenFrac, false);
		rec.setValue("MAXIMUM_VISIBILITY", soot.d_maxVisibility, false);
		rec.setValue("MASS_EXTINCTION_COEFFICIENT", soot.d_massExtCoeff, false);
		rec.setValue("VISIBILITY_FACTOR", soot.d_visFactor, false);
	}

}
