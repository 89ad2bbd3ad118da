/*
 * Pairs an evacuation mode with an optional Grid as an immutable value, interned through a
 * HashPool. get builds a candidate and returns what the pool's getExisting gives back. Grids
 * compare by identity in both equals and hashCode, and a null mesh hashes as 0.
 */
package eltabex.domain.geom;

import java.io.Serializable;

import eltabex.domain.Grid;

import melvotra.util.HashPool;

public class EvacProps implements Serializable
{
	private static final HashPool<EvacProps> POOL=new HashPool();
	static final long serialVersionUID=1;
	
	public static final int EVACUATION_FIREANDEVAC=0;
	public static final int EVACUATION_FIREONLY=1;
	public static final int EVACUATION_EVACONLY=2;
	
	/**
	 * Must follow POOL, since static fields initialize in textual order and get would otherwise
	 * use a null pool.
	 */
	public static final EvacProps DEFAULT=get(EVACUATION_FIREANDEVAC,null);
	
	public final int evacuation;
	public final Grid mesh;
	
	private EvacProps(int evacuation,Grid mesh)
	{
		this.evacuation=evacuation;
		this.mesh=mesh;
	}
	
	public static EvacProps get(int evacuation,Grid mesh)
	{
		EvacProps ep=new EvacProps(evacuation,mesh);
		return POOL.getExisting(ep);
	}
	
	@Override
	public int hashCode()
	{
		int hc=-1841299544;
		hc+=evacuation;
		hc+=System.identityHashCode(mesh);
		return hc;
	}
	@Override
	public boolean equals(Object obj)
	{
		if(obj==this) return true;
		if(!(obj instanceof EvacProps)) return false;
		EvacProps ep=(EvacProps)obj;
		if(evacuation!=ep.evacuation) return false;
		if(mesh!=ep.mesh) return false;
		return true;
	}
}
