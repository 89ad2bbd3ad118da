/*
 * Renders species definitions as "SPEC" records, but only for specs whose ID equals
 * ExSpec.ID_NONE, and records the order in which those specs were written. Callers render first,
 * then use getRenderIndex and getNumRendered on the same instance to look up each spec's position.
 * This order state lives as long as the renderer does.
 */
package eltabex.io.fds.v5.renderers;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.unitsystem.SIUS;

public class ExSpecRenderer extends AFDS5Renderer
{
	/**
	 * Next position to hand out; it advances once per successful render.
	 */
	private int d_renderIx=0;
	/**
	 * Keyed by object identity, so two distinct specs that compare equal still get separate
	 * positions.
	 */
	private final Map<ExSpec,Integer> d_specRenderOrder=new IdentityHashMap<ExSpec,Integer>();

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(ExSpec.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		ExSpec obj=(ExSpec)o;
		//only render the spec with ID_NONE
		if (obj.getID()!=ExSpec.ID_NONE) return false;

		FDSRenderRecord rec=FDS5Const.newRenderRecord("SPEC");
		SIUS.getInstance().getMolecularWeightUnit();
		SIUS.getInstance().getLJSigmaUnit();
		SIUS.getInstance().getLJEpsilonKUnit();
		SIUS.getInstance().getViscosityUnit();
		SIUS.getInstance().getConductivityUnit();
		SIUS.getInstance().getDiffusionUnit();
		
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getFYI(),false);
		rec.setValue("MASS_FRACTION_0", Double.valueOf(obj.getMassFrac0()),false);
			
		// Predefined species write only name, FYI, initial mass fraction and extinction
		// coefficient. Custom species add MW, the absorbing flag and the transport properties that
		// match their DNS type.
		if(!obj.isPredefined()){
			rec.setValue("MW", obj.getMolWt(),false);
			if(obj.getDNSType()==ExSpec.DNS_LJ){
				rec.setValue("SIGMALJ", obj.getSigma(),false);
				rec.setValue("EPSILONKLJ",obj.getEpsilonK(),false);
			}
			if(obj.getDNSType()==ExSpec.DNS_ALT){
				rec.setValue("VISCOSITY", obj.getViscosity(),false);
				rec.setValue("CONDUCTIVITY", obj.getConductivity(),false);
				rec.setValue("DIFFUSIVITY", obj.getDiffusivity(),false);
			}
		rec.setValue("ABSORBING", Boolean.valueOf(obj.getAbsorb()),false);
		}
	
		if (obj.getMassExtinctionCoeff()!=null){
			rec.setValue("MASS_EXTINCTION_COEFFICIENT", obj.getMassExtinctionCoeff(),true);
		}
		props.render(rec, o);
		// Stored after props.render, so the first spec rendered gets 0 and the second gets 1.
		// Rendering the same object twice overwrites its entry while the counter still advances.
		d_specRenderOrder.put(obj,d_renderIx++);
		return true;
	}

	/**
	 * Counts distinct specs, which can be lower than d_renderIx after repeats.
	 */
	public int getNumRendered()
	{
		return d_specRenderOrder.size();
	}

	/**
	 * A null spec yields 0; any other spec must already have been rendered by this instance.
	 */
	public int getRenderIndex(ExSpec spec)
	{
		int ix=(d_specRenderOrder==null || spec==null)? 0 : d_specRenderOrder.get(spec).intValue();
		return ix;
	}
}
