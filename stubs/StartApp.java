/*
 * The start: Robolectric plays the phone. It launches MainActivity as the launcher does; given a
 * PDF path (-Dpdf=...), it taps Open PDF and answers the picker's request (code 1) with that file,
 * served under its name by a small document provider, as a user picking it would. It then writes
 * a screenshot PNG of the window (-Dshot=..., default target/screen.png) and prints the texts on
 * it. Run it with the command in README.md.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.quarenex.khana.MainActivity;
import ir.quarenex.khana.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Drives the app under Robolectric: it launches the main screen and, given a pdf property, clicks
 * the layout's first child, answers the picker request with a content URI served by PickedFiles,
 * starts the reader and polls the main looper until it loads, then saves a PNG of the window and
 * prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The document provider of the phone's picker: serves the picked file under its name. */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Projection, selection and order are ignored: the cursor always holds one row with the
         * display name and size, while a real provider returns only the requested columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void start() throws Exception {
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        String pdf = System.getProperty("pdf", "");
        if (!pdf.isEmpty()) {
            Robolectric.setupContentProvider(PickedFiles.class, "picker.documents");
            ShadowActivity main = shadowOf(shown);
            LinearLayout layout = (LinearLayout) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            layout.getChildAt(0).performClick();
            Intent request = main.getNextStartedActivityForResult().intent;
            Uri picked = new Uri.Builder().scheme("content").authority("picker.documents")
                    .path(new File(pdf).getAbsolutePath()).build();
            main.receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
            ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, main.getNextStartedActivity())
                    .setup().get();
            // The document loads on the reader's own threads; the main looper runs what they post.
            for (int i = 0; i < 200 && (reader.source == null || reader.progressView.getVisibility() == View.VISIBLE); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            shown = reader;
            for (int i = 0; i < reader.source.pageCount; i++)
                System.out.println("page " + (i + 1) + " laid out at y " + reader.pageView.pageTop[i]
                        + ", " + reader.pageView.pageWidth[i] + " x " + reader.pageView.pageHeight[i] + " px");
        }
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File shot = new File(System.getProperty("shot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + shown.getClass().getSimpleName() + ": title \"" + shown.getTitle() + "\"");
        printTexts(root);
        System.out.println("== screenshot: " + shot.getAbsolutePath());
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        else if (!(view instanceof ViewGroup) && view.getContentDescription() != null)
            System.out.println("[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
