package melvotra.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

import melvotra.io.nativexfer.INativeStream;

public class nb3dUtil
{
    /**
     * Sixteen doubles, row by row.
     */
    public static void write(INativeStream writer, Matrix4d m)
    {
        writer.writeDoubles(m.m00, m.m01, m.m02, m.m03,
                m.m10, m.m11, m.m12, m.m13,
                m.m20, m.m21, m.m22, m.m23,
                m.m30, m.m31, m.m32, m.m33);
    }
}
