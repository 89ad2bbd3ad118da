package teltaria;

import java.awt.Color;

/**
 * A named surface with one display colour, as returned by getSurfaces.
 */
public interface IPyroSurface {
	String getName();
	Color getColor();
}
