/*
 * Stand-in for the platform's android.graphics.pdf.PdfRenderer, whose native part does not run
 * under Robolectric: a Robolectric shadow of PdfRenderer and PdfRenderer.Page. It hands on to
 * PdfBox-Android: the page count and page sizes come from the real file, and a protected file
 * opened without its password throws SecurityException as the platform does. It renders nothing:
 * render paints the page's area plain white. Registered in src/test/resources/robolectric.properties.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer realRenderer;
    ParcelFileDescriptor input;
    int[] widths, heights;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        load(input, "");
    }

    @Implementation(minSdk = 35)
    protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
        load(input, params.getPassword() != null ? params.getPassword() : "");
    }

    void load(ParcelFileDescriptor input, String password) throws IOException {
        // The renderer owns the descriptor from here on and closes it in close(), as the platform does.
        this.input = input;
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        try (PDDocument document = PDDocument.load(in.readAllBytes(), password)) {
            int count = document.getNumberOfPages();
            widths = new int[count];
            heights = new int[count];
            for (int i = 0; i < count; i++) {
                PDPage page = document.getPage(i);
                PDRectangle box = page.getCropBox();
                boolean turned = page.getRotation() % 180 != 0;
                widths[i] = Math.round(turned ? box.getHeight() : box.getWidth());
                heights[i] = Math.round(turned ? box.getWidth() : box.getHeight());
            }
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password");
        }
    }

    @Implementation
    protected int getPageCount() {
        return widths.length;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= widths.length) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        int width, height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            ShadowPdfRenderer owner = Shadow.extract(renderer);
            width = owner.widths[index];
            height = owner.heights[index];
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            Canvas canvas = new Canvas(destination);
            if (destClip != null) canvas.clipRect(destClip);
            // Without a transform the page is fitted to the bitmap, as the platform does.
            if (transform != null) canvas.concat(transform);
            else canvas.scale(destination.getWidth() / (float) width, destination.getHeight() / (float) height);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, width, height, paint);
        }

        @Implementation
        protected void close() {
        }
    }
}
