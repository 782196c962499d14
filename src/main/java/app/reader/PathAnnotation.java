/*
 * Freehand stroke annotation whose points are stored as interleaved x,y pairs in a growable float
 * array.
 */
package app.reader;

public final class PathAnnotation extends Annotation {
    public float[] points = new float[64];
    public int pointCount;
    public float width;
    public int color;
    public boolean highlighter;

    public final void addPoint(float x, float y) {
        int required = (pointCount * 2) + 2;
        // Doubles capacity when full. 32 points fill the initial 64 floats, so adding the 33rd
        // needs 66 and grows the array to 128.
        if (required > points.length) {
            float[] bigger = new float[points.length * 2];
            System.arraycopy(points, 0, bigger, 0, pointCount * 2);
            points = bigger;
        }
        points[pointCount * 2] = x;
        points[pointCount * 2 + 1] = y;
        pointCount++;
    }
}
