package inferno.data2;

import inferno.geom.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/**
 * Construct Mesh instances from mesh surfaces. It does the following:
 *
 * +Builds a list of unique edges.
 * +Builds a mesh (set of triangles, edges, vertices)
 * +Sets adjacency for mesh faces, vertices
 * +Links door edges with ANode instances
 */
public class MeshBuilder
{
	/** holds mesh info for one triangle */
	private static class TriInfo
	{
		public final ANode node;
		public final Terrain terrain;

		public TriInfo(ANode node, Terrain terrain)
		{
			this.node = node;
			this.terrain = terrain;
		}
	}

	/** Edge created from pair of map vertex indices. */
	private static class MEdge
	{
		/**
		 * lo and hi are ordered by point position, not index, so (a, b) and (b, a) give the same
		 * key.
		 */
		public final int lo;
		public final int hi;

		/** Set lo, hi such that point lo < point hi. **/
		public MEdge(List<Vertex> verts, int v0, int v1)
		{
			if (compare(v0, v1, verts) < 0)
			{
				lo = v0;
				hi = v1;
			}
			else
			{
				lo = v1;
				hi = v0;
			}
		}

		/** Equality compares indices consistently. **/
		@Override
		public boolean equals(Object obj)
		{
			MEdge other = (MEdge) obj;
			return lo == other.lo && hi == other.hi;
		}

		/** Generate a consistent hash code. */
		@Override
		public int hashCode()
		{
			// The sum is symmetric; collisions are resolved by equals comparing both fields.
			return lo + hi;
		}
	}

	/** unordered tri, indexed by 3 vertex indices */
	private static class MTri implements Comparable<MTri>
	{
		private final List<Vertex> d_verts;

		/**
		 * A triangle created with indices v0, v1, v2. Set: v[0] is least
		 * indexed vertex, with v[1], v[2] following by cyclic rotation.
		 **/
		public final int[] v;

		public MTri(List<Vertex> verts, int v0, int v1, int v2)
		{
			d_verts = verts;
			// Rotation starts at the least point and keeps the winding. For example, (5, 2, 7)
			// with point 2 least becomes {2, 7, 5}. The same vertices listed in the opposite
			// winding therefore form a different key.
			int least = compare(v0, v1, verts) <= 0 ? v0 : v1;
			if (compare(v2, least, verts) < 0)
				least = v2;
			if (least == v0)
				v = new int[] { v0, v1, v2 };
			else if (least == v1)
				v = new int[] { v1, v2, v0 };
			else
				v = new int[] { v2, v0, v1 };
		}

		/** Equality compares indices consistently. **/
		@Override
		public boolean equals(Object obj)
		{
			if(obj == this) return true;
			MTri other = (MTri) obj;
			return v[0] == other.v[0] && v[1] == other.v[1] && v[2] == other.v[2];
		}

		/**
		 * Ordering function for this class. Least indexed vertices before.
		 */
		@Override
		public int compareTo(MTri other)
		{
			if (equals(other))
				return 0;
			int cmp = compare(v[0], other.v[0], d_verts);
			if (cmp != 0)
				return cmp;
			cmp = compare(v[1], other.v[1], d_verts);
			if (cmp != 0)
				return cmp;
			cmp = compare(v[2], other.v[2], d_verts);
			return cmp;
		}
	}

	/**
	 * The mesh vertices. Triangles and edges are built from these.
	 */
	private final List<Vertex> d_verts;
	private final Map<MEdge, EdgeData> d_edgeData = new HashMap<MEdge, EdgeData>(); //special edge data
	private final Map<MEdge, Edge> d_edges = new HashMap<MEdge, Edge>(); //regular edges topo
	/**
	 * Sorted iteration gives a fixed order. buildTris, buildVertTriAdjMap, buildEdgeTriAdjMap and
	 * setTriAdjacency all walk this key set and pair the i-th key with d_tris.get(i), so the map
	 * must not change between them.
	 */
	private final Map<MTri, TriInfo> d_triInfo = new TreeMap<MTri, TriInfo>(); //tris
	
	private List<Tri> d_tris;
	/**
	 * Insertion order keeps values() in the order of the ids assigned from size() in
	 * getWingedEdge.
	 */
	private final Map<WEdgeKey, WingedEdge> d_wingedEdges = new LinkedHashMap<WEdgeKey, WingedEdge>(); //wingededges

	/** Vertex to adjacent triangle map. */
	private final Map<Integer, List<Tri>> d_vertTriAdj = new HashMap<Integer, List<Tri>>();

	/** Edge to adjacent triangles map. */
	private final Map<MEdge, List<Tri>> d_edgeTriAdj = new HashMap<MEdge, List<Tri>>();
	
	/**
	 * These single instances are shared by every internal edge and every boundary edge.
	 */
	private final EdgeData d_internalED = new EdgeData(null, EdgeData.EDGE_NORMAL);

	private final EdgeData d_boundaryED = new EdgeData(null, EdgeData.EDGE_BOUNDARY);
			
	private static final double PI2 = Math.PI * 2.0;

	/**
	 * Compare two points in lexicographic (3-dim dictionary) order. This ordering
	 * is necessary for efficiently finding shared triangle edges in meshes.
	 *
	 * @param p 3-dim point 0
	 * @param q 3-dim point 1
	 * @return -1, 0 or +1 when p is less than, same or greater than q resp.
	 */
	private static int compare(Point3d p, Point3d q)
	{
		int cmp = Double.compare(p.x, q.x);
		if (cmp != 0)
			return cmp;
		cmp = Double.compare(p.y, q.y);
		if (cmp != 0)
			return cmp;
		return Double.compare(p.z, q.z);
	}

	/**
	 * Compare point indices in lexicographic order of the points they index.
	 *
	 * @param v0
	 *          index of point 0
	 * @param v1
	 *          index of point 1
	 * @return -1, 0 or +1 when the point at index v0 is less than, same or
	 *         greater than the point at v1 resp.
	 */
	private static int compare(int v0, int v1, List<Vertex> verts)
	{
		return compare(verts.get(v0).p, verts.get(v1).p);
	}

	/**
	 * Construct a mesh builder using a list of points.
	 *
	 * @param pts
	 *          the points defining the mesh domain.
	 */
	public MeshBuilder(List<Point3d> pts)
	{
		// Each vertex id equals its index in d_verts. Duplicate points are kept as separate
		// vertices.
		d_verts = new ArrayList<Vertex>(pts.size());
		for(Point3d p : pts)
			d_verts.add(new Vertex(d_verts.size(), p));
	}

	public boolean addBoundaryEdge(int v0, int v1)
	{
		return addSpecialEdge(d_boundaryED, v0, v1);
	}

	public boolean addDoorEdge(ANode node, int v0, int v1)
	{
		EdgeData ed = new EdgeData(node, EdgeData.EDGE_DOOR);
		return addSpecialEdge(ed, v0, v1);
	}
	
	public boolean addExitDoorEdge(ANode node, int v0, int v1)
	{
		EdgeData ed = new EdgeData(node, EdgeData.EDGE_EXIT_DOOR);
		return addSpecialEdge(ed, v0, v1);
	}

	/**
	 * Returns false for out-of-range or degenerate indices. A later call for the same edge
	 * replaces the earlier data.
	 */
	private boolean addSpecialEdge(EdgeData ed, int v0, int v1)
	{
		//duplicate edges are overwritten
		//indices must be in range
		if(!checkRange(v0, v1) || v0 == v1)
			return false;

		MEdge me = new MEdge(d_verts, v0, v1);
		d_edgeData.put(me, ed);

		return true;
	}

	/**
	 * Add a triangle to the list.
	 *
	 * @param v0 index of vertex 0.
	 * @param v1 index of vertex 1.
	 * @param v2 index of vertex 2.
	 */
	public boolean addTri(ANode node, Terrain terrain, int v0, int v1, int v2)
	{
		if(!checkRange(v0,v1,v2))
			return false;
		if(v0 == v1 || v0 == v2 || v1 == v2)
			//don't let users create bad mesh
			return false;

		MTri mt = new MTri(d_verts, v0, v1, v2);
		// Rejects a repeat of the same three vertices in the same winding.
		if(d_triInfo.containsKey(mt))
			//don't let users create ambiguous mesh
			return false;

		TriInfo ti = new TriInfo(node, terrain);
		d_triInfo.put(mt, ti);
		
		return true;
	}

	private boolean checkRange(int... indices)
	{
		for(int i : indices)
			if(i < 0 || i >= d_verts.size())
				return false;
		return true;
	}

	/**
	 * Finish the meshing.
	 *
	 * @return the completed mesh.
	 */
	public Mesh finish()
	{
		// The order matters. Tri positions, edges and the adjacency maps must exist before
		// getWingedEdge runs, and winged edges must exist before door edges are linked to nodes.
		buildTris();
		buildEdges();
		buildAdjacencyMaps();
		setAdjacency();
		
		Collection<Edge> invalidEdges = getInvalidEdges();
				
		return new Mesh(d_verts, d_wingedEdges.values(), d_tris, invalidEdges);
	}

	/** Edges shared by more than two tris. */
	private Collection<Edge> getInvalidEdges()
	{
		Collection<Edge> invalid = new HashSet<Edge>();
		for(MEdge me : d_edgeTriAdj.keySet())
		{
			List<Tri> adj = d_edgeTriAdj.get(me);
			// More than two tris on one edge means the edge has no unique neighbour across it.
			if(adj.size() > 2)
			{
				Edge e = d_edges.get(me);
				invalid.add(e);
			}
		}
		
		return invalid;
	}
	
	/** Build the shared list of Tri instances. */
	private void buildTris()
	{
		d_tris = new ArrayList<Tri>(d_triInfo.size());

		Iterator<Entry<MTri, TriInfo>> it = d_triInfo.entrySet().iterator();
		while(it.hasNext())
		{
			Entry<MTri, TriInfo> e = it.next();

			MTri mt = e.getKey();
			TriInfo ti = e.getValue();

			Vertex v0 = d_verts.get(mt.v[0]);
			Vertex v1 = d_verts.get(mt.v[1]);
			Vertex v2 = d_verts.get(mt.v[2]);

			// A tri's id is its position in d_tris.
			Tri t = new Tri(d_tris.size(), ti.node, ti.terrain, v0, v1, v2);

			d_tris.add(t);
		}
	}

	/** Build the shared list of Edge instances. */
	private void buildEdges()
	{
		for(MTri t : d_triInfo.keySet())
		{
			for(int i = 0; i < 3; i++)
			{
				int v0 = t.v[i];
				int v1 = t.v[(i + 1) % 3]; //wraps to t.v[0] for the last edge

				//This will overwrite duplicate edges,
				//but erroneous edges have already been screened out in addTri
				MEdge me = new MEdge(d_verts, v0, v1);
				d_edges.put(me, new Edge(d_verts.get(me.lo),d_verts.get(me.hi)));
			}
		}
	}

	private void buildAdjacencyMaps()
	{
		buildVertTriAdjMap();
		buildEdgeTriAdjMap();
	}

	/** Build the vertex to triangle adjacency map in Mesh. */
	private void buildVertTriAdjMap()
	{
		// Every vertex gets a list, so an unused vertex ends up with an empty adjacency array.
		for(int i = 0; i < d_verts.size(); i++)
			d_vertTriAdj.put(i, new ArrayList<Tri>());

		int i = 0;
		for(MTri t : d_triInfo.keySet())
		{
			for(int j = 0; j < 3; j++)
			{
				int v = t.v[j];
				d_vertTriAdj.get(v).add(d_tris.get(i));
			}
			i++;
		}
	}

	/** Build the edge to adjacent tri map in Mesh. */
	private void buildEdgeTriAdjMap()
	{
		int i = 0;
		for(MTri t : d_triInfo.keySet())
		{
			Tri t2 = d_tris.get(i);

			for(int j = 0; j < 3; j++) //For each edge
			{
				MEdge me = new MEdge(d_verts, t.v[j], t.v[(j + 1) % 3]);
				List<Tri> tl = d_edgeTriAdj.get(me);
				if(tl == null)
				{
					tl = new ArrayList<Tri>(2);
					d_edgeTriAdj.put(me, tl);
				}
				tl.add(t2);
			}
			i++;
		}
	}

	/**
	 * Not optimized, but...
	 * @param t current tri
	 * @param v0 edge start
	 * @param v1 edge end
	 * @return a winged edge for (t, v0, v1), possibly one
	 * that has been seen before
	 */
	private WingedEdge getWingedEdge(Tri t, int v0, int v1)
	{
		MEdge e = new MEdge(d_verts, v0, v1);		
		Edge topoEdge = d_edges.get(e);
		
		Vertex vh0 = d_verts.get(v0);
		Vertex vh1 = d_verts.get(v1);
		
		EdgeData ed = d_edgeData.get(e); //null or special edge data
		
		// With no neighbour across the edge, normal and door data become boundary data. Only
		// exit-door data survives on an open edge.
		Tri t2 = findAdjacentTri(t, e, vh0, vh1);
		if(t2 == null)
		{
			//boundary edge
			if(ed == null || ed.type == EdgeData.EDGE_DOOR || ed.type == EdgeData.EDGE_NORMAL)
				ed = d_boundaryED;
			//else it's a weirdo edge that's actually a door, and we'll use it later
		}
		else if(ed == null)
		{
			//it's just an internal edge
			ed = d_internalED;
		}
		
		// A candidate is built on every call but kept only if no equal key exists. The same edge
		// seen from its second tri therefore resolves to the first one stored.
		WingedEdge we = new WingedEdge(d_wingedEdges.size(), ed, topoEdge, t, t2);
		
		//reuse an equal winged edge if one was already made
		WEdgeKey wek = new WEdgeKey(we);
		WingedEdge check = d_wingedEdges.get(wek);
		if(check == null)
		{
			check = we;
			d_wingedEdges.put(wek, we);
		}
				
		return check;
	}
	
	private Tri findAdjacentTri(Tri t, MEdge e, Vertex vh0, Vertex vh1)
	{		
		//l = left to right
		Vector3d l = Util3D.vectorN(vh0.p, vh1.p);
		//tl = left to right tangent
		Vector3d tl = getTangent(t, l);
		//z rotation value
		double za = getZAngle(t, l, l);
		
		Tri tBest = null;
		// Any real angle is smaller, so the first candidate always replaces this.
		double tBestAngle = Double.MAX_VALUE;
		Vector3d lBest = null;
		
		// This list includes t itself, and it exists for every edge of every tri because
		// buildEdgeTriAdjMap covered them all.
		List<Tri> adjTris = d_edgeTriAdj.get(e);
		
		for(Tri t2 : adjTris)
		{
			if(t2 == t)
				//don't find yourself
				continue;
			
			Vertex[] t2Edge = findAdjEdge(vh0, vh1, t2);
			
			assert(t2Edge != null);
			
			//l2 = adjacent edge left to right
			Vector3d l2 = Util3D.vectorN(t2Edge[0].p, t2Edge[1].p);
			//tl2 = adjacent tangent
			Vector3d tl2 = getTangent(t2, l2);
			
			// Picks the tri reached by the smallest rotation about the edge from t's tangent,
			// which is the nearest face turning around the edge.
			double angleBt2 = Util3D.angle0To2PI(tl, tl2, l);
			
			if(angleBt2 < tBestAngle)
			{
				tBestAngle = angleBt2;
				tBest = t2;
				lBest = l2;
			}			
		}
		
		if(tBest == null)
			return null;
		
		double zaBest = getZAngle(tBest, l, lBest);
		
		// A best candidate can still be rejected, in which case the edge is treated as having no
		// neighbour.
		if(areAdjacentTris(za, zaBest))
			return tBest;
		else
			return null;
	}
	
	private static double getZAngle(Tri t, Vector3d l, Vector3d l2)
	{
		// A vertical tri or a vertical edge gives 0, which areAdjacentTris always accepts.
		if(theUtil.eq0(t.normal.z, 1e-09) ||
				(theUtil.eq0(l2.x, 1e-09) && theUtil.eq0(l2.y, 1e-09)))
			//two vertical tris
			return 0.0;
		
		Vector3d za = new Vector3d(-l2.y, l2.x, 0);
		Util.projectAlongZ(za, t.plane, za, false);
		
		if(theUtil.eq0(za.dot(za), 1e-09))
		{
			//Occam's Razor: two vertical tris
			return 0.0;
		}
		
		Vector3d z = new Vector3d(l.x, l.y, 0);
		
		return Util3D.angle0To2PI(GeomConstants.VEC3D_ZPOS, za, z);
	}
	
	/**
	 * Decides from the z angles of two tris whether they are adjacent
	 * across their shared edge.
	 */
	private static boolean areAdjacentTris(double za, double za2)
	{		
		// Adjacent when either angle is 0, π or 2π, or when the two angles fall on opposite sides
		// of π. For example, π/2 and 3π/2 are adjacent, while π/2 and π/2 are not.
		return
			theUtil.eq0(za, 1e-09) ||
			theUtil.eq0(za2, 1e-09) ||
			theUtil.eq(za, PI2, 1e-09) ||
			theUtil.eq(za2, PI2, 1e-09) ||
			theUtil.eq(za, Math.PI, 1e-09) ||
			theUtil.eq(za2, Math.PI, 1e-09) ||
			(za < Math.PI && za2 > Math.PI) ||
			(za > Math.PI && za2 < Math.PI);
	}
	
	private Vertex[] findAdjEdge(Vertex vh0, Vertex vh1, Tri t2)
	{
		// Returns the vertices in t2's own order, so l2 may point opposite to l.
		if((t2.v[0] == vh0 && t2.v[1] == vh1) || (t2.v[0] == vh1 && t2.v[1] == vh0))
		{
			return new Vertex[] {t2.v[0], t2.v[1]};
		}
		else if((t2.v[1] == vh0 && t2.v[2] == vh1) || (t2.v[1] == vh1 && t2.v[2] == vh0))
		{
			return new Vertex[] {t2.v[1], t2.v[2]};
		}
		else if((t2.v[2] == vh0 && t2.v[0] == vh1) || (t2.v[2] == vh1 && t2.v[0] == vh0))
		{
			return new Vertex[] {t2.v[2], t2.v[0]};
		}
		else
		{
			return null;
		}
	}
	
	private Vector3d getTangent(Tri t, Vector3d l)
	{
		// This tangent lies in the tri's plane, perpendicular to the edge.
		return Util3D.cross(t.normal, l);
	}
	
	private static class WEdgeKey
	{
		public final WingedEdge wedge;
		
		public WEdgeKey(WingedEdge we) { this.wedge = we; }
		
		@Override
		public boolean equals(Object o)
		{
			if(o == this)
				return true;
			
			if(!(o instanceof WEdgeKey))
				return false;
			
			WEdgeKey e = (WEdgeKey)o;			
			
			// t1 and t2 match in either order, so one edge seen from both sides gives one key.
			return (wedge.base == e.wedge.base) &&
			  wedge.data.equals(e.wedge.data) &&
			  ((wedge.t1 == e.wedge.t1 && wedge.t2 == e.wedge.t2) ||
			  (wedge.t1 == e.wedge.t2 && wedge.t2 == e.wedge.t1));
		}
		
		@Override
		public int hashCode()
		{
			// The sum is symmetric in t1 and t2 to stay consistent with equals.
			return wedge.base.hashCode() + wedge.data.hashCode() +
				theUtil.hashCode(wedge.t1) + theUtil.hashCode(wedge.t2);
		}
	}

	private void setAdjacency()
	{
		setVertAdjacency();
		setTriAdjacency();
		
		setNodeDoorAdj();
	}
	
	private void setVertAdjacency()
	{
		Iterator<Entry<Integer, List<Tri>>> it = d_vertTriAdj.entrySet().iterator();
		while(it.hasNext())
		{
			Entry<Integer, List<Tri>> e = it.next();
			List<Tri> tl = e.getValue();
			Vertex v = d_verts.get(e.getKey());
			
			Tri[] tArr = tl.toArray(new Tri[tl.size()]);
			v.setAdjacency(tArr);
		}
	}
	
	private void setTriAdjacency()
	{
		int i = 0;
		for(MTri t : d_triInfo.keySet())
		{
			Tri t2 = d_tris.get(i);
			
			WingedEdge we0 = getWingedEdge(t2, t.v[0], t.v[1]);
			WingedEdge we1 = getWingedEdge(t2, t.v[1], t.v[2]);
			WingedEdge we2 = getWingedEdge(t2, t.v[2], t.v[0]);
							
			t2.setAdjacency(we0, we1, we2);
			
			i++;
		}
	}

	/** Registers door edges with the nodes of the tris they touch */
	private void setNodeDoorAdj()
	{
		for(WingedEdge we : d_wingedEdges.values())
		{
			EdgeData ed = we.data;
			
			// Matches both door and exit-door edges.
			if((ed.type & EdgeData.EDGE_DOOR) > 0)
			{				
				Tri[] adj = we.getAdjTris();
				for(Tri t : adj)
				{
					// isAdjacent only sees links recorded before this runs, such as those made by
					// createDoorQueue. The door's node must not be null here unless it equals the
					// tri's node.
					if(ed.node == t.node || ed.node.isAdjacent(t.node))
					{
						t.node.addDoorEdge(we);
					}
				}
			}
		}
	}
}
