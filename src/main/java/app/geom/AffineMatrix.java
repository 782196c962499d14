package app.geom;

/**
 * The six values of an affine transform, as Matrix3.toAffine fills them: x' = m00·x + m01·y + m02
 * and y' = m10·x + m11·y + m12. type -1 means the kind of transform is not yet known.
 */
public final class AffineMatrix {
    public int type;
    public float m00, m10, m01, m11, m02, m12;

    /**
     * Creates a matrix whose values are left at 0.
     */
    public AffineMatrix(int unused) {
    }
}
