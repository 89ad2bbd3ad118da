/*
 * Wraps any java.awt Shape as an outlined 2D geometry. The shape field is transient, so
 * serializeGeom writes its path as a SerPathIterator object and deserializeGeom reads that object
 * back and rebuilds the shape from it. setData and deserializeGeom both fire changedEvt after
 * replacing the shape.
 */
package merlin.data.geom;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import melvotra.geometry.SerPathIterator;

/**
 * General 2D outline shape as a wrapper for other perhaps anonymous internal shapes.
 */
public class GeneralShape extends AOutlinedShape<Shape> implements Serializable {
    static final long serialVersionUID = 1L;

    private transient Shape d_shape;


    public GeneralShape(Shape shape) {
        setData(shape);
    }

    @Override
    public boolean equals(Object rhso) {
        if (!(rhso instanceof GeneralShape))
            return false;

        return super.equals(rhso);
    }

    @Override
    public void restoreFrom(Object obj) {
        GeneralShape saved = beginRestore(GeneralShape.class, obj);
        // A null result from beginRestore ends the restore early, skipping both the superclass
        // restore and endRestore.
        if (saved == null)
            return;

        super.restoreFrom(obj);

        d_shape = saved.d_shape;
        endRestore();
    }

    public void setData(Shape shape) {
        d_shape = shape;
        changedEvt();
    }

    public Shape getShape() {
        return d_shape;
    }

    @Override
    protected void serializeGeom(ObjectOutputStream oos) throws IOException {
        // A null transform makes the iterator walk the shape's own untransformed coordinates.
        PathIterator pi = d_shape.getPathIterator(null);
        SerPathIterator serPi = new SerPathIterator(pi);
        oos.writeObject(serPi);
    }

    @Override
    protected void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        SerPathIterator serPi = (SerPathIterator)ois.readObject();
        d_shape = serPi.toPath();
        changedEvt();
    }

    @Override
    public Object clone() {
        return (GeneralShape)super.clone();
    }
}
