package eltabex.io.fds;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Wrapper for a primative array that takes an arbitrarily sized single dimension array and represents it as a multi-dimensional one based on the needs of FDS.
 * 
 * @param <T> The type that this class will represent.
 */
public class FDSArray<T> implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept as passed, not copied, and getDimensions exposes this same array.
	 */
	private final int[] d_dimensions;
	private final int[] d_dimMults;
	private final Object d_array;
	
	/**
	 * Initializes a new empty array of the specified dimensions.
	 * @param dimensions The number and order of dimensions.
	 */
	public FDSArray(int[] dimensions)
	{
		this(null, dimensions);
	}
	
	/**
	 * Initializes a new array of the specified dimensions.
	 * @param initialVal The value to set all of the elements of the array to.
	 * @param dimensions The number and order of dimensions.
	 */
	public FDSArray(T initialVal, int[] dimensions)
	{
		assert dimensions.length > 0;
		
		d_dimensions = dimensions;
		
		// Get the global index multipliers.
		d_dimMults = new int[dimensions.length];
		// Multipliers make the first dimension vary fastest. Dimensions {2,3,4} give multipliers
		// {1,2,6} and 6*4 = 24 elements, so index (1,2,3) maps to 1 + 2*2 + 3*6 = 23.
		for (int i = 0; i < d_dimMults.length; i++)
		{
			int mult = 1;
			int multIx = dimensions.length - i - 1;
			
			int k = multIx - 1;
			while (k >= 0)
				mult *= dimensions[k--];
			
			d_dimMults[multIx] = mult;
		}
		
		// Allocate the array.
		int numElements = d_dimMults[dimensions.length - 1] * dimensions[dimensions.length - 1];
		// Elements start as null unless an initial value is given.
		d_array = Array.newInstance(Object.class, numElements);
		
		if (initialVal != null)
			for (int i = 0; i < numElements; i++)
				Array.set(d_array, i, initialVal);
	}
	
	/**
	 * Constructs a 1-dimensional array that contains the given objects.
	 * @param vals The object values to add to the array.
	 */
	public FDSArray(Collection<? extends T> vals)
	{
		this(new int[] {vals.size()});
		int i = 0;
		for (T val : vals)
			this.set(i++, val);
	}
	
	/**
	 * Constructs a 1-dimensional array that contains the given objects.
	 * @param vals The object values to add to the array.
	 */
	@SafeVarargs
	public FDSArray(T... vals)
	{
		this(new int[] {vals.length});
		for (int i = 0; i < vals.length; i++)
			this.set(i, vals[i]);
	}
	
	/**
	 * True when every element is null, the inverse of containsNonNull.
	 */
	public boolean isEmpty()
	{
		int len = Array.getLength(d_array);
		for (int i = 0; i < len; i++)
		{
			Object val = Array.get(d_array, i);
			if (val != null)
				return false;
		};
		return true;
	}
	
	/**
	 * arr must hold at least getTotalLength() elements. It is filled in flat order and returned.
	 */
	public T[] toFlatArray(T[] arr)
	{
		for (int i = 0; i < this.getTotalLength(); i++)
		{
			@SuppressWarnings("unchecked")
			T val = (T)Array.get(d_array, i);
			arr[i] = val;
		}
		
		return arr;
	}
	
	/**
	 * Gets the dimensions of the array. The returned array is the internal one; modifying it affects this {@link FDSArray}.
	 * @return An array containing the number of elements per axis.
	 */
	public int[] getDimensions()
	{
		return d_dimensions;
	}

	/**
	 * Sets the value for the specified subindex.
	 * @param val The new value.
	 * @param ixes The dimensions of the array grouped as a.b.c...
	 */
	public void set(T val, int[] ixes)
	{
		assert (ixes.length == d_dimensions.length);
		assert (this.isIndexValid(ixes));
		
		int ix = this.getGlobalIx(ixes);
		Array.set(d_array, ix, val);
	}
	
	/**
	 * Gets the value for the specified subindex.
	 * @param ixes The dimensions of the array grouped as a.b.c...
	 * @return The value of the specified array element.
	 */
	@SuppressWarnings("unchecked")
	public T get(int... ixes)
	{
		assert(ixes.length == d_dimensions.length);
		assert(this.isIndexValid(ixes));
		
		int ix = this.getGlobalIx(ixes);
		return (T)Array.get(d_array, ix);
	}
	
	/**
	 * beginIx is a flat index into the backing array, in the same first-dimension-fastest order as
	 * getGlobalIx.
	 */
	public void set(int beginIx, T... vals)
	{
		for (int i = 0; i < vals.length; i++)
			Array.set(d_array, i + beginIx, vals[i]);
	}
	
	public void set(int beginIx, List<? extends T> vals)
	{
		for (int i = 0; i < vals.size(); i++)
			Array.set(d_array, i + beginIx, vals.get(i));
	}
	
	public int getTotalLength()
	{
		return Array.getLength(d_array);
	}
	
	/**
	 * Validates an index for this array.
	 * @param ixes The indices in n-d global form.
	 * @return <b>True</b> if the indices are valid; otherwise, <b>false</b>.
	 */
	public boolean isIndexValid(int... ixes)
	{
		// Only the flat index is range-checked, not each axis on its own. In a {2,3} array, (2,0)
		// maps to 2 and is accepted.
		int gix = this.getGlobalIx(ixes);
		if (gix < 0 || gix >= Array.getLength(d_array))
			return false;
		else
			return true;
	}
	
	/**
	 * Translates and index in n-d to a 1 dimensional index.
	 * @param subixes The indices.
	 * @return 1-d index.
	 */
	private int getGlobalIx(int... subixes)
	{
		assert subixes.length == d_dimensions.length;
		
		int ix = 0;
		for (int i = 0; i < subixes.length; i++)
			ix += subixes[i] * d_dimMults[i];
		
		return ix;
	}
	
	/**
	 * Returns the raw array that backs this Java array.
	 * @return The underlying raw Java array.
	 */
	public Object getBaseArray()
	{
		return d_array;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FDSArray))
			return false;

		FDSArray<?> arr = (FDSArray<?>)obj;
		// Equal only with the same dimensions and element-wise equal contents, where null equals
		// only null.
		if (!Arrays.equals(this.d_dimensions, arr.d_dimensions))
			return false;
		
		for (int i = 0; i < this.getTotalLength(); i++)
		{
			Object o1, o2;
			o1 = Array.get(this.d_array, i);
			o2 = Array.get(arr.d_array, i);
			boolean equal = (o1 == null ? o2 == null : o1.equals(o2));
			
			if (!equal)
				return false;
		}
		
		return true;
	}

	public boolean containsNonNull()
	{
		int len = Array.getLength(d_array);
		for (int i = 0; i < len; i++)
		{
			Object val = Array.get(d_array, i);
			if (val != null)
				return true;
		}
		return false;
	}
}
