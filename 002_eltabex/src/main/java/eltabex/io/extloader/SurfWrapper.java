/*
 * Exposes a Surface's name and color to the teltaria side, delegating each call directly to the
 * wrapped surface.
 */
package eltabex.io.extloader;

import java.awt.Color;

import teltaria.IPyroSurface;

import eltabex.domain.boundcond.surf.Surface;

public class SurfWrapper implements IPyroSurface {
	private final Surface d_surf;
	
	public SurfWrapper(DataStore store, Surface surf) {
		d_surf = surf;
	}

	@Override
	public String getName() {
		return d_surf.getName();
	}

	@Override
	public Color getColor() {
		return d_surf.getColor();
	}

}
