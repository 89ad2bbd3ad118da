package eltabex.io.fds.test;

import java.util.Arrays;

import junit.framework.TestCase;

import eltabex.io.fds.FDSArray;

/**
 * Checks FDSArray's mapping of n-dimensional indices onto its flat storage, first dimension
 * fastest, and its value semantics.
 */
public class FDSArrayTest extends TestCase
{
	public void testMultiDimIndexing()
	{
		FDSArray<Integer> arr = new FDSArray<Integer>(new int[] {2, 3, 4});
		assertEquals(24, arr.getTotalLength());
		arr.set(7, new int[] {1, 2, 3});
		// (1,2,3) is 1 + 2*2 + 3*6 = 23, the last element.
		assertEquals(Integer.valueOf(7), arr.toFlatArray(new Integer[24])[23]);
		assertEquals(Integer.valueOf(7), arr.get(1, 2, 3));
		assertNull(arr.get(0, 2, 3));
		
		// A flat set starts at a flat index: element 1 is (1,0,0).
		arr.set(1, 5, 6);
		assertEquals(Integer.valueOf(5), arr.get(1, 0, 0));
		assertEquals(Integer.valueOf(6), arr.get(0, 1, 0));
	}
	
	public void testEmptyAndEquality()
	{
		FDSArray<String> a = new FDSArray<String>(new int[] {3});
		assertTrue(a.isEmpty());
		assertFalse(a.containsNonNull());
		a.set("x", new int[] {2});
		assertFalse(a.isEmpty());
		assertTrue(a.containsNonNull());
		
		assertEquals(new FDSArray<String>(null, null, "x"), a);
		assertEquals(new FDSArray<String>(Arrays.asList(null, null, "x")), a);
		assertFalse(a.equals(new FDSArray<String>(null, "x", null)));
		// Same elements in another shape are not equal.
		assertFalse(new FDSArray<String>("x", new int[] {1, 3}).equals(new FDSArray<String>("x", new int[] {3})));
	}
	
	public void testFill()
	{
		FDSArray<Double> arr = new FDSArray<Double>(1.5, new int[] {2, 2});
		for (Double d : arr.toFlatArray(new Double[4]))
			assertEquals(Double.valueOf(1.5), d);
	}
}
