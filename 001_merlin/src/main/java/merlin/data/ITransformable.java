/*
 * Declares a cloneable type that takes a Matrix4d through postXform and exposes clone publicly.
 */
package merlin.data;

import javax.vecmath.Matrix4d;

public interface ITransformable extends Cloneable
{
	public void postXform(Matrix4d transform);
	
	/**
	 * Redeclared here because Object.clone is protected, so callers can clone through this
	 * interface.
	 */
	public Object clone();
}
