package app.reader;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSInteger;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageTree;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

// Maps between normalized page coordinates (0..1 from the top-left of the
// page as displayed) and PDF user space, honouring the crop box and the page
// rotation.
public final class PageMatrix {

    // pdf = M * normalized + translate, where M has the page rotation
    // folded in. Only the four quarter-turn cases occur, so M stays diagonal
    // or anti-diagonal.
    public final float m00, m01, m10, m11;
    public final float translateX, translateY;
    public final float width;
    public final float height;
    public final float determinant;

    public PageMatrix(PDPage layout) {

        // Without a crop box array, the page box itself is used and the intersection below is
        // skipped.
        COSBase stored = PDPageTree.getInheritableAttribute(layout.getCOSObject(),
                COSName.CROP_BOX);
        PDRectangle page;
        if (stored instanceof COSArray) {
            PDRectangle unclamped = new PDRectangle((COSArray) stored);
            PDRectangle pageBox = layout.getMediaBox();
            PDRectangle intersection = new PDRectangle();

            // Intersect the crop box with the page box.
            intersection.setLowerLeftX(Math.max(pageBox.getLowerLeftX(), unclamped.getLowerLeftX()));
            // Indices 0 and 1 of the box values are left and bottom; together with right and top
            // below, this keeps the overlap of crop box and page box.
            intersection.setLowerLeftY(Math.max(pageBox.getLowerLeftY(), unclamped.getLowerLeftY()));
            intersection.setUpperRightX(Math.min(pageBox.getUpperRightX(), unclamped.getUpperRightX()));
            intersection.setUpperRightY(Math.min(pageBox.getUpperRightY(), unclamped.getUpperRightY()));
            page = intersection;
        } else {
            page = layout.getMediaBox();
        }

        float cropLeft = page.getLowerLeftX(), cropBottom = page.getLowerLeftY();
        float cropRight = page.getUpperRightX(), cropTop = page.getUpperRightY();

        float rawWidth = cropRight - cropLeft;
        float rawHeight = cropTop - cropBottom;

        COSBase rotateObj = PDPageTree.getInheritableAttribute(layout.getCOSObject(), COSName.ROTATE);
        int rotate = rotateObj instanceof COSInteger
                ? ((COSInteger) rotateObj).intValue() : 0;
        // A rotation that is not a quarter turn is treated as 0, not rounded to the nearest one.
        if (rotate % 90 != 0) rotate = 0;
        // Folds negative and over-full turns into 0..270, e.g. -90 becomes 270 and 450 becomes 90.
        rotate = (rotate % 360 + 360) % 360;

        switch (rotate) {
            case 90:
                // For quarter turns the normalized x runs along PDF y and normalized y along PDF
                // x, so the off-diagonal terms carry the sizes.
                m00 = 0; m01 = rawWidth; m10 = rawHeight; m11 = 0;
                translateX = cropLeft; translateY = cropBottom;
                // Quarter turns swap the displayed width and height.
                width = rawHeight; height = rawWidth;
                break;
            case 180:
                m00 = -rawWidth; m01 = 0; m10 = 0; m11 = rawHeight;
                translateX = cropRight; translateY = cropBottom;
                width = rawWidth; height = rawHeight;
                break;
            case 270:
                m00 = 0; m01 = -rawWidth; m10 = -rawHeight; m11 = 0;
                translateX = cropRight; translateY = cropTop;
                width = rawHeight; height = rawWidth;
                break;
            default:  // 0°, or any rotation that is not a multiple of 90 degrees
                // Example with crop box (0, 0, 612, 792): normalized (0, 0) maps to (0, 792), and
                // (1, 1) maps to (612, 0).
                m00 = rawWidth; m01 = 0; m10 = 0; m11 = -rawHeight;
                translateX = cropLeft; translateY = cropTop;
                width = rawWidth; height = rawHeight;
                break;
        }
        // A crop box with zero width or height gives 0 here, and toPageCoords then returns
        // infinite or NaN values.
        determinant = m00 * m11 - m01 * m10;
    }

    /**
     * Applies M * (pageX, pageY) + translate, the forward mapping from the class comment.
     */
    public final float[] toViewCoords(float pageX, float pageY)
    {
        return new float[] {
                m00 * pageX + m01 * pageY + translateX,
                m10 * pageX + m11 * pageY + translateY
        };
    }

    /**
     * Inverts toViewCoords by taking the 2x2 adjugate of M and dividing by the determinant.
     */
    public final float[] toPageCoords(float viewX, float viewY)
    {
        float x = viewX - translateX;
        float y = viewY - translateY;
        return new float[] {
                (m11 * x - m01 * y) / determinant,
                (m00 * y - m10 * x) / determinant
        };
    }

    // Edge vectors of the rectangle (l, b, r, t) after mapping, followed by
    // its mapped corner (l, t) relative to (nakedLeft, nakedTop).
    public final float[] toDeltas(float l, float b, float r, float t, float nakedLeft, float nakedTop)
    {
        // The corner (l, t) is the origin. (r, t) gives the first edge vector and (l, b) the
        // second. The result is ordered a, c, b2, d, tx, ty.
        float bl[] = toViewCoords(l, t);
        float tl[] = toViewCoords(l, b);
        float br[] = toViewCoords(r, t);

        float a = br[0] - bl[0];
        float c = br[1] - bl[1];
        float b2 = tl[0] - bl[0];
        float d = tl[1] - bl[1];
        float tx = bl[0] - nakedLeft;
        float ty = bl[1] - nakedTop;
        return new float[] { a, c, b2, d, tx, ty };
    }
}
