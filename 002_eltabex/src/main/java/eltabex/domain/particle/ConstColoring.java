/*
 * Particle colouring that paints every particle with one fixed colour; equality and hash code
 * depend only on that colour.
 */
package eltabex.domain.particle;

import java.awt.Color;

public class ConstColoring implements IColoring
{
	static final long serialVersionUID = 1L;

	public final Color d_color;

	public ConstColoring(final Color color)
	{
		d_color = color;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if(obj instanceof ConstColoring)
			return d_color.equals(((ConstColoring)obj).d_color);
		return false;
	}

	@Override
	public int hashCode()
	{
		// Offset constant plus the colour's hash, which stays consistent with equals comparing
		// only d_color.
		return 4465471 + d_color.hashCode();
	}
}
