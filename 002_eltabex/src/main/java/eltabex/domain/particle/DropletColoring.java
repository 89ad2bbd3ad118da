/*
 * Particle colouring by a chosen set of droplet properties, identified by the integer codes below.
 * The set keeps insertion order. Equality compares set contents only, so the order does not matter
 * there. On deserialisation it may drop a property, depending on the stream version.
 */
package eltabex.domain.particle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.io.EltaBexObjectInputStream;

import melvotra.util.Sets;

public class DropletColoring implements IColoring
{
	static final long serialVersionUID = 1L;

	/**
	 * Property codes 0 to 5 stored in d_properties.
	 */
	public static final int TEMPERATURE = 0;
	public static final int DIAMETER = 1;
	public static final int VELOCITY = 2;
	public static final int MASS = 3;
	public static final int AGE = 4;
	public static final int PHASE = 5;

	public final Set<Integer> d_properties;

	public DropletColoring(final Integer ... properties) {
		// Both constructors build a LinkedHashSet, so repeated codes collapse to one entry and
		// first-seen order is kept.
		d_properties = Sets.fromArrayLHS(properties);
	}
	public DropletColoring(final Collection<Integer> properties) {
		d_properties = new LinkedHashSet<Integer>(properties);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if(obj instanceof DropletColoring)
			return d_properties.equals(((DropletColoring)obj).d_properties);
		return false;
	}

	@Override
	public int hashCode()
	{
		return -1835645134 + d_properties.hashCode();
	}

	private void readObject(final ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Only a EltaBexObjectInputStream carries a version; from any other stream the set stays
		// as stored.
		if(in instanceof EltaBexObjectInputStream)
		{
			EltaBexObjectInputStream psis = (EltaBexObjectInputStream)in;
			// Streams older than version 28 lose PHASE: for example, a version 27 stream holding
			// {TEMPERATURE, PHASE} is read back as {TEMPERATURE}.
			if(psis.getVersion() < 28)
				d_properties.remove(PHASE);
		}
	}
}
