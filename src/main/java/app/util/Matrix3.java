/*
 * 3x3 affine matrix in a row-major float array whose six data entries are a and b at 0–1, c and d
 * at 3–4, and translation e and f at 6–7, with 1 at 8, in PDF [a b c d e f] order. Points map as
 * row vectors: x' = a·x + c·y + e. multiply assigns a new array instead of writing in place. clone
 * copies the array, so a clone and its source do not share it.
 */
package app.util;

import android.graphics.PointF;

import com.tom_roush.harmony.awt.geom.AffineTransform;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSInteger;

import java.util.Arrays;

/**
 * Lightweight PDF transformation matrix.
 */
public final class Matrix3 implements Cloneable {

    public float[] elements;

    /**
     * False only for infinities and NaN: NaN fails every comparison, and infinities exceed
     * MAX_VALUE.
     */
    public static boolean isFinite(float x){
        return Math.abs(x) <= Float.MAX_VALUE;
    }

    /**
     * Slots 2 and 5 stay 0 from array creation, keeping the last column (0, 0, 1).
     */
    public Matrix3(float matrixA, float matrixB, float matrixC, float matrixD, float matrixE, float matrixF) {
        elements = new float[9];
        elements[0] = matrixA;
        elements[1] = matrixB;
        elements[3] = matrixC;
        elements[4] = matrixD;
        elements[6] = matrixE;
        elements[7] = matrixF;
        elements[8] = 1f;
    }

    public Matrix3() {
        elements = new float[9];
        elements[0] = 1f;
        elements[1] = 0f;
        elements[3] = 0f;
        elements[4] = 1f;
        elements[6] = 0f;
        elements[7] = 0f;
        elements[8] = 1f;
    }

    /**
     * Creates a matrix whose elements are left unset.
     */
    public Matrix3(int unused) {
    }

    /**
     * Stores factorM2 × this, so mapping applies the factor's transform first. If this translates
     * by (10, 0) and the factor scales by 2, the point (1, 0) scales to (2, 0) and then shifts to
     * (12, 0).
     */
    public void multiply(Matrix3 factorM2) {
        final float[] m1 = elements;
        final float[] m2 = factorM2.elements;
        final float a = m2[0] * m1[0] + m2[1] * m1[3] + m2[2] * m1[6];
        final float b = m2[0] * m1[1] + m2[1] * m1[4] + m2[2] * m1[7];
        final float c = m2[0] * m1[2] + m2[1] * m1[5] + m2[2] * m1[8];
        final float d = m2[3] * m1[0] + m2[4] * m1[3] + m2[5] * m1[6];
        final float e = m2[3] * m1[1] + m2[4] * m1[4] + m2[5] * m1[7];
        final float f = m2[3] * m1[2] + m2[4] * m1[5] + m2[5] * m1[8];
        final float g = m2[6] * m1[0] + m2[7] * m1[3] + m2[8] * m1[6];
        final float h = m2[6] * m1[1] + m2[7] * m1[4] + m2[8] * m1[7];
        final float i = m2[6] * m1[2] + m2[7] * m1[5] + m2[8] * m1[8];
        // Unlikely
        if (!isFinite(a) || !isFinite(b) || !isFinite(c) ||
                !isFinite(d) || !isFinite(e) || !isFinite(f) ||
                !isFinite(g) || !isFinite(h) || !isFinite(i))
            throw new IllegalArgumentException("Multiplying two matrices produces illegal values");
        // Reached only when all nine results are finite; otherwise the exception above leaves the
        // old elements in place. Assigning a new array leaves any array read earlier from elements
        // unchanged.
        elements = new float[]{a, b, c, d, e, f, g, h, i};
    }

    public final PointF mapPoint(float xp, float yp) {
        float[] m1 = elements;
        float x = m1[0] * xp + m1[3] * yp + m1[6];
        float y = m1[1] * xp + m1[4] * yp + m1[7];
        return new PointF(x, y);
    }

    /**
     * Passes the six data entries in a, b, c, d, e, f order; the fixed third column is dropped.
     */
    public final AffineTransform toAffine() {
        float[] m = elements;
        return new AffineTransform(m[0], m[1], m[3], m[4], m[6], m[7]);
    }

    @Override
    public Object clone() {
        // The unset-elements constructor means no identity array is built only to be replaced by
        // the copy.
        Matrix3 matrix = new Matrix3(0);
        matrix.elements = elements.clone();
        return matrix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Matrix3 matrix = (Matrix3) o;
        return Arrays.equals(elements, matrix.elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }

    @Override
    public String toString() {
        // Prints only the six data entries in a, b, c, d, e, f order; identity prints
        // [1.0,0.0,0.0,1.0,0.0,0.0].
        StringBuilder builder = new StringBuilder("[");
        builder.append(elements[0]).append(",").append(elements[1]).append(",");
        builder.append(elements[3]).append(",").append(elements[4]).append(",");
        builder.append(elements[6]).append(",").append(elements[7]).append("]");
        return builder.toString();
    }

    /**
     * Falls back to identity when the object is not an array, has fewer than six items, or any of
     * the first six is not a COSInteger. Items after the sixth are ignored.
     */
    public static Matrix3 fromPdfArray(COSBase object) {
        if (!(object instanceof COSArray))
            return new Matrix3();
        COSArray array = (COSArray) object;
        if (array.size() < 6)
            return new Matrix3();
        for (int i = 0; i < 6; i++)
            if (!(array.getObject(i) instanceof COSInteger))
                return new Matrix3();
        // Items 0 to 5 become a, b, c, d, e, f, so [2 0 0 2 10 20] scales by 2 and translates by
        // (10, 20).
        Matrix3 res = new Matrix3(0);
        res.elements = new float[9];
        res.elements[0] = ((COSInteger) array.getObject(0)).floatValue();
        res.elements[1] = ((COSInteger) array.getObject(1)).floatValue();
        res.elements[3] = ((COSInteger) array.getObject(2)).floatValue();
        res.elements[4] = ((COSInteger) array.getObject(3)).floatValue();
        res.elements[6] = ((COSInteger) array.getObject(4)).floatValue();
        res.elements[7] = ((COSInteger) array.getObject(5)).floatValue();
        res.elements[8] = 1.0f;
        return res;
    }
}
