/*
 * Mesh vertex holding an id and a position, plus the triangles that use it, which are saved and
 * restored separately through writeAdjacency and readAdjacency.
 */
package inferno.data2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

public class Vertex implements Serializable {
	static final long serialVersionUID = 1L;

	public final int id;
	public final Point3d p;
	/**
	 * Transient, so it is null after default deserialization until readAdjacency runs.
	 */
	public transient Tri[] t = new Tri[0];
	
	public Vertex(int id, Point3d p) {
		this.id = id;
		this.p = p;
	}
	
	public void setAdjacency(Tri[] t) {
		this.t = t;
	}
	
	private WingedEdgeUse eu(WingedEdgeUse e) {
		return (e.n1() == this ? e : null);
	}

	public void writeAdjacency(ObjectOutputStream os) throws IOException {
		os.writeObject(t);
	}

	public void readAdjacency(ObjectInputStream is) throws IOException, ClassNotFoundException {
		t = (Tri[])is.readObject();
	}
	
	@Override
	public String toString() {
		return super.toString() + ": " + p.toString();
	}
	
}
