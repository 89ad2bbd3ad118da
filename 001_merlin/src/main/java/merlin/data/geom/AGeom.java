/*
 * Base class for geometry: it holds a visibility flag, an optional local-to-world matrix where
 * null means identity, and a meta object, and it raises changedEvt after each mutation. Visibility
 * and name are exposed through a small property interface keyed by identity. Restore works as
 * clone followed by restoreFrom; subclasses wrap their copying in beginRestore and endRestore so
 * that updates pause and resume around it. Transforms are composed by pre- or post-multiplication
 * and always stored through setLocalToWorldXform.
 */
package merlin.data.geom;

import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.geom.SearchGeomCollector;

import melvotra.util.Meta;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/**
 * Basic geometry implementation.
 *  
 */
public abstract class AGeom extends NamedMerlinObj implements IGeom, Serializable {

    static final long serialVersionUID = 1;

    /**
     * Exactly the two keys that setProperty and getProperty handle.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(new Object[] {
            MerlinData.VISIBILITY, NAME, });

    private boolean d_visible = true;

    /**
     * setLocalToWorldXform stores an identity matrix as null, so null and identity mean the same
     * thing everywhere.
     */
    private Matrix4d d_localToWorldXform = null; // no transform

    private Meta d_meta;

    public AGeom() {
    }

    public AGeom(String name) {
        super(name);
    }

    /** Implementation: see object doc. */
    public Object getRestoreObj() {
        return clone();
    }

    /**
     * Abstract class impement restore object.
     * 
     * @param cls subclass of AGeom
     * @param in instance that should match the subclass of AGeom
     * @return null if in is not an instance of cls, otherwise in cast to cls.
     */
    protected <T extends AGeom> T beginRestore(Class<T> cls, Object in) {
        // Returns null for a wrong type and leaves updates untouched; on success updates stay
        // paused until the caller runs endRestore.
        if (!(cls.isInstance(in))) {
            return null;
        }
        T that = cls.cast(in);
        pauseUpdates();
        return that;
    }

    /**
     * Fires change event and resumes updates on this instance.
     */
    protected void endRestore() {
        changedEvt();
        resumeUpdates();
    }

    /**
     * Implementation.
     */
    public void restoreFrom(Object in) {
        if (!(in instanceof AGeom)) {
            return;
        }
        AGeom that = (AGeom) in;
        // The transform is cloned but the meta reference is shared with the source.
        this.d_visible = that.d_visible;
        this.d_localToWorldXform = (that.d_localToWorldXform != null ? (Matrix4d) that.d_localToWorldXform.clone()
                : null);
        this.d_meta = that.d_meta;
        changedEvt();
    }

    /**
     * Implementation.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AGeom)) {
            return false;
        }
        AGeom that = (AGeom) obj;
        // Visibility is not part of equality.
        return super.equals(obj)
                && theUtil.equal(this.d_localToWorldXform, that.d_localToWorldXform)
                && theUtil.equal(this.d_meta, that.d_meta);
    }

    /**
     * Implementation.
     */
    public <T> void setProperty(Object key, T value) {
        // Keys are compared with ==, so callers must pass the same constant objects; any other key
        // is ignored.
        if (key == MerlinData.VISIBILITY) {
            setVisible(((Boolean) value).booleanValue());
        } else if (key == NAME) {
            setName((String) value);
        }
    }

    /**
     * Implementation.
     */
    public Object getProperty(Object key) {
        if (key == MerlinData.VISIBILITY) {
            return Boolean.valueOf(isVisible());
        } else if (key == NAME) {
            return getName();
        }
        // Any key other than visibility or name returns NOT_SUPPORTED.
        return NOT_SUPPORTED;
    }

    /**
     * Implementation.
     */
    public Set<Object> getPropTypes(boolean writeOnly) {
        // XXX ignores writeOnly
        return PROP_TYPES;
    }

    public void getSearchGeom(SearchGeomCollector collector, long relatedIds) {
        // Passes itself as the geometry source to the three-argument overload.
        getSearchGeom(this, collector, relatedIds);
    }

    /**
     * @param visible The visible to set.
     */
    public void setVisible(boolean visible) {
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }

    /**
     * @return Returns the visible.
     */
    public boolean isVisible() {
        return d_visible;
    }

    /**
     * @return the meta data of this geometry.
     */
    public Meta getMeta() {
        return d_meta;
    }

    public void setMeta(Meta meta) {
        d_meta = meta;
        changedEvt();
    }

    public boolean isIdentityXform() {
        return (d_localToWorldXform == null || d_localToWorldXform
                .equals(s_identity));
    }

    private static Matrix4d s_identity;

    static {
        s_identity = new Matrix4d();
        s_identity.setIdentity();
    }

    public Matrix4d getWorldToLocalXform() {
        Matrix4d m = getLocalToWorldXform();
        Matrix4d ret = new Matrix4d();
        ret.invert(m);
        return ret;
    }

    public Matrix4d getLocalToWorldXform() {
        // When a transform is set, the stored matrix itself is returned, so changing it changes
        // this geometry; otherwise a fresh identity is returned.
        return (d_localToWorldXform != null ? d_localToWorldXform
                : new Matrix4d(s_identity));
    }

    public void setLocalToWorldXform(Matrix4d xform) {
        if (xform == null || xform.equals(s_identity)) {
            xform = null;
        }
        d_localToWorldXform = xform;
        changedEvt();
    }

    /**
     * Multiplies current × xform, so xform acts on local points first. For example, a current
     * translation T with xform scale S gives T·S: points are scaled, then moved. With no current
     * transform the given matrix is stored without copying.
     */
    public void preXform(Matrix4d xform) {
        if (d_localToWorldXform == null) {
            d_localToWorldXform = xform;
        } else {
            d_localToWorldXform.mul(xform);
        }
        setLocalToWorldXform(d_localToWorldXform);
    }

    public void postXform(Matrix4d xform) {
        // Computes xform × current, so xform acts after the existing transform; xform is copied
        // first.
        Matrix4d newDXform = new Matrix4d(xform);
        if (d_localToWorldXform != null) {
            newDXform.mul(d_localToWorldXform);
        }
        setLocalToWorldXform(newDXform);
    }

    public void preXform(AffineTransform xform) {
        double[] mat = new double[6];
        xform.getMatrix(mat);
        // getMatrix yields {m00, m10, m01, m11, m02, m12}; these fill the x and y rows, and z
        // passes through unchanged.
        Matrix4d m = new Matrix4d(
                mat[0], mat[2], 0, mat[4], 
                mat[1], mat[3], 0, mat[5], 
                0, 0, 1, 0, 
                0, 0, 0, 1
        );
        preXform(m);
    }

    public void resetLocalToWorldXform() {
        setLocalToWorldXform(null);
    }

    protected Point3d xform(Matrix4d xform, Point3d vert) {
        Point3d ret = new Point3d(vert);
        xform.transform(ret);
        return ret;
    }

    /**
     * Returns new points transformed by the current local-to-world matrix; the inputs are not
     * modified.
     */
    protected Point3d[] xform(Point3d... verts) {
        Matrix4d m = getLocalToWorldXform();
        Point3d[] ret = new Point3d[verts.length];
        for (int i = 0; i < verts.length; ++i) {
            ret[i] = xform(m, verts[i]);
        }
        return ret;
    }

    public Object clone() {
        try {
            // Shallow copy, then a fresh matrix so the clones do not share a transform; meta stays
            // shared.
            AGeom ret = (AGeom) super.clone();
            if (d_localToWorldXform != null) {
                ret.d_localToWorldXform = new Matrix4d(this.d_localToWorldXform);
            }
            return ret;
        } catch (Throwable e) {
            // Any failure, including CloneNotSupportedException, is rethrown as is, without a
            // wrapper.
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows the given throwable without declaring it as checked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked, so the compiler treats a checked throwable as undeclared;
        // the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) t;
    }

}
